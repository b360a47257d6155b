package live.chunshui.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Predicate;

/**
 * Writes a download into the public Downloads (MediaStore from Android 10, the public
 * folder below it) or into the app's own downloads folder, shared through the FileProvider.
 * Runs on the io thread; every failure throws.
 */
final class DownloadStore {

    /** Must match the manifest's provider. */
    private static final String AUTHORITY = "live.chunshui.app.fileprovider";

    private DownloadStore() {}

    static final class Result {
        /** The name the file was saved under, after any " (n)" suffix. */
        final String displayName;
        final boolean publicDir;
        /** What the notification opens; null when there is none. */
        final Uri uri;

        Result(String displayName, boolean publicDir, Uri uri) {
            this.displayName = displayName;
            this.publicDir = publicDir;
            this.uri = uri;
        }
    }

    static Result save(Context context, String name, String mime, byte[] bytes,
            boolean publicDir) throws IOException {
        if (!publicDir) {
            // getExternalFilesDir(Download) is the folder file_paths exposes as "downloads".
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) throw new IOException("app downloads folder unavailable");
            File f = writeFile(dir, name, bytes);
            return new Result(f.getName(), false,
                    FileProvider.getUriForFile(context, AUTHORITY, f));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToMediaStore(context.getContentResolver(), name, mime, bytes);
        }
        File f = writeFile(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), name, bytes);
        return new Result(f.getName(), true, indexLegacy(context.getContentResolver(), f, mime));
    }

    private static Result saveToMediaStore(ContentResolver resolver, String name, String mime,
            byte[] bytes) throws IOException {
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String free = freeName(name, n -> {
            try (Cursor c = resolver.query(collection,
                    new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{n}, null)) {
                return c != null && c.moveToFirst();
            }
        });
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, free);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // Pending until written, so no other app sees a half-written file.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, v);
        if (uri == null) throw new IOException("MediaStore insert failed for " + free);
        try {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IOException("no output stream for " + uri);
                out.write(bytes);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        } catch (IOException | RuntimeException e) {
            // A failed write leaves no pending row behind.
            resolver.delete(uri, null, null);
            throw e;
        }
        return new Result(free, true, uri);
    }

    /**
     * Below Android 10 the public file is indexed in MediaStore, so the notification opens a
     * content URI: a file:// URI in its intent would throw FileUriExposedException. Null when
     * the index refuses it.
     */
    @SuppressWarnings("deprecation")
    private static Uri indexLegacy(ContentResolver resolver, File f, String mime) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        return resolver.insert(MediaStore.Files.getContentUri("external"), v);
    }

    private static File writeFile(File dir, String name, byte[] bytes) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File f = new File(dir, freeName(name, n -> new File(dir, n).exists()));
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        } catch (IOException e) {
            f.delete();
            throw e;
        }
        return f;
    }

    /** {@code name}, else "base (1).ext", "base (2).ext", ... whichever is free first. */
    private static String freeName(String name, Predicate<String> taken) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String n = name;
        for (int i = 1; taken.test(n); i++) {
            n = base + " (" + i + ")" + ext;
        }
        return n;
    }
}
