/*
 * Shows a help web page in a WebView inflated from the fragment's layout.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galriro.hover.R;

public class HelpCenterFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.fragment_help_center, viewGroup, false);
        final WebView webView = (WebView)view.findViewById(R.id.setting_help_center);
        // The settings change after loadUrl has been called. Wide viewport together with overview
        // mode scales the page to the view's width, and zoom support lets the user enlarge it.
        webView.loadUrl("https://helpcenter.example/support");
        final WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        return view;
    }
}
