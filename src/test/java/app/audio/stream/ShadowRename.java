package app.audio.stream;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

/** Robolectric leaves the native rename(2) behind Os.rename a no-op; this one moves the file. */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowRename extends ShadowBlockGuardOs {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        }
    }

    @Override
    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        super.close(fd);
    }
}
