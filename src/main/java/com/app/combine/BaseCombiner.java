package com.app.combine;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Turns schedulers (programs of clips matched to a theme's slots) into movies, one at a time, on
 * its own thread. start() readies the thread and the logo tail while clips are still coming;
 * programs are queued with addProgram, and startCombine() lets the thread combine every queued
 * program in order, then end. The CombineStep is told of each step.
 */
public abstract class BaseCombiner {
    private static final String TAG = "BaseCombiner";

    /** Where movies and the logo tail are written. */
    public static String outputDir = Environment.getExternalStorageDirectory() + "/sessions/combine/";

    protected boolean cancelled = false;
    protected CombineStep combineStep;
    /** Temporary files of a combine. */
    protected String cachePath;
    /** The listener each task starts with; a step may give a task its own. */
    protected CombineTask.Listener listener;
    protected SegmentScheduler currentScheduler;

    private final Context context;
    private final Queue<SegmentScheduler> programs = new ArrayDeque<>();
    private boolean combineStarted = false;
    private boolean finished = false;
    private Thread thread;

    public BaseCombiner(Context context, CombineStep combineStep) {
        this.context = context;
        this.combineStep = combineStep;
        this.cachePath = context.getCacheDir() + "/combine/";
    }

    /** The logo tail every movie ends with, made once by the step's generateLogoVideo. */
    public static String getOutputPath() {
        return outputDir + "logo.mp4";
    }

    public Context getContext() {
        return context;
    }

    /** Makes the folders and, when it is missing, the logo tail. */
    public void init() {
        ensureDirectory(outputDir);
        ensureDirectory(cachePath);
        String logo = getOutputPath();
        if (!new File(logo).isFile()) {
            combineStep.generateLogoVideo(this, logo);
        }
    }

    /** Starts the combine thread; it waits for startCombine before it combines. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                init();
                SegmentScheduler program;
                while ((program = nextProgram()) != null) {
                    SegmentScheduler scheduler = program instanceof VideoConverter
                            ? ((VideoConverter) program).convertToVfm(context) : program;
                    if (scheduler == null) {
                        Log.e(TAG, "program not converted: " + program.describe());
                        continue;
                    }
                    currentScheduler = scheduler;
                    combineTask(scheduler);
                }
                combineStep.onCombineFinished(BaseCombiner.this);
            }
        }, "combiner");
        thread.start();
    }

    public synchronized void addProgram(SegmentScheduler program) {
        programs.add(program);
        notifyAll();
    }

    /** Lets the thread combine the queued programs; it ends after the last one. */
    public synchronized void startCombine() {
        combineStarted = true;
        notifyAll();
        start();
    }

    /** The next program to combine, or null when the combiner is done or ended. */
    private synchronized SegmentScheduler nextProgram() {
        while (!finished && !cancelled && !combineStarted) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return finished || cancelled ? null : programs.poll();
    }

    /** Ends the combiner once the current program is done; no queued program is started. */
    public synchronized void finish() {
        finished = true;
        notifyAll();
    }

    /** Cancels: the current program stops at its next step, and the combiner ends. */
    public synchronized void stop() {
        cancelled = true;
        SegmentScheduler current = currentScheduler;
        if (current != null) {
            current.finish();
        }
        finish();
    }

    /** Combines one scheduler's clips into a movie, reporting through a CombineTask. */
    protected abstract void combineTask(SegmentScheduler scheduler);

    public static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public static boolean removeFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * What the combiner's owner does at each step: when a program's task starts, between
     * intermediate files, to make the logo tail, and when the combiner ends.
     */
    public interface CombineStep {
        void onStartCombine(BaseCombiner combiner, CombineTask task);

        void onCombineStep(BaseCombiner combiner, String currentPath, String lastOutPath, CombineTask task);

        void generateLogoVideo(BaseCombiner combiner, String logoOut);

        void onCombineFinished(BaseCombiner combiner);
    }

    /**
     * One program's combine, in stages of 100 progress units each out of max; the listener gets
     * the overall progress in percent.
     */
    public static class CombineTask {
        private final SegmentScheduler scheduler;
        private final int max;
        private Listener listener;
        private int stage = 0;
        /** The music's output format, for muxing it. */
        public MediaFormat musicFormat;

        public CombineTask(SegmentScheduler scheduler, Listener listener, int max) {
            this.scheduler = scheduler;
            this.listener = listener;
            this.max = max;
        }

        public SegmentScheduler getScheduler() {
            return scheduler;
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        public void start() {
            stage = 0;
            if (listener != null) {
                listener.onStart();
            }
        }

        /** Progress of the current stage, 0 to 100. */
        public void setProgress(float progress) {
            if (listener != null) {
                listener.onProgress((stage * 100 + progress) * 100f / max);
            }
        }

        public void nextStage() {
            stage++;
        }

        public void finish(String path) {
            if (listener != null) {
                listener.onProgress(100f);
                listener.onVideoFinished(path);
            }
        }

        public void fail(Throwable throwable) {
            Log.e(TAG, "combine failed: ", throwable);
            if (listener != null) {
                listener.onError(throwable);
            }
        }

        public interface Listener {
            void onStart();

            void onVideoFinished(String path);

            void onError(Throwable throwable);

            void onProgress(float progress);
        }
    }
}
