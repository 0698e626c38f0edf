/*
 * Shows either the terms or the privacy document in a WebView, chosen by the "isTerms" boolean
 * extra that TermsActivity sends. The page is a bundled asset whose file name comes from a string
 * resource, and a script sets the body margin after each page load. applyStatusBarPadding runs
 * before the layout is set and adjusts the window only below API 21.
 */
package com.galriro.hover;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galriro.core.util.CommonUtils;

public class TermsAndPolicyInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarPadding();
        setContentView(R.layout.activity_terms_and_lolicy_info);
        setupWebView();
    }

    private void setupWebView() {
        TextView titleText = (TextView) findViewById(R.id.topbarTitle);
        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is enabled so that the javascript: URL in onPageFinished can run. The
        // transparent background lets the activity background show behind the page.
        webView.getSettings().setDefaultFontSize(CommonUtils.dipToPx(this, 12.0f));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(0x00000000);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page load and gives the body an 8% margin.
                webView.loadUrl("javascript:document.body.style.margin=\"8%\"; void 0");
            }
        });
        // If the extra is missing it defaults to true, so the terms document is shown.
        boolean isTerms = getIntent().getBooleanExtra("isTerms", true);
        if (isTerms) {
            titleText.setText(R.string.terms_tips_term);
            webView.loadUrl("file:///android_asset/html/" + getResources().getString(R.string.terms_html));
        } else {
            titleText.setText(R.string.terms_tips_privacy);
            webView.loadUrl("file:///android_asset/html/" + getResources().getString(R.string.privacy_html));
        }
    }

    public void close(View v) {
        finish();
    }

    private void applyStatusBarPadding() {
        // Below API 21 the window is allowed to draw under the status bar. The content view is
        // therefore padded at the top by the system status_bar_height dimension so it stays
        // visible.
        if (Build.VERSION.SDK_INT < 21) {
            ViewGroup content = ((ViewGroup) findViewById(android.R.id.content));
            int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            content.setPadding(0, getResources().getDimensionPixelSize(statusBarId), 0, 0);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
