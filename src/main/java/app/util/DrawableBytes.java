/*
 * Draws a drawable into a new ARGB bitmap at the drawable's own size, compresses the bitmap to PNG
 * in memory and recycles it before returning the bytes.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public abstract class DrawableBytes {
    /** The drawable drawn at its own size (1 px at least), as PNG bytes. */
    public static byte[] encode(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, so the floor of 1 keeps createBitmap from
        // getting a zero or negative size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
