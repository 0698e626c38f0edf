package com.galriro.filter.snapshot;

/**
 * Told when a new small snapshot of the live preview has been taken.
 */
public interface SnapshotListener {
    void onSnapshotUpdated();
}
