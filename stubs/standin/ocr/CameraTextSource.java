package standin.ocr;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the phone camera together with Google's Mobile Vision text recognizer (neither can
 * be had here): it hands its listener the text recognised in each camera frame.
 *
 * The frames come from the UTF-8 text file named by the system property "standin.ocr.frames":
 * one frame after another, separated by a line "---"; each non-empty line of a frame is one text
 * block the recognizer found in it. start() delivers the frames once, in order, FRAME_INTERVAL_MS
 * apart, on its own thread; stop() ends that. Without the property (or the file) no frame comes,
 * as from a camera that sees nothing. Auto focus and flash are kept as the camera's settings.
 */
public class CameraTextSource {

    public interface Listener {
        void onFrameText(List<String> blocks);
    }

    private static final String TAG = "CameraTextSource";
    private static final long FRAME_INTERVAL_MS = 100;

    private final boolean autoFocus;
    private final boolean flash;
    private volatile Thread thread;

    public CameraTextSource(boolean autoFocus, boolean flash) {
        this.autoFocus = autoFocus;
        this.flash = flash;
    }

    public synchronized void start(final Listener listener) {
        stop();
        Log.i(TAG, "camera started, auto focus " + autoFocus + ", flash " + flash);
        thread = new Thread() {
            public void run() {
                for (List<String> frame : readFrames()) {
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (thread != this)
                        return;
                    listener.onFrameText(frame);
                }
            }
        };
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null)
            thread.interrupt();
        thread = null;
    }

    private static List<List<String>> readFrames() {
        List<List<String>> frames = new ArrayList<>();
        String path = System.getProperty("standin.ocr.frames");
        if (path == null)
            return frames;
        try {
            List<String> frame = new ArrayList<>();
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().equals("---")) {
                    frames.add(frame);
                    frame = new ArrayList<>();
                } else if (!line.trim().isEmpty()) {
                    frame.add(line.trim());
                }
            }
            frames.add(frame);
        } catch (IOException e) {
            Log.e(TAG, "no frames: " + e.getMessage());
        }
        return frames;
    }
}
