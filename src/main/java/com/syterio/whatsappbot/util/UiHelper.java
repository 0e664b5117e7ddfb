/*
 * Static helpers for dialogs, toasts, notifications and URL opening. Dialog and toast calls post
 * their work through runOnUiThread, so they may be called from any thread. Notifications are
 * posted and cancelled by a tag and id pair through NotificationManager; on API 26 and later, the
 * channel from createNotificationChannel should exist before posting with its id. URL opening
 * depends on call order: bindCustomTabsService must run first, and its callback fills the static
 * client. openUrl then checks that client and the package, and either warms up and launches a
 * custom tab or falls back to an ACTION_VIEW intent.
 */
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

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.NotificationCompat;

import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.dialog.TopButtonDialog;

import java.util.List;

/**
 * UI helpers for dialogs, toasts, notifications and opening URLs. The custom-tab client is shared
 * static state.
 */
public class UiHelper {

    private static final String logTag = UiHelper.class.getName();
    /**
     * Written from the service-connection callback and read by isCustomTabsAvailable and
     * openCustomTab; null means no connection yet or the service disconnected.
     */
    private static CustomTabsClient customTabsClient;
    /**
     * The same package name is used both to bind the service and to check that it still resolves.
     */
    private static String customTabsPackage = "com.android.chrome";

