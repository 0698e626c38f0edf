// Stand-in for React Native's ReactRootView: the view the JavaScript app renders into; with no JavaScript app here it starts the host and shows the component's name.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        reactInstanceManager.createReactContextInBackground();
        TextView name = new TextView(getContext());
        name.setText(moduleName);
        addView(name);
    }

    public void unmountReactApplication() {
        removeAllViews();
    }
}
