package com.galriro.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galriro.core.R;

/**
 * A message with an optional title and progress bar, and up to two buttons. The left button calls
 * the listener's onConfirm and the right one its onCancel, whatever their texts say; either button
 * closes the dialog first. Only the left button ("OK") shows until enableTwoButtons; a button whose
 * text is set to null is hidden.
 */
public class ConfirmDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final ProgressBar progressBar;
    private final Button leftButton;
    private final Button rightButton;
    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        titleView = findViewById(R.id.confirm_title);
        messageView = findViewById(R.id.confirm_message);
        progressBar = findViewById(R.id.confirm_progress);
        leftButton = findViewById(R.id.confirm_left);
        rightButton = findViewById(R.id.confirm_right);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /** Shows the progress bar at progress percent. */
    public void setProgress(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    public void setLeftButtonText(CharSequence text) {
        setButtonText(leftButton, text);
    }

    public void setRightButtonText(CharSequence text) {
        setButtonText(rightButton, text);
    }

    public void enableTwoButtons() {
        rightButton.setVisibility(View.VISIBLE);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    private static void setButtonText(Button button, CharSequence text) {
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setText(text);
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public static class Builder {
        public ConfirmDialog create(Context context) {
            return new ConfirmDialog(context);
        }
    }
}
