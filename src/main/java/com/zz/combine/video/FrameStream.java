package com.zz.combine.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.app.combine.Media2;
import com.app.combine.TimedMedia;
import com.zz.combine.video.source.FrameSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of timed clips back to back as one sample stream, shifting each clip's timestamps
 * onto a running timeline kept in state.lastPlayUs.
 */
public class FrameStream implements FrameSource {
  private List<TimedMedia> frames;
  //single frame num in a row
  private int gapPattern[] = {8, 8, 8, 6};

  private long timeOffsetUs;
  private boolean smooth = false;

  public FrameStream(List<TimedMedia> frames) {
    this.frames = frames;
    // Starts at clip 0 with its extractor at the beginning.
    rewind();
    for (TimedMedia media : frames) {
      Log.i("FrameStream", "FrameStream: path = " + media.media.getPath() + " , format =" + media.media.getFormat());
    }
  }

  /**
   * Only the first call appends. It marks the stream frozen, which keeps the last clip at normal
   * timing in smooth mode.
   */
  public void addFrame(TimedMedia frame) {
    if (!frozen) {
      frozen = true;
      frames.add(frame);
    }
  }

  private long baseTimeUs = 0;
  private long gapUs = 0;

  /**
   * Resets frameCount when it returns true, so call it once per sample. Counting from 0, gaps fall
   * at samples 0, 8, 16, 22, 30, repeating every 30.
   */
  public boolean isGapFrame() {
    boolean gap = state.frameCount % gapPattern[state.gapCount % gapPattern.length] == 0;
    if (gap) {
      state.frameCount = 0;
    }
    return gap;
  }

  public void setSmooth(boolean smooth) {
    this.smooth = smooth;
  }

  private TimedMedia currentFrame = null;

  private boolean frozen = false;
  private long pendingSeekUs = -1;

  public void pause() {
    paused = true;
  }

  public boolean isPaused() {
    return paused;
  }

  private boolean paused = false;

  private long readSample(MediaCodec.BufferInfo info, ByteBuffer buffer,
                          MediaExtractor extractor, boolean isLastFrame) {
    int sampleSize = 0;
    if (buffer != null) sampleSize = extractor.readSampleData(buffer, 0);

    int keyFlags = extractor.getSampleFlags();
    long timeUs = extractor.getSampleTime();
    long presentationTimeUs;
    boolean record = true;
    // in smooth mode only gap frames keep their timing, the others are packed 2us apart
    if (smooth && (!isLastFrame || !frozen)) {
      if (isGapFrame()) {
        // Moves the presentation time by half the real time since the last gap frame, e.g. base 0
        // and raw 266000 us give 133000 us, so smooth playback runs at half duration.
        timeOffsetUs += (timeUs + state.lastPlayUs - timeOffsetUs - baseTimeUs) / 2;
        presentationTimeUs = timeUs + state.lastPlayUs - timeOffsetUs;
        baseTimeUs = presentationTimeUs;
        gapUs = 0;
        state.gapCount++;
      } else {
        // Skipped frames sit 2 us apart just after the gap frame and are never recorded.
        gapUs += 2;
        presentationTimeUs = baseTimeUs + gapUs;
        record = false;
      }
      state.frameCount++;
    } else {
      presentationTimeUs = timeUs + state.lastPlayUs - timeOffsetUs;
    }
    // Parity tags each sample: even when recorded and at or past pendingSeekUs (-1 when no seek is
    // pending), odd otherwise. The tag shifts the time by at most 1 us.
    if (record && presentationTimeUs >= pendingSeekUs) {
      pendingSeekUs = -1;
      if (presentationTimeUs % 2 != 0) {
        presentationTimeUs += 1;
      }
    } else {
      if (presentationTimeUs % 2 != 1) {
        presentationTimeUs += 1;
      }
    }

    info.size = sampleSize;
    info.offset = 0;
    info.presentationTimeUs = presentationTimeUs;
    info.flags = keyFlags;
    // Returns the extractor's own sample time, not the rebased presentation time.
    return timeUs;
  }

  /**
   * Returns null past the last clip, which ends the stream; otherwise rewinds that clip's
   * extractor and clears lastTsUs.
   */
  private TimedMedia frameAt(int i) {
    TimedMedia frame = null;
    if (i < frames.size()) {
      frame = frames.get(i);
      frame.media.getExtractor().seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      Log.d("FrameStream", "getTimePoint: " + frame + ", delay = " + frame.getEndTimeMillis() + " , c = " + i + " path = " + frame.media.getPath());
      state.lastTsUs = 0;
    }
    return frame;
  }

  /**
   * Returns true while a sample was produced. buffer may be null to walk timestamps only, as
   * buildKeyFrames does.
   */
  public boolean readVideo(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
    if (currentFrame == null) {
      return false;
    }
    if (paused) {
      bufferInfo.size = 0;
      return false;
    }

    // Clip end on the clip's own clock, e.g. end 5000 ms after 3000000 us already played gives
    // 2000000 us.
    long endTimeUs = (currentFrame.getEndTimeMillis() - state.lastPlayUs / 1000) * 1000;
    MediaExtractor extractor = currentFrame.media.getExtractor();
    boolean isLast = state.currentVideoIndex + 1 >= frames.size();
    long tsUs = readSample(bufferInfo, buffer, extractor, isLast);

    boolean emptyFrame = false;
    if (buffer != null) {
      if (bufferInfo.size <= 0) {
        emptyFrame = true;
      } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        // force ending keep frame
        bufferInfo.flags &= (~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      }
    }

    boolean end = !extractor.advance();
    // A non-positive sample time, as the extractor reports past its end, falls back to the
    // previous timestamp.
    long playUs = tsUs > 0 ? tsUs : state.lastTsUs;
    state.lastTsUs = tsUs > 0 ? tsUs : state.lastTsUs;
    if (playUs > endTimeUs || end || emptyFrame) {
      // go next segment
      if (smooth) {
        if (isLast && frozen) {
          playUs += 33333;// one frame at 30 fps
        }
      } else {
        playUs += 33333;// one frame at 30 fps
      }
      Log.i("FrameStream", "playVideo: end " + (state.lastPlayUs + playUs) / 1000 + " , pn = " + playUs);
      state.lastPlayUs += playUs;
      currentFrame = frameAt(++state.currentVideoIndex);
      // When this read gave nothing usable, retries at once from the next clip; the recursion ends
      // with false when clips run out.
      return !end && !emptyFrame || readVideo(bufferInfo, buffer);
    }
    return true;
  }

