package jp.gr.java_conf.ken1.sampler1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * What the tests do as the user or the device would: start the app, touch pads, pick menu items,
 * say that sounds loaded and how long files play.
 */
final class Pads {
    private Pads() {
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static View pad(Activity activity, int index) {
        return activity.findViewById(MainActivity.ID_BTN0IDX + index);
    }

    static void touch(Activity activity, int index, int action) {
        long now = SystemClock.uptimeMillis();
        pad(activity, index).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Whether a pad still blinks after the given time. Screen frames wait for the clock meanwhile,
     * as they would otherwise move it on by whole frames; the frame held back then runs.
     */
    static boolean blinksAfter(Activity activity, int index, long ms) {
        ShadowChoreographer.setPaused(true);
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        boolean blinking = pad(activity, index).getAnimation() != null;
        ShadowChoreographer.setPaused(false);
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        return blinking;
    }

    /** The device's SoundPool of the running activity. */
    static ShadowSoundPool soundPool(MainActivity activity) {
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "sp"));
    }

    /** Every media file plays for the given length, as the device would read it. */
    static void mediaDuration(int ms) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Long-presses a pad and picks an item of its context menu by title; returns the menu's header. */
    static CharSequence chooseFromContextMenu(Activity activity, int index, String title) {
        pad(activity, index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return shadowOf(menu).getTitle();
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** Clicks a row of a list by its text. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Picks an action bar item by its title, as onOptionsItemSelected tells them apart. */
    static void selectMenuItem(Activity activity, int titleRes) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        RoboMenuItem item = menu.findMenuItem(activity.getString(titleRes));
        item.click();
        activity.onOptionsItemSelected(item);
    }
}
