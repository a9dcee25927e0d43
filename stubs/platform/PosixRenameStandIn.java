// Stand-in for the POSIX rename behind android.system.Os.rename, which Robolectric leaves as a
// native call that does nothing: it moves the file on the host's file system, replacing the target
// as rename does, and answers a missing source with ENOENT and a refused one with EACCES. Every
// other call keeps Robolectric's own shadow of the platform's Os (ShadowLinux). Registered for
// every Robolectric run in robolectric.properties.
package platform;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class PosixRenameStandIn extends ShadowLinux {

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        } catch (AccessDeniedException e) {
            throw new ErrnoException("rename", OsConstants.EACCES);
        } catch (IOException e) {
            // Other failures, such as a non-empty directory target, all become EIO, where POSIX
            // rename gives a specific errno such as ENOTEMPTY.
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
