/*
 * Lets the user pick a video resolution from three rows and toggle automatic recording, saving
 * each choice through Preferences. The resolution is stored as a string holding a numeric code,
 * and resolutionMap turns that code into the row to check: 7 is row 0 (720P), 6 is row 1 (1080P)
 * and 3 is row 2 (4K). onItemClick does the reverse mapping.
 */
package com.galriro.hover.setting.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.galriro.core.util.Preferences;
import com.galriro.hover.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoSettingFragment extends Fragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private boolean autoRecord;
    /**
     * Code of the current resolution. 6 is the default both here and when nothing is stored.
     */
    private int resolution = 6;
    // resolution code -> list position
    private Map<Integer, Integer> resolutionMap = new HashMap<>();

    // shows at most three entries
    private class LimitedListAdapter<T> extends ArrayAdapter<T> {
        private List<T> items;

        public LimitedListAdapter(Context context, int textViewResourceId, List<T> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, and a longer list still shows only its first three
            // items.
            return this.items == null ? 0 : Math.min(3, this.items.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resolutionMap.put(7, 0);
        this.resolutionMap.put(6, 1);
        this.resolutionMap.put(3, 2);
        View view = inflater.inflate(R.layout.video_setting, null, false);
        ListView lv = (ListView) view.findViewById(R.id.list_view_my);
        List<String> items = new ArrayList<>();
        items.add("720P");
        items.add("1080P");
        items.add("4K");
        lv.setItemsCanFocus(false);
        // Only one row stays checked.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(new LimitedListAdapter(getActivity(), R.layout.simple_list_item_single_choice, items));
        lv.setOnItemClickListener(this);
        Switch autoRecordSwitch = (Switch) view.findViewById(R.id.video_setting_switch);
        // With nothing stored, the default "6" parses to 6, so row 1, 1080P, is checked.
        this.resolution = Integer.parseInt(Preferences.getString(getActivity(), "key_camera_video_resolution", Integer.toString(6)));
        this.autoRecord = Preferences.getBoolean(getActivity(), "key_track_auto_record", true);
        // Only item clicks are listened for, so checking the row here does not save anything.
        lv.setItemChecked(this.resolutionMap.get(this.resolution), true);
        if (autoRecordSwitch != null) {
            // The listener goes on before setChecked, so restoring a value that differs from the
            // layout's state writes that same value back to storage.
            autoRecordSwitch.setOnCheckedChangeListener(this);
            autoRecordSwitch.setChecked(this.autoRecord);
        }
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.autoRecord = isChecked;
        Preferences.setBoolean(getActivity(), "key_track_auto_record", this.autoRecord);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A tap on the row already checked saves nothing. For example, with 6 stored, tapping row
        // 2 sets the code to 3 and saves "3".
        if (adapterView.getId() == R.id.list_view_my && this.resolutionMap.get(this.resolution) != position) {
            switch (position) {
                case 0:
                    this.resolution = 7;
                    break;
                case 1:
                    this.resolution = 6;
                    break;
                case 2:
                    this.resolution = 3;
                    break;
            }
            Preferences.setString(getActivity(), "key_camera_video_resolution", Integer.toString(this.resolution));
        }
    }
}
