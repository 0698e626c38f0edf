/*
 * Lists audio choices as icon tiles, with a fixed "no music" entry at position 0 and a "local
 * music" entry at position 1 ahead of the clips. Because the item count equals audioList's size
 * and position 0 reads audioList.get(0), the list also holds those two entries. Binding picks each
 * clip's icon from embedded image bytes, from an index into the audio_icons array, or from a
 * default. After each click at most one entry is selected, the list is redrawn, and the click is
 * forwarded to the listener; position 1 is forwarded without any change to the selection.
 */
package com.galriro.hover.videoeditor.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.hover.R;
import com.galriro.hover.videoeditor.bean.ClipSource;

import java.util.ArrayList;

public class AudioAdapter extends RecyclerView.Adapter {

    private ArrayList<ClipSource> audioList;
    private Context context;
    /**
     * Icon array read once in the constructor and indexed by a clip's getIndex during binding.
     */
    private final TypedArray iconArray;
    private OnAudioItemClickListener clickListener;

    public AudioAdapter(Context context, ArrayList<ClipSource> audioList) {
        this.audioList = audioList;
        this.context = context;
        iconArray = context.getResources().obtainTypedArray(R.array.audio_icons);
    }

    public void setOnAudioItemClickListener(OnAudioItemClickListener l) {
        clickListener = l;
    }

    @Override
    public AudioAdapter.AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_audio_item, parent, false);
        return new AudioViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
        bindAudioItem(audioViewHolder, position);
    }

    public void bindAudioItem(AudioViewHolder holder, int position) {
        Bitmap bitmap;
        // The mask is reset first because holders are reused; later branches show it only for a
        // selected clip whose image bytes decoded.
        holder.mask.setVisibility(View.INVISIBLE);
        if (position == 0) {
            holder.icon.setImageResource(R.drawable.selector_audio_nomusic);
            holder.title.setText(R.string.no_music);
            if (audioList.get(0).isSelected()) {
                holder.icon.setSelected(true);
            } else {
                holder.icon.setSelected(false);
            }
        } else if (position == 1) {
            holder.icon.setImageResource(R.mipmap.videos_edit_music_add);
            holder.title.setText(R.string.local_music);
            holder.icon.setSelected(false);
        } else {
            if (audioList.get(position).getData() != null) {
                // Embedded bytes are decoded on every bind; bytes that do not decode to a bitmap
                // fall back to the default local icon with the mask hidden.
                bitmap = BitmapFactory.decodeByteArray(audioList.get(position).getData(), 0, audioList.get(position).getData().length);
                if (bitmap != null) {
                    holder.icon.setImageBitmap(bitmap);
                    if (audioList.get(position).isSelected()) {
                        holder.mask.setVisibility(View.VISIBLE);
                    } else {
                        holder.mask.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.mask.setVisibility(View.INVISIBLE);
                    holder.icon.setImageResource(R.drawable.selector_audio_local);
                }
                holder.icon.setAdjustViewBounds(true);
            } else {
                holder.mask.setVisibility(View.INVISIBLE);
                int iconIdx = audioList.get(position).getIndex();
                // An index of -1 means the default icon; any other index is looked up in the typed
                // array, which also yields the default when that slot has no resource.
                if (iconIdx != -1) {
                    holder.icon.setImageResource(iconArray.getResourceId(iconIdx, R.drawable.selector_audio_local));
                } else {
                    holder.icon.setImageResource(R.drawable.selector_audio_local);
                }
            }

            if (audioList.get(position).getName() != null) {
                holder.title.setText(audioList.get(position).getName());
            } else {
                holder.title.setText(R.string.unknown);
            }

            if (audioList.get(position).isSelected()) {
                holder.icon.setSelected(true);
            } else {
                holder.icon.setSelected(false);
            }
        }

        // The position is stored in the tag so that the shared itemClickListener knows which entry
        // was tapped.
        holder.icon.setTag(position);
        holder.icon.setOnClickListener(itemClickListener);
        holder.icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks are always consumed and passed on with the view, whose tag carries
                // the position.
                clickListener.onItemLongClick(v);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // For example, if entry 3 is selected and tapped again, clearSelection resets it and
            // it stays off; if entry 4 is tapped instead, entry 3 is cleared and entry 4 becomes
            // selected. Position 0 toggles the same way.
            int position = (int) v.getTag();
            if (position != 1) {
                boolean isSelected = audioList.get(position).isSelected();
                clearSelection();
                if (isSelected) {
                    audioList.get(position).setSelected(false);
                } else {
                    audioList.get(position).setSelected(true);
                }
                notifyDataSetChanged();
            }
            clickListener.onItemClick(v);
        }
    };

    /**
     * Only changes the flags; the views update after notifyDataSetChanged, which the click handler
     * calls.
     */
    public void clearSelection() {
        for (ClipSource audio : audioList) {
            if (audio.isSelected()) {
                audio.setSelected(false);
            }
        }
    }

    public interface OnAudioItemClickListener {
        void onItemClick(View view);

        void onItemLongClick(View view);
    }

    static class AudioViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        View mask;

        public AudioViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv);
            title = (TextView) itemView.findViewById(R.id.tvName);
            mask = itemView.findViewById(R.id.fl_mask);
        }
    }
}
