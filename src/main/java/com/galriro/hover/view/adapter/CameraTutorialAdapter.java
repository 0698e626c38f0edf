/*
 * RecyclerView adapter that shows a numbered strip of thumbnails for the tutorial videos of one
 * scene mode. setTutorialType picks the raw resource names for a mode code, and replaceFileNames
 * swaps them into fileNames and redraws. Binding decodes a frame from each video on first use and
 * keeps it in bitmapCache. A thumbnail tap passes the whole name list and the tapped index to the
 * listener, and setSelectedPosition and clearSelection toggle the overlay on one row.
 * setTutorialType must run before the list asks for its item count, because fileNames stays null
 * until a known code is set.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.hover.R;
import com.galriro.hover.videoeditor.c.MediaHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraTutorialAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<String> fileNames;
    /**
     * Keyed by raw resource name. A stored null counts as missing, so a name whose frame could not
     * be read is tried again on every bind.
     */
    private Map<String, Bitmap> bitmapCache;

    private int tutorialType;

    /**
     * -1 means no row is selected, and it is the value clearSelection restores.
     */
    private int selectedPosition = -1;

    private OnTutorialClickListener listener;

    public CameraTutorialAdapter(Context context) {
        this.context = context;

        bitmapCache = new HashMap<>();
    }

    public void setTutorialType(int tutorialType) {
        this.tutorialType = tutorialType;
        // The cases use the same codes that SceneModeAdapter.toModeCode returns. Lists differ in
        // length: code 5 gives two items and code 6 gives one. Codes 1 and 2 share their last two
        // videos, so those frames are decoded once and then reused from the cache. An unlisted
        // code stores the type but keeps the previous list.
        switch (tutorialType) {
            case 0x81:
                replaceFileNames(new String[]{"first_step_1", "first_step_2", "first_step_3"});
                break;
            case 7:
                replaceFileNames(new String[]{"manual_1", "manual_2", "manual_3"});
                break;
            case 1:
                replaceFileNames(new String[]{"group", "group_or_birds_gimbal", "group_or_birds_yaw"});
                break;
            case 2:
                replaceFileNames(new String[]{"birds", "group_or_birds_gimbal", "group_or_birds_yaw"});
                break;
            case 3:
                replaceFileNames(new String[]{"running_1", "running_2", "running_3"});
                break;
            case 4:
                replaceFileNames(new String[]{"cycling_1", "cycling_2", "cycling_3"});
                break;
            case 5:
                replaceFileNames(new String[]{"orbit_1", "orbit_2"});
                break;
            case 6:
                replaceFileNames(new String[]{"spin"});
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTutorialViewHolder(parent, viewType);
    }

    public CameraTutorialViewHolder createTutorialViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_camera_tutorial_list, null);

        CameraTutorialViewHolder holder = new CameraTutorialViewHolder(view);

        holder.thumbnail = (ImageView) view.findViewById(R.id.item_tutorial_image);
        holder.indexText = (TextView) view.findViewById(R.id.item_tutorial_text);
        holder.selectedOverlay = (ImageView) view.findViewById(R.id.bg_item_tutorial_selected);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTutorialViewHolder((CameraTutorialViewHolder) holder, position);
    }

    public void bindTutorialViewHolder(CameraTutorialViewHolder holder, int position) {
        // The label, the cache lookup and the click callback all use getAdapterPosition instead of
        // the position argument. The label is one-based, so index 0 shows "1".
        final int positionNow = holder.getAdapterPosition();
        holder.indexText.setText(positionNow + 1 + "");
        // Frame extraction runs synchronously inside the bind, and only when the cache has no
        // bitmap for this name.
        if (bitmapCache.get(fileNames.get(positionNow)) == null) {
            loadFrame(fileNames.get(positionNow));
        }
        holder.thumbnail.setImageBitmap(bitmapCache.get(fileNames.get(positionNow)));
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener has to be set before any tap. It receives the adapter's live list,
                // not a copy.
                listener.onTutorialClick(fileNames, positionNow);
            }
        });

        // The -1 guard keeps the overlay hidden when nothing is selected, even though no adapter
        // position equals -1.
        if (selectedPosition != -1 && positionNow == selectedPosition) {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return fileNames.size();
    }

    class CameraTutorialViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView indexText;
        ImageView selectedOverlay;

        public CameraTutorialViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnTutorialClickListener(OnTutorialClickListener listener) {
        this.listener = listener;
    }

    public interface OnTutorialClickListener {

        void onTutorialClick(List<String> fileNames, int positionNow);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // The whole list is redrawn, so the old overlay is hidden and the new one is shown in a
        // single pass.
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Creates the list once, then reuses it: clearing and refilling it in place before reporting a
     * full data change.
     */
    private void replaceFileNames(String newNames[]) {
        if (fileNames == null) fileNames = new ArrayList<>();
        fileNames.clear();
        Collections.addAll(fileNames, newNames);
        notifyDataSetChanged();
    }


    // Grabs the frame at one second from the bundled raw video of that name
    private void loadFrame(String fileName) {
        int resId = -1;
        Bitmap frameAtTime = null;
        try {
            // Looks up the resource id by reflection on the generated R.raw class, using the
            // tutorial name as the field name. The field is static, so the object passed to getInt
            // is ignored.
            final Field field = R.raw.class.getDeclaredField(fileName);
            resId = field.getInt(this);
            // An android.resource URI built from the package name and the numeric id lets
            // MediaMetadataRetriever open a video packaged inside the app.
            Uri videoUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, videoUri);
                // The time is in microseconds, so 1000000 is one second. OPTION_PREVIOUS_SYNC
                // takes the nearest sync frame at or before that time.
                frameAtTime = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
            } finally {
                // Releasing in finally frees the retriever even when setDataSource throws.
                MediaHelper.release(retriever);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Runs even after a failure, so the cache then holds null for this name.
        bitmapCache.put(fileName, frameAtTime);
    }
}
