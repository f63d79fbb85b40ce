package se.brisatra.quizkampen.models;

/**
 * A width and height in pixels; 0 by 0 is the empty size.
 */
public class FeoSize {

    private final int width;
    private final int height;

    public FeoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isEmptySize() {
        return width <= 0 || height <= 0;
    }
}
