package com.zz.combine.music;

import com.app.combine.BaseCombiner;
import com.zz.combine.video.FrameStream;

/**
 * Filter step of a combine. MusicCombiner casts its combineStep to this type and calls applyFilter
 * between the music export and muxing stages.
 */
public interface CombineFilter extends BaseCombiner.CombineStep {
	/**
	 * 开始滤镜应用
	 * @param combiner {@link MusicCombiner}
	 * @param distinctVideo 转换后的视频，{@link FrameStream}
	 * @param savePath 需要保存到的视频路径
	 * @param task 当前合成任务
	 * @return true if apply result success, otherwise false.
	 */
	boolean applyFilter(MusicCombiner combiner, FrameStream distinctVideo,
						String savePath, BaseCombiner.CombineTask task);
}
