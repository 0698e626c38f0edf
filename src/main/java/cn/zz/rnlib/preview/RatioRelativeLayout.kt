/*
 * Adds aspectRatio to RelativeLayout and rebuilds both measure specs as EXACTLY. The width comes
 * from the parent's width size, and the height is derived from that width.
 */
package cn.zz.rnlib.preview

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class RatioRelativeLayout : RelativeLayout {

    /**
     * This is a height-to-width factor. For example, width 400 with 0.75 measures 400×300.
     */
    var aspectRatio: Float = 1.0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    // The height always follows the width scaled by aspectRatio
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // The parent's height spec is ignored, and toInt truncates the result, so width 333 with
        // ratio 0.5 gives height 166.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((widthSize * aspectRatio).toInt(), MeasureSpec.EXACTLY))
    }
}
