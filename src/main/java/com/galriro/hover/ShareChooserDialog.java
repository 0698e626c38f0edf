/*
 * Shows a share dialog with a title, up to four image thumbnails and a text box with a live length
 * counter, then hands the typed text and the first image to ShareHelper on the chosen channel. The
 * nested Builder collects channel, title and image paths, and build() creates the dialog with the
 * DialogWithDim style and copies them in through private chained setters. Views are bound only in
 * onCreate, so the values must be set before the dialog is first shown. Send shares and then
 * dismisses; close only dismisses.
 */
package com.galriro.hover;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Iterator;
import java.util.List;

public class ShareChooserDialog extends Dialog implements View.OnClickListener {

    private View closeButton, sendButton;
    private TextView titleText, countText;
    private EditText contentText;

    private List<String> imagePaths;
    private String channel;
    private String title;
    private Context context;

    public ShareChooserDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }


    /**
     * Fluent builder: each setter stores one value and returns the same Builder, and build()
     * passes any value that was never set on as null.
     */
    public static class Builder {
        private String channel;
        private String title;
        private List<String> imagePaths;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setImagePaths(List<String> imagePaths) {
            this.imagePaths = imagePaths;
            return this;
        }

        /**
         * Every build() call creates a new dialog carrying the builder's current values.
         */
        public ShareChooserDialog build(){
            return new ShareChooserDialog(context, R.style.DialogWithDim)
                    .setChannel(channel).setTitle(title)
                    .setImagePaths(imagePaths);
        }
    }

    /**
     * These setters are private and return this, so only build() can chain them while the dialog
     * is being created.
     */
    private ShareChooserDialog setImagePaths(List<String> imagePaths) {
        this.imagePaths = imagePaths;
        return this;
    }

    private ShareChooserDialog setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    private ShareChooserDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        bindViews();
        setListeners();
    }

    /**
     * Thumbnail slots, filled in this order; their count limits how many images are shown.
     */
    private static final int[] imageIds = new int[]{
            R.id.album_share_dialog_image1,
            R.id.album_share_dialog_image2,
            R.id.album_share_dialog_image3,
            R.id.album_share_dialog_image4
    };

    private void bindViews() {
        closeButton = findViewById(R.id.album_share_dialog_close);
        sendButton = findViewById(R.id.album_share_dialog_send);

        contentText = (EditText) findViewById(R.id.album_share_dialog_content_text);
        titleText = (TextView) findViewById(R.id.album_share_dialog_title);
        titleText.setText(title);
        countText = (TextView) findViewById(R.id.album_share_dialog_text_count);

        // The array is sized to the whole list, but the loop stops at four, so six paths show the
        // first four and an empty list fills no slot; imagePaths must not be null here.
        ImageView[] showImages = new ImageView[imagePaths.size()];
        Iterator<String> iterator = imagePaths.iterator();
        int i = 0;
        while (iterator.hasNext() && i < 4) {
            showImages[i] = (ImageView) findViewById(imageIds[i]);
            // CENTER keeps each picture at its own scale inside the slot instead of stretching it.
            showImages[i].setScaleType(ImageView.ScaleType.CENTER);
            Glide.with(getContext()).load(iterator.next()).into(showImages[i]);
            i++;
        }
    }

    private void setListeners() {
        closeButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        contentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updated on every edit with the current length over a fixed 140, so 12 typed
                // characters show "12/140".
                countText.setText(s.length() + "/140");

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, told apart by view id.
        switch (v.getId()) {
            case R.id.album_share_dialog_close:
                dismiss();
                break;
            case R.id.album_share_dialog_send:
                // Sharing runs before dismiss, while the text box still holds the typed content.
                share(contentText.getText().toString(), imagePaths);
                dismiss();
                break;
        }

    }

    private void share(String content, List<String> imagePaths) {
        // Only CHANNEL_WITH_TAGS gets the fixed tag suffix; every other channel sends the typed
        // text unchanged. channel must be non-null for equals to be called.
        String end = "";
        if(channel.equals(ShareHelper.CHANNEL_WITH_TAGS)){
            end = " #ExampleCam# @ExampleCam http://share.example";
        }
        // Shares with type 2 and only the first image path, so the list needs at least one entry
        // or get(0) throws.
        ShareHelper.create(getContext(), channel)
                .setShareType(2)
                .setImagePath(imagePaths.get(0))
                .setText(content + end).share();
    }
}
