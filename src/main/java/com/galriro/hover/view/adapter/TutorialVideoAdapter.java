/*
 * Supplies a RecyclerView with one card per tutorial step of a ShotMode. Each card holds a
 * TextureVideoView that plays the raw video resource named by the step's key. The constructor
 * fixes the step keys from the mode and sizes the cards to the screen width. bindItem fills a
 * card, caches its preview bitmap in previewCache, and sends taps to toggleVideo. toggleVideo
 * tracks one playingHolder and stops the previous card when another is tapped, while
 * VideoStateListener copies the player's state onto the card's cover, caption and play button.
 * Warning icons come from warnedPositions and are cleared when playback of a position in
 * pendingPositions completes.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.view.widget.TextureVideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 教程视频列表的适配器，每一个item对应一个步骤的视频
 */
public class TutorialVideoAdapter extends RecyclerView.Adapter<TutorialVideoAdapter.ItemViewHolder> {
    /**
     * Used for inflating cards, reading resources and display metrics, converting dp to px, and
     * starting playback.
     */
    private Context context;
    private final ShotMode type;    // 反应当前显示的列表是哪一个
    /**
     * Each key is the name of an R.raw field, looked up by reflection, and also the previewCache
     * key. Its index in the list is the card's adapter position.
     */
    private List<String> stepKeys;  // 每一步对应的视频资源名

    /**
     * A key maps to null when no frame could be obtained. bindItem treats null as missing, so that
     * key is loaded again on every bind.
     */
    private Map<String, Bitmap> previewCache;   // RecyclerView中每一个item的预览图片
    private int itemWidth;
    /**
     * itemWidth is the screen width minus 70dp, and itemHeight keeps a 16:9 ratio by integer
     * division. For example, if the screen is 1080 px wide and 70dp converts to 210 px, the width
     * is 870 and the height is 870*9/16 = 489.
     */
    private int itemHeight;

    // 播放当前视频的itemViewHolder
    private ItemViewHolder playingHolder = null;
    // 第一个视频的itemViewHolder
    private ItemViewHolder firstHolder = null;

    /**
     * Positions are boxed Integers, so removals must pass Integer.valueOf to reach remove(Object)
     * instead of remove-by-index.
     */
    private List<Integer> warnedPositions = new ArrayList<>();  // 需要提示warning的视频的位置

    // 是否启用warning提示
    private boolean warningEnabled;

    // 播放完毕后需要清除warning的视频位置
    private List<Integer> pendingPositions = new ArrayList<>();

    // 是否显示warning的提示语
    private boolean firstWarningShown = false;
    // 最近一次切换播放的视频是否带有warning
    private boolean pendingSelection;

    /**
     * All fields are filled once in createItem through findViewById; the constructor only hands
     * the root view to the superclass.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView stepNumText;
        ImageView previewImage;
        LinearLayout previewDescLayout;
        TextView previewDescText;
        TextureVideoView videoView;
        ImageView playButton;
        TextView showMsgText;
        ImageView warningIcon;

        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The holder and adapter are held through weak references, so a video view's listener does not
     * keep them reachable. position is captured at bind time and is the key for warning cleanup in
     * onCompleted.
     */
    private static class VideoStateListener implements TextureVideoView.VideoListener {
        private WeakReference<ItemViewHolder> holderRef;
        private WeakReference<TutorialVideoAdapter> adapterRef;
        private int position;

        public VideoStateListener(TutorialVideoAdapter adapter, ItemViewHolder holder, int pos) {
            adapterRef = new WeakReference<>(adapter);
            holderRef = new WeakReference<>(holder);
            this.position = pos;
        }

        @Override
        public void onPreparing() {
            // 准备中：显示封面和封面描述，隐藏播放按钮
            holderRef.get().previewImage.setVisibility(View.VISIBLE);
            holderRef.get().previewDescLayout.setVisibility(View.VISIBLE);
            holderRef.get().playButton.setVisibility(View.GONE);
        }

