/*
 * Prepares media test files on external storage and runs a cycle of video and audio processing
 * jobs on them, each started from a public View-taking handler or from the previous job's
 * completion. generateTestRes has to run first: it copies a video asset and an ogg asset into
 * testDir, then builds a third file by replacing the video's audio. Only when that job finishes
 * does it set testResReady, which every other job checks before starting. Each job stores a new
 * progress fragment in progressDialog, deletes its output path and passes a callback whose start,
 * progress, finish and error events go to showProgress, updateProgress, hideProgress and
 * showError, all of which post to the UI thread. On success a job calls runNextTestCase, which
 * uses transcodeCounter to pick the next of eight jobs, so one successful job keeps the cycle
 * going until a job reports an error. addToDb registers two of the prepared files as album media
 * entries.
 */
package com.galriro.hover.test;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.galriro.core.base.RxActivity;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.hover.R;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.view.dialog.ProgressFullScreenDialogFragment;
import com.zz.combine.music.ExportCallback;
import com.zz.combine.music2.MusicEffectExporter;
import com.zz.combine.music2.MusicExporterFactory;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.EditVideoHelper;
import com.zz.combine.video2.VideoAudioReplacer;
import com.zz.combine.video2.VideoCompressCompat;
import com.zz.combine.video2.VideoScissor;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import junit.framework.Assert;

public class TestActivity extends RxActivity
{
    private static final String TAG = "TestActivity";

    private Handler handler;

    /**
     * Resolved once, when the class loads, from the external storage root. All test inputs and
     * outputs live here, and each job's output is its input path with a suffix appended, e.g.
     * testVideo.mp4 becomes testVideo.mp4_tmp.mp4.
     */
    private static String testDir = Environment.getExternalStorageDirectory() + "/DCIM/test";

    private static String testVideoPath = testDir +  "/testVideo.mp4";
    /**
     * Output of the setup job: the test video with its audio replaced by testAudioPath.
     * cutVideoWithAudio, videoTranscodingWithAudio480P, multiAssemble and addToDb read it.
     */
    private static String testVideoAudioPath = testDir + "/testVideoAudio.mp4";

    private static String testAudioPath = testDir + "/testAudio.ogg";

    /**
     * Set only by the setup job's onFinished. While it is false every job handler shows a toast
     * and returns, and that also halts the cycle driven by runNextTestCase.
     */
    private boolean testResReady = false;

    /**
     * Fragment for the job in progress. Jobs assign it before starting their work so that
     * onStart's showProgress finds it. hideProgress clears it, after which updateProgress and
     * showProgress do nothing.
     */
    private ProgressFullScreenDialogFragment progressDialog = null;

