/*
 * Checks that a fresh start with no stored settings shows the default 2 columns by 4 rows: pads 0
 * to 7 labelled 1 to 8, and no view with the next id.
 */
package jp.gr.java_conf.ken1.sampler1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsWithEightPadsLabelledByNumber() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 8; i++) {
            assertEquals(String.valueOf(i + 1), ((Button) activity.findViewById(MainActivity.ID_BTN0IDX + i)).getText().toString());
        }
        assertNull(activity.findViewById(MainActivity.ID_BTN0IDX + 8));
    }
}
