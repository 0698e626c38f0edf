/*
 * Plays video frames from a FrameStream through a MediaCodec decoder that renders onto a Surface.
 * Two worker threads share the codec: PlayThread takes each stream handed over by setDataSource
 * and feeds it into input buffers, and DecodeThread drains output buffers, paces them by
 * presentation time and renders them. A two-permit semaphore lets stop(), pause() and the
 * output-side flush wait until both workers are out of their codec sections. The paused and
 * flushing flags double as monitors that park and wake the workers, and a CyclicBarrier shared
 * with the MediaSource holds back the first rendered frame after a start or seek.
 */
package com.zz.combine.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.zz.combine.media.MediaSource;

import java.io.IOException;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoPlayer2 implements VideoPlayer {

    private static final String VIDEO_FRAGMENTS_PLAYER = "VideoFragmentsPlayer";

    /**
     * currentStream is the stream PlayThread is feeding now; pendingStream is one handed over by
     * setDataSource and not yet taken, guarded by lock.
     */
    private MediaCodec codec;
    private FrameStream currentStream,pendingStream;
    private MediaSource source;
    private VideoPlayer.VideoPlayerListener listener;
    private PlayThread playThread;

    /**
     * Monitor for the pendingStream handoff: setDataSource sets it and notifies, and PlayThread
     * waits on it while nothing is pending.
     */
    public final  Object lock = new Object();
    /**
     * Besides the flag, this object is the monitor both workers wait on while paused; stop() and
     * resume() clear it and notifyAll.
     */
    private final  AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Starts true, so DecodeThread does not dequeue output until PlayThread has made its first
     * input dequeue. flushCodec sets it again, and the input side clears it.
     */
    private final  AtomicBoolean flushing = new AtomicBoolean(true);
    private boolean playing = false;
    private  DecodeThread decodeThread = new DecodeThread();
    /**
     * Set by PlayThread only after codec.start(), so setDataSource never hands over a stream
     * before the codec runs.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Two permits, one for each worker (play thread input, decode thread output). stop() and
     * pause() take both, so the source is only stopped or paused while neither worker is inside a
     * codec section.
     */
    private SimpleSemaphore semaphore = new SimpleSemaphore(2);
    /**
     * Set by seekTo in milliseconds; completeSeek acts only when it is zero or more, so the
     * initial -1 means no seek.
     */
    private long seekPosition = -1;


    /**
     * Rejects an invalid surface before any codec is created; otherwise the decoder is configured
     * here but started on PlayThread.
     */
    public VideoPlayer2(MediaFormat format, Surface surface) throws IOException, IllegalArgumentException {
        if(surface.isValid()){
            this.codec = createDecoder(format,surface);
            ready.set(false);
            playThread = new PlayThread();
            playThread.start();

        }else {
            throw  new IllegalArgumentException("surface invalid");
        }
    }

    public  MediaCodec createDecoder(MediaFormat format,Surface surface) throws IOException {
        Log.d(VIDEO_FRAGMENTS_PLAYER, "newDecoder() called with: format = [" + format + "], surface = [" + surface + "]");

        String mimeType = format.getString(MediaFormat.KEY_MIME);
        MediaCodec decoder = MediaCodec.createDecoderByType(mimeType);
        try {
            MediaCodecInfo.CodecCapabilities codecCapabilities = decoder.getCodecInfo().getCapabilitiesForType(mimeType);
            Log.i(VIDEO_FRAGMENTS_PLAYER, "run: playSupport " + codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback));
            // Null crypto and flag 0 configure the codec as a decoder that renders straight to the
            // surface.
            decoder.configure(format, surface,null, 0);
            decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        } catch (RuntimeException e) {
            // Configuration failures release the decoder before rethrowing, so a failed
            // construction leaves no codec allocated.
            decoder.release();
            throw e;
        }

        return decoder;

    }


    @Override
    public void setListener(VideoPlayer.VideoPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        // stopDecoding comes before stop(), so that once cancel() ends decodeAndDisplay, the
        // DecodeThread run loop sees running false and exits instead of waiting on flushing again;
        // only then can join return.
        try {
            this.decodeThread.stopDecoding();
            stop();
            if(decodeThread.isAlive()){
                decodeThread.join();
            }
            // Clearing playing and interrupting breaks PlayThread out of lock.wait or its input
            // loop; that thread then stops and releases the codec itself.
            playing = false;
            if(playThread != null && playThread.isAlive()){
                playThread.interrupt();
                playThread.join();
                playThread = null;
            }

        } catch (InterruptedException e) {
            Log.e(VIDEO_FRAGMENTS_PLAYER, "stop: ",e );
        }
    }

    @Override
    public  synchronized void setDataSource(MediaSource mediaSource, FrameStream frameStream){
        // Busy-waits in 10 ms steps until PlayThread has started the codec; an interrupt is only
        // logged and the wait goes on.
        while (!ready.get()){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e(VIDEO_FRAGMENTS_PLAYER, "play: ", e);
            }
        }
        if(frameStream != null && mediaSource != null){
            stop();
            frameStream.rewind();
            CyclicBarrier barrier = new CyclicBarrier(2);
            // This is DecodeThread's two-argument overload, which only arms the already running
            // worker with the barrier and source; it does not start a thread.
            decodeThread.start(barrier,mediaSource);
            source = mediaSource;
            synchronized (lock){
                pendingStream = frameStream;
                lock.notify();
            }
            try {
                // The same two-party barrier is given to the source, so the decoder's first
                // rendered frame and the source meet at it.
                source.play(barrier);
            } catch (IOException e) {
                Log.e(VIDEO_FRAGMENTS_PLAYER, "play: ",e );
            }
        }

    }




    @Override
    public synchronized void stop() {
        Log.i(VIDEO_FRAGMENTS_PLAYER, "abortCurrent() called");
        FrameStream fs = currentStream;
        if (fs != null) {
            fs.pause();
        }
        if(decodeThread != null){
            decodeThread.cancel();
        }
        synchronized (paused){
            paused.set(false);
            paused.notifyAll();
        }
        try {
            // Taking both permits waits until neither worker is inside a codec section before the
            // source is stopped.
            semaphore.acquire(2);
        } catch (InterruptedException e) {
            Log.e(VIDEO_FRAGMENTS_PLAYER, "abortCurrent: ",e );
        }
        if(source != null){
            source.stop();
        }
        semaphore.release(2);
        Log.d(VIDEO_FRAGMENTS_PLAYER, "abortCurrent() called " + fs);
    }

    /**
     * Restarts the current stream from its beginning, since setDataSource rewinds it; nothing
     * happens if no stream or source was set.
     */
    @Override
    public void start() {
        FrameStream fs = currentStream;
        MediaSource mediaSource = this.source;
        stop();
        setDataSource(mediaSource,fs);
    }

    private  void  configureScaling(MediaCodec decoder) {
        decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
    }


    /**
     * After the flush, the decode side waits until the input side has called dequeueInputBuffer
     * again.
     */
    private void flushCodec() {
        flushing.set(true);
        codec.flush();
    }

    /**
     * Runs on PlayThread and holds one permit while feeding input. It loops until playing ends,
     * the stream reports paused or the stream runs out; an interrupted acquire returns without
     * feeding anything.
     */
    public void playFrameStream(FrameStream fs){
        Log.d(VIDEO_FRAGMENTS_PLAYER, "playFrameStream() called with: fs = [" + fs + "]");
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Log.e(VIDEO_FRAGMENTS_PLAYER, "playFrameStream: ",e );
            return;
        }
        MediaCodec decoder = this.codec;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (playing && !fs.isPaused()) {
            if(paused.get()){
                try {
                    synchronized (paused){
                        // The permit is released while holding the paused monitor, so a notifyAll
                        // from stop() or resume() cannot slip in between the release and the wait.
                        semaphore.release();
                        paused.wait();
                        semaphore.acquire();
                    }
                } catch (InterruptedException e) {
                    Log.e(VIDEO_FRAGMENTS_PLAYER, "dequeueAndDisplay: ",e );
                }
                continue;
            }
            int inIndex = decoder.dequeueInputBuffer(100000);
            // The first input dequeue after a flush, whether or not it yields a buffer, releases
            // DecodeThread from its flushing wait.
            if(flushing.get()){
                flushing.set(false);
                synchronized (flushing){
                    flushing.notifyAll();
                }
            }
            // A negative index means no input buffer freed up within 100 ms (the timeout is in
            // microseconds), so the loop just checks its flags again.
            if (inIndex >= 0) {
                if (fs.readVideo(bufferInfo, decoder.getInputBuffers()[inIndex])) {
                    decoder.queueInputBuffer(inIndex, bufferInfo.offset, bufferInfo.size,bufferInfo.presentationTimeUs, bufferInfo.flags);
                } else {
                    // Pass the EOS flag to the decoder; the output side gets it
                    // again from dequeueOutputBuffer
                    decoder.queueInputBuffer(inIndex, 0, 0, bufferInfo.presentationTimeUs,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                }
            }
        }
        semaphore.release();
        Log.d(VIDEO_FRAGMENTS_PLAYER, "playFrameStream: out ");

    }

    /**
     * Applies the position stored by seekTo: it pauses both workers, moves the stream, flushes the
     * codec, re-arms the first-frame barrier and resumes.
     */
    @Override
    public void completeSeek() {
        final long position = seekPosition;
        if(position >= 0){
            // A set flushing flag is taken to mean playback has ended or not resumed, so the
            // stream is restarted before seeking.
            if (flushing.get()) {
                start();
            }
            pause();

            currentStream.seek(position);
            if (decodeThread != null) {
                // Zero makes throttleFrame rebase its clock on the first rendered frame at the new
                // position.
                decodeThread.startTimeMs = 0;
            }
            flushCodec();

            // A fresh barrier makes the first frame rendered after the seek wait for the source's
            // seekTo to take part.
            CyclicBarrier barrier = new CyclicBarrier(2);
            decodeThread.setBarrier(barrier);
            source.seekTo(position,barrier);
            // resume() clears the paused flag and wakes both workers, which resumes them after
            // pause() stopped them.
            resume();
            Log.i(VIDEO_FRAGMENTS_PLAYER, "seekTo: pos = " + position);
        }

    }

    /**
     * Only records the target; nothing moves until completeSeek runs.
     */
    @Override
    public void seekTo(int msec) {
        seekPosition  = msec;
    }


    /**
     * Does nothing if already paused or the decode thread has ended. Setting the flag makes each
     * worker release its permit and park on paused, so acquiring both permits waits until both
     * have parked or left their sections before the source is paused.
     */
    @Override
    public void pause() {
        if(decodeThread.isAlive() && !paused.get()){
            synchronized (paused){
                paused.set(true);
            }
            try {
                  semaphore.acquire(2);
            } catch (InterruptedException e) {
                Log.e(VIDEO_FRAGMENTS_PLAYER, "pause: ",e );
            }
            if(source != null){
                source.pause();
            }
            semaphore.release(2);

        }
    }

    /**
     * Resumes the source before waking the workers and reporting onStarted.
     */
    @Override
    public void resume() {
        if(decodeThread.isAlive()) {
            if (source != null) {
                source.resume();
            }

            synchronized (paused) {
                paused.set(false);
                paused.notifyAll();
            }
            if(listener != null){
                listener.onStarted();
            }

        }

    }
    @Override
    public boolean isPaused() {
        // Reports paused only while a stream is armed; after cancel() this returns false even if
        // the flag is still set.
        return  paused.get() && decodeThread.active;
    }

    private class PlayThread extends Thread{

        PlayThread() {
            super("play_thread");
        }

        /**
         * The codec is started before ready is set and before DecodeThread begins, so neither
         * setDataSource nor the output side touches a codec that isn't running.
         */
        @Override
        public void run() {
            playing = true;
            codec.start();
            ready.set(true);
            decodeThread.start();
            while (playing){
                FrameStream fs;
                synchronized (lock){
                    if(pendingStream == null){
                        try {
                            // Waiting only while nothing is pending; after a wakeup or interrupt
                            // the pending stream may still be null, which the null check below
                            // skips.
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.e(VIDEO_FRAGMENTS_PLAYER, "run: ",e );
                        }
                    }
                    Log.i(VIDEO_FRAGMENTS_PLAYER, "run: play " + String.valueOf(pendingStream));
                    fs = pendingStream; pendingStream = null;
                    currentStream = fs;
                }
                if(fs != null){
                    playFrameStream(fs);
                }
            }

            // The codec is stopped and released on this thread once playing is cleared, after
            // release() has joined DecodeThread.
            codec.stop();
            codec.release();
        }
    }

    /**
     * Drains decoder output for the armed stream. running ends the thread for good; active ends
     * only the current decodeAndDisplay pass and is reset by the start overload.
     */
    private class  DecodeThread extends Thread{
        private volatile boolean running = true;
        private volatile boolean active;
        private CyclicBarrier barrier ;
        private MediaSource source;
        private final  Object lock = new Object();
        /**
         * Wall-clock time in ms that corresponds to presentation position 0; zero or less means it
         * is recomputed on the next rendered frame.
         */
        long startTimeMs;


        public DecodeThread() {
            super("decode_display");
        }

        public  void  start(CyclicBarrier barrier,MediaSource source) {
            this.barrier = barrier;
            this.startTimeMs = 0;
            this.source = source;
            active = true;
        }

        public void setBarrier(CyclicBarrier barrier) {
            this.barrier = barrier;
        }

        public void stopDecoding() {
            running = false;
            synchronized (flushing){
                flushing.notifyAll();
            }
        }

        /**
         * active goes false first so decodeAndDisplay stops looping. The first reset runs outside
         * the monitor because waitFirstFrame holds lock while awaiting; breaking the barrier makes
         * that await throw, so the monitor is freed.
         */
        public void cancel() {
            this.active = false;
            if(source != null){
                source.stop();
            }
            CyclicBarrier local = this.barrier;
            if(local != null){
                local.reset();
            }
            synchronized (lock){
                if(local != null) local.reset();
                this.barrier = null;
            }
        }

        @Override
        public void run() {
            while (running){
                try {
                    // Parks while a flush is pending and rechecks running under the monitor, so
                    // stopDecoding's notifyAll cannot be missed.
                    if(flushing.get()){
                        synchronized(flushing) {
                            if(flushing.get() && running){
                                flushing.wait();
                            }
                            if(!running){
                                break;
                            }
                        }
                    }
                    semaphore.acquire();
                    decodeAndDisplay(codec);
                    semaphore.release();

                } catch (InterruptedException e) {
                    Log.e(VIDEO_FRAGMENTS_PLAYER, "dequeue run: ",e );
                    break;
                }
            }
        }



        /**
         * Runs with one permit held by run(). After a pause wait the clock is reset, and during a
         * flush it polls every 100 ms. It leaves the loop on cancel, on end of stream or when the
         * first-frame barrier breaks, then flushes the codec.
         */
        private void decodeAndDisplay(MediaCodec decoder) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outIndex;
            long position = 0;

            decodeLoop:
            while (active) {
                if(paused.get()){
                    try {
                        synchronized (paused){
                           semaphore.release();
                           paused.wait();
                           semaphore.acquire();
                       }
                    } catch (InterruptedException e) {
                        Log.e(VIDEO_FRAGMENTS_PLAYER, "dequeueAndDisplay: ",e );
                    }
                    startTimeMs = 0;
                    continue;
                }

                if(flushing.get()){
                    synchronized (flushing) {
                        try {
                            flushing.wait(100);
                        } catch (InterruptedException e) {
                            Log.e(VIDEO_FRAGMENTS_PLAYER, "dequeueAndDisplay: ",e );
                        }
                        continue;
                    }
                }

                outIndex = decoder.dequeueOutputBuffer(bufferInfo,100000);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        decoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        configureScaling(decoder);
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        // Frames with an odd microsecond timestamp are released without rendering
                        // and skip the barrier, throttling and progress report; for example, 33366
                        // renders and 33367 does not.
                        boolean render = bufferInfo.presentationTimeUs %2 == 0;
                        // Converts to milliseconds by integer division: 33366 µs gives 33 ms.
                        position = bufferInfo.presentationTimeUs/1000;
                        if(render){
                            if(waitFirstFrame()){
                                break decodeLoop;
                            }
                        }
                        throttleFrame(render, position);
                        // The render flag decides whether the buffer is shown on the surface or
                        // dropped.
                        decoder.releaseOutputBuffer(outIndex,render);

                        // All decoded frames have been rendered, we can stop playing
                        // now
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i(VIDEO_FRAGMENTS_PLAYER, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            source.stop();
                            break decodeLoop;
                        }

                        if(listener != null && render){
                            listener.onProgress((int) position);
                        }

                }
            }

            Log.i(VIDEO_FRAGMENTS_PLAYER, "dequeueAndDisplay: play out of while " + seekPosition);
            try {
                // Together with the permit run() already holds this takes both, so the flush waits
                // until PlayThread has released its permit.
                semaphore.acquire();
            } catch (InterruptedException e) {
                Log.e(VIDEO_FRAGMENTS_PLAYER, "dequeueAndDisplay: ",e );
            }
            flushCodec();
            semaphore.release();
            // onPaused fires for end of stream or a broken barrier, but not after cancel(), which
            // clears active.
            if(listener != null && active){
                listener.onPaused();
            }
            Log.d(VIDEO_FRAGMENTS_PLAYER, "run: DequeueAndDisplay aborted ");
        }

        /**
         * Sleeps until wall-clock time catches up with the frame's position. With the first frame
         * at 2000 ms seen at wall time T, startTimeMs is T-2000; a frame at 2040 ms seen at T+10
         * gives 2040-2010, so it sleeps 30 ms.
         */
        private void throttleFrame(boolean render, long position) {
            if(render){
                if(startTimeMs <= 0){
                    startTimeMs = System.currentTimeMillis() - position;
                }
                try {
                    long sleepTime = position - (System.currentTimeMillis() - startTimeMs);
                    if (sleepTime > 0)
                        Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Log.e(VIDEO_FRAGMENTS_PLAYER, "playVideo: ", e);
                }
            }
        }

        // Returns true when waiting on the barrier failed
        private boolean waitFirstFrame() {

            if(barrier != null) {
                //读取视频的第一帧后等待音频准备好
                synchronized (lock) {
                    if (barrier != null) {
                        try {
                            barrier.await();
                            Log.d(VIDEO_FRAGMENTS_PLAYER, "checkAVSync: video first frame = " + System.currentTimeMillis());

                        } catch (InterruptedException | BrokenBarrierException e) {
                            Log.e(VIDEO_FRAGMENTS_PLAYER, "playVideo: ", e);
                            return true;
                        } finally {
                            // The barrier is cleared even on failure, so only the first rendered
                            // frame after each start or seek waits on it.
                            barrier = null;
                        }
                    }
                }
            }
            return  false;
        }
    }
}
