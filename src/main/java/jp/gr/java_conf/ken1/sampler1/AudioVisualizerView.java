/*
 * Custom view that draws a 64-sample window as a cyan polyline over a black background, with a red
 * horizontal center line and a red vertical marker. The editing activity pushes each new window
 * through updateWithData, which triggers a redraw.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioVisualizerView extends View {
    private Paint paint;
    short[] dataToDraw;

    public AudioVisualizerView(Context context) {
        super(context, null);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        this.setBackgroundColor(Color.BLACK);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Constructors never call init, so the paint is created on first draw.
        if (paint == null) init();
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);

        paint.setColor(Color.RED);
        canvas.drawLine(0, (float)this.getHeight() / 2, this.getWidth(), (float)this.getHeight() / 2, paint);
        // 64 points have 63 gaps, so the last point lands on the right edge.
        float itemWidth = (float)this.getWidth() / 63;
        canvas.drawLine((float)this.getWidth() / 2 - itemWidth, 0, (float)this.getWidth() / 2 - itemWidth, this.getHeight(), paint);

        if (dataToDraw == null || dataToDraw.length <= 0) {
            return;
        }

        paint.setColor(Color.CYAN);

        float x = 0;
        float prev_x = x;
        // Zero maps to the middle row; positive samples go down, since y grows downward. Example:
        // 16384 at height 200 gives 100 + 0.5 * 100, about 150.
        float y = (float)this.getHeight() / 2 + (float)this.dataToDraw[0] / (float)Short.MAX_VALUE * this.getHeight() / 2;
        float prev_y = y;

        for (int i = 1; i < 64; i++) {
            if (i >= dataToDraw.length) break;

            y = (float)this.getHeight() / 2 + (float)this.dataToDraw[i] / (float)Short.MAX_VALUE * this.getHeight() / 2;

            x += itemWidth;
            canvas.drawLine(prev_x, prev_y, x, y, paint);

            prev_y = y;
            prev_x = x;
        }
    }

    public void updateWithData(short[] data) {
        dataToDraw = data;
        invalidate();
    }
}