        /**
         * Stopping when the surface becomes available makes a newly attached card show its cover
         * and play button rather than continue a previous playback.
         */
        @Override
        public void onSurfaceAvailable(SurfaceTexture surface) {
            // 停止播放，显示封面，封面描述，播放按钮
            holderRef.get().videoView.stop();
            holderRef.get().previewImage.setVisibility(View.VISIBLE);
            holderRef.get().previewDescLayout.setVisibility(View.VISIBLE);
            holderRef.get().playButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPlaying() {
            // 播放中：隐藏封面，封面描述和播放按钮
            holderRef.get().previewImage.setVisibility(View.GONE);
            holderRef.get().previewDescLayout.setVisibility(View.GONE);
            holderRef.get().playButton.setVisibility(View.GONE);
        }

        @Override
        public void onStopped() {
            // 停播：显示封面，封面描述和播放按钮
            holderRef.get().previewImage.setVisibility(View.VISIBLE);
            holderRef.get().previewDescLayout.setVisibility(View.VISIBLE);
            holderRef.get().playButton.setVisibility(View.VISIBLE);
        }

        /**
         * Pausing hides the cover so the paused frame stays visible, and shows the play button so
         * that the next tap resumes.
         */
        @Override
        public void onPaused() {
            // 暂停
            holderRef.get().previewImage.setVisibility(View.GONE);
            holderRef.get().previewDescLayout.setVisibility(View.GONE);
            holderRef.get().playButton.setVisibility(View.VISIBLE);

        }

        /**
         * Release and error leave the card's views exactly as the last state callback set them.
         */
        @Override
        public void onReleased() {
        }

        @Override
        public void onCompleted() {
            // 视频放完
            holderRef.get().playButton.setVisibility(View.VISIBLE);
            holderRef.get().previewImage.setVisibility(View.VISIBLE);
            holderRef.get().previewDescLayout.setVisibility(View.VISIBLE);
            // 如果播放完毕的视频上显示了红色感叹号，则在播放完毕后要去掉感叹号，表示已经看过了
            if (adapterRef.get().pendingPositions.contains(position)) {
                // Integer.valueOf selects remove(Object); remove(int) would instead drop whatever
                // element sits at that index. The position is removed from both lists, so a later
                // bind leaves the icon hidden.
                adapterRef.get().warnedPositions.remove(Integer.valueOf(position));
                adapterRef.get().pendingPositions.remove(Integer.valueOf(position));
                holderRef.get().warningIcon.setVisibility(View.GONE);
            }

        }

        @Override
        public void onError() {
        }
    }

    public TutorialVideoAdapter(Context context, ShotMode type, boolean warningEnabled) {
        this.context = context;
        this.type = type;
        this.warningEnabled = warningEnabled;
        previewCache = new HashMap<>();
        this.stepKeys = new ArrayList<>();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.itemWidth = metrics.widthPixels - CommonUtils.dipToPx(context, 70.0F);
        // The same itemHeight is applied to the video, cover and caption overlay in createItem, so
        // all three line up.
        this.itemHeight = itemWidth * 9 / 16;
        // 根据不同的任务模式，添加行显示情况
        switch (type) {
            // Most modes get three steps, Orbit gets two and Spin360 gets one. Any other mode
            // falls to default and leaves the list empty, so getItemCount returns 0.
            case UNCERTAIN:
                // 添加3行
                addSteps(new String[]{"base_1", "base_2", "base_3"});
                break;
            case FirstStep:
                addSteps(new String[]{"first_step_1", "first_step_2", "first_step_3"});
                break;
            case Manual:
                addSteps(new String[]{"manual_1", "manual_2", "manual_3"});
                break;
            case GroupSelfie:
                // GroupSelfie and BirdsEye differ only in their first video and share the second
                // and third.
                addSteps(new String[]{"group", "group_or_birds_gimbal", "group_or_birds_yaw"});
                break;
            case BirdsEye:
                addSteps(new String[]{"birds", "group_or_birds_gimbal", "group_or_birds_yaw"});
                break;
            case Running:
                addSteps(new String[]{"running_1", "running_2", "running_3"});
                break;
            case Cycling:
                addSteps(new String[]{"cycling_1", "cycling_2", "cycling_3"});
                break;
            case Orbit:
                addSteps(new String[]{"orbit_1", "orbit_2"});
                break;
            case Spin360:
                addSteps(new String[]{"spin"});
                break;
            default:
                break;
        }
    }

    /**
     * Keys are appended in array order, and that order becomes the adapter positions.
     */
    private void addSteps(String[] steps) {
        Collections.addAll(stepKeys, steps);
    }

