/*
 * Shows a dialog listing the audio items in the device's external media store and hands the chosen
 * file path back to MainActivity. onCreateDialog reads the "title" and "idx" arguments and queries
 * MediaStore for each item's id, data path and title. It fills an adapter with "title (path)"
 * lines, while dataList keeps the paths at the same positions. A click looks up dataList by
 * position, calls dialogResultListener with "openmedia", the path and idx, then dismisses the
 * dialog.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FilenameFilter;

public class MediaListDialogFragment extends DialogFragment {
	View dView;
	int idx;
	String[] dataList;

	@Override
	public void onStart() {
		super.onStart();
	}

	// Filename Filter
	public FilenameFilter getFilter() {
		// Hidden and unreadable entries are rejected and directories accepted before any name
		// test.
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File s = new File(dir.getAbsolutePath() + "/" + filename);
				if (s.isHidden()) return false; // 隠しファイルは表示しない
				if (!s.canRead()) return false; // 読み取りエラーが発生したら非表示
				if (s.isDirectory()) return true; // ディレクトリは表示する
				// ファイルは指定したオーディオファイルのみ
				return filename.endsWith(".ogg") || filename.endsWith("") || filename.endsWith(".wav");
			}
		};
	}

	public void close() {dismiss();}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Title
		final String title = getArguments().getString("title");
		idx = getArguments().getInt("idx", 0);

		// Set custom view
		dView = getActivity().getLayoutInflater().inflate(R.layout.openfiledialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(dView);

		// Media list
		final String[] cols = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE
		};
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getActivity().getContentResolver();
		Cursor cursor = resolver.query(uri, cols, null, null, null);
		// The do-while below reads the current row before moving, so the cursor is placed on the
		// first row; with no rows the count check skips the loop and dataList stays null.
		cursor.moveToFirst(); // Move to first record

		// List view
		ListView list_file = dView.findViewById(R.id.ofd_listfile);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		if (cursor.getCount() > 0) {
			int i = 0;
			// Sized to the row count and filled in the same order as the adapter, so list position
			// i maps to dataList[i].
			dataList = new String[cursor.getCount()];
			do {
				adapter.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)) + " (" +
						cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)) + ")");
				dataList[i++] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		list_file.setAdapter(adapter);

		// Set item click listener
		list_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((MainActivity)getActivity()).dialogResultListener("openmedia", dataList[position], idx);
				close();
			}
		});

		return builder.create();
	}
}
