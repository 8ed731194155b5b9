/*
 * What a scanner decodes: one QR code, one barcode, either, all codes of a frame (batch), one
 * chosen out of many, or only the code at the centre.
 */
package com.optiscan.scanner

enum class DecodeConfig { ANY, QR_ONLY, BARCODE_ONLY, BARCODE_AND_QR, BATCH_MODE, MULTI_MODE, CENTER_MODE }
