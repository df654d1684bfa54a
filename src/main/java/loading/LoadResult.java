package loading;

import android.graphics.Bitmap;

/** A loaded image, handed to the code that stores it. */
public final class LoadResult {
    public final Bitmap bitmap;

    public LoadResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