  /**
   * Total is the last clip's end time. Smooth mode halves it; with a frozen last clip only the
   * earlier clips are halved, e.g. ends 4000 and 6000 ms give 2000 + 2000 = 4000 ms.
   */
  public long getDurationMs() {
    long duration;
    if (frames.size() < 1) {
      duration = 0;
    } else {
      duration = frames.get(frames.size() - 1).getEndTimeMillis();
      if (smooth) {
        if (frozen) {
          if (frames.size() >= 2) {
            duration = frames.get(frames.size() - 2).getEndTimeMillis() / 2L +
                    (duration - frames.get(frames.size() - 2).getEndTimeMillis());
          }
        } else {
          duration /= 2;
        }
      }
    }
    return duration;
  }

  @Override
  public boolean readSample(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
    // FrameSource expects the opposite sense: true means the stream has ended.
    return !readVideo(bufferInfo, buffer);
  }

  @Override
  public void rewind() {
    paused = false;
    state.lastPlayUs = 0;
    state.frameCount = 0;
    state.gapCount = 0;
    timeOffsetUs = 0;
    state.currentVideoIndex = 0;
    baseTimeUs = 0;
    pendingSeekUs = -1;
    currentFrame = frameAt(state.currentVideoIndex);
  }

  @Override
  public long getDurationUs() {
    return getDurationMs() * 1000;
  }

  @Override
  public void release() {

  }

  @Override
  public MediaFormat getFormat() {
    MediaFormat format = null;
    if (frames != null && frames.size() != 0) {
      Media2 media = frames.get(0).media;
      format = media == null ? null : media.getFormat();
    }
    return format;
  }

  private ArrayList<SeekPoint> keyFrames = null;

  /**
   * Built once for the object's lifetime by walking the whole stream with a null buffer, saving a
   * state snapshot at each key frame. It leaves the stream at its end, so callers rewind after.
   */
  private synchronized ArrayList<SeekPoint> buildKeyFrames() {
    if (keyFrames != null)
      return keyFrames;
    keyFrames = new ArrayList<>();
    rewind();
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    while (readVideo(info, null)) {
      if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
        keyFrames.add(new SeekPoint(info.presentationTimeUs, state.copy()));
      }
    }
    return keyFrames;
  }

  private StreamState state = new StreamState();

  /**
   * Restores the state of the last key frame at or before toMs, then sets pendingSeekUs so earlier
   * samples get odd timestamps. Returns false for negative times, times before the first key
   * frame, or a missing clip.
   */
  public boolean seek(long toMs) {
    boolean ok = false;
    if (toMs >= 0) {
      ArrayList<SeekPoint> keyFrames = buildKeyFrames();
      rewind();

      SeekPoint point = null;
      long toUs = toMs * 1000;
      for (int i = 0; i < keyFrames.size(); i++) {
        point = keyFrames.get(i);
        if (toUs < point.timeUs) {
          if (i - 1 >= 0)
            point = keyFrames.get(i - 1);
          else {
            Log.e("FrameStream", "seekTo: time before first I frame");
            return ok;
          }
          break;
        } else if (toUs == point.timeUs) {
          break;
        }
      }
      if (point == null)
        point = keyFrames.get(keyFrames.size() - 1);


      // Copied so reading on from here does not alter the cached snapshot.
      state = point.state.copy();
      TimedMedia frame = frameAt(state.currentVideoIndex);
      currentFrame = frame;
      if (frame != null) {
        frame.media.getExtractor().seekTo(state.lastTsUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        pendingSeekUs = toUs;
        ok = true;
        Log.v("FrameStream", "seekTo: " + state);
      }
    }
    return ok;
  }

  private static class SeekPoint {
    long timeUs;
    StreamState state;

    public SeekPoint(long timeUs, StreamState state) {
      this.timeUs = timeUs;
      this.state = state;
    }
  }

  /**
   * Everything needed to resume reading from a point; all fields are primitives, so a shallow
   * clone is a full copy.
   */
  private static class StreamState implements Cloneable {
    long lastTsUs;
    int currentVideoIndex = 0;
    long lastPlayUs;
    int frameCount;
    int gapCount;

    @Override
    public Object clone() throws CloneNotSupportedException {
      return copy();
    }

    @Override
    public String toString() {
      return "lastTsUs = [" + lastTsUs + "], currentVideoIndex = [" + currentVideoIndex + "], lastPlayUs = [" + lastPlayUs + "], frameCount = [" + frameCount + "], gapCount = [" + gapCount + "]";
    }

    /**
     * Returns null only if clone fails, which cannot happen because the class implements
     * Cloneable.
     */
    public StreamState copy() {
      StreamState copy = null;
      try {
        copy = (StreamState) super.clone();
      } catch (CloneNotSupportedException e) {
        Log.e("FrameStream", "clone: ", e);
      }
      return copy;
    }
  }

}
