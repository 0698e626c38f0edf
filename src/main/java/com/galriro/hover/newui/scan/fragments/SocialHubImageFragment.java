/*
 * Shows one social hub entry, read from fragment arguments, as a zoomable photo with its author in
 * the title. Only the back button acts, closing the hosting ScanActivity, and the delete button is
 * hidden. The entry type chooses the source: "image" loads the download URL, "default" loads the
 * default image without disk caching, and any other type leaves the photo empty. onCreate must
 * read the entry before onCreateView, since initViews uses it directly.
 */
package com.galriro.hover.newui.scan.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galriro.core.network.response.SocialHub;
import com.galriro.hover.R;
import com.galriro.hover.newui.scan.ScanActivity;

import uk.co.senab.photoview.PhotoView;

public class SocialHubImageFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SocialHubImageFragment.class.getSimpleName();
    private SocialHub hub;

    private ImageView backButton;
    private ImageView deleteButton;

    /**
     * Stores the entry as a Serializable under "media", the key onCreate reads back.
     */
    public static SocialHubImageFragment newInstance(SocialHub hub) {
        SocialHubImageFragment fragment = new SocialHubImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("media", hub);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hub = (SocialHub) getArguments().getSerializable("media");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_social_hub, container, false);
        prepare();
        initViews(view);
        bindListeners();
        return view;
    }

    private void prepare() {

    }

    private void initViews(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        deleteButton = (ImageView) view.findViewById(R.id.iv_delete);

        PhotoView photoView = (PhotoView) view.findViewById(R.id.photo_view);
        photoView.setMaximumScale(12);
        photoView.setMediumScale(3);
        // Zoom stays on for the whole life of this view; nothing in this file turns it off.
        photoView.setZoomable(true);
        if ("image".equals(hub.getType())) {
            Glide.with(getContext())
                    .load(hub.getDownload())
                    .crossFade()
                    .into(photoView);
        } else if ("default".equals(hub.getType())) {
            Glide.with(getContext())
                    .load(hub.getDefaultImg())
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(photoView);
        }

        // A null or empty author leaves the title empty; otherwise the title is the str_by text
        // followed directly by the author, with no space added.
        String author = hub.getAuthor();
        if (TextUtils.isEmpty(author)) {
            titleView.setText("");
        } else {
            titleView.setText(getString(R.string.str_by) + author);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        // The delete button is hidden and gets no listener, so onClick only ever receives the back
        // button.
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                ((ScanActivity) getContext()).close();
                break;

            default:
                break;
        }
    }
}
