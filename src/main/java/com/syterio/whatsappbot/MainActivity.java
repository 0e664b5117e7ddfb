/*
 * Launcher activity that prepares app-wide services and then immediately hands off to another
 * screen. onCreate creates the shared notification channel, puts the configured ImageLoader
 * singleton into AppConfig, binds the custom tabs service and toggles the NotificationReceiver
 * component before routing. With useHomeScreen set it loads a mock profile and opens HomeActivity;
 * otherwise it reads the stored user, clears it if a forced reset is flagged, and opens
 * HomeActivity or LoginActivity. Every route calls finish, so this activity does not stay on the
 * back stack.
 */
package com.syterio.whatsappbot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.syterio.whatsappbot.activity.HomeActivity;
import com.syterio.whatsappbot.activity.LoginActivity;
import com.syterio.whatsappbot.util.UiHelper;

public class MainActivity extends Activity {
    private static final String logTag = MainActivity.class.getName();
    /**
     * Never changed after this line, so routeToStartScreen always takes the stored-profile path;
     * setting it to true skips login and uses the mock profile.
     */
    private boolean useHomeScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Create the common notification channel
        try {
            Log.d(logTag, "Creating channel: " + AppConfig.channelId);
            // Any failure is logged and swallowed so startup continues without the channel.
            UiHelper.createNotificationChannel(AppConfig.channelId, AppConfig.channelName,
                    AppConfig.channelDescription, getApplicationContext());
        } catch (Exception e) {
            Log.e(logTag, "Exception: " + e.getMessage());
        }

        // Runs before routing so AppConfig.imageLoader is set by the time the next screen starts.
        setupImageLoader();

        UiHelper.bindCustomTabsService(getApplicationContext());

        toggleNotificationReceiver();
        routeToStartScreen();
    }

    /**
     * Disable and re-enable the NotificationReceiver component
     */
    private void toggleNotificationReceiver() {
        final PackageManager pm = this.getPackageManager();
        // Switching the listener component off and then on, with DONT_KILL_APP so this process
        // survives, makes the system see the notification listener enabled afresh.
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Check if profile is filled or not OR should we open demo screen ?
     */
    private void routeToStartScreen() {
        if (useHomeScreen) {
            openHome();
            return;
        }
        final PreferencesStore store = new PreferencesStore(getApplicationContext());
        AppConfig.profile = store.getCurrentUser();

        // a user is stored
        if (AppConfig.profile != null) {
            // app is blocked for force reset
            if (store.getLoginBlocked() == 1) {
                // A blocked flag of 1 forces a logout: the in-memory profile and the stored user
                // are both cleared, and the flag is reset so the next launch is not blocked again.
                AppConfig.profile = null;
                store.setCurrentUser(null);
                store.resetLoginBlocked();
            }
        }

        // Checked again because the block handling above may have set the profile to null.
        if (AppConfig.profile != null) {
            startActivity(new Intent(MainActivity.this, HomeActivity.class));
            finish();
        } else {
            // unauthenticated, start login process
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Show home screen with a mock profile
     */
    private void openHome() {
        AppConfig.initProfile();
        startActivity(new Intent(MainActivity.this, HomeActivity.class));
        finish();
    }

    /**
     * Configure the image loader
     *
     * @param context
     */
    private static void configureImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY is 5, so loader threads run at priority 3, below normal.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes, a 50 MB disk cache.
        config.diskCacheSize(50 * 1024 * 1024);
        // LIFO loads the most recently requested images first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        // Depends on setupImageLoader having assigned AppConfig.imageLoader before this call.
        AppConfig.imageLoader.init(config.build());
    }

    /**
     * Image loader
     */
    private void setupImageLoader() {
        try {
            AppConfig.imageLoader = ImageLoader.getInstance();

            // Configure ImageLoader
            configureImageLoader(getApplicationContext());
        } catch (Exception ex) {
            Log.e(logTag, "Exception in uilinit: " + ex.getMessage());
            // Configuration errors are shown to the user as a toast and startup continues.
            UiHelper.showToast("Exception in uilinit: " + ex.getMessage(), MainActivity.this);
        }
    }
}
