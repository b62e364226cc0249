/*
 * Serves files from the app's private "meter-photos" folder to other apps through content URIs.
 * file maps a URI to a file there, but only for a single path segment whose name passes one of the
 * photo or PDF name checks; every other entry point goes through it. openFile hands out
 * descriptors, keeping PDFs read-only, while getType and query report the MIME type, display name
 * and size. Inserting, deleting and updating are not supported.
 */
package com.lorletor.rental;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class PhotoProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Requiring exactly one segment keeps names from reaching subfolders. Any rejected URI
        // surfaces as FileNotFoundException.
        if (uri.getPathSegments().size() != 1 || name == null || (!MeterReadings.photoName(name) && !ExpensePhotos.photoName(name) && !LeaseFiles.pdfName(name))) throw new FileNotFoundException("Invalid photo");
        return new File(getContext().getFilesDir(), "meter-photos/" + name);
    }

    /**
     * No setup is needed, because every call resolves its file on demand.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (LeaseFiles.pdfName(file.getName()) && !mode.equals("r")) throw new FileNotFoundException("Read-only contract");
        int access;
        // "w", "wt" and "rw" all truncate and create the file, so an "rw" caller also starts from
        // an empty file. Modes such as "wa" or "rwt" are rejected.
        if (mode.equals("r")) access = ParcelFileDescriptor.MODE_READ_ONLY;
        else if (mode.equals("w") || mode.equals("wt") || mode.equals("rw")) access = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_CREATE;
        else throw new FileNotFoundException("Invalid mode");
        return ParcelFileDescriptor.open(file, access);
    }

    @Override
    public String getType(Uri uri) {
        try {
            // PDFs are typed by name alone, while images are probed for their real type.
            if (LeaseFiles.pdfName(file(uri).getName())) return "application/pdf";
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated just to learn the type.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file(uri).getPath(), options);
            // Unknown formats, and any failure including an invalid URI, fall back to
            // "image/jpeg".
            return options.outMimeType != null ? options.outMimeType : "image/jpeg";
        } catch (Exception ignored) { return "image/jpeg"; }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            // A null projection means the two standard openable columns.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // Columns other than name and size stay null. A missing file reports size 0, because
            // File.length returns 0.
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = file.getName();
                else if (projection[i].equals(OpenableColumns.SIZE)) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
