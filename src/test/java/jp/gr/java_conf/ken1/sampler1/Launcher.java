/*
 * Runs MainActivity through its full start-up on a 411×731 dp screen with native graphics, so
 * drawing the decor view yields real pixels. It asserts nothing and exists to look at the result.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric stands for Android and starts the launcher activity as Android would,
 * draws its window into target/screenshots/main_activity.png and prints the pads' labels.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The decor view has a size only after setup has laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main_activity.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        StringBuilder labels = new StringBuilder("Pads:");
        // Pads are read by consecutive ids from ID_BTN0IDX up to the first missing one. With the
        // default 2 × 4 grid this prints eight labels.
        for (int i = 0; activity.findViewById(MainActivity.ID_BTN0IDX + i) != null; i++) {
            labels.append(" [").append(((Button) activity.findViewById(MainActivity.ID_BTN0IDX + i)).getText()).append(']');
        }
        System.out.println(labels);
    }
}