    /**
     * Streams an asset into outPath through a 1024-byte buffer until read returns -1, creating or
     * overwriting the file. The asset is opened before the try, so a failed open leaves nothing to
     * close. The nested finally closes the input even when closing the output throws.
     */
    public static void copyFromAsset2(Context context, String srcPath, String outPath) throws IOException
    {
        Log.d(TAG, "copyFromAsset() called with: context = [" + context + "], srcPath = [" + srcPath + "], outPath = [" + outPath + "]");
        InputStream inputStream = null;
        inputStream = context.getAssets().open(srcPath);
        OutputStream outputStream = null;
        try {
            final File file = new File(outPath);
            outputStream = new FileOutputStream(file);

            byte[] bytes=new byte[1024];
            int len=0;

            while((len=inputStream.read(bytes))>0)
            {
                outputStream.write(bytes,0,len);
            }
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Setup job: clears old test files, creates testDir, copies the two assets, then replaces the
     * copied video's audio with the ogg and writes testVideoAudioPath. It throws before any
     * processing starts if the directory assertion fails or a copy fails.
     */
    public void ensureConfirmDialog() throws IOException
    {
        // Removes files left by an earlier run, including the combined file, so the replaceAudio
        // output starts from an empty path.
        deleteTestFiles();

        FileUtils.ensureDir(testDir);

        Assert.assertTrue(new File(testDir).exists());
        copyFromAsset2(this, "test_video.mp4", testVideoPath);
        copyFromAsset2(this, "audios/dance.ogg", testAudioPath);

        // This only creates the fragment; it becomes visible when the job's onStart calls
        // showProgress.
        progressDialog = showProgressDialog("Set up");

        VideoAudioReplacer.replaceAudio(testVideoPath, testAudioPath, testVideoAudioPath, new AssemblyCallback()
        {
            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onProgress(float progress) {
                TestActivity.this.updateProgress(progress);
            }

            @Override
            public void onFinished() {
                TestActivity.this.hideProgress();
                // Set on the callback's thread. From here on the job handlers get past their
                // readiness check.
                testResReady = true;
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });
    }

    /**
     * Returns a new progress fragment built from msg that has not been shown yet. If the current
     * fragment is still added to the activity, it is dismissed first. The caller stores the result
     * in progressDialog.
     */
    private ProgressFullScreenDialogFragment showProgressDialog(String msg)
    {
        // dismiss a dialog that is still shown before creating a new one
        if (progressDialog == null || !progressDialog.isAdded()) {
            ProgressFullScreenDialogFragment progressFullScreenDialogFragment = ProgressFullScreenDialogFragment.newInstance(msg, "", true);
            return progressFullScreenDialogFragment;
        }

        progressDialog.dismiss();

        ProgressFullScreenDialogFragment progressFullScreenDialogFragment = ProgressFullScreenDialogFragment.newInstance(msg, "", true);
        return progressFullScreenDialogFragment;
    }

    /**
     * Deletes the three setup files. Each job's _tmp output is left for that job to delete.
     */
    public void deleteTestFiles()
    {
        FileUtils.deleteFileIfExists(testAudioPath);
        FileUtils.deleteFileIfExists(testVideoPath);
        FileUtils.deleteFileIfExists(testVideoAudioPath);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_test);

        RxPermissions rxPermissions = new RxPermissions(this);

        handler = new Handler(Looper.getMainLooper());

        // The lambda handed to d receives granted as a boolean and reacts only to false, with a
        // toast. The activity stays open either way.
        rxPermissions.c(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .d(granted -> {
                    if (!granted) {
                        Toast.makeText(this, "permission not granted", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void generateTestRes(View view)
    {
        // prevent repetitive click
        if (!view.isClickable())  return;
        view.setClickable(false);

        // observeOn(Schedulers.io()) moves the steps after it onto RxJava's io scheduler once the
        // chain is subscribed. That is why the progress helpers reached from the setup job post
        // back with runOnUiThread.
        Observable.just("")
                .observeOn(Schedulers.io())
                .d((s) -> {
                    // The IOException from the asset copy or the directory setup is caught
                    // inside this step and shown as an error.
                    try {
                        ensureConfirmDialog();
                    } catch (IOException e) {
                        Log.e(TAG, "generateTestRes: ", e);
                        showError(e);
                    }
                    // The empty string passes through unchanged; it only carries the chain to the
                    // next step.
                    return s;
                })
                .d((s) -> {});
    }

    /**
     * Transcodes the plain test video into the shared _tmp path with
     * VideoCompressCompat.transcodeTo720P, and moves the cycle on when it succeeds.
     * runNextTestCase calls it with a null view.
     */
    public void videoTranscoding720P(View view)
    {
        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        String outPath = testVideoPath + "_tmp.mp4";
        progressDialog = showProgressDialog("videoTranscoding720P");
        // Several jobs write this same path, so each one clears it first.
        FileUtils.deleteFileIfExists(outPath);

        Log.d(TAG, "videoTranscoding720P() called with: src = [" + testVideoPath +  "] , dest = " + outPath);
        VideoCompressCompat.transcodeTo720P(testVideoPath, outPath, new VideoCompressCompat.CompressCallback() {

            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onProgress(float progress) {
                TestActivity.this.updateProgress(progress);
            }

            @Override
            public void onFinished() {
                TestActivity.this.hideProgress();
                // Chains to the next job in the cycle. onError below does not, so a failure ends
                // the cycle.
                runNextAfterVideo(outPath);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });
    }

    /**
     * Both completion hooks only start the next case. An IOException, which audioTranscoding
     * declares, is printed and ends the cycle at that point.
     */
    private void runNextAfterAudio(String outPath)
    {
        try {
            runNextTestCase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void runNextAfterVideo(String outPath)
    {
        try {
            runNextTestCase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts calls to runNextTestCase for the life of the activity and is never reset, so the
     * order continues across manual runs.
     */
    private int transcodeCounter = 0;

    private void runNextTestCase() throws IOException {
        // The case is taken from the counter before the increment. Counter 0 gives case 1 (480P),
        // counter 6 gives 7 (multiAssemble) and counter 7 gives 0 (720P). In a fresh activity the
        // cycle therefore moves to the 480P job whichever job was clicked first.
        int select = (transcodeCounter + 1) % 8;

        transcodeCounter ++;

        switch (select)
        {
            case 0:
                videoTranscoding720P(null);
                break;
            case 1:
                videoTranscoding480P(null);
                break;
            case 2:
                videoTranscodingWithAudio480P(null);
                break;
            case 3:
                audioTranscoding(null);
                break;
            case 4:
                assembleAV(null);
                break;
            case 5:
                cutVideo(null);
                break;
            case 6:
                cutVideoWithAudio(null);
                break;
            case 7:
                multiAssemble(null);
                break;
            // Reached only after the counter passes Integer.MAX_VALUE and wraps negative, when the
            // remainder can be negative, e.g. -7. No job starts then, so the cycle ends.
            default:
                break;
        }
    }

    /**
     * Same flow as the 720P job, on the plain test video and the same _tmp output path, but it
     * calls VideoCompressCompat.transcodeTo720PAlt.
     */
    public void videoTranscoding480P(View view)
    {
        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        String outPath = testVideoPath + "_tmp.mp4";
        progressDialog = showProgressDialog("videoTranscoding480P");
        FileUtils.deleteFileIfExists(outPath);


        VideoCompressCompat.transcodeTo720PAlt(testVideoPath, outPath, new VideoCompressCompat.CompressCallback() {

            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onProgress(float progress) {
                TestActivity.this.updateProgress(progress);
            }

            @Override
            public void onFinished() {
                TestActivity.this.hideProgress();
                runNextAfterVideo(outPath);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });
    }


    /**
     * Works on the setup job's combined file and writes testVideoAudio.mp4_tmp.mp4 through
     * VideoCompressCompat.transcodeAndRestoreAudio.
     */
    public void videoTranscodingWithAudio480P(View view)
    {
        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        String outPath = testVideoAudioPath + "_tmp.mp4";
        progressDialog = showProgressDialog("videoTranscodingWithAudio480P");
        FileUtils.deleteFileIfExists(outPath);


        VideoCompressCompat.transcodeAndRestoreAudio(testVideoAudioPath, outPath, new VideoCompressCompat.CompressCallback() {

            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onProgress(float progress) {
                TestActivity.this.updateProgress(progress);
            }

            @Override
            public void onFinished() {
                TestActivity.this.hideProgress();
                runNextAfterVideo(outPath);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });
    }

    /**
     * Exports the ogg to testAudio.ogg_tmp.m4a through a MusicEffectExporter built by
     * MusicExporterFactory.createForPath. It is the only one of the eight cycle jobs that declares
     * IOException, which is why runNextTestCase declares it and the completion hooks catch it.
     */
    public void audioTranscoding(View view) throws IOException
    {
        final String outPath = testAudioPath + "_tmp.m4a";
        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = showProgressDialog("audioTranscoding");
        FileUtils.deleteFileIfExists(outPath);

        MusicEffectExporter effectExporter = MusicExporterFactory.createForPath(testAudioPath, false, 0L, 0L, -1L);
        // The callback is set before startExport is called. Completion here arrives as onComplete
        // rather than onFinished, and it leads to runNextAfterAudio.
        effectExporter.setCallback(new ExportCallback() {
            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onComplete() {
                TestActivity.this.hideProgress();
                runNextAfterAudio(outPath);
            }

            @Override
            public void onProgress(float progress) {
                TestActivity.this.updateProgress(progress);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });

        effectExporter.startExport(outPath);
    }


    /**
     * Repeats the setup's audio replacement as a cycle job. It puts the ogg into the plain video
     * and writes to the shared _tmp path, leaving the setup's combined file untouched.
     */
    public void assembleAV(View view){
        String outPath = testVideoPath + "_tmp.mp4";
        String videoPath = testVideoPath;
        String audioPath = testAudioPath;

        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = showProgressDialog("assembleAV");
        FileUtils.deleteFileIfExists(outPath);

        VideoAudioReplacer.replaceAudio(videoPath, audioPath, outPath, new AssemblyCallback() {
            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onProgress(float progress) {
                TestActivity.this.updateProgress(progress);
            }

            @Override
            public void onFinished() {
                TestActivity.this.hideProgress();

                runNextAfterVideo(outPath);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });

    }

    public void cutVideo(View view){
        String outPath = testVideoPath + "_tmp.mp4";

        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = showProgressDialog("cutVideo");
        FileUtils.deleteFileIfExists(outPath);

        // Seeded with the current time, so each run can pick different values. The two ints fall
        // in 0–4 and 0–6, e.g. 3 and 1, and go to VideoScissor in that order after the paths.
        Random random = new Random(System.currentTimeMillis());
        VideoScissor videoScissor = new VideoScissor(testVideoPath, outPath, random.nextInt(5), random.nextInt(7), new AssemblyCallback()
        {

            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onProgress(float progress) {
                TestActivity.this.updateProgress(progress);
            }

            @Override
            public void onFinished() {
                TestActivity.this.hideProgress();
                runNextAfterVideo(outPath);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });

        videoScissor.cutVideo();
    }

    /**
     * Same random cut as cutVideo, but on the combined file, writing testVideoAudio.mp4_tmp.mp4.
     */
    public void cutVideoWithAudio(View view){
        String outPath = testVideoAudioPath + "_tmp.mp4";

        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = showProgressDialog("cutVideoWithAudio");
        FileUtils.deleteFileIfExists(outPath);

        Random random = new Random(System.currentTimeMillis());
        VideoScissor videoScissor = new VideoScissor(testVideoAudioPath, outPath, random.nextInt(5), random.nextInt(7), new AssemblyCallback()
        {

            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onProgress(float progress) {
                TestActivity.this.updateProgress(progress);
            }

            @Override
            public void onFinished() {
                TestActivity.this.hideProgress();
                runNextAfterVideo(outPath);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });

        videoScissor.cutVideo();
    }


    /**
     * Hands EditVideoHelper.contactVideos2 the plain video and then the combined file, in that
     * order, writing testVideo.mp4_tmp.mp4.
     */
    public void multiAssemble(View view){
        String outPath = testVideoPath + "_tmp.mp4";

        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = showProgressDialog("multiAssemble");
        FileUtils.deleteFileIfExists(outPath);

        List<String> inputs = new ArrayList<>();
        inputs.add(testVideoPath);
        inputs.add(testVideoAudioPath);

        EditVideoHelper.contactVideos2(inputs, outPath, new AssemblyCallback()
        {

            @Override
            public void onStart() {
                TestActivity.this.showProgress();
            }

            @Override
            public void onProgress(float progress) {
                updateProgress(progress);
            }

            @Override
            public void onFinished() {
                TestActivity.this.hideProgress();
                runNextAfterVideo(outPath);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                TestActivity.this.showError(e);
            }
        });
    }

    /**
     * Multiplies the reported value by 100 on the UI thread, e.g. 0.42 becomes 42. Updates are
     * dropped once hideProgress has cleared the dialog.
     */
    public void updateProgress(float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress * 100);
                }
            }
        });
    }

    /**
     * Shows the throwable's toString as a toast and hides the progress dialog. Error callbacks
     * never call runNextTestCase, so this is where a failing cycle stops.
     */
    public void showError(Throwable e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TestActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                TestActivity.this.hideProgress();
            }
        });
    }

    /**
     * Dismisses the dialog and clears the field on the UI thread, so a repeated call finds null
     * and does nothing.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Shows the fragment stored by the job with showBlurred against this activity. If hideProgress
     * ran first, the field is null and nothing is shown.
     */
    public void showProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.showBlurred(TestActivity.this);
                }
            }
        });
    }


    /**
     * Registers the two prepared videos with MediaManager under the scene id of ShotMode.FirstStep
     * and the same session id: one entry for the combined file and one for the plain copy. It then
     * reports success with a toast.
     */
    public void addToDb(View view)
    {
        if (!testResReady)
        {
            Toast.makeText(this, "test res not set up", Toast.LENGTH_SHORT).show();
            return;
        }

        int sceneId = ShotMode.FirstStep.getValue();

        DbAlbumMedia videoWithAudio = createMediaEntry(sceneId, 1251541L, "Video_With_Audio.mp4", testVideoAudioPath);
        MediaManager.addMedia(videoWithAudio);

        DbAlbumMedia videoWithoutAudio = createMediaEntry(sceneId, 1251541L, "Video_Without_Audio.mp4", testVideoPath);
        MediaManager.addMedia(videoWithoutAudio);

        Toast.makeText(this, "add to db success", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a DbAlbumMedia with type 2 and status 6, copies srcFilePath to the video path the
     * entry reports, and saves a frame from that copy to the entry's local path. The copy has to
     * come first because saveFrame reads the copied file at entry.getVideoPath().
     */
    public DbAlbumMedia createMediaEntry (int sceneId,  long sessionId, String  name, String srcFilePath)
    {
        final DbAlbumMedia entry = new DbAlbumMedia();
        entry.setSceneId(sceneId);
        entry.setSessionId(sessionId);
        entry.setName(name);
        entry.setType(2);
        entry.setStatus(6);

        FileUtils.copyFile(srcFilePath, entry.getVideoPath());
        MediaHelper.saveFrame(entry.getVideoPath(), entry.getLocalPath(this));

        return entry;
    }
}
