/*
 * Shows social hub items in a three-column grid, using the list passed in the launching intent
 * under the key "intent_from_socialhub". It reuses the session-list layout, hides its floating
 * button and sets its own title. The adapter starts empty and loadIntentData fills it, so a
 * missing extra leaves an empty grid. Closing always leaves with a slide-down animation.
 */
package com.galriro.hover.newui.socialhub;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.network.response.SocialHub;
import com.galriro.core.uiview.statusbar.StatusBarStyler;
import com.galriro.hover.R;

import java.util.ArrayList;

public class SocialHubActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView closeButton;
    private RecyclerView recyclerView;
    private SocialHubAdapter adapter;
    private TextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_session_list);
        initViews();
    }

    private void initViews() {
        StatusBarStyler.getInstance().setAlpha(50).setColor(Color.BLACK).apply(this);
        findViewById(R.id.floating_btn).setVisibility(View.GONE);
        closeButton = (ImageView) findViewById(R.id.close);
        titleView = (TextView) findViewById(R.id.tv_title);
        closeButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // Three columns per row; each cell is laid out by SocialHubAdapter.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter is attached empty so it exists before loadIntentData fills it.
        adapter = new SocialHubAdapter(this, new ArrayList<SocialHub>(0));
        recyclerView.setAdapter(adapter);
        showTitle(getString(R.string.social_hub));
        loadIntentData();
    }

    private void showTitle(String title) {
        titleView.setText(title);
    }

    @SuppressWarnings("unchecked")
    private void loadIntentData() {
        // Unchecked cast of the serialized extra; when the extra is absent the grid stays empty.
        ArrayList<SocialHub> items = (ArrayList<SocialHub>) getIntent().getSerializableExtra("intent_from_socialhub");
        if (adapter != null && items != null) {
            adapter.setItems(items);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Overriding finish makes every call to it, not only the close button, exit with no enter
     * animation and a slide-down exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
