package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Ref;

import loading.LoadResult;

/** Stores a picked playlist cover. */
public final class PlaylistCoverStore {
    private PlaylistCoverStore() {
    }

    /**
     * Writes the loaded cover as JPEG to path and answers result with the path, on the context's
     * main thread as channel replies must be.
     */
    public static void save(String path, MethodChannel.Result result, Context context, Ref.ObjectRef<Object> resultRef, LoadResult value) {
        Handler main = new Handler(context.getMainLooper());
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!value.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("The cover could not be encoded");
            }
        } catch (IOException e) {
            file.delete();
            main.post(() -> result.error("cover_save_failed", e.getMessage(), null));
            return;
        }
        main.post(() -> result.success(path));
    }
}
