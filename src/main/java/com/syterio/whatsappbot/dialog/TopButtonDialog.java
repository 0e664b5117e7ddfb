/*
 * Base dialog that inflates a given layout into a titleless window and exposes it as contentView
 * for subclasses. If the layout has a button with id btndialog, that button is wired to onClick,
 * which only logs. show is routed through the activity's UI thread.
 */
package com.syterio.whatsappbot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.syterio.whatsappbot.R;

public class TopButtonDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = TopButtonDialog.class.getName();
    protected Activity activity;
    public View contentView;
    protected Button topButton;

    /**
     * Inflates layout resource layoutId with no parent and makes it the whole dialog content. Subclasses
     * look up their own views in contentView once this constructor returns.
     */
    public TopButtonDialog(Activity activity, int layoutId) {
        super(activity);
        this.activity = activity;
        this.contentView = activity.getLayoutInflater().inflate(layoutId, null);
        setupContent();
    }

    private void setupContent() {
        // Android requires window features to be requested before setContentView; calling it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(this.contentView);
        this.topButton = (Button) this.contentView.findViewById(R.id.btndialog);
        // Layouts without a btndialog view leave topButton null, so subclasses must check it
        // before use.
        if (this.topButton != null) {
            this.topButton.setOnClickListener(this);
        }
    }

    @Override
    public void show() {
        // runOnUiThread runs the call at once on the UI thread and posts it from any other thread,
        // so show may be called off the main thread. The explicit super.show avoids re-entering
        // this override.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                TopButtonDialog.super.show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "Top button");
    }
}
