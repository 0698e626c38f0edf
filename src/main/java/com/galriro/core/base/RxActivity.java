package com.galriro.core.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A BaseActivity whose subscriptions live as long as the screen.
 */
public abstract class RxActivity extends BaseActivity {
    /**
     * A new instance is made in every onCreate; onDestroy disposes it only when it is not null.
     */
    protected CompositeDisposable disposables;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disposables = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (disposables != null) {
            disposables.dispose();
        }
    }

    /**
     * The subscriptions disposed with this screen.
     */
    protected CompositeDisposable getDisposables() {
        return disposables;
    }

    protected void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
