/*
 * Shows a dialog for one pad's settings and reports the edited values back through
 * PadSettingsListener. newInstance packs the starting values into the arguments bundle, and
 * onCreateDialog reads them back and inflates dView. setFileName, the button handlers, the
 * seek-bar listeners and onPause all read or write widgets in that same view, so dView must exist
 * before setFileName is called. The open-sound, record and open-image buttons store which one was
 * pressed in postAction and dismiss the dialog. Dismissing leads to onPause, which gathers the
 * final widget state and calls the listener.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.Locale;

public class PadSettingsFragment extends DialogFragment {

    /**
     * Null until setListener is called. While it is null, the open, record and image buttons do
     * nothing and onPause reports nothing.
     */
    private PadSettingsListener mListener;
    private View dView;
    /**
     * Zero-based pad index. The title shows it plus one, so pad 0 is titled "Pad 1"; it also
     * selects which image files removeImage deletes.
     */
    private int padNumber = -1;
    /**
     * An empty string means the default sound. The value can change through setFileName or the
     * restore button before it is sent back in onPause.
     */
    private String fileName;
    private int playbackMode;
    private int playbackStyle;
    /**
     * Stays 0 unless a button closed the dialog: 1 for open sound, 2 for record sound, 3 for open
     * image. It is passed to the listener unchanged.
     */
    private int postAction = 0;
    /**
     * Volumes run from 0.0 to 1.0 and appear on the seek bars as percentages.
     */
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;

    /**
     * The values go into the arguments bundle rather than fields, so they are still there when the
     * system recreates the fragment. playbackCh is used only in the long-sound checkbox label.
     */
    public static PadSettingsFragment newInstance(int padNo, String filePath, int playbackMode,
                                                  int playbackStyle, int playbackCh,
                                                  float leftVolume, float rightVolume) {

        PadSettingsFragment fragment = new PadSettingsFragment();

        Bundle args = new Bundle();
        args.putInt("padNumber", padNo);
        args.putString("fileName", filePath);
        args.putInt("playbackMode", playbackMode);
        args.putInt("playbackStyle", playbackStyle);
        args.putInt("playbackChannel", playbackCh);
        args.putFloat("leftVolume", leftVolume);
        args.putFloat("rightVolume", rightVolume);

        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(final PadSettingsListener listener) {
        mListener = listener;
    }

    /**
     * Chooses the label from the path. A path under the app's private files directory shows the
     * recorded-sound label, an empty path shows the default label and disables the restore button,
     * and any other path is shown as is. This needs dView, so it may only be called after
     * onCreateDialog.
     */
    public void setFileName(String path) {
        fileName = path;
        final TextView tv = dView.findViewById(R.id.padSettingsSoundFileNameTextView);
        if(fileName.startsWith(getContext().getFilesDir().toString())) {
            tv.setText(getResources().getString(R.string.settings_sound_recorded));
        } else if(fileName.isEmpty()) {
            tv.setText(getResources().getString(R.string.settings_sound_default));
            dView.findViewById(R.id.padSettingsRestoreSoundButton).setEnabled(false);
        } else {
            tv.setText(fileName);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        padNumber = getArguments().getInt("padNumber");
        fileName = getArguments().getString("fileName");
        playbackMode = getArguments().getInt("playbackMode");
        playbackStyle = getArguments().getInt("playbackStyle");
        final int pbCh = getArguments().getInt("playbackChannel");
        leftVolume = getArguments().getFloat("leftVolume");
        rightVolume = getArguments().getFloat("rightVolume");

        // The parent is null because AlertDialog attaches the view itself through setView.
        dView = View.inflate(getContext(), R.layout.layout_pad_settings, null);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setView(dView);

        TextView tv = dView.findViewById(R.id.padSettingsTitle);
        tv.setText("Pad "+(padNumber+1));

        setFileName(fileName);

        final CheckBox cb = dView.findViewById(R.id.padSettingsLongSoundCheckBox);
        // The channel is zero-based as well, so pbCh 1 is shown as "(Ch.2)".
        cb.setText(getResources().getString(R.string.settings_long_sound)+" (Ch."+(pbCh+1)+")");
        if(playbackMode == MyUtils.PLAYBACK_MODE_MEDIA_PLAYER) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }

        // Any style other than hold or toggle, unknown values included, checks the one-shot
        // button. onPause maps that button back to PLAYBACK_STYLE_TRIGGER.
        switch (playbackStyle) {
            case MyUtils.PLAYBACK_STYLE_LOOP_HOLD:
                ((RadioButton)dView.findViewById(R.id.padSettingsHoldRadioButton)).setChecked(true);
                break;
            case MyUtils.PLAYBACK_STYLE_LOOP_TOGGLE:
                ((RadioButton)dView.findViewById(R.id.padSettingsToggleRadioButton)).setChecked(true);
                break;
            default:
                ((RadioButton)dView.findViewById(R.id.padSettingsOneShotRadioButton)).setChecked(true);
                break;
        }

        dView.findViewById(R.id.padSettingsRestoreSoundButton).setOnClickListener(
                view -> {
                    // The new default-sound choice reaches the listener only when onPause runs.
                    fileName = "";
                    TextView tv1 = dView.findViewById(R.id.padSettingsSoundFileNameTextView);
                    tv1.setText(getResources().getString(R.string.settings_sound_default));
                    dView.findViewById(R.id.padSettingsRestoreSoundButton).setEnabled(false);
                }
        );

        dView.findViewById(R.id.padSettingsOpenSoundButton).setOnClickListener(
                view -> {
                    if(mListener != null) {
                        // Dismissing triggers onPause, which hands this action code to the
                        // listener together with the settings.
                        postAction = 1;
                        dismiss();
                    }
                }
        );

        dView.findViewById(R.id.padSettingsRecordSoundButton).setOnClickListener(
                view -> {
                    if(mListener != null) {
                        postAction = 2;
                        dismiss();
                    }
                }
        );

        // Below KitKat the image label and both image buttons are hidden, so their click handlers
        // are never attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            dView.findViewById(R.id.padSettingsImageLabelTextView).setVisibility(View.GONE);
            dView.findViewById(R.id.padSettingsOpenImageButton).setVisibility(View.GONE);
            dView.findViewById(R.id.padSettingsRemoveImageButton).setVisibility(View.GONE);

        } else {

            dView.findViewById(R.id.padSettingsOpenImageButton).setOnClickListener(
                    view -> {
                        if(mListener != null) {
                            postAction = 3;
                            dismiss();
                        }
                    }
            );

            dView.findViewById(R.id.padSettingsRemoveImageButton).setOnClickListener(
                    view -> removeImage()
            );
        }

        // Each volume becomes seek-bar progress by multiplying by 100 and truncating, so 0.755f
        // becomes 75. onPause divides by 100 again, which returns 0.75f.
        SeekBar sb = dView.findViewById(R.id.volumeLeftSeekbar);
        sb.setProgress((int) (leftVolume * 100.0f));
        sb = dView.findViewById(R.id.volumeRightSeekbar);
        sb.setProgress((int) (rightVolume * 100.0f));
        sb = dView.findViewById(R.id.volumeLeftSeekbar);
        // The listeners are attached after setProgress, so setting the starting progress does not
        // update the labels.
        sb.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        updateVolumeValue(0, progress);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                }
        );
        sb = dView.findViewById(R.id.volumeRightSeekbar);
        sb.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        updateVolumeValue(1, progress);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                }
        );
        // For that reason the labels are filled here explicitly from the starting volumes.
        updateVolumeValue(0, (int)(leftVolume*100.0f));
        updateVolumeValue(1, (int)(rightVolume*100.0f));

        return builder.create();
    }

    /**
     * lr 0 updates the left label and any other value updates the right one. v is shown as a
     * percentage, for example 75 becomes "Vol. L: 75%".
     */
    void updateVolumeValue(int lr, int v) {
        if(lr==0) {
            TextView tv = dView.findViewById(R.id.volLtextView);
            tv.setText("Vol. L: "+v+"%");
        } else {
            TextView tv = dView.findViewById(R.id.volRtextView);
            tv.setText("Vol. R: "+v+"%");
        }
    }

    /**
     * Deletes each regular file in the app's files directory whose name starts with "image" plus
     * the pad number padded to three digits. For example, pad 7 matches names beginning
     * "image007". listFiles returns null when the directory cannot be listed, and then nothing is
     * deleted.
     */
    private void removeImage() {
        File dir = new File(getContext().getFilesDir() + "/");
        File[] fs = dir.listFiles((file, s) -> s.startsWith("image"+String.format(Locale.ENGLISH, "%03d", padNumber)));
        if(fs == null) {
            return;
        }
        for(File f : fs) {
            if(f.isFile()) {
                f.delete();
            }
        }
    }

    /**
     * Reads the final state from the widgets rather than from the fields. A checked box means
     * media-player mode and an unchecked box means sound-pool mode. The hold or toggle button sets
     * those styles and anything else sets trigger. Progress is divided by 100, so 40 becomes 0.4f.
     * This runs on every pause of the fragment, dismissal included.
     */
    @Override
    public void onPause() {
        super.onPause();

        CheckBox cb = dView.findViewById(R.id.padSettingsLongSoundCheckBox);
        if(cb.isChecked()) {
            playbackMode = MyUtils.PLAYBACK_MODE_MEDIA_PLAYER;
        } else {
            playbackMode = MyUtils.PLAYBACK_MODE_SOUND_POOL;
        }

        if(((RadioButton)dView.findViewById(R.id.padSettingsHoldRadioButton)).isChecked()) {
            playbackStyle = MyUtils.PLAYBACK_STYLE_LOOP_HOLD;
        } else if(((RadioButton)dView.findViewById(R.id.padSettingsToggleRadioButton)).isChecked()) {
            playbackStyle = MyUtils.PLAYBACK_STYLE_LOOP_TOGGLE;
        } else {
            playbackStyle = MyUtils.PLAYBACK_STYLE_TRIGGER;
        }

        SeekBar sb = dView.findViewById(R.id.volumeLeftSeekbar);
        float left = sb.getProgress() / 100.0f;
        sb = dView.findViewById(R.id.volumeRightSeekbar);
        float right = sb.getProgress() / 100.0f;

        if(mListener != null) {
            mListener.onPadSettingsFinished(padNumber, fileName, playbackMode, playbackStyle, postAction, left, right);
        }
    }
}
