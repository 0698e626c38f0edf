/*
 * Gives the preview screen its own video view type on top of ScalableVideoView. The pause-all
 * command looks for this type inside video containers and releases it.
 */
package cn.zz.rnlib.preview

import android.content.Context
import android.util.AttributeSet
import com.galriro.core.uiview.scalevideoview.ScalableVideoView

/**
 * 预览页使用的视频播放控件
 */
class VideoView : ScalableVideoView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

}
