/*
 * Serves as the root of the mask layout and is inflated from XML, which is why it has the
 * two-argument constructor. show turns on a translucent white backdrop with the progress bar and
 * message visible. hide makes the backdrop fully transparent and removes both from layout. Child
 * views are looked up by id in the inflated layout.
 */
package com.obrinex.cordova.plugin.tsmask;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bpmonline.mobile70.R;

public class TSMaskView extends RelativeLayout {

    private Button cancelButton = null;

    public TSMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(String message) {

        // ARGB value with alpha 0xb3, that is 179 of 255, giving white that is about 70% opaque.
        this.setBackgroundColor(0xb3ffffff);
        this.setComponentsVisibility(View.VISIBLE);
        this.setMessage(message);
    }

    public void hide() {

        this.setBackgroundColor(0x00000000);
        // Leaves the cancel button alone, so callers hide it separately.
        this.setComponentsVisibility(View.GONE);
    }

    public void setMessage(String message) {
        getTextView().setText(message);
    }

    public Button getCancelButton() {

        // Only the button lookup is cached; the text view and progress bar are looked up again on
        // each call.
        if (this.cancelButton == null) {
            this.cancelButton = (Button)findViewById(R.id.cancelButton);
        }
        return this.cancelButton;
    }

    private void setComponentsVisibility(int visibility) {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.maskProgress);
        progressBar.setVisibility(visibility);
        getTextView().setVisibility(visibility);
    }

    private TextView getTextView() {
        return (TextView)findViewById(R.id.maskText);
    }

    public void setCancelButtonCaption(String caption) {
        this.getCancelButton().setText(caption);
    }

    public void setCancelButtonVisible(boolean isCancelButtonVisible) {

        Button button = this.getCancelButton();
        int visibility = isCancelButtonVisible ? VISIBLE : GONE;

        // The enabled state follows visibility, which re-enables a button that a cancel tap
        // disabled.
        button.setEnabled(isCancelButtonVisible);
        button.setVisibility(visibility);
    }
}
