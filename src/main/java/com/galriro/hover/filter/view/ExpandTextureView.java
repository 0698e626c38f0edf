/*
 * A TextureView that adds no behavior. Its constructors pass straight to the superclass, so it can
 * be built in code or inflated from a layout with attributes and a style.
 */
package com.galriro.hover.filter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class ExpandTextureView extends TextureView {

    public ExpandTextureView(Context context) {
        super(context);
    }

    public ExpandTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
