/*
 * Receives a total duration at start, then progress positions, then completion.
 */
package rqg.fantasy.muses;

public interface MusesListener {
    void onStart(long duration);
    void onProgress(long cur);
    void onFinished();
}
