/*
 * Stand-in for a printer vendor's image helper (a vendor library, not to be had here): turns a
 * Bitmap into the raster a thermal printer prints, one bit a dot, eight dots a byte, a dark pixel
 * printed, row after row.
 */
package mmsl.GetPrintableImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class GetPrintableImage {

    private int printWidth;
    private int printHeight;

    /** The raster of the bitmap scaled to widthPx dots across; its size is set for the getters. */
    public int[] GetPrintableArray(Context context, int widthPx, Bitmap bitmap) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) widthPx / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, widthPx, height, false);
        printWidth = (widthPx + 7) / 8;
        printHeight = height;
        int[] raster = new int[printWidth * printHeight];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < widthPx; x++) {
                int pixel = scaled.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) > 127 && luminance < 128)
                    raster[y * printWidth + x / 8] |= 0x80 >> (x % 8);
            }
        }
        return raster;
    }

    /** Bytes across one row. */
    public int getPrintWidth() {
        return printWidth;
    }

    /** Rows. */
    public int getPrintHeight() {
        return printHeight;
    }
}