    // 切换第一个视频的播放状态
    public void selectFirst() {
        // Does nothing until a holder has been bound at position 0. It passes warning as false, so
        // pendingSelection is cleared. Because it toggles, calling it while the first video is
        // playing pauses that video.
        if (firstHolder != null)
            toggleVideo(firstHolder, 0, false);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItem(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        return stepKeys.size();
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        bindItem(holder, position);

    }

    /**
     * Content and listeners use the holder's adapter position, and only the bottom-padding check
     * uses the bind position.
     */
    public void bindItem(final ItemViewHolder holder, final int position) {
        // firstHolder keeps the most recent holder bound at adapter position 0; selectFirst acts
        // on that holder.
        final int adapterPosition = holder.getAdapterPosition();
        // 位置为0的item记为firstHolder
        if (adapterPosition == 0) {
            firstHolder = holder;
        }
        // 最后一个视频的layout底部设置10dp的padding
        holder.itemLayout.setPadding(holder.itemLayout.getPaddingLeft(), 0, holder.itemLayout.getPaddingRight(),
                position == stepKeys.size() - 1 ? CommonUtils.dipToPx(context, 10.0F) : 0);
        // Captions are hidden first so a recycled card drops a stale caption. showDesc shows them
        // again only where a caption belongs.
        holder.previewDescLayout.setVisibility(View.GONE);
        holder.previewDescText.setVisibility(View.GONE);
        // Position 0 never gets a caption, Running and Cycling caption only position 2, and
        // Manual, Orbit, Spin360 and UNCERTAIN get none.
        switch (type) {
            case FirstStep:
                if (adapterPosition == 1) {
                    showDesc(holder, R.string.tutorial_preview_desc_gesture_start);
                } else if (adapterPosition == 2) {
                    showDesc(holder, R.string.tutorial_preview_desc_gesture_stop);
                }
                break;
            case GroupSelfie:
            case BirdsEye:
                if (adapterPosition == 1) {
                    showDesc(holder, R.string.slide_up_or_down);
                } else if (adapterPosition == 2) {
                    showDesc(holder, R.string.slide_left_or_right);
                }
                break;
            case Running:
            case Cycling:
                if (adapterPosition == 2) {
                    showDesc(holder, R.string.tutorial_preview_desc_obstacles);
                }
                break;
        }

        // 如果该位置的预览图片没有加载到缓存里面，则加载
        if (previewCache.get(stepKeys.get(adapterPosition)) == null)
            loadPreviewBitmap(adapterPosition);
        // 设置预览图片
        holder.previewImage.setImageBitmap(previewCache.get(stepKeys.get(adapterPosition)));

        // The play button is shown on every bind whatever state the card's player was in before
        // recycling.
        holder.playButton.setVisibility(View.VISIBLE);
        // A warning shows only when warnings are enabled and the position is still in
        // warnedPositions. The clicks capture the value, so they report the state as of this bind.
        final boolean warning = warningEnabled && warnedPositions.contains(adapterPosition);
        holder.warningIcon.setVisibility(warning ? View.VISIBLE : View.GONE);

        // pendingPositions.get(0) is evaluated only when both warning and firstWarningShown are
        // true, because && stops at the first false operand.
        boolean show = warning && firstWarningShown && adapterPosition == pendingPositions.get(0); // 是需要警告的 && 显示提示语 && 是第一个待清除警告的
        holder.showMsgText.setVisibility(show ? View.VISIBLE : View.GONE);

        // Step numbers get a fixed leading zero, so position 2 shows "03".
        holder.stepNumText.setText("0" + (adapterPosition + 1));

        // The play button and the video surface both toggle the same card with the same arguments.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideo(holder, adapterPosition, warning);
            }
        });
        holder.videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleVideo(holder, adapterPosition, warning);
            }
        });

        // A new listener is set on every bind so that its holder and position match this bind
        // rather than the holder's previous one.
        holder.videoView.setOnStateChangeListener(new VideoStateListener(this, holder, adapterPosition));
    }

    /**
     * desc is a string resource id, resolved by setText(int).
     */
    private void showDesc(ItemViewHolder holder, int desc) {
        holder.previewDescLayout.setVisibility(View.VISIBLE);
        holder.previewDescText.setVisibility(View.VISIBLE);
        holder.previewDescText.setText(desc);
    }

    /**
     * 点击 RecyclerView 可播放的视频显示区域触发的事件，播放按钮也有触发
     */
    private void toggleVideo(final ItemViewHolder holder, final int position, boolean warning) {
        holder.showMsgText.setVisibility(View.GONE);
        // Records whether the tapped card showed a warning as of its last bind.
        pendingSelection = warning;
        // 如果还没有正在播放的视频，则现在的视频即为playingHolder
        if (playingHolder == null) {
            playingHolder = holder;
        } else if (!holder.equals(playingHolder)) {
            // 点击了其他视频，则上一个正在播放的视频停播
            playingHolder.videoView.stop();
            // Only the cover and play button of the previous card are restored here; its caption
            // layout is left unchanged.
            playingHolder.previewImage.setVisibility(View.VISIBLE);

            playingHolder.playButton.setVisibility(View.VISIBLE);
            playingHolder = holder;
        }

        if (holder.videoView.getState() == TextureVideoView.PlayState.INIT
                || holder.videoView.getState() == TextureVideoView.PlayState.RELEASE) {
            // play receives the step key as the resource name. The cover and caption stay up while
            // the video loads, matching what onPreparing shows.
            holder.videoView.play(context, stepKeys.get(position));
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.previewDescLayout.setVisibility(View.VISIBLE);
            holder.playButton.setVisibility(View.GONE);
        } else if (holder.videoView.getState() == TextureVideoView.PlayState.PAUSE) {
            // 暂停状态，则开始播放
            holder.videoView.start();
            holder.previewImage.setVisibility(View.GONE);
            holder.previewDescLayout.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.GONE);
        } else if (holder.videoView.getState() == TextureVideoView.PlayState.PLAYING) {
            // 如果播放状态，则暂停播放
            holder.videoView.pause();
            holder.previewImage.setVisibility(View.GONE);
            holder.previewDescLayout.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
        } else if (holder.videoView.getState() == TextureVideoView.PlayState.PREPARING) {
            // A tap while the video is still preparing cancels loading and returns the card to its
            // idle look.
            holder.videoView.stop();
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.previewDescLayout.setVisibility(View.VISIBLE);
            holder.playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The video, cover and caption overlay are stacked at MATCH_PARENT width and itemHeight, so
     * each card shows a 16:9 area the size computed in the constructor.
     */
    public ItemViewHolder createItem(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_tutorial_video, parent, false);
        ItemViewHolder holder = new ItemViewHolder(itemView);
        holder.itemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout_video);
        holder.stepNumText = (TextView) itemView.findViewById(R.id.item_tutorial_txt_step_num);
        holder.previewImage = (ImageView) itemView.findViewById(R.id.item_tutorial_imv_preview);
        holder.videoView = (TextureVideoView) itemView.findViewById(R.id.item_tutorial_texture_view);
        holder.playButton = (ImageView) itemView.findViewById(R.id.item_tutorial_imv_video_play);
        holder.showMsgText = (TextView) itemView.findViewById(R.id.item_tutorial_txt_show_msg);
        holder.warningIcon = (ImageView) itemView.findViewById(R.id.item_tutorial_imv_video_warning);
        holder.previewDescLayout = (LinearLayout) itemView.findViewById(R.id.item_tutorial_layout_preview_desc);
        holder.previewDescText = (TextView) itemView.findViewById(R.id.item_tutorial_txt_preview_desc);
        // 重置视频和其显示背景的大小尺寸
        holder.videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight));
        holder.previewImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight));
        holder.previewDescLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight));
        return holder;
    }

    /**
     * Uses a bundled still image for the captioned steps: FirstStep, GroupSelfie and BirdsEye at
     * positions 1 and 2, and Running and Cycling at position 2. Otherwise it grabs a frame from
     * the step's raw video. The result is stored in previewCache under the step key even when it
     * is null.
     */
    private void loadPreviewBitmap(int position) {
        String key = stepKeys.get(position);
        Bitmap previewBitmap = null;
        // 加载预览图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel with no alpha instead of 4. It applies only to the
        // decoded still images, not to video frames.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        switch (type) {
            case FirstStep:
                if (position == 1) {
                    previewBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.n5_pic_tutorial_gesture_yes, options);
                } else if (position == 2) {
                    previewBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.n5_pic_tutorial_gesture_ok, options);
                }
                break;
            case GroupSelfie:
            case BirdsEye:
                if (position == 1) {
                    previewBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.n5_pic_tutorial_gesture_gimbal, options);
                } else if (position == 2) {
                    previewBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.n5_pic_tutorial_gesture_yaw, options);
                }
                break;
            case Running:
                if (position == 2) {
                    previewBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.n5_pic_tutorial_running_curve, options);
                }
                break;
            case Cycling:
                if (position == 2) {
                    previewBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.n5_pic_tutorial_riding_curve, options);
                }
                break;
        }
        if (previewBitmap == null) {
            try {
                // 找到 id 的信息，得到 视频资源文件的 id
                int resId = R.raw.class.getDeclaredField(key).getInt(this);
                // Builds an android.resource URI from the package name and the numeric resource id
                // so the retriever can open the raw video.
                Uri rawUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(context, rawUri);
                    // The time is in microseconds, so this asks for the sync frame at or before 1 s.
                    previewBitmap = mmr.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                } finally {
                    // Sits in finally so the retriever is released even when setDataSource or
                    // getFrameAtTime throws.
                    MediaHelper.release(mmr);
                }
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        previewCache.put(key, previewBitmap);
    }

    /**
     * 释放播放器
     */
    public void releasePlayer() {
        // Only the current playingHolder's player is released, and playingHolder itself stays set.
        if (playingHolder != null) {
            playingHolder.videoView.release();
        }
    }


}
