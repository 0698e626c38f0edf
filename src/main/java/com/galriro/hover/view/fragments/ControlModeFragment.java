/*
 * Lets the user pick one of three control modes from a list and stores the choice in preferences.
 * List positions 0, 1 and 2 map to mode values 1, 2 and 3, with 1 as the default. On each pick the
 * old and new modes are reported to analytics, the new one is saved, and the adapter redraws so
 * the row for the stored mode is highlighted. Opening the screen also clears the first-launch flag
 * for control mode.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Preferences;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;

public class ControlModeFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView modeList;
    private ModeAdapter adapter;
    /**
     * Mode value (1 to 3) of the highlighted row; it is reloaded from preferences in onCreateView.
     */
    private int controlMode = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_control_mode, container, false);
        adapter = new ModeAdapter();
        modeList = (ListView) mView.findViewById(R.id.list_view_control_mode);
        modeList.setAdapter(adapter);
        modeList.setOnItemClickListener(this);
        // The row highlight depends on this value, so it is read from preferences before the list
        // is drawn.
        controlMode = Preferences.getInt(getActivity(), "key_setting_control_mode", 1);
        // Opening this screen once marks the first launch as over.
        if(CommonUtils.isControlModeFirstLaunch(getActivity())){
            Preferences.setBoolean(getActivity(),"key_setting_control_mode_first",false);
        }
        return mView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        saveControlMode(position);
    }

    private void saveControlMode(int position) {
        // Position to mode: 0 to 1, 1 to 2, 2 to 3; any other position falls back to 1.
        switch (position) {
            case 0:
                controlMode = 1;
                break;
            case 1:
                controlMode = 2;
                break;
            case 2:
                controlMode = 3;
                break;
            default:
                controlMode = 1;
                break;
        }
        // The stored value is read before it is overwritten, so analytics gets the previous mode
        // and then the new one, for example 1 then 3 after tapping the third row.
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onControlModeInOtherScene(
                Preferences.getInt(getActivity(), "key_setting_control_mode", 1),
                controlMode);
        Preferences.setInt(getActivity(), "key_setting_control_mode", controlMode);
        // Redraws every row so the highlight moves to the new choice.
        adapter.notifyDataSetChanged();
    }

    /**
     * Fixed three-row adapter with no item objects; each row draws itself from its position and
     * controlMode alone.
     */
    private class ModeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            // No item data is kept; getView works only from the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse their ViewHolder from the tag; since every branch sets all four
            // views, old state from a recycled row never shows through.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_setting_control_mode, null);
                viewHolder.container = convertView.findViewById(R.id.container_control_mode);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.setting_control_img);
                viewHolder.selectCircle = (ImageView) convertView.findViewById(R.id.control_select_circle);
                viewHolder.label = (TextView) convertView.findViewById(R.id.setting_control_txt);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            switch (position) {
                case 0:
                    // A row is highlighted (selected background, selected icon, visible circle,
                    // highlight text colour) only when controlMode matches its mode value.
                    if (controlMode == 1) {
                        viewHolder.container.setBackground(getResources().getDrawable(R.drawable.bg_setting_control_mode_selected));
                        viewHolder.icon.setImageResource(R.mipmap.n5_icon_settings_control_classic_selected);
                        viewHolder.selectCircle.setVisibility(View.VISIBLE);
                        viewHolder.label.setTextColor(getResources().getColor(R.color.color_FFFFF400));
                    } else {
                        viewHolder.container.setBackground(getResources().getDrawable(R.drawable.bg_setting_control_mode));
                        viewHolder.icon.setImageResource(R.mipmap.n5_icon_settings_control_classic);
                        viewHolder.selectCircle.setVisibility(View.GONE);
                        viewHolder.label.setTextColor(getResources().getColor(R.color.color_66ffffff));
                    }
                    viewHolder.label.setText(R.string.fly_control_picker_classic);
                    break;
                case 1:
                    if (controlMode == 2) {
                        viewHolder.container.setBackground(getResources().getDrawable(R.drawable.bg_setting_control_mode_selected));
                        viewHolder.icon.setImageResource(R.mipmap.n5_icon_settings_contril_motion_selected);
                        viewHolder.selectCircle.setVisibility(View.VISIBLE);
                        viewHolder.label.setTextColor(getResources().getColor(R.color.color_FFFFF400));
                    } else {
                        viewHolder.container.setBackground(getResources().getDrawable(R.drawable.bg_setting_control_mode));
                        viewHolder.icon.setImageResource(R.mipmap.n5_icon_settings_contril_motion);
                        viewHolder.selectCircle.setVisibility(View.GONE);
                        viewHolder.label.setTextColor(getResources().getColor(R.color.color_66ffffff));
                    }
                    viewHolder.label.setText(R.string.fly_control_picker_motion);
                    break;
                case 2:
                    if (controlMode == 3) {
                        viewHolder.container.setBackground(getResources().getDrawable(R.drawable.bg_setting_control_mode_selected));
                        viewHolder.icon.setImageResource(R.mipmap.n5_icon_settings_control_joystick_selected);
                        viewHolder.selectCircle.setVisibility(View.VISIBLE);
                        viewHolder.label.setTextColor(getResources().getColor(R.color.color_FFFFF400));
                    } else {
                        viewHolder.container.setBackground(getResources().getDrawable(R.drawable.bg_setting_control_mode));
                        viewHolder.icon.setImageResource(R.mipmap.n5_icon_settings_control_joystick);
                        viewHolder.selectCircle.setVisibility(View.GONE);
                        viewHolder.label.setTextColor(getResources().getColor(R.color.color_66ffffff));
                    }
                    viewHolder.label.setText(R.string.fly_control_picker_joystick);
                    break;
            }
            return convertView;
        }

        /**
         * Caches the row's views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            View container;
            ImageView icon;
            ImageView selectCircle;
            TextView label;
        }
    }
}
