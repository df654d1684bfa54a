package storage;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.IOException;

/** Moves a finished temp file into place in one atomic step. */
public final class FileRenamer {
    public final int kind;

    public FileRenamer(int kind) {
        this.kind = kind;
    }

    public void rename(File from, File to) throws IOException {
        try {
            // rename(2) replaces the target atomically, so readers see the old or the new file.
            Os.rename(from.getPath(), to.getPath());
        } catch (ErrnoException e) {
            throw new IOException("Rename failed: " + from.getName(), e);
        }
    }
}
