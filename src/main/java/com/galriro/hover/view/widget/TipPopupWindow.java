/*
 * Popup that shows one tip string. It binds the rootView the base class gives after construction
 * with pop_tips, then sets the text and an animation style.
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.databinding.DataBindingUtil;

import com.galriro.hover.R;
import com.galriro.hover.databinding.PopTipsBinding;

public class TipPopupWindow extends BasePopupWindow {
    private PopTipsBinding binding;

    public TipPopupWindow(Context context, String tip) {
        super(context, R.layout.pop_tips);
        // rootView comes from BasePopupWindow, so binding can only happen after super returns.
        this.binding = DataBindingUtil.bind(rootView);
        this.binding.tips.setText(tip);
        setAnimationStyle(R.style.TipPopupWindowAnimation);
    }
}
