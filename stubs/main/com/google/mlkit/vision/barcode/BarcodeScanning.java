// Stand-in for ML Kit's BarcodeScanning entry point (ML Kit is Android-native and can't run on the JVM).
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient() { return new BarcodeScanner(); }
}
