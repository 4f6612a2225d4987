package phone;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's kernel where Robolectric has none, as shadows every run has (named in
 * src/test/resources/robolectric.properties):
 * fstat (Robolectric answers mode 0, size 0 for every descriptor), readlink (null) and a pipe
 * (Robolectric's is a temp file, read while written).
 */
public final class PhoneDescriptors {
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Linux extends ShadowLinux {
        @Implementation
        protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
            try {
                Map<String, Object> a = Files.readAttributes(
                    Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd")), "unix:mode,size,lastModifiedTime");
                return new StructStat(0, 0, (Integer) a.get("mode"), 0, 0, 0, 0, (Long) a.get("size"), 0,
                    ((FileTime) a.get("lastModifiedTime")).toMillis() / 1000, 0, 0, 0);
            } catch (IOException e) {
                throw new ErrnoException("fstat", OsConstants.EBADF);
            }
        }

        @Implementation
        protected String readlink(String path) throws IOException {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Pipe extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = new File(Files.createTempDirectory("pipe").toFile(), "fifo");
            new ProcessBuilder("mkfifo", fifo.getPath()).start().onExit().join();
            // The write end opens read-write (Robolectric opens no other way), which a fifo allows
            // before there is a reader; the read end then finds its writer.
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY);
            ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
            fifo.delete();
            fifo.getParentFile().delete();
            return new ParcelFileDescriptor[]{read, write};
        }
    }
}
