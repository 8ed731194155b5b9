/*
 * Whether the scanner writes its debug log. Every name the code reads follows the one flag.
 */
package app.scanner.log

object LogConfig {
    @JvmStatic
    var logging = false
    val enabled get() = logging
    val isLoggable get() = logging
    val isLogEnabled get() = logging
    val isLoggingEnabled get() = logging
    val debugEnabled get() = logging
}
