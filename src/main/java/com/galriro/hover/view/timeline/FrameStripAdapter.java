/*
 * Fills a RecyclerView with a strip of frame bitmaps, one ImageView cell per bitmap. Frames are
 * added one at a time through addFrame, which notifies only the new last position. Each cell's
 * width is fixed when the cell is created, so that maxFrames cells span the screen width minus a
 * margin.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;

import java.util.ArrayList;
import java.util.List;

class FrameStripAdapter extends RecyclerView.Adapter {
    public final int maxFrames = 10;
    private Context context;
    private List<Bitmap> bitmaps = new ArrayList<>();
    private List<Long> timestamps = new ArrayList<>();
    private String label;

    public FrameStripAdapter(Context context) {
        this.context = context;
    }

    public FrameViewHolder createFrameHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_vf_item, parent, false);
        // Width is (screen width minus the 120 dp margin in px) / maxFrames. With getScreenWidth
        // 1080 and dipToPx 360, each cell is 72 px wide however many frames there are.
        view.getLayoutParams().width = (CommonUtils.getScreenWidth(context) - CommonUtils.dipToPx(context, 120)) / maxFrames;
        return new FrameViewHolder(view);
    }

    public void bindFrame(FrameViewHolder holder, int position) {
        holder.imageView.setImageBitmap(bitmaps.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFrameHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter extends the raw RecyclerView.Adapter type, so the holder is cast back to the
        // FrameViewHolder made in createFrameHolder.
        bindFrame((FrameViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    public void addFrame(Bitmap frame) {
        bitmaps.add(frame);
        notifyItemInserted(bitmaps.size() - 1);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Recycles each held bitmap and skips any already recycled, so a second call does no harm. The
     * list keeps its entries.
     */
    public void releaseBitmaps() {
        for (Bitmap bmp : bitmaps) {
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    static class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public FrameViewHolder(View inflate) {
            super(inflate);
            imageView = ((ImageView) inflate.findViewById(R.id.image));
        }
    }
}
