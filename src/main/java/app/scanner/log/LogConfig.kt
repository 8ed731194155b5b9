/*
 * Whether the scanner writes its debug log.
 */
package app.scanner.log

object LogConfig {
    @JvmStatic
    var enabled = false
}
