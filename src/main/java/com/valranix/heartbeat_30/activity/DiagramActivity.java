/*
 * Shows a recorded signal file as a scrollable trace on a red grid. onCreate reads the file named
 * by the "filename" extra and filters it in place. surfaceChanged then renders the whole trace
 * into one wide off-screen bitmap, and updateSurface copies the visible window of it to the
 * SurfaceView. Horizontal drags move the shared `left` offset and repaint that window, so
 * scrolling never redraws the trace itself.
 */
package com.valranix.heartbeat_30.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.util.FileUtil;

import java.util.ArrayList;

public class DiagramActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Passed to FileUtil.readFile as its second argument.
     */
    private static final int DISPLAY_TIME_LENGTH = 30;
    private SurfaceHolder surfaceHolder;
    private int surfaceWidth;
    private int surfaceHeight;
    private ArrayList<Float> data;
    private Bitmap bitmap;
    /**
     * Horizontal pixels per sample; the full bitmap width is 7500 * scale, 11250 pixels at 1.5.
     */
    private float scale;
    /**
     * X position of the previous touch event, used to turn each move into a scroll delta.
     */
    private float lastX;
    /**
     * Left edge, in bitmap pixels, of the window copied to the screen; kept between 0 and bitmap
     * width minus surface width.
     */
    private int left = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagram);

        // 參數
        Bundle extras = getIntent().getExtras();
        // The "filename" extra must be present; it is used both as the title and as the file to
        // read.
        String filename = extras.getString("filename");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(filename);

        scale = 1.5f;

        SurfaceView surfaceView = findViewById(R.id.diagramSurfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // Read file
        data = FileUtil.readFile(filename, DISPLAY_TIME_LENGTH);
        // On a failed read the activity closes before filtering, so drawGraph never runs on null
        // data.
        if (data == null) {
            finish();
            return;
        }

        preProcessData();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size is only known here, so the bitmap is built on every surface change rather than in
        // onCreate.
        surfaceHolder = holder;
        surfaceWidth = width;
        surfaceHeight = height;

        drawGraph();
        updateSurface();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float currentX = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging the finger left makes the delta negative and moves the window right.
                // Example: left 100, lastX 500, currentX 450 gives left 150.
                left = (int) (left - (double) (currentX - lastX));
                if (left < 0) {
                    left = 0;
                }
                // Clamps the right edge so the window never passes the end of the bitmap, 11250
                // pixels wide at scale 1.5.
                if (left > (scale * 7500) - surfaceWidth) {
                    left = (int) ((scale * 7500) - surfaceWidth);
                }

                updateSurface();
        }

        // Updated on every event, including the first down, so the first move is measured from the
        // touch-down point.
        lastX = currentX;
        return false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Runs a three-stage recursive filter over data and overwrites each sample with the output.
     * Each output depends on earlier filtered values, so the samples must be processed in order.
     */
    private void preProcessData() {
        // IIR filter

        float xPrev = data.get(0);
        // The high-pass memory starts at the first sample, so the first output is 0 rather than a
        // jump from zero.
        float hp = 0, hpPrev = 0;
        float lp = 0, lpPrev = 0, lpPrev2 = 0;
        float yPrev = 0, yPrev2 = 0;

        for (int i = 0; i < data.size(); ++i) {
            float xn = data.get(i);

            // high-pass stage
            hp = xn - xPrev + hp * 0.98f;

            // low-pass stage
            lp = hp * 0.31998894f + hpPrev * 0.31998894f + lp * 0.36002216f;

            // second-order band-stop stage
            float yn = (lpPrev2 + lp) * 0.9789087f - lpPrev * 0.122932374f + 0.122932374f * yPrev - yPrev2 * 0.9578175f;

            data.set(i, yn);

            // Shifts the delay lines. Each older slot takes its neighbour's value before that
            // neighbour is overwritten with the current value.
            lpPrev2 = lpPrev;
            yPrev2 = yPrev;
            lpPrev = lp;
            yPrev = yn;
            hpPrev = hp;
            xPrev = xn;
        }
    }

    private void drawGraph() {
        // The bitmap covers the whole trace, not just the screen, so scrolling only copies pixels.
        int canvasWidth = (int) (7500 * scale);
        int canvasHeight = surfaceHeight;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, conf);

        Canvas canvas = new Canvas(bitmap);

        renderBackground(canvasWidth, canvasHeight, canvas);

        renderLine(canvasHeight, canvas);
    }

    private void renderBackground(int canvasWidth, int canvasHeight, Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        Paint mainPaint = new Paint();
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setColor(Color.RED);
        mainPaint.setStrokeWidth(1);

        // Vertical lines every 15 px. Lines at multiples of 75 px are 3 px wide and all others 1
        // px; for example 75 is thick and 90 is thin.
        for (int i = 0; i <= canvasWidth; i += 15) {
            if (i % (5 * 3) == 0) {
                mainPaint.setStrokeWidth(1);
            }
            if (i % (5 * 3 * 5) == 0) {
                mainPaint.setStrokeWidth(3);
            }
            canvas.drawLine(i, 0, i, canvasHeight, mainPaint);
        }

        // Horizontal lines follow the same 15 px and 75 px rule as the vertical ones.
        for (int i = 0; i <= canvasHeight; i += 15) {
            if (i % (5 * 3) == 0) {
                mainPaint.setStrokeWidth(1);
            }
            if (i % (5 * 3 * 5) == 0) {
                mainPaint.setStrokeWidth(3);
            }
            canvas.drawLine(0, i, canvasWidth, i, mainPaint);
        }
    }

    private void renderLine(int canvasHeight, Canvas canvas) {

        Paint mainPaint = new Paint();
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setColor(Color.BLACK);
        mainPaint.setStrokeWidth(3);

        // Zero is drawn at mid-height, and values are negated because canvas y grows downward.
        // Example: value 1.0 at height 600 lands at y = 300 - 150 = 150.
        int offsetY = canvasHeight / 2;
        for (int i = 1; i < data.size(); ++i) {
            float startX = (i - 1);
            float startY = -data.get(i - 1);
            float stopX = i;
            float stopY = -data.get(i);

            canvas.drawLine(startX * scale, startY * 150 + offsetY, stopX * scale, stopY * 150 + offsetY, mainPaint);
        }

    }

    /**
     * Copies the `left`-offset window of the bitmap to the surface. It does nothing until
     * surfaceChanged has built the bitmap, so touches that arrive earlier are ignored.
     */
    private void updateSurface() {
        if (surfaceHolder == null || bitmap == null) {
            return;
        }

        Canvas canvas = surfaceHolder.lockCanvas();

        Rect src = new Rect(left, 0, left + surfaceWidth, surfaceHeight);
        Rect dst = new Rect(0, 0, surfaceWidth, surfaceHeight);

        canvas.drawBitmap(bitmap, src, dst, null);

        surfaceHolder.unlockCanvasAndPost(canvas);
    }
}
