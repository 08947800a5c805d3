/*
 * Records one pad's sound into the file path passed in the starting intent, plays it back, shows
 * its length and size, and can share it, save a copy or open an editor on it. Compressed formats
 * go through MediaRecorder with a 30-second limit reported to onInfo. The WAV format runs
 * RecordingTask, which hands raw data to onRecordingFinished, and that method writes the file. The
 * recording flag, mp and mediarecorder are shared by the click handlers, lifecycle methods and
 * callbacks. Pressing Back returns the path and button id to the caller.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RecordingActivity extends AppCompatActivity
        implements MediaPlayer.OnCompletionListener, MediaRecorder.OnInfoListener, RecordingTask.RecordingTaskListener{

    /**
     * Button labels for the record button: the first is shown while recording, the second while
     * idle.
     */
    private final String lbl_RECORDING = "\u25a0" + "STOP"; //"■"
    private final String lbl_NOT_RECORDING = "\u25cf" + "REC"; //"●"
    private MediaRecorder mediarecorder;
    private MediaPlayer mp;
    private String filepath;
    /**
     * Id of the pad button being recorded. It is used in the "SE" preference key and returned to
     * the caller; -1 when the intent carries none.
     */
    private int iBtnId = -1;
    /**
     * Replaced in onCreate by the "RecFormat" setting. Any value other than WAV goes through
     * MediaRecorder.
     */
    private int recordingFormat = MyUtils.RecodingFormat_AMR_NB;
    private final int iChannelCount = 1;
    /**
     * Request codes that let onActivityResult tell a save-picker result from an editor result.
     */
    private final int requestCode_SaveFile = 4643;
    private final int requestCode_EditData = 346;
    private boolean recording = false;
    /**
     * A single task is created with the activity and is started by startRec_PCM. stopRec_PCM reads
     * its running field and sets its stop field.
     */
    RecordingTask recordingTask = new RecordingTask();

    /**
     * Only the SEND and VIEW action strings are handled; any other action does nothing. The file
     * is offered through a FileProvider content URI with read permission granted, because a plain
     * file path cannot be handed to other apps.
     */
    private void shareFile(String act){

	File f = new File(filepath);
	if(!f.exists()){
	    MyUtils.inform("no sound file.");
	    Toast.makeText(this, getResources().getString(R.string.error_no_recorded_sound), Toast.LENGTH_SHORT).show();
	    return;
	}
	if(act.equals("android.intent.action.SEND")) {
	    Uri contentUri = FileProvider.getUriForFile(this, "jp.gr.java_conf.ken1.file_provider", f);
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    intent.setType("audio/wav");
	    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
	    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    startActivity(intent);
	} else if(act.equals("android.intent.action.VIEW")) {
	    Uri contentUri = FileProvider.getUriForFile(this, "jp.gr.java_conf.ken1.file_provider", f);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    intent.setType("audio/wav");
	    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
	    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    startActivity(intent);
	}
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void saveFile() {
	File f = new File(filepath);
	if (!f.exists()) {
	    Toast.makeText(this, getResources().getString(R.string.error_no_recorded_sound),
		    Toast.LENGTH_SHORT).show();
	    return;
	}
	String state = Environment.getExternalStorageState();
	if (!Environment.MEDIA_MOUNTED.equals(state)) {
	    Toast.makeText(this, getResources().getString(R.string.error_storage_is_not_ready),
		    Toast.LENGTH_SHORT).show();
	    return;
	}
	Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
	intent.addCategory(Intent.CATEGORY_OPENABLE);
	intent.setType("audio/*");
	intent.putExtra(Intent.EXTRA_TITLE, "record");
	startActivityForResult(intent, requestCode_SaveFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	if (requestCode == requestCode_SaveFile && resultCode == RESULT_OK) {
	    if (resultData.getData() != null) {
		Uri uri = resultData.getData();
		if (uri != null) {
		    InputStream in;
		    File f = new File(filepath);
		    if (f.length() > Integer.MAX_VALUE) {
			Toast.makeText(this, "Too Large Sound File.", Toast.LENGTH_SHORT).show();
			return;
		    }
		    int size = (int)f.length();
		    try {
			in = new FileInputStream(f);
			byte[] data = new byte[size];
			try {
			    if (in.read(data) != size) {
				Toast.makeText(this,
					getResources().getString(R.string.error_IO_error)+" E1",
					Toast.LENGTH_SHORT).show();
				return;
			    }
			} finally {
			    in.close();
			}
			ParcelFileDescriptor pfd = getContentResolver().
				openFileDescriptor(uri, "w");
			FileOutputStream out =
				new FileOutputStream(pfd.getFileDescriptor());
			try {
			    out.write(data);
			} finally {
			    out.close();
			}
		    } catch (IOException e) {
			Toast.makeText(this,
			    getResources().getString(R.string.error_IO_error)+" E2",
    			    Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		    }
		} else {
		    Toast.makeText(this,
			    getResources().getString(R.string.error_IO_error)+" E3",
			    Toast.LENGTH_SHORT).show();
		}
	    }
	} else if (requestCode == requestCode_EditData && resultCode == RESULT_OK) {
	    File f = new File(filepath);
	    if (f.exists()) {
		setSoundInfo();
	    }
	}
	super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.menu_recording, menu);
	// hide 'Save' item on Android versions less than KitKat
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    MenuItem item = menu.findItem(R.id.action_save_recorded);
	    if (item != null) {
		item.setVisible(false);
	    }
	}
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	Resources r = getResources();
	if(item.getTitle().equals(r.getString(R.string.menu_share))){
	    shareFile("android.intent.action.SEND");
	} else if(item.getTitle().equals(r.getString(R.string.menu_save))) {
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
		saveFile();
	    } else {
		Toast.makeText(this, "'Save' requires Android KitKat or later.", Toast.LENGTH_SHORT).show();
	    }
	}
	return true;
    }

    @Override
    protected void onPause() {
	super.onPause();
	if(recording) {
	    if(recordingFormat==MyUtils.RecodingFormat_WAV) {
		stopRec_PCM();
	    } else {
		stopRec();
		recording = false;
		((Button) findViewById(R.id.btn_rec)).setText(lbl_NOT_RECORDING);
		findViewById(R.id.btn_Play).setEnabled(true);
	    }
	}
	if (mp != null) {
	    stopSound();
	    mp = null;
	}
	setMessage(getResources().getString(R.string.msg_ready_recorder_activity));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    Intent iRet = new Intent();
	    iRet.putExtra("filename", filepath);
	    iRet.putExtra("buttonid", iBtnId);
	    setResult(RESULT_OK, iRet);
	    finish();
	    return false;
	}
	return super.onKeyUp(keyCode, event);
    }

    private void setMessage(final String msg) {
	((TextView) findViewById(R.id.txt_Msg)).setText(msg);
    }

    /**
     * A temporary MediaPlayer is used only to read the duration, then released. If prepare fails,
     * the player is released too and the info text stays unchanged. Example: 2500 ms and 40000
     * bytes show "2.50 sec." and "40000 bytes." The decimal separator follows the default locale.
     */
    private void setSoundInfo() {
	// Any running player is stopped and released before the field is replaced.
	if(mp != null) {
	    stopSound();
	}
	mp = new MediaPlayer();
	try {
	    mp.setDataSource(filepath);
	    mp.prepare();
	} catch (Exception e) {
	    e.printStackTrace();
	    mp.release();
	    mp = null;
	    return;
	}
	File f = new File(filepath);
	long bytes = f.length();
	String finfo = String.format("%.2f sec.\n%d bytes.", mp.getDuration()/1000.0f, bytes);
	((TextView)findViewById(R.id.txt_recordedSoundInfo)).setText(finfo);
	stopSound();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

	// The theme must be set before super.onCreate and setContentView to take effect, so the
	// settings are read first.
	SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
	if(settings.getInt("Theme", 0) == 0) {
	    setTheme(R.style.AppTheme);
	} else {
	    setTheme(R.style.AppTheme_Dark);
	}
	recordingFormat = settings.getInt("RecFormat", MyUtils.RecodingFormat_AMR_NB);

	super.onCreate(savedInstanceState);

	setContentView(R.layout.layout_recording);
	setTitle(R.string.title_recorder_activity);
	Intent i = getIntent();
	filepath = i.getStringExtra("filename");
	iBtnId = i.getIntExtra("buttonid", -1);
	// Without a target path there is nothing to record into, so the activity closes at once.
	if (filepath == null) {
	    MyUtils.inform("no filename");
	    finish();
	    return;
	}
	setMessage(getResources().getString(R.string.msg_ready_recorder_activity));
	// The path is assigned to the pad's "SE" key as soon as the activity opens, before anything is
	// recorded. Button id 3 gives the key "SE3".
	SharedPreferences sounds = getSharedPreferences("Sounds", MODE_PRIVATE);
	sounds.edit().putString("SE" + iBtnId, filepath).apply();
	MyUtils.inform("Assign in RA. SE"+iBtnId+", target: "+filepath);

	File f = new File(filepath);
	if (f.exists()) {
	    setSoundInfo();
	}

	// Editing needs Lollipop, matching the RequiresApi on onEditButtonClicked.
	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
	    findViewById(R.id.btn_Edit).setVisibility(View.GONE);
	} else {
	    findViewById(R.id.btn_Edit).setVisibility(View.VISIBLE);
	}
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRecButtonClicked(View v) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED ||
		    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
		requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		return;
	    }
	}
	if (recording) {
	    if(recordingFormat==MyUtils.RecodingFormat_WAV) {
		stopRec_PCM();
	    } else {
		stopRec();
		recording = false;
		((Button) findViewById(R.id.btn_rec)).setText(lbl_NOT_RECORDING);
		findViewById(R.id.btn_Play).setEnabled(true);
		setMessage(getResources().getString(R.string.msg_record_finished_recorder_activity));
		setSoundInfo();
	    }
	} else {
	    if (mp != null) {
		stopSound();
		mp = null;
	    }
	    // The file is created first because File.getFreeSpace returns 0 for a path that names no
	    // existing file, which would always fail the check below.
	    File f = new File(filepath);
	    if (!f.exists()) {
		try {
		    f.createNewFile();
		} catch (IOException e) {
		    Toast.makeText(getApplicationContext(), R.string.error_in_create_file_recorder_activity, Toast.LENGTH_SHORT).show();
		    return;
		}
	    }
	    long fs = f.getFreeSpace();
	    MyUtils.inform("freeSpace: "+fs+"/"+f.getTotalSpace()+", usable: "+f.getUsableSpace()+" (filepath: "+filepath+")");
	    // At least 100 MiB, which is 104,857,600 bytes, must be free on the partition holding the
	    // file.
	    if (fs < 100 * 1024 * 1024) {
		Toast.makeText(getApplicationContext(), R.string.error_no_free_space_recorder_activity, Toast.LENGTH_SHORT).show();
		return;
	    }
	    boolean result;
	    if (recordingFormat == MyUtils.RecodingFormat_WAV) {
		result = startRec_PCM();
	    } else {
		result = startRec();
	    }
	    if(result) {
		recording = true;
		((Button) findViewById(R.id.btn_rec)).setText(lbl_RECORDING);
		// Play stays disabled while recording, and onPlayButtonClicked also checks the recording
		// flag.
		findViewById(R.id.btn_Play).setEnabled(false);
	    } else {
		Toast.makeText(getApplicationContext(), R.string.error_in_recording_recorder_activity, Toast.LENGTH_SHORT).show();
	    }
	}
    }

    public void onPlayButtonClicked(final View v) {
	if (!recording) {
	    playSound();
	}
    }

    /**
     * An old file that cannot be deleted stops WAV recording with false. The task receives this
     * activity as its listener for onRecordingFinished.
     */
    private boolean startRec_PCM() {
	try {
	    File f = new File(filepath);
	    if (f.exists()) {
		if(!f.delete()) {
		    return false;
		}
	    }
	    recordingTask.execute(this);
	    setMessage(getResources().getString(R.string.msg_recording_recorder_activity));
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * Only raises the task's stop flag. The file is written and the UI reset when the task calls
     * onRecordingFinished.
     */
    private void stopRec_PCM() {
	if(!recordingTask.running) {
	    MyUtils.inform("recorder is not running.");
	} else {
	    recordingTask.stop = true;
	}
    }

    /**
     * Unlike the WAV path, a failed delete of the old file is only logged and recording still
     * proceeds.
     */
    private boolean startRec() {
	try {
	    File f = new File(filepath);
	    if (f.exists()) {
	        if(!f.delete()) {
	            MyUtils.inform("failed to delete old file.");
		}
	    }
	    mediarecorder = new MediaRecorder();
	    mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    int audioEncoder;
	    int audioSamplingRate;
	    int outputFormat;
	    // HE-AAC uses an MPEG-4 container at 44100 Hz. Opus uses an OGG container at 48000 Hz, but
	    // only on Android Q and later, where those constants exist; earlier versions fall back to
	    // AMR-NB at 8000 Hz. Every other format also uses AMR-NB at 8000 Hz.
	    switch (recordingFormat) {
	        case MyUtils.RecodingFormat_AAC_HE:
		    outputFormat = MediaRecorder.OutputFormat.MPEG_4;
		    audioEncoder = MediaRecorder.AudioEncoder.HE_AAC;
		    audioSamplingRate = 44100;
	    	    break;
		case MyUtils.RecodingFormat_Opus:
		    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			outputFormat = MediaRecorder.OutputFormat.OGG;
			audioEncoder = MediaRecorder.AudioEncoder.OPUS;
			audioSamplingRate = 48000;
		    } else {
			outputFormat = MediaRecorder.OutputFormat.AMR_NB;
			audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
			audioSamplingRate = 8000;
		    }
		    break;
		default:
		    outputFormat = MediaRecorder.OutputFormat.AMR_NB;
		    audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
		    audioSamplingRate = 8000;
	    }
	    // MediaRecorder accepts these calls only in this order: source, then output format, then
	    // encoder settings and output file, then prepare before start. Any exception along the way
	    // makes the method return false.
	    mediarecorder.setOutputFormat(outputFormat);
	    mediarecorder.setAudioEncoder(audioEncoder);
	    mediarecorder.setAudioSamplingRate(audioSamplingRate);
	    mediarecorder.setAudioChannels(iChannelCount);
	    mediarecorder.setOutputFile(filepath);
	    mediarecorder.setMaxDuration(30 * 1000);  // 30sec
	    // When the duration limit is reached, MediaRecorder reports it to onInfo, which stops the
	    // recording.
	    mediarecorder.setOnInfoListener(this);
	    mediarecorder.prepare();
	    mediarecorder.start();
	    setMessage(getResources().getString(R.string.msg_recording_recorder_activity));
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * stop can throw, for example when almost nothing was recorded, so the exception is only
     * logged. The recorder is released and cleared either way.
     */
    private void stopRec() {
	if (mediarecorder == null) {
	    MyUtils.inform("mediaRecorder is null");
	    return;
	}
	try {
	    mediarecorder.stop();
	    mediarecorder.reset();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	mediarecorder.release();
	mediarecorder = null;
    }

    /**
     * Nothing happens if the file is missing. The completion listener only changes the message,
     * and the player stays allocated until the next stopSound.
     */
    private void playSound() {
	File f = new File(filepath);
	if (!f.exists()) {
	    MyUtils.inform("no sound file.");
	    return;
	}
	if (mp != null) {
	    stopSound();
	}
	mp = new MediaPlayer();
	try {
	    mp.setDataSource(filepath);
	    mp.prepare();
	} catch (IOException e) {
	    e.printStackTrace();
	    mp.release();
	    mp = null;
	    return;
	}
	mp.start();
	mp.setOnCompletionListener(this);
	setMessage(getResources().getString(R.string.msg_playing_recorder_activity));
    }

    /**
     * Callers must check that mp is not null first. This method also clears the field.
     */
    private void stopSound() {
	mp.stop();
	mp.reset();
	mp.release();
	mp = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
	setMessage(getResources().getString(R.string.msg_play_finished_recorder_activity));
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
	// Both limit events end the recording in the same way, but only while the recording flag is
	// still set.
	if ((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) || // 801
		(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) { // 800
	    if (recording) {
		stopRec();
		recording = false;
		((Button) findViewById(R.id.btn_rec)).setText(lbl_NOT_RECORDING);
		findViewById(R.id.btn_Play).setEnabled(true);
		setMessage(getResources().getString(R.string.msg_record_finished_recorder_activity));
		Toast.makeText(getApplicationContext(), R.string.info_max_file_size_recorder_activity, Toast.LENGTH_SHORT).show();
		setSoundInfo();
	    }
	}
    }

    /**
     * The WAV header is built from the length of the raw data and written before it. An I/O error
     * deletes the partial file and shows an error, while FileNotFoundException is only logged. The
     * UI is reset and the info text refreshed in either case.
     */
    public void onRecordingFinished(byte[] buffer) {

	byte[] header = MyUtils.getWavHeader(buffer.length);
	File outFile = new File(filepath);
	try {
	    FileOutputStream out = new FileOutputStream(outFile);
	    try {
		out.write(header);
		out.write(buffer);
	    } finally {
		out.close();
	    }
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	    outFile.delete();
	    Toast.makeText(getApplicationContext(),
		    R.string.error_IO_error,
		    Toast.LENGTH_SHORT).show();
	}

	recording = false;
	((Button) findViewById(R.id.btn_rec)).setText(lbl_NOT_RECORDING);
	findViewById(R.id.btn_Play).setEnabled(true);
	setMessage(getResources().getString(R.string.msg_record_finished_recorder_activity));
	setSoundInfo();
	// status 1: recording stopped because the data grew too large
	if(recordingTask.status == RecordingTask.STATUS_REACHED_MAX_SIZE) {
	    Toast.makeText(getApplicationContext(), R.string.info_max_file_size_recorder_activity, Toast.LENGTH_SHORT).show();
	}
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onEditButtonClicked(View v) {
	File f = new File(filepath);
	if(!f.exists()) {
	    return;
	}

	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
	    Intent intent = new Intent(RecordingActivity.this, AudioEditActivity.class);
	    intent.putExtra("filename", filepath);
	    startActivityForResult(intent, requestCode_EditData);
	}
    }
}
