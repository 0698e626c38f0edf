/*
 * Hosts the video editing screen, where the user switches between a theme panel and a clipping
 * panel, then confirms or cancels. A caller launches it through start with media, theme id and
 * edit type extras; onCreate reads them and binds an EditSessionData before the layout and panels
 * are built. Both panels live in the support fragment manager under fixed string tags.
 * showFragment hides the panel on screen and shows or adds the requested one, and the tag lookups
 * let an existing panel be reused. OK hands export to the panel matching editType, while cancel
 * and back finish with RESULT_CANCELED.
 */
package com.galriro.hover.newui.scan.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.newui.scan.editmodule.EditSessionData;
import com.galriro.hover.newui.scan.editmodule.VCSharedDataWrapper;

public class VideoEditActivity extends VCSharedDataWrapper implements View.OnClickListener {

    /**
     * Values other than 0 and 1 make showDefaultFragment, switchFragment and applyEdit do nothing,
     * because their switches have no default branch.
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
     * The panel most recently passed to showFragment, and the one it hides when another panel is
     * shown; it stays null until the first panel is displayed.
     */
    private Fragment currentFragment;

    /**
     * The request code 100 sends the result to the given fragment's onActivityResult. The extra
     * keys must match the ones readIntentExtras reads.
     */
    public static void start(Fragment fragment, Media media, int themeId, int editType) {
        Intent intent = new Intent(fragment.getActivity(), VideoEditActivity.class);
        intent.putExtra("video", media);
        intent.putExtra("theme_id", themeId);
        intent.putExtra("edit_type", editType);
        fragment.startActivityForResult(intent, 100);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, because showDefaultFragment reads editType, media and
        // themeId, and the panels it creates expect the bound session.
        readIntentExtras();
        setContentView(R.layout.fragment_video_edit);
        initViews();
        // Dereferences media, so the "video" extra has to be present.
        reportMediaInfo();
    }

    /**
     * When extras are absent, the theme id and edit type fall back to 0, which selects the theme
     * panel.
     */
    private void readIntentExtras() {
        if (getIntent() != null) {
            media = getIntent().getParcelableExtra("video");
            themeId = getIntent().getIntExtra("theme_id", 0);
            editType = getIntent().getIntExtra("edit_type", 0);
            bindEditSession(new EditSessionData(themeId, media));
        }
    }

    private void initViews() {
        cancelButton = findViewById(R.id.video_cancel);
        okButton = findViewById(R.id.video_edit_ok);
        shareText = findViewById(R.id.video_share);
        themeText = findViewById(R.id.video_theme);
        customText = findViewById(R.id.video_custom);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        themeText.setOnClickListener(this);
        customText.setOnClickListener(this);

        shareText.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        showDefaultFragment();
    }

    /**
     * Opens the panel chosen by the launch edit type. The active tab is coloured color_FFFFF600
     * and the other tab whole_white.
     */
    private void showDefaultFragment() {
        switch (editType) {
            case 0:
                customText.setTextColor(getResources().getColor(R.color.whole_white));
                themeText.setTextColor(getResources().getColor(R.color.color_FFFFF600));
                // A fragment restored under its tag is reused, as in switchFragment; otherwise a
                // new instance is created.
                VideoThemeFragment restoredTheme = findThemeFragment();
                showFragment(restoredTheme != null ? restoredTheme : VideoThemeFragment.newInstance(media, themeId));
                break;
            case 1:
                customText.setTextColor(getResources().getColor(R.color.color_FFFFF600));
                themeText.setTextColor(getResources().getColor(R.color.whole_white));
                VideoClippingFragmentV2 restoredClip = findClippingFragment();
                showFragment(restoredClip != null ? restoredClip : VideoClippingFragmentV2.newInstance());
                break;
        }
    }

    /**
     * Runs after a tab click has already updated editType. A panel found under its tag is reused,
     * so its state survives switching back and forth.
     */
    private void switchFragment() {
        Log.d("VideoEditActivity", "switchFragment: mCurrentEditType=" + editType);
        switch (editType) {
            case 0:
                customText.setTextColor(getResources().getColor(R.color.whole_white));
                themeText.setTextColor(getResources().getColor(R.color.color_FFFFF600));
                VideoThemeFragment fragment = findThemeFragment();
                if (fragment == null) {
                    fragment = VideoThemeFragment.newInstance(media, themeId);
                    Log.d("VideoEditActivity", "switchFragment: VideoThemeFragment.newInstance");
                }
                showFragment(fragment);
                break;
            case 1:
                customText.setTextColor(getResources().getColor(R.color.color_FFFFF600));
                themeText.setTextColor(getResources().getColor(R.color.whole_white));
                VideoClippingFragmentV2 clipFragment = findClippingFragment();
                if (clipFragment == null) {
                    clipFragment = VideoClippingFragmentV2.newInstance();
                }
                showFragment(clipFragment);
                break;
        }
    }

    /**
     * The tag comes from the fragment's class and must match the strings in findThemeFragment and
     * findClippingFragment, or later lookups return null. The previous panel is hidden in the same
     * transaction that shows or adds the new one, so only one panel is visible in fl_container at
     * a time.
     */
    private void showFragment(Fragment fragment) {
        String tag = "VideoThemeFragment";
        if (fragment instanceof VideoThemeFragment) {
            tag = "VideoThemeFragment";
        } else if (fragment instanceof VideoClippingFragmentV2) {
            tag = "VideoClippingFragmentV2";
        }
        if (fragment.isAdded()) {
            Log.d("VideoEditActivity", "showFragment: isAdded");
            // 如果当前Fragment已经添加，则show显示即可
            if (currentFragment != null) {
                // 如果之前显示过Fragment，则隐藏之前显示过的Fragment
                getSupportFragmentManager().beginTransaction().hide(currentFragment).show(fragment).commit();
                Log.d("VideoEditActivity", "showFragment: hide(hideFragment)");
            } else {
                getSupportFragmentManager().beginTransaction().show(fragment).commit();
            }
        } else {
            // 如果之前显示过Fragment，则隐藏之前显示过的Fragment
            if (currentFragment != null) {
                getSupportFragmentManager().beginTransaction().hide(currentFragment).add(R.id.fl_container, fragment, tag).commit();
                Log.d("VideoEditActivity", "showFragment: hide(hideFragment)");
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fragment, tag).commit();
            }
        }
        // Recorded after the commit call, so the next switch hides this panel.
        currentFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.video_theme:
                // editType is set before switchFragment because switchFragment reads the field
                // instead of taking a parameter.
                editType = 0;
                switchFragment();
                break;
            case R.id.video_custom:
                editType = 1;
                switchFragment();
                break;
            case R.id.video_edit_ok:
                applyEdit();
                break;
        }
    }

    /**
     * Export goes to the panel found by tag for the current edit type. That panel must have been
     * added under its tag earlier.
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

    /**
     * Returns null when no fragment is registered under the "VideoThemeFragment" tag.
     */
    private VideoThemeFragment findThemeFragment() {
        return (VideoThemeFragment)getSupportFragmentManager().findFragmentByTag("VideoThemeFragment");
    }

    private VideoClippingFragmentV2 findClippingFragment() {
        return (VideoClippingFragmentV2)getSupportFragmentManager().findFragmentByTag("VideoClippingFragmentV2");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports entry into edit mode, passing the negation of media.hasFullFile().
     */
    private void reportMediaInfo() {
        HoverAnalytics.getInstance(this).onEnterVideoEditModel(!media.hasFullFile());
    }

    /**
     * Back behaves like the cancel button: it finishes with RESULT_CANCELED instead of using the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
