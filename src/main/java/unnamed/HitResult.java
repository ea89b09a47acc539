/*
 * Holds encoded image bytes for one id and returns a decoded image at a requested scale, caching
 * the last image together with its scale. Scale 16 is the decoded size and larger values shrink
 * it. A scale smaller than the cached one decodes again from the bytes, because a shrunk image has
 * lost pixels.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import evdenix.EvdeNix;

public final class HitResult {
    public int id;
    public Image image;
    private byte[] data;
    public short quality;
    public int scale = 1;

    public HitResult(int id) {
        this.id = id;
    }

    /**
     * Synchronized so the cached image and its scale always change together.
     */
    public final synchronized Image getScaled(int scale) {
        if (this.data == null) {
            return null;
        }
        if (this.image != null && scale == this.scale) {
            return this.image;
        }
        try {
            int h2;
            int w2;
            // The decoded image counts as scale 16; larger values shrink it
            if (this.image == null || scale < this.scale) {
                this.image = GraphicsUtil.decodeImage(this.data, 0, this.data.length, 131072);
                this.scale = 16;
            }
            // With a 100x80 image at scale 16 and a request of 32, the target is 50x40, and the
            // image is resampled to 51x41.
            if (scale > this.scale) {
                w2 = (this.image.getWidth() * this.scale) / scale;
                h2 = (this.image.getHeight() * this.scale) / scale;
                // When the target rounds to zero, the cache is cleared and null is returned.
                if (w2 == 0 || h2 == 0) {
                    this.image = null;
                    this.scale = scale;
                    return null;
                }
                this.image = scaleImage(this.image, ((this.image.getWidth() * this.scale) / scale) + 1, ((this.image.getHeight() * this.scale) / scale) + 1);
            }
        } catch (Exception e) {
        }
        // Any exception above is swallowed, and the requested scale is still recorded with
        // whatever image is left.
        this.scale = scale;
        return this.image;
    }

    public final void reset() {
        this.image = null;
        this.scale = 1;
    }

    public final void setData(byte[] data, byte[] mask) {
        this.data = data;
    }

    /**
     * Nearest-neighbour resampling: each target row copies one source row fetched with getRGB, and
     * each target column takes the source pixel at a running position kept in 1/8 pixels. On
     * out-of-memory it asks for a collection and returns null.
     */
    public static Image scaleImage(Image image, int width, int height) {
        int w1 = image.getWidth();
        int h1 = image.getHeight();
        Image result = null;
        try {
            int[] srcRow = new int[w1];
            int[] dstPixels = new int[width * height];
            // Horizontal step in 1/8 pixel units
            int scaleFx = (w1 << 3) / width;
            for (int y = 0; y < height; y++) {
                int srcY = (y * h1) / height;
                image.getRGB(srcRow, 0, w1, 0, srcY, w1, 1);
                int dstOff = y * width;
                int srcFx = 0;
                for (int x = 0; x < width; x++) {
                    // With 100 source columns and 51 target columns the step is 800/51 = 15, so
                    // target column 50 reads source column 750 >> 3 = 93.
                    dstPixels[dstOff + x] = srcRow[srcFx >> 3];
                    srcFx += scaleFx;
                }
            }

            result = Image.createRGBImage(dstPixels, width, height, true);
        } catch (OutOfMemoryError e) {
            EvdeNix.instance().collectMemory(40960);
        } catch (Exception e2) {
        }
        return result;
    }
}
