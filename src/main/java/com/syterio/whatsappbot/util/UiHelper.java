package com.syterio.whatsappbot.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.a.b_2;
import androidx.browser.a.c;
import androidx.browser.a.d;
import androidx.browser.a.e;
import androidx.core.app.h;

import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.dialog.TopButtonDialog;

import java.util.List;

/**
 * UI helpers for dialogs, toasts, notifications and opening URLs. The custom-tab session is shared
 * static state.
 */
public class UiHelper {

    private static final String logTag = "com.syterio.whatsappbot.d.a";
    private static b_2 customTabsSession;
    private static String customTabsPackage = "com.android.chrome";

    /**
     * Safe to call from any thread: the dialog is built and shown on the UI thread.
     */
    public static void showMessageDialog( final String message, final Activity activity ) {
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                TopButtonDialog d=new TopButtonDialog(activity, R.layout.layout_dialog_msg){
                    @Override
                    public final void onClick(View view) {
                        dismiss();
                    }
                };
                ((TextView)d.contentView.findViewById(R.id.txtmsg)).setText(message);
                d.show();
            }
        });
    }

    public static void showToast( final String message, final Activity activity ) {
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Either listener may be null, in which case that button just closes the dialog. The builder
     * is created on the calling thread, but create() and show() run on the UI thread.
     */
    public static void showConfirmDialog( final String title,
                                            final String message,
                                            final String strYes,
                                            final String strNo,
                                            final DialogInterface.OnClickListener yes,
                                            final DialogInterface.OnClickListener no,
                                            final Activity activity ) {

        // A single listener handles both buttons and routes on which, so other button codes are
        // ignored.
        final DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (yes != null) yes.onClick(dialog, which);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (no != null) no.onClick(dialog, which);
                        break;
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(strYes, listener1)
                .setNegativeButton(strNo, listener1);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog aDialog = builder.create();
                aDialog.show();
            }
        });
    }

    /**
     * tag together with notifyID identifies the notification, so reposting the same pair replaces
     * the earlier one.
     */
    public static void sendNotification(String channel_id,
                                        String title,
                                        String message,
                                        String tag,
                                        int notifyID,
                                        Intent intent,
                                        Context context) {

        Log.d(logTag, "sendNotification: " + message);


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT means calls with equal intents share one
        // PendingIntent, and the latest extras overwrite the earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        h.c style = new h.c().a(message);

        h.e builder = new h.e(context, channel_id)
                .a(R.drawable.icon)
                .a(title)
                .a(style)
                .b(message)
                .b();

        builder.a(pendingIntent);

        notificationManager.notify(tag, notifyID, builder.d());

    }

    /**
     * Same as sendNotification, but the bitmap is included in the notification as well.
     */
    public static void sendImageNotification(String channel_id,
                                        String title,
                                        String message,
                                        Bitmap bitmap,
                                        String tag,
                                        int notifyID,
                                        Intent intent,
                                        Context context) {

        Log.d(logTag, "sendNotification: " + message);


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        h.b_2 style = new h.b_2()
                .a(bitmap)
                .b(bitmap);

        h.e builder = new h.e(context, channel_id)
                .a(R.drawable.icon)
                .a(title)
                .a(style)
                .a(bitmap)
                .b(message)
                .b();

        builder.a(pendingIntent);

        notificationManager.notify(tag, notifyID, builder.d());

    }

    /**
     * Same as sendNotification, plus the extra a() call on the builder. Reuse
     * update_notification_id to update the notification in place.
     */
    public static void sendStickyNotification(String channel_id,
                                              String title,
                                              String message,
                                              String tag,
                                              int update_notification_id,
                                              Intent intent,
                                              Context context) {

        Log.d(logTag, "sendStickyNotification: " + message);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        h.c style = new h.c().a(message);

        h.e builder = new h.e(context, channel_id)
                .a(R.drawable.icon)
                .a(title)
                .a(style)
                .b(message)
                .a()
                .b();

        builder.a(pendingIntent);

        notificationManager.notify(tag, update_notification_id, builder.d());

    }

    /**
     * Image variant of sendStickyNotification, with the same id and tag rules.
     */
    public static void sendStickyImageNotification(String channel_id,
                                              String title,
                                              String message,
                                              Bitmap bitmap,
                                              String tag,
                                              int update_notification_id,
                                              Intent intent,
                                              Context context) {

        Log.d(logTag, "sendStickyNotification: " + message);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        h.b_2 style = new h.b_2()
                .a(bitmap)
                .b(bitmap);

        h.e builder = new h.e(context, channel_id)
                .a(R.drawable.icon)
                .a(title)
                .a(style)
                .a(bitmap)
                .b(message)
                .a()
                .b();

        builder.a(pendingIntent);

        notificationManager.notify(tag, update_notification_id, builder.d());

    }

    /**
     * Does nothing below API 26, where channels don't exist. Create the channel before posting to
     * channel_id on newer releases.
     */
    public static void createNotificationChannel2(String channel_id, String channel_name, String channel_description, Context context) {
        Log.d(logTag,"createNotificationChannel");

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(logTag, "Yes VersionCode O");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(channel_id, channel_name, importance);
            mChannel.setDescription(channel_description);

            // Register channel with system
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);

        }

    }

    /**
     * Needs the same tag and id that were used when posting.
     */
    public static void cancelNotification(String tag, int notifyId, Context context) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(tag, notifyId);

    }

    /**
     * The session field is set when the callback arrives and cleared on disconnect. Until the
     * callback runs, openUrl falls back to a plain VIEW intent.
     */
    public static void bindCustomTabsService(final Context context) {

        d customTabsServiceConnection = new d() {

            @Override
            public final void a( b_2 customTabsClient ) {
                Log.d(UiHelper.logTag, "onCustomTabsServiceConnected");
                customTabsSession = customTabsClient;
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Log.e(UiHelper.logTag, "onServiceDisconnected");
                customTabsSession = null;
            }

        };

        b_2.a( context, customTabsPackage, customTabsServiceConnection );

    }

    /**
     * Uses a custom tab only when a session is connected and the Chrome package still resolves the
     * service; otherwise it fires a generic VIEW intent.
     */
    public static void openUrl(String url, Activity activity) {
        if( isCustomTabsAvailable( activity ) ) {

            openCustomTab(url, activity);

        } else {

            Intent viewIntent =	new Intent("android.intent.action.VIEW",
                    Uri.parse( url ) );

            activity.startActivity(viewIntent);

        }

    }

    private static void openCustomTab( String url, Context context ) {
        // Context.getColor exists only from API 23, so older releases use the Resources lookup.
        int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.getColor( R.color.colorPrimary ) : context.getResources().getColor( R.color.colorPrimary );

        // The URL goes to launchWithSession first, then the tab is launched with the toolbar
        // color.
        launchWithSession( customTabsSession, url );
        launchCustomTabWithColor( customTabsSession, url, color, context );
    }

    private static boolean isCustomTabsAvailable( Context context ) {

        // With no connected session there is nothing to launch through, so the check ends here.
        if( customTabsSession == null ) {
            return false;
        }

        Intent serviceIntent = new Intent( "android.support.customtabs.action.CustomTabsService" );
        serviceIntent.setPackage( customTabsPackage );
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices( serviceIntent, 0 );

        return resolveInfos != null && !resolveInfos.isEmpty();
    }

    private static void launchWithSession( b_2 session, String url ) {
        // With a null session this call does nothing.
        if( session != null ) {
            session.a();
            e customTabsSession = newSession( session );
            customTabsSession.a( Uri.parse( url ) );
        }
    }

    private static e newSession( b_2 session ) {
        return session.a( new androidx.browser.a.a_2() { } );
    }

    private static void launchCustomTabWithColor( b_2 session, String url, int color, Context context ) {
        c.a_2 builder = new c.a_2( newSession( session ) );
        builder.a( color );
        builder.b();
        builder.a();

        builder.c().a( context, Uri.parse( url ) );
    }

}
