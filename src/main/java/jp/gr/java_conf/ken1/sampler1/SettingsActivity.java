package jp.gr.java_conf.ken1.sampler1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the "settings" preferences that the other screens read. Values are read each time the
 * screen comes to the front, so that what BackupActivity restored is shown, and written when it
 * pauses, each with the default that its reader uses. The label and colour fields belong to the
 * pad whose number is shown; choosing another pad stores them first.
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private int padNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // The theme must be set before super.onCreate for it to apply.
        if (prefs.getInt("Theme", 0) == 0) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings);
        setTitle(R.string.action_settings);

        ((EditText) findViewById(R.id.padEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                int columns = columns();
                int pad = getNumber(R.id.padEditText, 0);
                if (pad >= 1 && pad <= columns * rows(columns) && pad != padNumber) {
                    SharedPreferences.Editor editor = prefs.edit();
                    savePad(editor);
                    editor.apply();
                    padNumber = pad;
                    loadPad();
                }
            }
        });

        findViewById(R.id.backupButton).setOnClickListener(
                v -> startActivity(new Intent(this, BackupActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        setChecked(R.id.themeRadioGroup, prefs.getInt("Theme", 0));
        ((CheckBox) findViewById(R.id.soloCheckBox)).setChecked(prefs.getBoolean("Solo", false));
        setNumber(R.id.columnsEditText, prefs.getInt("NoC", 2));
        setNumber(R.id.rowsEditText, prefs.getInt("NoR", 4));
        setChecked(R.id.labelRadioGroup, prefs.getInt("LoP", 0));
        setNumber(R.id.labelSizeEditText, prefs.getInt("SzL", 0));
        ((CheckBox) findViewById(R.id.padAnimCheckBox)).setChecked(prefs.getBoolean("PadAnim", true));
        setNumber(R.id.padAnimDurationEditText, prefs.getInt("PadAnimDuration", 500));
        setNumber(R.id.channelsEditText, prefs.getInt("MPChannels", 1));
        setChecked(R.id.recFormatRadioGroup, prefs.getInt("RecFormat", MyUtils.RecodingFormat_AMR_NB) - 1);
        ((CheckBox) findViewById(R.id.contextMenuCheckBox)).setChecked(
                prefs.getBoolean(MyUtils.Key_UseContextMenuForPadSettings, true));

        setNumber(R.id.padEditText, padNumber);
        loadPad();
    }

    @Override
    protected void onPause() {
        super.onPause();

        int columns = columns();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Theme", getChecked(R.id.themeRadioGroup));
        editor.putBoolean("Solo", ((CheckBox) findViewById(R.id.soloCheckBox)).isChecked());
        editor.putInt("NoC", columns);
        editor.putInt("NoR", rows(columns));
        editor.putInt("LoP", getChecked(R.id.labelRadioGroup));
        editor.putInt("SzL", Math.max(0, getNumber(R.id.labelSizeEditText, 0)));
        editor.putBoolean("PadAnim", ((CheckBox) findViewById(R.id.padAnimCheckBox)).isChecked());
        editor.putInt("PadAnimDuration", Math.max(0, getNumber(R.id.padAnimDurationEditText, 500)));
        editor.putInt("MPChannels", Math.max(1, getNumber(R.id.channelsEditText, 1)));
        editor.putInt("RecFormat", getChecked(R.id.recFormatRadioGroup) + 1);
        editor.putBoolean(MyUtils.Key_UseContextMenuForPadSettings,
                ((CheckBox) findViewById(R.id.contextMenuCheckBox)).isChecked());
        savePad(editor);
        editor.apply();
    }

    /**
     * Columns run from 1 to MaxColOrRowCount; rows from 1 to what GetMaxColOrRow allows for them,
     * so 12 columns keep at most 6 rows.
     */
    private int columns() {
        return Math.min(Math.max(1, getNumber(R.id.columnsEditText, 2)), MyUtils.MaxColOrRowCount);
    }

    private int rows(int columns) {
        return Math.min(Math.max(1, getNumber(R.id.rowsEditText, 4)), MyUtils.GetMaxColOrRow(columns));
    }

    // Label and colour keys are 1-based, as MainActivity reads them.
    private void loadPad() {
        ((EditText) findViewById(R.id.padLabelEditText)).setText(prefs.getString("sLoP" + padNumber, ""));
        setNumber(R.id.colorREditText, prefs.getInt("CoL" + padNumber + "R", 0));
        setNumber(R.id.colorGEditText, prefs.getInt("CoL" + padNumber + "G", 0));
        setNumber(R.id.colorBEditText, prefs.getInt("CoL" + padNumber + "B", 0));
    }

    private void savePad(SharedPreferences.Editor editor) {
        editor.putString("sLoP" + padNumber, ((EditText) findViewById(R.id.padLabelEditText)).getText().toString());
        editor.putInt("CoL" + padNumber + "R", colour(R.id.colorREditText));
        editor.putInt("CoL" + padNumber + "G", colour(R.id.colorGEditText));
        editor.putInt("CoL" + padNumber + "B", colour(R.id.colorBEditText));
    }

    private int colour(int id) {
        return Math.min(Math.max(0, getNumber(id, 0)), 255);
    }

    /**
     * An empty or unreadable field gives the default.
     */
    private int getNumber(int id, int defaultValue) {
        try {
            return Integer.parseInt(((EditText) findViewById(id)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void setNumber(int id, int value) {
        ((EditText) findViewById(id)).setText(String.valueOf(value));
    }

    /**
     * The radio buttons of each group stand in the order of their values, starting at 0. A value
     * out of range checks none, which getChecked reads back as 0.
     */
    private void setChecked(int groupId, int index) {
        RadioGroup group = findViewById(groupId);
        if (index >= 0 && index < group.getChildCount()) {
            ((RadioButton) group.getChildAt(index)).setChecked(true);
        }
    }

    private int getChecked(int groupId) {
        RadioGroup group = findViewById(groupId);
        return Math.max(0, group.indexOfChild(findViewById(group.getCheckedRadioButtonId())));
    }
}
