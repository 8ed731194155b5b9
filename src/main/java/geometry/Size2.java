/*
 * Holds an immutable integer width and height pair.
 */
package geometry;

public class Size2 {
    public final int width;
    public final int height;

    public Size2( int width, int height, int n ) {
        this.width = width;
        this.height = height;
    }
}
