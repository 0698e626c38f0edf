/*
 * RecyclerView adapter that lists the eight scene mode names and highlights the currently selected
 * one. The selection is held as a mode code, and the static toModeIndex and toModeCode methods
 * convert between that code and a row index in both directions. Taps report the mode code of the
 * tapped row to the listener. The codes are the same ones CameraTutorialAdapter.setTutorialType
 * switches on.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galriro.core.BaseApplication;
import com.galriro.hover.R;

public class SceneModeAdapter extends RecyclerView.Adapter {

    private Context context;
    private OnModeSelectedListener listener;

    /**
     * Holds a mode code, not a row index. Its default of 0 maps to index -1, so no row is
     * highlighted until setSelectedMode is called.
     */
    private int selectedMode;
    /**
     * The order of this array defines the row indices used by toModeIndex and toModeCode: row 0 is
     * first step (code 0x81), row 1 manual (7), and rows 2 to 7 carry codes 1 to 6. Strings are
     * read from the application context once per adapter instance.
     */
    private final String modeNames[] = {BaseApplication.getAppContext().getResources().getString(R.string.firststep),
            BaseApplication.getAppContext().getResources().getString(R.string.manual),
            BaseApplication.getAppContext().getResources().getString(R.string.groupselfie),
            BaseApplication.getAppContext().getResources().getString(R.string.birdseye),
            BaseApplication.getAppContext().getResources().getString(R.string.running),
            BaseApplication.getAppContext().getResources().getString(R.string.cycling),
            BaseApplication.getAppContext().getResources().getString(R.string.orbit),
            BaseApplication.getAppContext().getResources().getString(R.string.spin360),
    };

    public SceneModeAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedMode(int selectedMode) {
        this.selectedMode = selectedMode;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createModeViewHolder(parent, viewType);
    }

    public ModeViewHolder createModeViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_modes_list, null);

        ModeViewHolder modeViewHolder = new ModeViewHolder(view);

        modeViewHolder.label = (TextView) view.findViewById(R.id.item_switch_scene);

        return modeViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindModeViewHolder((ModeViewHolder) holder, position);
    }

    public void bindModeViewHolder(ModeViewHolder holder, int position) {
        holder.label.setText(modeNames[position]);

        // Example: a selected code of 3 gives index 4, so the running row is drawn in the
        // highlight color and all other rows in light white.
        if (position == toModeIndex(selectedMode)) {
            holder.label.setTextColor(context.getResources().getColor(R.color.color_FFFFF400));
        } else {
            holder.label.setTextColor(context.getResources().getColor(R.color.light_white));
        }

        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the row back to a code before reporting it, so tapping row 0 sends
                // 0x81. The listener has to be set before any tap.
                listener.onModeSelected(toModeCode(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Always 8, the length of modeNames.
        return modeNames.length;
    }

    class ModeViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public ModeViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnModeSelectedListener(OnModeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnModeSelectedListener {
        void onModeSelected(int mode);
    }

    /**
     * Codes outside this table return -1, which matches no row, so nothing is highlighted.
     */
    public static int toModeIndex(int modeCode) {
        int index = -1;
        switch (modeCode) {
            case 7:
                index = 1;
                break;
            case 1:
                index = 2;
                break;
            case 2:
                index = 3;
                break;
            case 3:
                index = 4;
                break;
            case 4:
                index = 5;
                break;
            case 5:
                index = 6;
                break;
            case 6:
                index = 7;
                break;
            case 0x81:
                index = 0;
                break;
        }
        return index;
    }

    /**
     * Inverse of toModeIndex for rows 0 to 7. Any other index returns -1.
     */
    public static int toModeCode(int index) {
        int code = -1;
        switch (index) {
            case 1:
                code = 7;
                break;
            case 2:
                code = 1;
                break;
            case 3:
                code = 2;
                break;
            case 4:
                code = 3;
                break;
            case 5:
                code = 4;
                break;
            case 6:
                code = 5;
                break;
            case 7:
                code = 6;
                break;
            case 0:
                code = 0x81;
                break;
        }
        return code;
    }
}
