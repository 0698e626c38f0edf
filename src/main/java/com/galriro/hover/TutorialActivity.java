/*
 * Full-screen tutorial that pages through TutorialAdapterNew and, beneath the pager, swaps a
 * bottom image to match the selected page. Pages 0 to 2 show the matching slide, and page 3 hides
 * the image and shows an enjoy button in its place. Both the enjoy and skip buttons just finish
 * the activity, and Glide's memory cache is cleared when it is destroyed.
 */
package com.galriro.hover;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galriro.hover.view.adapter.TutorialAdapterNew;

public class TutorialActivity extends AppCompatActivity {


    /**
     * Slide resources indexed by page position, so entry i is shown for page i; only pages 0 to 2
     * have an entry.
     */
    private int[] slideImages;

    private ImageView bottomButton;

    private TextView enjoyButton;

    private long startTime;


    /**
     * Shared by the skip and enjoy buttons; both close the tutorial without any other action.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN hides the status bar and must be set before the content view is
        // inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_tutorial);
        setupViews();

        startTime = System.currentTimeMillis();
    }

    private void setupViews() {
        slideImages = new int[]{
                R.mipmap.n3_bg_tutorial_slide_01,
                R.mipmap.n3_bg_tutorial_slide_02,
                R.mipmap.n3_bg_tutorial_slide_03
        };
        bottomButton = (ImageView) findViewById(R.id.tutorial_fragment_bottom_button);
        enjoyButton = (TextView) findViewById(R.id.enjoy);
        enjoyButton.setOnClickListener(closeListener);

        TextView skiperButton = (TextView) findViewById(R.id.tutorial_skip_button);
        skiperButton.setOnClickListener(closeListener);


        ViewPager viewPager = (ViewPager) findViewById(R.id.setting_tutorial_content);
        TutorialAdapterNew tutorialAdapter = new TutorialAdapterNew(this);
        viewPager.setAdapter(tutorialAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 only loads the first slide; visibility is restored by the middle-page
                // branch when the user passes through pages 1 or 2.
                if(position==0){
                    Glide.with(TutorialActivity.this).load(slideImages[position]).diskCacheStrategy(DiskCacheStrategy.NONE).into(bottomButton);
                }else if(position>0&&position<3){
                    bottomButton.setVisibility(View.VISIBLE);
                    enjoyButton.setVisibility(View.GONE);
                    // The previous slide is the placeholder, so moving to page 2 keeps slide 02 on
                    // screen until slide 03 is decoded; DiskCacheStrategy.NONE skips disk caching
                    // for these local resources.
                    Glide.with(TutorialActivity.this).load(slideImages[position]).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(slideImages[position - 1]).into(bottomButton);
                }else if(position==3){
                    bottomButton.setVisibility(View.GONE);
                    enjoyButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees Glide's in-memory images, including the tutorial slides, once the tutorial closes.
        Glide.get(this).clearMemory();
    }
}
