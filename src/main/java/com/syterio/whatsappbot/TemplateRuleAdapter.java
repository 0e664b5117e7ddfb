/*
 * Shows SearchFilter templates as read-only rows of layout_template_rule with keyword, reply,
 * sender scope and match mode. Rows are recycled through a holder kept in the view tag. There is
 * no switch or click handling, and all rows share one view type. Public image options and an image
 * size built from AppConfig are also exposed to callers.
 */
package com.syterio.whatsappbot;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syterio.whatsappbot.model.SearchFilter;

import java.util.List;

public class TemplateRuleAdapter extends ArrayAdapter<SearchFilter> {
	private static final String TAG = TemplateRuleAdapter.class.getName();

	/**
	 * Built to cache loaded images in memory and on disk.
	 */
	public com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

	/**
	 * Built from AppConfig.IMAGE_WIDTH and AppConfig.IMAGE_HEIGHT.
	 */
	public com.nostra13.universalimageloader.core.assist.ImageSize imageSize;

	LayoutInflater inflater;
	List<SearchFilter> rules;

	public TemplateRuleAdapter(Context context, List<SearchFilter> objects) {
		super(context, R.layout.layout_template_rule, objects);
		// displayOptions and imageSize are set up here, but getView does not use them.
		this.imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(AppConfig.IMAGE_WIDTH, AppConfig.IMAGE_HEIGHT);
		this.rules = objects;
		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final TemplateViewHolder holder;

		if (convertView == null) {

			inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.layout_template_rule, null);

			holder = new TemplateViewHolder();
			holder.incomingText = (TextView) convertView.findViewById(R.id.txtincoming);
			holder.replyText = (TextView) convertView.findViewById(R.id.txtreply);
			holder.ruleText = (TextView) convertView.findViewById(R.id.txtrule);
			holder.senderText = (TextView) convertView.findViewById(R.id.txtsender);

			convertView.setTag(holder);

		} else {

			holder = (TemplateViewHolder) convertView.getTag();
		}

		SearchFilter m = getItem(position);
		holder.incomingText.setText(m.keyword);
		holder.replyText.setText(m.label);
		holder.senderText.setText("Sender: " + m.scope);

		// Maps both, contact and group, case-insensitively, to readable labels and shows any other
		// scope as stored. A null scope throws NullPointerException at the first test.
		if(m.scope.equalsIgnoreCase("both"))
			holder.senderText.setText("Sender: Both");
		else if(m.scope.equalsIgnoreCase("contact"))
			holder.senderText.setText("Sender: Individuals");
		else if("group".equalsIgnoreCase(m.scope))
			holder.senderText.setText("Sender: Groups");
		else
			holder.senderText.setText("Sender: " + m.scope);

		// The comparison is case-sensitive, so "Exact" or any other value shows as similarity
		// match.
		if(m.matchMode.compareTo("exact")==0)
			holder.ruleText.setText("Rule: Exact match");
		else
			holder.ruleText.setText("Rule: Similarity match");
		return convertView;
	}
	
	/**
	 * Counts the list passed to the constructor, the same list ArrayAdapter reads items from.
	 */
	@Override
	public int getCount(){
		Log.d(TAG, "getCount: "+String.valueOf(this.rules.size()));
		return this.rules.size();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * One layout serves every row, so any recycled view can be rebound to any position.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	private final class TemplateViewHolder {
		TextView incomingText;
		TextView replyText;
		TextView ruleText;
		TextView senderText;
	}

}
