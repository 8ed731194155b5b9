/*
 * The lock that serialises resizing frames to the detector's input size.
 */
package app.scanner.camera.detector.resize

object BitmapResizer
