/*
 * Saves, restores and deletes named snapshots of the "settings" and "Sounds" preferences, the
 * rec<i>.wav recordings and the files whose names start with "image" in the files directory. Each
 * snapshot is keyed by a random UUID. The "backup" preferences hold the UUID set under "backupSet"
 * and each display name under "name"+uuid. Preference copies go to "settings"+uuid and
 * "Sounds"+uuid, and file copies sit beside the originals with the UUID prepended. A tap on a list
 * row asks to load, a long press asks to remove, and the button saves; each confirmed action is
 * posted to mHandler.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackupActivity extends AppCompatActivity {

	// Loop handler
	Handler mHandler;

	// Related to "Theme"
	static final int THEME_DEFAULT = 0;
	/**
	 * Int key in "settings" that onCreate reads to pick the theme; THEME_DEFAULT (0) gives the
	 * light style and any other value the dark one.
	 */
	static final String KEY_THEME = "Theme";

	// For listview
	SimpleAdapter adapter;
	/**
	 * Rows for the ListView, each a map with "name" and "uuid" keys. The adapter is built on this
	 * exact list object, so reloadBackupList clears and refills it in place rather than assigning
	 * a new list.
	 */
	private ArrayList<HashMap<String, String>> backupItems = new ArrayList<>();

	/**
	 * Copies every entry of backupFrom into backupTo through one editor, choosing the put method
	 * by the value's runtime type. Keys in backupTo that backupFrom lacks are left alone, since
	 * nothing is removed. A string set or other type throws IllegalArgumentException before apply,
	 * so none of the staged puts are saved; a normal return yields true.
	 */
	private boolean backupSharedPreference(SharedPreferences backupFrom, SharedPreferences backupTo, String name) {
		// Copy each preference
		Map<String, ?> keys = backupFrom.getAll();
		SharedPreferences.Editor editor = backupTo.edit();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			if (entry.getValue() instanceof String) {
				editor.putString(entry.getKey(), (String)entry.getValue());
			} else if (entry.getValue() instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer)entry.getValue());
			} else if (entry.getValue() instanceof Long) {
				editor.putLong(entry.getKey(), (Long)entry.getValue());
			} else if (entry.getValue() instanceof Float) {
				editor.putFloat(entry.getKey(), (Float)entry.getValue());
			} else if (entry.getValue() instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean)entry.getValue());
			} else if (entry.getValue() instanceof Set) {
				throw new IllegalArgumentException("copy pref: Set is not supported");
			} else {
				throw new IllegalArgumentException(
						"copy pref: unexpected class: " + entry.getValue().getClass().toString());
			}
		}

		// Save name
		if (name.length() > 0) {
			// On restore the name is empty, yet a "backupName" entry stored in the backup
			// preferences is still copied into the live ones by the loop above.
			editor.putString("backupName", name);
		}
		editor.apply();

		// TODO: error handling
		return true;
	}

	/**
	 * Registers uuid and its display name first, then copies both preference files, the recordings
	 * and the image files, and finally clears the name field and refreshes the list so the new
	 * entry appears.
	 */
	private void saveSettings(String name, String uuid) {
		SharedPreferences backup = getSharedPreferences("backup", MODE_PRIVATE);
		Set<String> set = backup.getStringSet("backupSet", new HashSet<String>());
		// The set returned by getStringSet must not be modified, so the UUID is added to a copy
		// that is then written back.
		Set<String> newSet = new HashSet<>(set);
		newSet.add(uuid);
		SharedPreferences.Editor editor = backup.edit();
		editor.putStringSet("backupSet", newSet);
		editor.putString("name" + uuid, name);
		editor.apply();

		// Backup "settings" and "Sounds"
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences settingsBackup = getSharedPreferences("settings" + uuid, MODE_PRIVATE);
		backupSharedPreference(settings, settingsBackup, name);
		SharedPreferences sounds = getSharedPreferences("Sounds", MODE_PRIVATE);
		SharedPreferences soundsBackup = getSharedPreferences("Sounds" + uuid, MODE_PRIVATE);
		backupSharedPreference(sounds, soundsBackup, name);

		// Backup recorded sounds
		backupRecordedSounds(uuid);

		// Backup button images
		backupButtonImage(uuid);

		// Clear edit text
		EditText settingsNameEditText = findViewById(R.id.settingsNameEditText);
		// Clearing the text fires the text watcher, which disables the backup button because the
		// field is now empty.
		settingsNameEditText.setText("");

		// Reload list view
		reloadBackupList();
	}

	/**
	 * Overwrites the live state with backup uuid. Preference keys missing from the backup stay as
	 * they are, while recordings and images are replaced, so slots and images the backup lacks end
	 * up removed.
	 */
	private void loadSettings(String uuid) {
		// Restore "settings" and "Sounds"
		SharedPreferences settingsBackup = getSharedPreferences("settings" + uuid, MODE_PRIVATE);
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		// The empty name keeps backupSharedPreference from writing a new "backupName" key.
		backupSharedPreference(settingsBackup, settings, ""); // Note: name is empty
		SharedPreferences soundsBackup = getSharedPreferences("Sounds" + uuid, MODE_PRIVATE);
		SharedPreferences sounds = getSharedPreferences("Sounds", MODE_PRIVATE);
		backupSharedPreference(soundsBackup, sounds, ""); // Note: name is empty

		// Restore recorded sounds
		restoreRecordedSounds(uuid);

		// Restore button images
		restoreButtonImage(uuid);

		// Reload list view
		reloadBackupList();

		Toast.makeText(this, R.string.backup_load_done, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies each file whose name starts with "image" to the same name with uuid prepended.
	 * Earlier copies are never picked up again, because a UUID string starts with a hex digit and
	 * so never with "image". A failed copy is logged and the loop goes on, with one toast at the
	 * end.
	 */
	private void backupButtonImage(String uuid) {
		boolean error4CopyImage = false;
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("image");
			}
		};

		File[] fileList = (new File(getFilesDir() + "/")).listFiles(filter);
		if (fileList != null) {
			for (File f : fileList)
			{
				if (f.exists()) {
					String backupFileName = getFilesDir() + "/" + uuid + f.getName();
					try {
						MyUtils.copy(f, new File(backupFileName));
					} catch (Exception e) {
						error4CopyImage = true;
						e.printStackTrace();
					}
				}
			}
		}
		if (error4CopyImage) {
			Toast.makeText(this, "Error on backing up image files.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes every live "image" file, then copies back the files named uuid + "image…" with the
	 * prefix cut off. Deleting first means images that did not exist at backup time are gone
	 * afterwards.
	 */
	private void restoreButtonImage(String uuid) {
		boolean error4CopyImage = false;
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("image");
			}
		};

		// Delete images
		File[] fileList = (new File(getFilesDir() + "/")).listFiles(filter);
		if (fileList != null) {
			for (File f : fileList)
			{
				if (f.exists()) {
					f.delete();
				}
			}
		}

		// Restore images
		filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(uuid + "image");
			}
		};

		fileList = (new File(getFilesDir() + "/")).listFiles(filter);
		if (fileList != null) {
			for (File f : fileList)
			{
				if (f.exists()) {
					String originalName = f.getName();
					// A UUID string is 36 characters, so for uuid + "image2" the substring leaves
					// "image2".
					String newFileName = getFilesDir() + "/" + originalName.substring(uuid.length());
					try {
						MyUtils.copy(f, new File(newFileName));
					} catch (Exception e) {
						error4CopyImage = true;
						e.printStackTrace();
					}
				}
			}
		}
		if (error4CopyImage) {
			Toast.makeText(this, "Error on restoring image files.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies rec0.wav through rec71.wav (MaxButtonCount slots) to uuid + "rec<i>.wav", skipping
	 * slots with no recording, so a missing copy marks an empty slot.
	 */
	private void backupRecordedSounds(String uuid) {
		boolean error4Copy = false;
		for (int i = 0; i < MyUtils.MaxButtonCount; i++) {
			String fileName = getFilesDir() + "/rec" + i + ".wav";
			File src = new File(fileName);
			if (src.exists()) {
				String backupFileName = getFilesDir() + "/" + uuid + "rec" + i + ".wav";
				try {
					MyUtils.copy(src, new File(backupFileName));
				} catch (Exception e) {
					error4Copy = true;
					e.printStackTrace();
				}
			}
		}
		if (error4Copy) {
			Toast.makeText(this, "Error on backing up recorded sounds.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * For each slot, copies the backup recording back, or deletes the live one when the backup has
	 * none, so every slot ends up as it was when the backup was made.
	 */
	private void restoreRecordedSounds(String uuid) {
		boolean error4Copy = false;
		for (int i = 0; i < MyUtils.MaxButtonCount; i++) {
			// Destination
			String fileName = getFilesDir() + "/rec" + i + ".wav";

			// Source (Backup)
			String backupFileName = getFilesDir() + "/" + uuid + "rec" + i + ".wav";
			File src = new File(backupFileName);
			if (src.exists()) {
				// Restore: source > destination
				File dst = new File(fileName);
				try {
					MyUtils.copy(src, dst);
				} catch (Exception e) {
					error4Copy = true;
					e.printStackTrace();
				}

			} else {
				// Source (Backup) does NOT exist
				File dst = new File(fileName);
				if (dst.exists()) {
					dst.delete();
				}
			}
		}
		if (error4Copy) {
			Toast.makeText(this, "Error on restoring recorded sounds.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes uuid and its name entry from the registry, drops its two preference copies and
	 * deletes every file whose name starts with uuid. Cleanup goes ahead even when uuid is not in
	 * the set; only the log line differs.
	 */
	private void removeSettings(String uuid) {
		SharedPreferences backup = getSharedPreferences("backup", MODE_PRIVATE);
		Set<String> set = backup.getStringSet("backupSet", new HashSet<String>());
		Set<String> newSet = new HashSet<>(set);
		if (newSet.contains(uuid)) {
			// Found
			Log.d("<debug>", "RemoveSettings, KEY FOUND: " + uuid);
			newSet.remove(uuid);
		} else {
			Log.d("<debug>", "RemoveSettings Error: NO KEY FOUND");
		}
		SharedPreferences.Editor editor = backup.edit();
		editor.putStringSet("backupSet", newSet);
		editor.remove("name" + uuid);
		editor.apply();

		// Delete "settings" and "Sounds" backup
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			deleteSharedPreferences("settings" + uuid);
			deleteSharedPreferences("Sounds" + uuid);
		} else {
			SharedPreferences s = getSharedPreferences("settings" + uuid, MODE_PRIVATE);
			s.edit().clear().apply();
			s = getSharedPreferences("Sounds" + uuid, MODE_PRIVATE);
			s.edit().clear().apply();
		}

		// Delete recorded sounds and button images
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The uuid prefix matches both the sound copies (uuid + "rec<i>.wav") and the
				// image copies (uuid + "image…").
				return name.startsWith(uuid);
			}
		};
		File[] fileList = (new File(getFilesDir() + "/")).listFiles(filter);
		if (fileList != null) {
			for (File f : fileList)
			{
				if (f.exists()) {
					f.delete();
				}
			}
		}

		// Reload list view
		reloadBackupList();
	}

	// Confirm to remove
	private void confirmToRemove(String name, final String uuid) {
		(new AlertDialog.Builder(this))
				.setTitle(name)
				.setMessage(R.string.backup_remove_confirm)
				.setPositiveButton(R.string.btn_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Posted to mHandler, created on the main thread in onCreate, so the work
						// runs on the main looper after this click callback has returned; loading
						// below is posted the same way.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								removeSettings(uuid);
							}
						});
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
	// Confirm to load
	private void confirmToLoad(String name, final String uuid) {
		(new AlertDialog.Builder(this))
				.setTitle(name)
				.setMessage(R.string.backup_load_confirm)
				.setPositiveButton(R.string.btn_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								loadSettings(uuid);
							}
						});
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	// onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Check "Theme" to apply
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		// The theme must be set before super.onCreate; any stored value other than THEME_DEFAULT
		// selects the dark style.
		if (settings.getInt(KEY_THEME, THEME_DEFAULT) == THEME_DEFAULT) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppTheme_Dark);
		}

		// Apply theme to support action bar before "setContentView"
		super.onCreate(savedInstanceState);

		// Layout
		setContentView(R.layout.layout_backup);

		// Loop handler
		mHandler = new Handler();

		// Widgets
		final EditText settingsNameEditText = findViewById(R.id.settingsNameEditText);
		final ListView backupListView = findViewById(R.id.backupListView);
		final Button backupSettingsButton = findViewById(R.id.backupSettingsButton);

		// Set item click listener
		backupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> item = (HashMap<String, String>)backupListView.getItemAtPosition(position);
				confirmToLoad(item.get("name"), item.get("uuid"));
			}
		});
		// Set item long click listener
		backupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> item = (HashMap<String, String>)backupListView.getItemAtPosition(position);
				confirmToRemove(item.get("name"), item.get("uuid"));
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}
		});

		// Set click listener of "backup" button
		backupSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = settingsNameEditText.getText().toString();
				// Each press makes a fresh random UUID, which becomes part of every storage name
				// of the new backup.
				final String uuid = UUID.randomUUID().toString();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						saveSettings(name, uuid);
					}
				});
			}
		});

		// Set text watcher
		settingsNameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// If EditText is empty or existing, then disable backup_button
				String entered = settingsNameEditText.getText().toString();
				// The test uses equals, so it is case-sensitive: with a backup "Live", typing
				// "live" still enables the button although the list sorts ignoring case.
				for (Map<String, String> item : backupItems) {
					if (entered.equals(item.get("name"))) {
						backupSettingsButton.setEnabled(false);
						return;
					}
				}
				backupSettingsButton.setEnabled(entered.length() > 0);
			}
		});

		// Get list and make adapter
		adapter = new SimpleAdapter(this, backupItems, R.layout.backupdata_row, new String[] {"name"}, new int[] {R.id.backupTextView});
		backupListView.setAdapter(adapter);

		// reload list
		reloadBackupList();
	}

	/**
	 * Rebuilds backupItems with one row per UUID in "backupSet", named by "name"+uuid or "ERROR"
	 * when that key is absent, sorts them and notifies the adapter. It uses adapter, so it must
	 * not run before onCreate creates it.
	 */
	private void reloadBackupList() {
		backupItems.clear();
		SharedPreferences backup = getSharedPreferences("backup", MODE_PRIVATE);
		Set<String> set = backup.getStringSet("backupSet", new HashSet<String>());
		for (String k : set) {
			String name = backup.getString("name" + k, "ERROR");
			HashMap<String, String> item = new HashMap<>();
			item.put("name", name);
			item.put("uuid", k);
			backupItems.add(item);
		}
		// Sort list
		Collections.sort(backupItems, new backupItemsComparator());
		// Update view
		adapter.notifyDataSetChanged();
	}

	/**
	 * Orders rows by comparing upper-cased names, e.g. "beta" vs "Alpha" becomes "BETA" vs
	 * "ALPHA", so Alpha comes first. A row with a null name compares as equal.
	 */
	static class backupItemsComparator implements Comparator<Map<String, String>> {
		@Override
		public int compare(Map<String, String> item1, Map<String, String> item2) {
			String str1 = item1.get("name");
			String str2 = item2.get("name");
			if (str1 != null && str2 != null) {
				return str1.toUpperCase().compareTo(str2.toUpperCase());
			} else {
				return 0;
			}
		}
	}
}
