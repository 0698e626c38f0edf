package com.galriro.hover;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

public abstract class RxActivity extends FragmentActivity {
    /**
     * A new instance is made in every onCreate; onDestroy calls a() on it only when it is not
     * null.
     */
    protected io.reactivex.a.a_2 disposables;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disposables = new io.reactivex.a.a_2();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (disposables != null) {
            disposables.a();
        }
    }
}
