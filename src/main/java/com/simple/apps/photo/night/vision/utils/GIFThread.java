package com.simple.apps.photo.night.vision.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.InputStream;

/**
 * Thread that controls the movie on the SurfaceView.
 *
 */
public class GIFThread extends Thread {

    private static final String TAG = "GIFThread";
    private SurfaceHolder surfaceHolder;
    private Context context;

    private Movie mMovie;
    private long mMovieStart;
    private Object pauseLock = new Object();
    private boolean running = true;
    /**
     * Starts paused, so run() idles until resumeThread() is called.
     */
    private boolean paused = true;

    /**
     * Constructor.
     *
     * @param context       The context used to load resources.
     * @param surfaceHolder The {@link android.view.SurfaceHolder}.
     */
    public GIFThread(final Context context, final SurfaceHolder surfaceHolder) {
        this.context = context;
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public void run() {
        while (running) {
            // After waking, running is checked again because stopThread() releases the wait by
            // clearing paused.
            waitOnPause();
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Zero marks that no start time is set yet; setBackgroundImage resets it so a new gif
            // begins at its first frame.
            if (mMovieStart == 0) { // first time
                mMovieStart = now;
            }
            Canvas c = null;
            try {
                // lockCanvas may return null while the surface is not ready, and that pass then
                // draws nothing.
                c = surfaceHolder.lockCanvas();
                if (c != null) {
                    // Color 0 is fully transparent, clearing the previous frame.
                    c.drawColor(0);
                    // One read of the field, so setBackgroundImage clearing it meanwhile
                    // cannot leave a null movie here.
                    Movie movie = mMovie;
                    if (movie != null) {
                        int dur = movie.duration();
                        // a single-frame gif reports a duration of 0
                        int relTime = dur > 0 ? (int) ((now - mMovieStart) % dur) : 0;
                        // Elapsed time modulo the duration loops the animation, so 2500 ms into a
                        // 1200 ms gif shows time 100.
                        movie.setTime(relTime);
                        movie.draw(c, 0, 0);
                    }
                }
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "Error during surfaceHolder.lockCanvas()", iae);
                stopThread();
            } finally {
                // Only a canvas that was actually locked is posted back.
                if (c != null) {
                    try {
                        surfaceHolder.unlockCanvasAndPost(c);
                    } catch (IllegalArgumentException iae) {
                        Log.e(TAG, "Error during unlockCanvasAndPost()", iae);
                        stopThread();
                    }
                }
            }
        }
    }

    /**
     * If thread is paused, wait for a notification from resumeThread() and continue.
     */
    private void waitOnPause() {
        synchronized (pauseLock) {
            // Paused is re-checked after every wake-up, so spurious wake-ups and swallowed
            // interrupts keep the thread waiting.
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Temporarily pause the thread.
     */
    public void pauseThread() {
        synchronized (pauseLock) {
            paused = true;
        }
        Log.d(TAG, "Paused thread (" + getId() + ")");
    }

    /**
     * Permanently stop the thread essentially destroying it.
     */
    public void stopThread() {
        synchronized (pauseLock) {
            // Clearing paused as well lets a thread blocked in waitOnPause() exit.
            paused = false;
            running = false;
            pauseLock.notifyAll();
        }
        Log.d(TAG, "Stopped thread (" + getId() + ")");
    }

    /**
     * Resumes a paused thread.
     */
    public void resumeThread() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
        Log.d(TAG, "Resumed thread (" + getId() + ")");
    }

    /**
     * Sets the gif image as the background.
     *
     * @param is The stream holding the gif data.
     */
    public void setBackgroundImage(InputStream is) {
        if (mMovie != null) {
            mMovie = null;
        }
        byte[] gifBytes = CommonUtils.streamToBytes(is);
        mMovie = Movie.decodeByteArray(gifBytes, 0, gifBytes.length);
        // Restarts the timing so the new movie plays from its start.
        mMovieStart = 0;
    }

    /**
     * Sets the gif image as the background.
     *
     * @param resource The resource ID of the gif image.
     */
    public void setBackgroundImage(int resource) {
        setBackgroundImage(context.getResources().openRawResource(resource));
    }
}
