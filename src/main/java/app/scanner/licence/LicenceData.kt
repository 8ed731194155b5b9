/*
 * A licence record: the key, the message shown when it fails, its expiry date and whether it has
 * expired.
 */
package app.scanner.licence

class LicenceData(val licenceKey: String, val message: String, val expiryDate: String, val expired: Boolean)
