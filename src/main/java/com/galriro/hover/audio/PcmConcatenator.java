/*
 * Joins several 16-bit mono PCM recordings into one file on a shared millisecond timeline.
 * concatenate sorts the (start time, path) pairs. For each one, it either inserts zero samples to
 * fill a gap after the audio written so far or skips the overlapping head of the file, and then
 * appends the rest. It returns the start time of the earliest segment.
 */
package com.galriro.hover.audio;

import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class PcmConcatenator {
    private ArrayList<Pair<Long, String>> segments;
    private int sampleRate;

    public PcmConcatenator(ArrayList<Pair<Long, String>> segments, int sampleRate) {
        this.segments = segments;
        this.sampleRate = sampleRate;
    }

    /**
     * @param filename the full path of pcm audio file after concatenation
     */
    public long concatenate(String filename) throws IOException {
        // Milliseconds per sample, about 0.0227 ms at 44100 Hz.
        final double timePerSample = TimeUnit.SECONDS.toMillis(1) / (double) sampleRate;
        // lastPoistion is the end time in ms of what has been written; 0 means nothing has been
        // written yet, so the first segment sets the result.
        long result = -1, lastPoistion = 0;
        Collections.sort(segments, new Comparator<Pair<Long, String>>() {
            @Override
            public int compare(Pair<Long, String> longStringPair, Pair<Long, String> t1) {
                return (int) (longStringPair.first - t1.first);
            }
        });
        FileChannel outputChannel = new FileOutputStream(filename).getChannel();
        long position, length, skipBytes;
        String path;
        for (Pair<Long, String> segment :
                segments) {
            position = segment.first;
            path = segment.second;
            skipBytes = 0;
            if (lastPoistion == 0) {
                result = position;
            } else if (lastPoistion > position) {
                //overlapping
                length = (int) (lastPoistion - position);
                //skip copying
                skipBytes = (long) (length / timePerSample) * 2;
                // A 100 ms overlap gives 100 / 0.0227 = 4410 samples, so 8820 bytes are skipped.
                // The count is truncated before doubling, so only whole samples are skipped, and
                // the segment then counts as starting at the previous end.
                position = lastPoistion;
            } else {
                if (lastPoistion < position) {
                    //insert silent data
                    writeSilence(lastPoistion, position, timePerSample, outputChannel);
                }
            }
            lastPoistion = position;
            File pcmFile = new File(path);
            if (pcmFile.exists()) {
                // appendFile returns the number of samples copied, which is converted to ms to
                // give the new end. A missing file leaves the end at this segment's start.
                length = appendFile(pcmFile, outputChannel, skipBytes);
                length *= timePerSample;
                lastPoistion = length + position;
            }
        }
        outputChannel.close();
        return result;
    }

    private int appendFile(File file, FileChannel outputChannel, long skipBytes) throws IOException {
        FileChannel inputChannel = new FileInputStream(file).getChannel();
        inputChannel.position(skipBytes);
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        int all = 0;

        while (inputChannel.read(buffer) > 0) {
            buffer.flip();
            all += outputChannel.write(buffer);
            buffer.flip();
        }
        inputChannel.close();

        // Two bytes per 16-bit sample.
        return all / 2;
    }

    private void writeSilence(long lastPosition, long newPosition, double timePerSample, FileChannel outputChannel) throws IOException {
        int samples = (int) ((newPosition - lastPosition) / timePerSample);
        int written = 0;
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes,  (byte) 0);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        // Writes whole 4096-byte zero blocks, then one partial block. A 1500 ms gap is 66150
        // samples, or 132300 bytes, sent as 32 full blocks plus 1228 bytes.
        while (written + buffer.capacity()  <= samples * 2) {
            outputChannel.write(buffer);
            buffer.rewind();
            written += buffer.capacity();
        }
        buffer.limit(samples * 2 - written);
        outputChannel.write(buffer);
    }
}
