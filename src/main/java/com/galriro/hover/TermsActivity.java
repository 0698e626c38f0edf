/*
 * Shows the terms-acceptance screen that SettingsBaseActivity opens while the
 * "key_terms_and_policy" flag is unset. setupTermsText builds one intro sentence from five string
 * resources and makes the terms and privacy parts clickable. Each part opens
 * TermsAndPolicyInfoActivity with an "isTerms" flag that picks the document. acceptTerms stores
 * the flag and moves on to HomeActivity, closeTerms only finishes, and the back key is ignored.
 */
package com.galriro.hover;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Preferences;
import com.galriro.hover.newui.home.HomeActivity;

public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        setupTermsText();
    }

    /**
     * Left empty so the back key cannot dismiss the screen; the user can leave only through
     * acceptTerms or closeTerms.
     */
    @Override
    public void onBackPressed() {
        //屏蔽返回键
    }

    private void setupTermsText() {
        TextView tvTermsIntro = (TextView) findViewById(R.id.tvTermsIntro);
        // LinkMovementMethod is what lets the ClickableSpans react to taps. The transparent
        // highlight color hides the tap highlight.
        tvTermsIntro.setMovementMethod(LinkMovementMethod.getInstance());
        tvTermsIntro.setHighlightColor(getResources().getColor(android.R.color.transparent));
        String start = getString(R.string.terms_tips_start);
        String term = getString(R.string.terms_tips_term);
        String and = getString(R.string.terms_tips_and);
        String privacy = getString(R.string.terms_tips_privacy);
        String end = getString(R.string.terms_tips_end);

        // The span offsets below come from the piece lengths in this concatenation order. For
        // example, with lengths 10, 5, 3 and 7 for start, term, and and privacy, the terms span
        // covers 10 to 15 and the privacy span covers 18 to 25.
        SpannableString content = new SpannableString(start + term + and + privacy + end);
        // Opens the document viewer with isTerms true. updateDrawState replaces the default link
        // look with the 4D-white color, an underline and a 14 dp size converted to pixels.
        content.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TermsActivity.this, TermsAndPolicyInfoActivity.class);
                intent.putExtra("isTerms", true);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.color_4Dffffff));
                ds.setUnderlineText(true);
                ds.setTextSize(CommonUtils.dipToPx(TermsActivity.this, 14.0f));
            }
        }, start.length(), start.length() + term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Uses the same styling as the terms link but passes isTerms false, so the viewer shows
        // the privacy document.
        content.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TermsActivity.this, TermsAndPolicyInfoActivity.class);
                intent.putExtra("isTerms", false);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.color_4Dffffff));
                ds.setUnderlineText(true);
                ds.setTextSize(CommonUtils.dipToPx(TermsActivity.this, 14.0f));
            }
        }, start.length() + term.length() + and.length(), start.length() + term.length() + and.length() + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTermsIntro.setText(content, TextView.BufferType.SPANNABLE);

        Button btnCloseTerms = (Button) findViewById(R.id.btnCloseTerms);
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.close));
        // Spans the whole close label. It keeps the parent's underline and adds the color and a 20
        // dp size converted to pixels.
        spannableString.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.color_4Dffffff));
                ds.setTextSize(CommonUtils.dipToPx(TermsActivity.this, 20.0f));
            }
        }, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        btnCloseTerms.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Takes a View so it can act as a click handler. The flag is stored first so that
     * SettingsBaseActivity.onResume stops reopening this screen. The device type is then recorded,
     * HomeActivity starts, and this screen finishes.
     */
    public void acceptTerms(View v) {
        Preferences.setBoolean(this, "key_terms_and_policy", true);
        AnalyticsEvents.recordDeviceType(this);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Finishes without storing the flag, so the terms check fires again on the next resume of
     * SettingsBaseActivity.
     */
    public void closeTerms(View v) {
        this.finish();
    }
}
