/*
 * Declares the home screen's two sides. The view shows messages, two-button dialogs and selectable
 * items, and runs work on the UI thread. The presenter has lifecycle calls, a readiness check, a
 * stored ShotMode step and a problematic-serial fetch.
 */
package com.galriro.hover.newui.home;

import android.support.annotation.StringRes;

import com.galriro.core.base.callback.ValueCallback;
import com.galriro.core.base.callback.VoidCallback;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.hover.newui.model.SelectableItem;

import java.util.ArrayList;

public interface HomeContract {
    interface HomeView extends ValueCallback<HomePresenter> {
        void showMessage(@StringRes int message);

        /**
         * Labels come negative then positive, but callbacks come positive then negative;
         * HomePresenterImpl passes null as a negative callback.
         */
        void showDialog(int content, int negative, int positive,
                        Runnable positiveCallback, Runnable negativeCallback);

        void showSelectableItems(ArrayList<SelectableItem> items);

        void runOnUiThread(Runnable runnable);
    }

    interface HomePresenter extends VoidCallback{
        boolean isPrepared();

        void start();

        void stop();

        void onPause();

        void destroy();

        void setStep(ShotMode step);

        ShotMode getStep();

        void fetchProblematicSns();
    }
}
