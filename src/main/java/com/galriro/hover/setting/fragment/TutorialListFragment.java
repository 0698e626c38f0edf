/*
 * Lists the tutorial titles from the tutorial_list string array. When a row is tapped, it opens
 * TutorialVideoActivity for the shot mode that matches that row's position. Only the position
 * links a title to a mode, so the order of that array must match the switch in onItemClick.
 */
package com.galriro.hover.setting.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galriro.core.tutorial.ShotMode;
import com.galriro.hover.R;
import com.galriro.hover.TutorialVideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TutorialListFragment extends Fragment implements AdapterView.OnItemClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View tutorialListView = inflater.inflate(R.layout.fragment_tutorial_list, container, false);
        ListView listView = (ListView) tutorialListView.findViewById(R.id.list_view_tutorial);
        // SimpleAdapter binds each map's "title" entry to the item's text view, and an empty array
        // gives an empty list.
        listView.setAdapter(new SimpleAdapter(getActivity(), buildTutorialList(), R.layout.item_settings_tutorial, new String[]{"title"}, new int[]{R.id.txt_item_settings_tutorial}));
        listView.setOnItemClickListener(this);
        return tutorialListView;
    }

    /**
     * Wraps every title in its own single-key map under "title", keeping the array order, which is
     * the shape SimpleAdapter expects.
     */
    private List<HashMap<String, String>> buildTutorialList() {
        String[] tutorialTitles = getResources().getStringArray(R.array.tutorial_list);
        List<HashMap<String, String>> tutorialList = new ArrayList<>();
        for (String item : tutorialTitles) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("title", item);
            tutorialList.add(hashMap);
        }
        return tutorialList;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions 0 to 8 map one to one onto shot modes; for example, row 2 opens Manual. Any
        // later row does nothing, and every launch passes true as the third argument.
        switch (position) {
            case 0:
                TutorialVideoActivity.launch(getActivity(), ShotMode.UNCERTAIN, true);
                return;
            case 1:
                TutorialVideoActivity.launch(getActivity(), ShotMode.FirstStep, true);
                return;
            case 2:
                TutorialVideoActivity.launch(getActivity(), ShotMode.Manual, true);
                return;
            case 3:
                TutorialVideoActivity.launch(getActivity(), ShotMode.GroupSelfie, true);
                return;
            case 4:
                TutorialVideoActivity.launch(getActivity(), ShotMode.BirdsEye, true);
                return;
            case 5:
                TutorialVideoActivity.launch(getActivity(), ShotMode.Running, true);
                return;
            case 6:
                TutorialVideoActivity.launch(getActivity(), ShotMode.Cycling, true);
                return;
            case 7:
                TutorialVideoActivity.launch(getActivity(), ShotMode.Orbit, true);
                return;
            case 8:
                TutorialVideoActivity.launch(getActivity(), ShotMode.Spin360, true);
                return;
            default:
                return;
        }
    }
}
