/*
 * Builds the list of share targets shown in a RecyclerView from two parallel resource arrays of
 * icons and titles, then binds each entry to an icon-and-title cell. The constructor filters,
 * reorders and pads that list once, and null entries become invisible spacer cells through
 * getItemViewType and onCreateViewHolder. Each real cell carries its icon resource id as its view
 * tag. One shared click listener forwards taps to the registered OnShareClickListener at most once
 * every two seconds.
 */
package com.galriro.hover.videoeditor.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.util.Preferences;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.bean.IconTextItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder>{

    ArrayList<IconTextItem> items = new ArrayList<>();
    private OnShareClickListener listener;
    private boolean showTitles = false;

    public ShareAdapter(Context context, boolean showRowBack, boolean showYoutube){
        TypedArray icons = context.getResources().obtainTypedArray(R.array.video_share_icons);
        TypedArray titles = context.getResources().obtainTypedArray(R.array.video_share_titiles);
        for(int i = 0 ; i < icons.length() ; i++){
            // With showRowBack, index 2 and the last index are dropped. Each kept index reads its
            // icon and title from the same position, so the two arrays must line up entry for
            // entry.
            if (showRowBack && (i == 2 || i == icons.length() - 1)) continue;
            if (!showYoutube && icons.getResourceId(i, R.mipmap.ic_launcher) == R.mipmap.n4_icon_album_videos_edit_share_youtube) continue;
            IconTextItem item = new IconTextItem();
            item.setIconRes(icons.getResourceId(i, R.mipmap.ic_launcher));
            item.setTextRes(titles.getResourceId(i, R.string.share_facebook));
            items.add(item);
        }
        icons.recycle();
        titles.recycle();
        if (showRowBack) {
            if(Preferences.getBoolean(context, "isInChina", false)) {
                // Exchanges the first and second halves: with 6 items it swaps 0 with 3, 1 with 4
                // and 2 with 5. With 7 items the same three swaps run and item 6 stays last.
                for (int i = 0 ; i < items.size()/2 ; i ++){
                    Collections.swap(items, i, i + items.size()/2);
                }
            }
        }else{
            if(Preferences.getBoolean(context, "isInChina", false)) {
                // Stops one pair short of a full half swap: with 6 items only 0 with 3 and 1 with
                // 4 are swapped, leaving positions 2 and 5 in place.
                for (int i = 0 ; i < items.size()/2 - 1 ; i ++){
                    Collections.swap(items, i, i + items.size()/2);
                }
            }
        }
        // Pads the list with null spacers at position 4 and at the end. add(4, null) needs at
        // least four items already in the list.
        if (!showYoutube){
            items.add(4, null);
            items.add(null);
        }
        showTitles = showRowBack;
    }

    public void setListener(OnShareClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a null spacer and type 2 a real item; onCreateViewHolder branches on these
        // values.
        return items.get(position)!=null?2:1;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate;
        if (viewType == 1){
            // Spacer cells are a bare invisible View. ShareViewHolder and onBindViewHolder test
            // that visibility to skip view lookups and binding, so image and title stay null for
            // spacers.
            inflate = new View(parent.getContext());
            inflate.setVisibility(View.INVISIBLE);
        }else {
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_share_item, parent, false);
        }
        return new ShareViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {
        if (holder.itemView.getVisibility() == View.INVISIBLE) return;
        holder.image.setImageResource(items.get(position).getIconRes());
        holder.title.setText(items.get(position).getTextRes());
        // The icon resource id is the tag, which is how an OnShareClickListener tells which target
        // was tapped.
        holder.itemView.setTag(items.get(position).getIconRes());
        holder.itemView.setOnClickListener(clickListener);
        // Titles keep their layout-defined visibility unless showRowBack was passed to the
        // constructor.
        if (showTitles) holder.title.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ShareViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        TextView title;

        public ShareViewHolder(View itemView) {
            super(itemView);
            if (itemView.getVisibility() == View.INVISIBLE) return;
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        // One timestamp is shared by every cell, so a tap on any target within 2000 ms of the last
        // accepted tap is ignored. setListener must have been called before the first tap is
        // accepted.
        private long lastClickTime = 0;
        @Override
        public void onClick(View v) {
            long now = Calendar.getInstance().getTimeInMillis();
            if (now - lastClickTime > 2000){
                lastClickTime = now;
                listener.onShareClick(v);
            }
        }
    };

    public interface OnShareClickListener{
        void onShareClick(View view);
    }
}
