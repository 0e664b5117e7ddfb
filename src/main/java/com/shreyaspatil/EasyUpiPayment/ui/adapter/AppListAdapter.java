/*
 * Fills a RecyclerView with one row per resolved app, showing the label and icon loaded through
 * the package manager. Tapping a row points the shared intent at that app's package and launches
 * it for a result with request code 4400, so the context must be an Activity that handles that
 * result. The overridden create and bind callbacks forward to private helpers that inflate
 * item_app and fill the row.
 */
package com.shreyaspatil.EasyUpiPayment.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.shreyaspatil.EasyUpiPayment.R;

import java.util.List;

public final class AppListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ResolveInfo> apps;
    private Intent intent;

    public AppListAdapter(Context context, List<ResolveInfo> apps, Intent intent) {
        this.context = context;
        this.apps = apps;
        this.intent = intent;
    }

    private AppViewHolder createViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new AppViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false));
    }

    private void bindViewHolder(AppViewHolder holder, int position) {
        ResolveInfo resolveInfo = apps.get(position);

        String appName = String.valueOf(resolveInfo.loadLabel(context.getPackageManager()));
        Drawable drawable = resolveInfo.loadIcon(context.getPackageManager());

        holder.bind(appName, drawable);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same intent object serves every row, so each click overwrites the target
                // package set by any earlier click before launching.
                intent.setPackage(resolveInfo.activityInfo.packageName);
                ((Activity) context).startActivityForResult(intent, 4400);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createViewHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates AppViewHolder instances.
        bindViewHolder((AppViewHolder) viewHolder, i);
    }

    final static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;

        AppViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.appIconView);
            nameView = itemView.findViewById(R.id.appNameView);
        }

        final void bind(String appName, Drawable iconDrawable) {
            nameView.setText(appName);
            iconView.setImageDrawable(iconDrawable);
        }
    }
}
