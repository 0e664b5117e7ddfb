/*
 * Dialog for a single rule that shows Edit and Delete buttons, laid out with
 * layout_dialog_rule_options on top of TopButtonDialog. Each button forwards to an empty protected
 * hook, so the actual actions come from whoever overrides onEditClick or onDeleteClick.
 */
package com.syterio.whatsappbot.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.model.SearchFilter;

public class RuleOptionsDialog extends TopButtonDialog {
    private static final String TAG = RuleOptionsDialog.class.getName();
    private Button editButton;
    private Button deleteButton;
    public SearchFilter rule;

    public RuleOptionsDialog(Activity activity, SearchFilter rule) {
        super(activity, R.layout.layout_dialog_rule_options);
        this.rule = rule;
        // This runs after the super constructor has inflated contentView, which the button lookups
        // depend on.
        setupButtons();
    }

    private void setupButtons() {
        this.editButton = (Button) this.contentView.findViewById(R.id.btnedit);
        this.deleteButton = (Button) this.contentView.findViewById(R.id.btndelete);
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                RuleOptionsDialog.this.onEditClick();
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                RuleOptionsDialog.this.onDeleteClick();
            }
        });
    }

    /**
     * Empty hook; clicking Edit does nothing unless a subclass overrides it.
     */
    protected void onEditClick() {
    }

    protected void onDeleteClick() {
    }
}
