// Stand-in for React Native's SimpleViewManager: a view manager whose views are laid out by the host.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Void> {
}
