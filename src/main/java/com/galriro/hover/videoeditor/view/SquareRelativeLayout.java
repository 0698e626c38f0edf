/*
 * Measures a RelativeLayout as a square whose side is the width it is offered, ignoring the
 * offered height.
 */
package com.galriro.hover.videoeditor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize returns 0 for an UNSPECIFIED spec, so an unconstrained width produces a
		// 0-by-0 layout.
		int widthSpecSize = getDefaultSize(0, widthMeasureSpec);
		int heightSpecSize = getDefaultSize(0, heightMeasureSpec);

		setMeasuredDimension(widthSpecSize, heightSpecSize);
		int width = getMeasuredWidth();
		forceUniformSize(width);
	}

	private void forceUniformSize(int size) {
		// Pass a spec of exactly size for both dimensions.
		int newMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

		// Running the parent's measure again with both dimensions EXACTLY the width lays the
		// children out in the square and replaces the earlier measured size.
		super.onMeasure(newMeasureSpec, newMeasureSpec);
	}
}
