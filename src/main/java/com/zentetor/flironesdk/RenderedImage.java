/*
 * Pairs an image type with its RGBA pixel bytes and defines the image types and palettes a
 * FrameProcessor is set with; each type's value is its own bit, so a set of types packs into one
 * flag byte.
 */
package com.zentetor.flironesdk;

/**
 * An image of one type rendered from a frame, held as RGBA pixel bytes.
 */
public class RenderedImage {

    /**
     * The kinds of image a FrameProcessor renders, each a distinct bit.
     */
    public enum ImageType {
        ThermalRGBA8888Image(1),
        BlendedMSXRGBA8888Image(2);

        private final int value;

        ImageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The colour palettes for thermal images.
     */
    public enum Palette {
        Iron
    }

    private final ImageType imageType;
    /**
     * Stored as given, so pixelData returns this very array.
     */
    private final byte[] pixelData;

    public RenderedImage(ImageType imageType, byte[] pixelData) {
        this.imageType = imageType;
        this.pixelData = pixelData;
    }

    public ImageType imageType() {
        return imageType;
    }

    public byte[] pixelData() {
        return pixelData;
    }
}
