package com.galriro.hover.view.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galriro.hover.R;

/**
 * Tutorial overlay that hides itself when its close button or any other part of it is clicked, and
 * records in the default shared preferences whether it should be shown again. onFinishInflate
 * wires the close image, the panel and the checkbox to the listeners, so the inflated layout must
 * contain both child ids.
 */
public class MotionTutorialView extends RelativeLayout implements
        View.OnClickListener ,CompoundButton.OnCheckedChangeListener{
    private static final String logTag = MotionTutorialView.class.getSimpleName();

    private ImageView closeButton;
    private CheckBox motionCheckBox;
    private Context context;

    public MotionTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeButton = (ImageView) findViewById(R.id.motion_tutorial_close);
        motionCheckBox=(CheckBox)findViewById(R.id.tutorial_motion_checkbox);
        closeButton.setOnClickListener(this);
        setOnClickListener(this);
        motionCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked stores motion_tutorial_show as false, and unchecked stores it as true. Calling
        // setChecked with the state the box already holds does not notify again, so this does not
        // loop.
        SharedPreferences.Editor tutorialEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (isChecked) {
            motionCheckBox.setChecked(true);
            tutorialEditor.putBoolean("motion_tutorial_show", false);
            tutorialEditor.apply();
        } else {
            motionCheckBox.setChecked(false);
            tutorialEditor.putBoolean("motion_tutorial_show",true);
            tutorialEditor.apply();
        }
    }

    @Override
    public void onClick(View v) {
        // Whichever of the two click sources fired, the whole panel goes GONE.
        setVisibility(GONE);
    }
}
