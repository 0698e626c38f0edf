/*
 * Fragment-based editor screen matching the activity editor. It reads media, theme id and edit
 * type from its arguments and toggles between a VideoThemeFragment and a VideoClipingFragment in
 * fl_container. The panels are added through getFragmentManager(), the manager that holds this
 * fragment, so they are siblings of this fragment and are found again by the tags given in
 * showFragment. OK delegates export to the panel matching editType. Cancel pops the host
 * activity's back stack instead of setting a result.
 */
package com.galriro.hover.newui.scan.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.hover.R;
import com.galriro.hover.domain.Media;

@Deprecated
public class VideoEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Values other than 0 and 1 make fillFragment and applyEdit do nothing, since neither switch
     * has a default branch.
     */
    private int editType = 0; // 0 theme, 1 clip

    private ImageView cancelButton;
    private ImageView okButton;

    private TextView shareText;
    private TextView themeText;
    private TextView customText;

    private Media media;
    private int themeId;
    /**
     * The panel last shown by showFragment; it is hidden when the other panel is displayed.
     */
    private Fragment currentFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            media = getArguments().getParcelable("video");
            themeId = getArguments().getInt("theme_id");
            editType = getArguments().getInt("edit_type", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views exist only from this point, and bindViews ends in fillFragment, so the starting
        // panel appears as soon as the view is built.
        bindViews(view);
    }

    private void bindViews(View v) {
        cancelButton = v.findViewById(R.id.video_cancel);
        okButton = v.findViewById(R.id.video_edit_ok);
        shareText = v.findViewById(R.id.video_share);
        themeText = v.findViewById(R.id.video_theme);
        customText = v.findViewById(R.id.video_custom);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        themeText.setOnClickListener(this);
        customText.setOnClickListener(this);

        shareText.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        fillFragment();
    }

    /**
     * Used both for the initial panel and for tab clicks. It highlights the selected tab in
     * color_FFFFF600 and reuses a panel already registered under its tag.
     */
    private void fillFragment() {
        Log.d("VideoEditFragment", "fillFragment: mCurrentEditType=" + editType);
        switch (editType) {
            case 0:
                customText.setTextColor(getResources().getColor(R.color.whole_white));
                themeText.setTextColor(getResources().getColor(R.color.color_FFFFF600));
                VideoThemeFragment fragment = findThemeFragment();
                if (fragment == null) {
                    fragment = VideoThemeFragment.newInstance(media, themeId);
                    Log.d("VideoEditFragment", "fillFragment: VideoThemeFragment.newInstance");
                }
                showFragment(fragment);
                break;
            case 1:
                customText.setTextColor(getResources().getColor(R.color.color_FFFFF600));
                themeText.setTextColor(getResources().getColor(R.color.whole_white));
                VideoClipingFragment clipFragment = findClippingFragment();
                if (clipFragment == null) {
                    // The clipping panel takes no arguments, unlike the theme panel, which is
                    // given media and theme id.
                    clipFragment = new VideoClipingFragment();
                }
                showFragment(clipFragment);
                break;
        }
    }

    /**
     * Each tag must equal the string used in the matching find method. Hiding the current panel in
     * the same transaction keeps a single panel visible.
     */
    private void showFragment(Fragment fragment) {
        String tag = "VideoThemeFragment";
        if (fragment instanceof VideoThemeFragment) {
            tag = "VideoThemeFragment";
        } else if (fragment instanceof VideoClipingFragment) {
            tag = "VideoClipingFragment";
        }
        if (fragment.isAdded()) {
            Log.d("VideoEditFragment", "showFragment: isAdded");
            // 如果当前Fragment已经添加，则show显示即可
            if (currentFragment != null) {
                // 如果之前显示过Fragment，则隐藏之前显示过的Fragment
                getFragmentManager().beginTransaction().hide(currentFragment).show(fragment).commit();
                Log.d("VideoEditFragment", "showFragment: hide(hideFragment)");
            } else {
                getFragmentManager().beginTransaction().show(fragment).commit();
            }
        } else {
            // 如果之前显示过Fragment，则隐藏之前显示过的Fragment
            if (currentFragment != null) {
                getFragmentManager().beginTransaction().hide(currentFragment).add(R.id.fl_container, fragment, tag).commit();
                Log.d("VideoEditFragment", "showFragment: hide(hideFragment)");
            } else {
                getFragmentManager().beginTransaction().add(R.id.fl_container, fragment, tag).commit();
            }
        }
        currentFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_cancel:
                // Removes this editor only if it was placed on the activity's back stack. No
                // result is delivered.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.video_theme:
                // editType is updated first because fillFragment reads the field.
                editType = 0;
                fillFragment();
                break;
            case R.id.video_custom:
                editType = 1;
                fillFragment();
                break;
            case R.id.video_edit_ok:
                applyEdit();
                break;
        }
    }

    /**
     * The export target is looked up by tag, so the panel for the current edit type must already
     * have been added.
     */
    private void applyEdit() {
        switch (editType) {
            case 0:
                findThemeFragment().exportVideo();
                break;
            case 1:
                findClippingFragment().exportVideo();
                break;
        }
    }

    private VideoThemeFragment findThemeFragment() {
        return (VideoThemeFragment)getFragmentManager().findFragmentByTag("VideoThemeFragment");
    }

    private VideoClipingFragment findClippingFragment() {
        return (VideoClipingFragment)getFragmentManager().findFragmentByTag("VideoClipingFragment");
    }
}
