/*
 * Binds each SearchFilter to a row of layout_configured_rule showing its keyword, reply, match
 * mode and sender scope, with a switch for its enabled flag. Rows are recycled through a holder
 * stored in the view's tag. Listeners are attached once, when a row is inflated, and read the
 * current rule from view tags that are reset on every bind. Subclasses override onRuleClick and
 * onRuleToggled to act on taps, and updatingChecked keeps binding from counting as a user toggle.
 */
package com.syterio.whatsappbot;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.syterio.whatsappbot.model.SearchFilter;

import java.util.List;

public class RuleAdapter extends ArrayAdapter<SearchFilter> {
    private static final String TAG = RuleAdapter.class.getName();

    LayoutInflater inflater;
    /**
     * The same list ArrayAdapter holds, so getCount and getItem agree when the caller edits it and
     * calls notifyDataSetChanged.
     */
    List<SearchFilter> rules;
	// true while binding a row, so programmatic setChecked does not fire onRuleToggled
	private boolean updatingChecked=false;
	
	public RuleAdapter(Context context, List<SearchFilter> objects) {
		super(context, R.layout.layout_configured_rule, objects);
		
		rules = objects;
	}
	
	@Override
	public int getCount(){
		Log.d(TAG, "getCount: "+String.valueOf(this.rules.size()));
		return this.rules.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final RuleViewHolder holder;

		// Only a fresh row gets its views looked up and listeners attached; a recycled row reuses
		// them through its tag.
		if (convertView == null) {

			inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.layout_configured_rule, null);

			holder = new RuleViewHolder();
			holder.options=convertView.findViewById(R.id.txtoptions);
			holder.incomingText = (TextView) convertView.findViewById(R.id.txtincoming);
			holder.replyText = (TextView) convertView.findViewById(R.id.txtreply);
			holder.ruleText = (TextView) convertView.findViewById(R.id.txtrule);
			holder.senderText = (TextView) convertView.findViewById(R.id.txtsender);
			holder.toggle = (Switch) convertView.findViewById(R.id.togglerule);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.relay_rule);

            holder.container.setBackgroundResource(R.drawable.rule_bg_enabled);

            // The clicked view is passed on, and its tag holds the rule bound to the row at click
            // time.
            holder.options.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onRuleClick(v);
				}
			});
			
			// Recolours the row on any change of state, but forwards to onRuleToggled only when
			// the change does not come from binding.
			holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
                    Log.d(TAG, "onCheckedChanged: "+String.valueOf(updatingChecked));

                    if(buttonView.isChecked()){
						holder.container.setBackgroundResource(R.drawable.rule_bg_enabled);
					} else {
						holder.container.setBackgroundResource(R.drawable.rule_bg_disabled);
					}
					
					if(!updatingChecked){
						onRuleToggled(buttonView);	
					}
				}
			});

			convertView.setTag(holder);

		} else {

			holder = (RuleViewHolder) convertView.getTag();
		}

        SearchFilter r = getItem(position);
        // Tags are reset on every bind so a recycled row's listeners act on the rule now shown,
        // not the one the row first displayed.
        holder.options.setTag(r);
		holder.incomingText.setText(r.keyword);
		holder.replyText.setText(r.label);
		
		// Any matchMode other than "exact", compared case-sensitively, shows as similarity; a null
		// matchMode throws here.
		if(r.matchMode.compareTo("exact")==0)
			holder.ruleText.setText("Rule: Exact match");
		else
			holder.ruleText.setText("Rule: Similarity match");
		
		// The constant-first comparisons keep a null scope from throwing. Any other value,
		// including null, falls through and is shown as stored, e.g. "Sender: null".
		if("contact".equalsIgnoreCase(r.scope))
			holder.senderText.setText("Sender: Individuals");
		
		else if("group".equalsIgnoreCase(r.scope))
			holder.senderText.setText("Sender: Groups");
		
		else if("both".equalsIgnoreCase(r.scope))
			holder.senderText.setText("Sender: Both");
		
		else
			holder.senderText.setText("Sender: " + r.scope);
		
		holder.toggle.setTag(r);
		
		// setChecked fires the listener only when the switch state actually changes. The
		// background is therefore also set directly below, so a recycled row whose switch already
		// matches r.enabled still gets the right colour.
		updatingChecked=true;
		holder.toggle.setChecked(r.enabled);
        if(r.enabled){
            holder.container.setBackgroundResource(R.drawable.rule_bg_enabled);
        } else {
            holder.container.setBackgroundResource(R.drawable.rule_bg_disabled);
        }
		updatingChecked=false;

		return convertView;
	}

    private final class RuleViewHolder {
        View options;

        TextView incomingText;
        TextView replyText;
        TextView ruleText;
        TextView senderText;

        Switch toggle;

        RelativeLayout container;
    }

    /**
     * Called when a row's options view is clicked; empty here.
     */
    protected void onRuleClick(View view) {}

	/**
	 * Called after a switch change that did not come from binding. The switch's tag holds the
	 * rule, and isChecked already gives the new state.
	 */
	protected void onRuleToggled(CompoundButton toggle){}
}
