/*
 * Serves JPEG files from a kyc-captures folder in the app cache through content URIs.
 * createCaptureUri creates an empty temp file there and returns a URI under the package name plus
 * ".kyc-captures" authority, whose only path segment is the file name. openFile and query map that
 * URI back to the file through resolve. Writes open the file truncated and reads open it
 * read-only, while insert, delete and update always throw.
 */
package com.example.bandwidthbuddy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Exposes only KYC camera captures from the private cache. */
public final class KycCaptureFileProvider extends ContentProvider {

    static Uri createCaptureUri(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "kyc-captures");
        // The exists check comes first because mkdirs returns false for a directory that already
        // exists, which must not count as failure.
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Capture storage unavailable");
        // createTempFile picks a unique kyc-*.jpg name, so separate captures do not overwrite each
        // other.
        File file = File.createTempFile("kyc-", ".jpg", directory);
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".kyc-captures")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file;
        try {
            file = resolve(uri);
        } catch (FileNotFoundException error) {
            // query declares no checked exception, so an unresolvable URI surfaces as
            // IllegalArgumentException.
            throw new IllegalArgumentException(error);
        }
        // A null projection yields the name and size columns; any requested column other than
        // these two gets a null value.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] values = new Object[projection.length];
        for (int index = 0; index < projection.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) values[index] = file.getName();
            if (OpenableColumns.SIZE.equals(projection[index])) values[index] = file.length();
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing "w" (such as "w", "wt" or "rw") opens write-only with create and
        // truncate; every other mode, null included, is read-only.
        int flags = mode != null && mode.contains("w")
                ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(resolve(uri), flags);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        if (getContext() == null || uri == null || uri.getLastPathSegment() == null) {
            throw new FileNotFoundException();
        }
        try {
            File root = new File(getContext().getCacheDir(), "kyc-captures").getCanonicalFile();
            // Only the last segment is used, cut down again by getName, and canonicalizing both
            // paths lets the parent check reject names that resolve to somewhere else.
            File file = new File(root, new File(uri.getLastPathSegment()).getName()).getCanonicalFile();
            // The file must sit directly in the capture root and end in .jpg; anything else is
            // reported as not found.
            if (file.getParentFile() == null || !file.getParentFile().equals(root)
                    || !file.getName().endsWith(".jpg")) {
                throw new FileNotFoundException();
            }
            return file;
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }
}
