/*
 * Surface view that measures itself to the largest 16:9 box that fits within both the width and
 * height sizes it is given.
 */
package com.zz.combine.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class VideoSurfaceView extends SurfaceView {

  public VideoSurfaceView(Context context) {
    this(context, null);
  }

  public VideoSurfaceView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    // For example, a width of 1080 and a height of 500 give 500 * 16 / 9 = 888, so the view
    // measures 888 by 499 after truncation.
    width = Math.min(width, (int) ((float) View.MeasureSpec.getSize(heightMeasureSpec) * 16 / 9));
    int height = (int) ((float) width * 9 / 16);
    setMeasuredDimension(width, height);
  }
}