    /**
     * Builds the dialog and sets its text inside the posted Runnable, so the view work happens on
     * the UI thread even if the caller is a background thread.
     */
    public static void showMessageDialog( final String message, final Activity activity ) {
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                // The anonymous subclass routes the dialog's onClick to dismiss, so any click
                // handled there closes the dialog.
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

    /**
     * LENGTH_LONG keeps the toast up for the longer system duration; the show call is posted to
     * the UI thread.
     */
    public static void showToast( final String message, final Activity activity ) {
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Null yes or no listeners are allowed; that button then only closes the dialog, which
     * AlertDialog does after any button click.
     */
    public static void showConfirmDialog( final String title,
                                            final String message,
                                            final String strYes,
                                            final String strNo,
                                            final DialogInterface.OnClickListener yes,
                                            final DialogInterface.OnClickListener no,
                                            final Activity activity ) {

        // A single listener serves both buttons and dispatches on which. Other values, such as
        // BUTTON_NEUTRAL, are ignored, and no neutral button is set here.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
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

        // The builder is filled on the calling thread; only create and show are deferred to the UI
        // thread.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(strYes, listener)
                .setNegativeButton(strNo, listener);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog aDialog = builder.create();
                aDialog.show();
            }
        });
    }

    /**
     * Posts a dismissible notification whose tap launches intent as an activity; the notification
     * is identified by the tag and notifyID pair.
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

        // Every notification method here uses request code 0 with FLAG_UPDATE_CURRENT. If an
        // intent matches an earlier one under Intent.filterEquals, the existing PendingIntent is
        // reused and its extras are replaced by this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle lets the full message show when expanded, while setContentText gives the
        // one-line collapsed form.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);

        // setAutoCancel(true) removes the notification when the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setStyle(style)
                .setContentText(message)
                .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);

        // Posting again with the same tag and id replaces the shown notification;
        // cancelNotification needs that same pair to remove it.
        notificationManager.notify(tag, notifyID, builder.build());

    }

    /**
     * Image variant of sendNotification. The bitmap serves as the expanded picture, the collapsed
     * large icon and the expanded large icon.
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

        // bigLargeIcon sets the icon shown while expanded; setLargeIcon below covers the collapsed
        // state.
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap)
                .bigLargeIcon(bitmap);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setStyle(style)
                .setLargeIcon(bitmap)
                .setContentText(message)
                .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(tag, notifyID, builder.build());

    }

    /**
     * Same as sendNotification, but ongoing (setOngoing). Reuse
     * update_notification_id to update the notification in place.
     */
    public static void sendStickyNotification(String channel_id,
                                              String title,
                                              String message,
                                              String tag,
                                              int update_notification_id,
                                              Intent intent,
                                              Context context) {

        // The log line is the only difference in setup from sendNotification; the notification
        // differs only by setOngoing.
        Log.d(logTag, "sendStickyNotification: " + message);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);

        // setOngoing(true) keeps the user from swiping the notification away, so
        // cancelNotification with the same tag and id is the way to remove it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setStyle(style)
                .setContentText(message)
                .setOngoing(true)
                .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(tag, update_notification_id, builder.build());

    }

    /**
     * Combines the image style of sendImageNotification with the ongoing flag of
     * sendStickyNotification.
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

        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap)
                .bigLargeIcon(bitmap);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setStyle(style)
                .setLargeIcon(bitmap)
                .setContentText(message)
                .setOngoing(true)
                .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(tag, update_notification_id, builder.build());

    }

    /**
     * Channels exist only from API 26; on older versions this method only logs and returns.
     */
    public static void createNotificationChannel(String channel_id, String channel_name, String channel_description, Context context) {
        Log.d(logTag,"createNotificationChannel");

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(logTag, "Yes VersionCode O");
            // IMPORTANCE_DEFAULT makes a sound but does not show a heads-up popup.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(channel_id, channel_name, importance);
            mChannel.setDescription(channel_description);

            // Register channel with system
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not duplicate it; the system keeps
            // the channel and may update its name and description.
            notificationManager.createNotificationChannel(mChannel);

        }

    }

    /**
     * The tag and id must match the pair used when posting; a null tag matches notifications
     * posted with a null tag.
     */
    public static void cancelNotification(String tag, int notifyId, Context context) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(tag, notifyId);

    }

    /**
     * The client field is set when the callback arrives and cleared on disconnect. Until the
     * callback runs, openUrl falls back to a plain VIEW intent.
     */
    public static void bindCustomTabsService(final Context context) {

        // The connection object holds the callbacks that write the shared static client.
        CustomTabsServiceConnection customTabsServiceConnection = new CustomTabsServiceConnection() {

            @Override
            public final void onCustomTabsServiceConnected( ComponentName name, CustomTabsClient customTabsClient ) {
                Log.d(UiHelper.logTag, "onCustomTabsServiceConnected");
                // The callback parameter shadows the static field, so the class name is needed to
                // assign the field.
                UiHelper.customTabsClient = customTabsClient;
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Log.e(UiHelper.logTag, "onServiceDisconnected");
                // No parameter shadows the field here, so this clears the static client and later
                // openUrl calls fall back to ACTION_VIEW.
                customTabsClient = null;
            }

        };

        // The returned boolean is ignored. If the package is missing or binding fails, no callback
        // arrives and the client stays null.
        CustomTabsClient.bindCustomTabsService( context, customTabsPackage, customTabsServiceConnection );

    }

    /**
     * Uses a custom tab only when a client is connected and the Chrome package still resolves the
     * service; otherwise it fires a generic VIEW intent.
     */
    public static void openUrl(String url, Activity activity) {
        // The custom-tab path is taken only when the client is connected and the package still
        // answers the service query.
        if( isCustomTabsAvailable( activity ) ) {

            openCustomTab(url, activity);

        } else {

            Intent viewIntent =	new Intent(Intent.ACTION_VIEW,
                    Uri.parse( url ) );

            // If no installed app handles the URI, startActivity throws ActivityNotFoundException.
            activity.startActivity(viewIntent);

        }

    }

    /**
     * Reads the static client, which isCustomTabsAvailable has just found non-null, for both the
     * warm-up and the launch.
     */
    private static void openCustomTab( String url, Context context ) {
        // Context.getColor(int) exists only from API 23 (M); older devices use the Resources form.
        int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.getColor( R.color.colorPrimary ) : context.getResources().getColor( R.color.colorPrimary );

        // The warm-up and mayLaunchUrl hint use one session, while the launch below builds a new
        // session through newSession.
        launchWithSession( customTabsClient, url );
        launchCustomTabWithColor( customTabsClient, url, color, context );
    }

    /**
     * Both the client and the package resolution must hold for a custom tab to be used.
     */
    private static boolean isCustomTabsAvailable( Context context ) {

        // With no connected client there is nothing to launch through, so the check ends here.
        if( customTabsClient == null ) {
            return false;
        }

        // This is the Custom Tabs service action; setPackage restricts the query to
        // customTabsPackage, so an empty result means that package is absent or offers no such
        // service.
        Intent serviceIntent = new Intent( "android.support.customtabs.action.CustomTabsService" );
        serviceIntent.setPackage( customTabsPackage );
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices( serviceIntent, 0 );

        return resolveInfos != null && !resolveInfos.isEmpty();
    }

    private static void launchWithSession( CustomTabsClient client, String url ) {
        // With a null client this call does nothing.
        if( client != null ) {
            // warmup takes a flags argument, and 0 is passed; it asks the browser process to start
            // ahead of the launch.
            client.warmup( 0 );
            CustomTabsSession customTabsSession = newSession( client );
            // mayLaunchUrl hints that this URL will open soon; null extras and a null list of
            // other likely URLs are passed.
            customTabsSession.mayLaunchUrl( Uri.parse( url ), null, null );
        }
    }

    /**
     * Each call creates a fresh session with an empty callback, so no navigation events are
     * observed.
     */
    private static CustomTabsSession newSession( CustomTabsClient client ) {
        return client.newSession( new CustomTabsCallback() { } );
    }

    /**
     * Styles the tab with the given toolbar color, the page title and the default share item
     * before opening it.
     */
    private static void launchCustomTabWithColor( CustomTabsClient client, String url, int color, Context context ) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder( newSession( client ) );
        builder.setToolbarColor( color );
        builder.setShowTitle( true );
        builder.addDefaultShareMenuItem();

        // launchUrl starts the custom tab activity from the given context.
        builder.build().launchUrl( context, Uri.parse( url ) );
    }

}
