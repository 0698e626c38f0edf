package com.galriro.hover.view.widget;

/**
 * Callbacks carrying per-wave phase and radius arrays, then completion.
 */
public interface WaveListener {
    void onWavePhases(float[] phases);

    void onRadiiChanged(float[] radii);

    void onComplete();
}
