/*
 * Preference row whose seek bar edits a float ratio between 0.2 and 4.0, stored as a float under
 * the preference key. The bar runs over progress 0..400 with a piecewise-linear mapping that puts
 * 1.0 at 200, converted both ways by valueToProgress and progressToValue. Dragging updates the
 * shown value live but persists it only when the drag stops, and SavedState carries the value
 * across instance-state saving.
 */
package com.galriro.hover.preference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.hover.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = SeekBarPreference.class.getSimpleName();

    private int maxProgress;
    private float value;
    private TextView valueView;

    /**
     * Maps [0.2, 1] linearly onto 0..200 and (1, 4] onto 200..400, truncating; anything outside,
     * including NaN, gives the midpoint 200. Example: 2.5 gives (1.5*400/6)+200 = 300.
     */
    public static int valueToProgress(float value) {
        int progress = 200;
        if (value >= 0.2f && value <= 1f) {
            progress = (int)((value - 0.2f) * 400 / 1.6f);
        } else if (value > 1f && value <= 4f) {
            progress = (int)((value - 1f)*400/6f) + 200;
        }

        return progress;
    }

    /**
     * Inverse mapping: 0..200 gives 0.2..1.0 and 201..400 gives 1.0..4.0; out-of-range progress
     * gives 1.0. Example: 100 gives 0.2 + 0.8*100*2/400 = 0.6, and 300 gives 1 + 3*100*2/400 =
     * 2.5.
     */
    public static float progressToValue(int progress) {
        float value = 1f;
        if (progress >= 0 && progress <= 200) {
            value = 0.2f + 0.8f*progress*2/400;
        } else if (progress <= 400 && progress > 200) {
            value = 1f + 3f*(progress - 200)*2/400;
        }

        return value;
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMaxProgress(400);
        setLayoutResource(R.layout.seekbar_prefs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    private void updateValueText() {
        valueView.setText(String.format("%.2f", value));
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setMax(maxProgress);
        // Re-reads the stored float on each bind, defaulting to 1.0, so the bar follows the
        // persisted value.
        value = getSharedPreferences().getFloat(getKey(), 1f);
        seekBar.setProgress(valueToProgress(value));
        seekBar.setEnabled(isEnabled());
        // Attached after setProgress, so placing the initial position does not call
        // onProgressChanged while valueView is still unset on the first bind.
        seekBar.setOnSeekBarChangeListener(this);

        valueView = (TextView) view.findViewById(R.id.value);
        updateValueText();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setProgress(restoreValue ? valueToProgress(value) :
            valueToProgress((Float)defaultValue));
    }

    public void setMaxProgress(int max) {
        if (max != maxProgress) {
            maxProgress = max;
            notifyChanged();
        }
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, true);
    }

    /**
     * Clamps to 0..maxProgress, then persists only when the progress differs from that of the
     * current value, skipping redundant writes and notifications.
     */
    private void setProgressInternal(int progress, boolean notifyChanged) {
        if (progress > maxProgress) progress = maxProgress;
        if (progress < 0) progress = 0;
        if (progress != valueToProgress(value)) {
            value = progressToValue(progress);
            persistFloat(value);
            if (notifyChanged) {
                notifyChanged();
            }
        }
    }

    void persistValue() {
        persistFloat(value);
        notifyChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            Log.d(TAG, "now mValue = " + progress);
        }

        value = progressToValue(progress);
        updateValueText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        value = progressToValue(seekBar.getProgress());
        updateValueText();
        persistValue();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        final SavedState myState = new SavedState(superState);
        myState.value = value;

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Requires an exact class match; any other state goes straight to the superclass.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        value = myState.value;
        notifyChanged();
    }

    /**
     * writeToParcel appends the float after the superclass state, and the Parcel constructor reads
     * it back in the same order.
     */
    private static class SavedState extends BaseSavedState {

        float value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            value = source.readFloat();
        }

        /**
         * Required by Parcelable so the framework can rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(value);
        }
    }
}
