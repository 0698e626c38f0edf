/*
 * Creates a CompositeDisposable in onCreate and disposes it in onDestroy, so subclasses add their
 * subscriptions through getDisposables between those two calls.
 */
package com.galriro.core.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A support-library Fragment whose subscriptions are disposed with it.
 */
public class RxFragment extends Fragment {
    private CompositeDisposable disposables;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disposables = new CompositeDisposable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // disposables is null until onCreate runs, and getDisposables also returns null before
        // then.
        if (disposables != null) {
            disposables.dispose();
        }
    }

    protected CompositeDisposable getDisposables() {
        return disposables;
    }
}
