/*
 * Checks that edits in SettingsActivity reach the preferences and the main screen. editSettings
 * opens the settings through the Intent the main menu starts and lets a callback fill in the
 * fields. It then presses back and restarts MainActivity in lifecycle order. One test covers grid
 * size, a custom label and colour for pad 1, the backup button, and the restart caused by a theme
 * change. The other checks how row and column counts are clamped when the screen pauses.
 */
package jp.gr.java_conf.ken1.sampler1;

import static jp.gr.java_conf.ken1.sampler1.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static void type(SettingsActivity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    /** Opens the settings from the main menu, lets the user edit them, then goes back. */
    private static void editSettings(ActivityController<MainActivity> main, java.util.function.Consumer<SettingsActivity> edit) {
        selectMenuItem(main.get(), R.string.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped before settings is built, and restarted only after settings
        // is destroyed, matching the order when one activity covers another.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        edit.accept(settings.get());
        // Back, then destroying settings, both come before main resumes, so whatever settings
        // stored is in place when main shows again.
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        main.restart().resume();
    }

    @Test
    public void gridLabelsColoursAndThemeReachTheMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        editSettings(main, settings -> {
            type(settings, R.id.columnsEditText, "3");
            type(settings, R.id.rowsEditText, "3");
            ((RadioButton) settings.findViewById(R.id.labelCustomRadioButton)).setChecked(true);
            // The pad number is 1-based, so "1" targets pad index 0.
            type(settings, R.id.padEditText, "1");
            type(settings, R.id.padLabelEditText, "Kick");
            type(settings, R.id.colorREditText, "255");
            type(settings, R.id.colorGEditText, "0");
            type(settings, R.id.colorBEditText, "0");
            settings.findViewById(R.id.backupButton).performClick();
            assertEquals(BackupActivity.class.getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        });
        // A 3 by 3 grid has indices 0 to 8, so pad 8 exists and pad 9 does not; RGB 255, 0, 0
        // equals Color.RED.
        Button first = (Button) pad(main.get(), 0);
        assertEquals("Kick", first.getText().toString());
        assertEquals(Color.RED, first.getCurrentTextColor());
        assertNotNull(pad(main.get(), 8));
        assertNull(pad(main.get(), 9));

        editSettings(main, settings -> ((RadioButton) settings.findViewById(R.id.themeDarkRadioButton)).setChecked(true));
        // The theme change finishes main and starts a new MainActivity. Building it from that
        // Intent shows the dark theme, where isLightTheme resolves to 0.
        assertTrue(main.get().isFinishing());
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TypedValue light = new TypedValue();
        dark.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test
    public void rowsAndColumnsStayWithinTheirLimits() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        type(settings.get(), R.id.columnsEditText, "12");
        type(settings.get(), R.id.rowsEditText, "12");
        // Values are stored on pause. 12 columns are kept but rows are capped at 6. On the second
        // pass, 40 columns fall to MyUtils.MaxColOrRowCount and 0 rows rise to 1.
        settings.pause();
        assertEquals(12, prefs("settings").getInt("NoC", 0));
        assertEquals(6, prefs("settings").getInt("NoR", 0));

        settings.resume();
        type(settings.get(), R.id.columnsEditText, "40");
        type(settings.get(), R.id.rowsEditText, "0");
        settings.pause();
        assertEquals(MyUtils.MaxColOrRowCount, prefs("settings").getInt("NoC", 0));
        assertEquals(1, prefs("settings").getInt("NoR", 0));
    }
}
