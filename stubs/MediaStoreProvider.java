/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks. Tests and
 * runs register it with Robolectric.setupContentProvider; the app's manifest never names it.
 * It answers a query with the audio files (.ogg, .mp3, .wav) of the external Music folder, in the
 * columns asked for among _id, _data (the absolute path) and title (the name without its
 * extension), and refuses any other column with IllegalArgumentException, as Android's does.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> COLUMNS = Arrays.asList(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
        for (String column : columns) {
            if (!COLUMNS.contains(column)) {
                throw new IllegalArgumentException("Invalid column " + column);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles(
                (dir, name) -> name.endsWith(".ogg") || name.endsWith(".mp3") || name.endsWith(".wav"));
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            cursor.newRow()
                    .add(MediaStore.Audio.Media._ID, i + 1)
                    .add(MediaStore.Audio.Media.DATA, files[i].getAbsolutePath())
                    .add(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
}
