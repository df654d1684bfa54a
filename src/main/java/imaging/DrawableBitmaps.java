package imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class DrawableBitmaps {
    private DrawableBitmaps() {
    }

    /** Draws the drawable into a new bitmap of its intrinsic size. */
    public static Bitmap toBitmap(Drawable drawable) {
        // Colour drawables report -1 (no intrinsic size); they still draw into one pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable may be shared (the package manager caches icons), so its bounds are restored.
        Rect bounds = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }
}
