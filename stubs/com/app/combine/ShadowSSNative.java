// Stand-in for libsession's highlight picker under Robolectric (the picker is not in the project): picks the windows of the series that change the most.
package com.app.combine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SSNative.class)
public class ShadowSSNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Windows of H values, starting every Interval values, are scored by how much the values
     * change within them; up to W windows that do not overlap are kept, the highest first. Returns
     * triples in time order: first value (from 1), last value (from 1, inclusive) and a score from
     * 0 to 100.
     */
    @Implementation
    protected static int[] nativeClip(float[] matrix, int nums, int W, int H, int WFactor, int Interval) {
        List<int[]> windows = new ArrayList<>();
        float best = 0;
        float[] scores = new float[Math.max(0, matrix.length)];
        for (int start = 0; H > 0 && start + H <= matrix.length; start += Math.max(1, Interval)) {
            float change = 0;
            for (int i = start + 1; i < start + H; i++) {
                change += Math.abs(matrix[i] - matrix[i - 1]);
            }
            scores[start] = change;
            best = Math.max(best, change);
            windows.add(new int[]{start, start + H});
        }
        Collections.sort(windows, (a, b) -> Float.compare(scores[b[0]], scores[a[0]]));
        List<int[]> picked = new ArrayList<>();
        for (int[] window : windows) {
            if (picked.size() >= W) {
                break;
            }
            boolean overlaps = false;
            for (int[] other : picked) {
                overlaps |= window[0] < other[1] && other[0] < window[1];
            }
            if (!overlaps) {
                picked.add(window);
            }
        }
        Collections.sort(picked, (a, b) -> a[0] - b[0]);
        int[] result = new int[picked.size() * 3];
        for (int i = 0; i < picked.size(); i++) {
            int[] window = picked.get(i);
            result[i * 3] = window[0] + 1;
            result[i * 3 + 1] = window[1];
            result[i * 3 + 2] = best > 0 ? Math.round(100 * scores[window[0]] / best) : 0;
        }
        return result;
    }
}
