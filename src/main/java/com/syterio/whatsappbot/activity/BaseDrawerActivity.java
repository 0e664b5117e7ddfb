/*
 * Gives the app's drawer screens a shared base. onCreate builds one blocking progress dialog. Each
 * onResume looks up the drawer views in the layout the subclass set, fills the drawer header from
 * AppConfig.profile, and shows or hides the settings entry based on the stored paid status. The
 * public handlers take the clicked View. Most of them flip the drawer through toggleDrawer and
 * then start another screen or an outside intent. Logout signs out of a cached Google account if
 * there is one, clears the stored user and rules, and replaces this screen with the login screen.
 */
package com.syterio.whatsappbot.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.syterio.whatsappbot.AppConfig;
import com.syterio.whatsappbot.BitmapLoadListener;
import com.syterio.whatsappbot.PreferencesStore;
import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.util.UiHelper;

/**
 * Subclasses must set their content view before onResume runs. If the drawer views are missing
 * from that layout, drawerLayout stays null and every toggleDrawer call does nothing.
 */
public class BaseDrawerActivity extends Activity {
    private static final String TAG = BaseDrawerActivity.class.getName();
    /**
     * These views are looked up in onResume rather than onCreate, so they are null until the first
     * resume.
     */
    protected LinearLayout slideContainer;
    protected DrawerLayout drawerLayout;
    protected LinearLayout slideMenu;
    /**
     * The dialog is created once per activity and is not cancelable, so only hideProgress removes
     * it.
     */
    protected ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initProgressDialog();
    }

    protected void onResume() {
        super.onResume();

        // The lookups are repeated on each resume. They run after the subclass has called
        // setContentView in its own onCreate.
        slideContainer = (LinearLayout) findViewById(R.id.slideMenuContainer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        slideMenu = (LinearLayout) findViewById(R.id.layoutSlider);

        // Screens whose layout lacks either the drawer or the slide menu skip the header and the
        // settings entry entirely.
        if (drawerLayout != null && slideMenu != null) {

            // AppConfig.profile must be set before any drawer screen resumes. Only the name
            // and picture fields are checked for null.
            if (AppConfig.profile.label != null) {
                // An empty or null label leaves the name text as the layout defines it.
                if (AppConfig.profile.label.compareTo("") != 0) {
                    ((TextView) findViewById(R.id.txtuserprofilename)).setText(AppConfig.profile.label);
                }
            }

            if (AppConfig.profile.profilePicUrl != null) {
                if (AppConfig.profile.profilePicUrl.compareTo("") != 0) {
                    // Caching in memory and on disk lets later resumes reuse the picture instead
                    // of loading it again.
                    DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

                    ImageView imageView = (ImageView) findViewById(R.id.imgslideprofile);
                    // The picture is requested at AppConfig.IMAGE_WIDTH by AppConfig.IMAGE_HEIGHT.
                    ImageSize imageSize = new ImageSize(AppConfig.IMAGE_WIDTH, AppConfig.IMAGE_HEIGHT);
                    // The listener holds the target ImageView and sets the bitmap on it once
                    // loading finishes.
                    BitmapLoadListener imageListener = new BitmapLoadListener(imageView) {
                        @Override
                        protected void onBitmapLoaded(Bitmap loadedImage) {
                            this.imageView.setImageBitmap(loadedImage);
                        }
                    };

                    String resizableImageUrl = AppConfig.profile.profilePicUrl;
                    // The load is asynchronous. The header picture appears only when the
                    // listener's onBitmapLoaded runs.
                    AppConfig.imageLoader.loadImage(resizableImageUrl, imageSize, defaultOptions, imageListener);
                }
            }

            PreferencesStore prefsStore = new PreferencesStore(this);
            View slideSettings = findViewById(R.id.slideSettings);
            if (slideSettings != null) {
                // A paid status of 0 hides the settings entry and 1 shows it. Any other value
                // leaves the visibility the layout gave it.
                if (prefsStore.getPaidStatus() == 0) {
                    slideSettings.setVisibility(View.GONE);
                } else if (prefsStore.getPaidStatus() == 1) {
                    slideSettings.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
    }

    /**
     * Posting through runOnUiThread lets worker threads call this. When it is called on the UI
     * thread, the runnable runs at once.
     */
    protected final void showProgress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog.show();
            }

        });
    }

    /**
     * This is the counterpart of showProgress and is posted the same way. Every path that shows
     * the dialog must reach this to close it.
     */
    protected final void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }

        });

    }

    /**
     * Builds a mailto URI whose subject is the URI-encoded app name and opens it with
     * ACTION_SENDTO. Any failure, such as no app handling the intent, is shown as a toast.
     */
    public void onSlideSupportClick(View view) {
        Log.d(TAG, "onSlideSupportClick");
        toggleDrawer();

        try {
            String message = "";
            message += ("mailto:" + "info@appmaker.example" + "?subject=" + Uri.encode(getString(R.string.app_name)));

            Intent email = new Intent(android.content.Intent.ACTION_SENDTO);
            email.setData(Uri.parse(message));
            startActivity(email);
        } catch (Exception ex) {
            UiHelper.showToast("Exception: " + ex.getMessage(), this);
        }

    }

    public void onSlideAboutClick(View view) {
        toggleDrawer();
        Intent aboutusActivity = new Intent(BaseDrawerActivity.this, AboutusActivity.class);
        startActivity(aboutusActivity);
    }

    /**
     * Tries the market: scheme first and falls back to the web store page when no activity can
     * handle it. Unlike the other drawer handlers, it leaves the drawer as it is.
     */
    public void onRateusClick(View view) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + "com.syterio.whatsappbot"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                    + "com.syterio.whatsappbot"));
            startActivity(intent);
        }
    }

    public void onSlideSimulatorClick(View view) {
        toggleDrawer();
        Intent simulatorActivity = new Intent(BaseDrawerActivity.this, SimulatorActivity.class);
        startActivity(simulatorActivity);
    }

    public void onSlideMessageClick(View view) {
        toggleDrawer();
        Intent directMessageActivity = new Intent(BaseDrawerActivity.this, DirectMessageActivity.class);
        startActivity(directMessageActivity);
    }

    public void onHowtToUseClick(View view) {
        toggleDrawer();
        Intent howtUseActivity = new Intent(BaseDrawerActivity.this, HowTouseActivity.class);
        startActivity(howtUseActivity);
    }

    public void onNotWorkingClick(View view) {
        toggleDrawer();
        Intent notWorkingActivity = new Intent(BaseDrawerActivity.this, NotWorkingActivity.class);
        startActivity(notWorkingActivity);
    }

    /**
     * Uses the same market-then-web fallback as onRateusClick, for another store listing.
     */
    public void onTryItNowClick(View view) {
        toggleDrawer();
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.grainstech.allinone"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.grainstech.allinone"));
            startActivity(intent);
        }
    }

    /**
     * Sends plain text with a subject through a chooser titled "Share Via". Any failure is shown
     * as a toast.
     */
    public void onSlideShareClick(View view) {
        Log.d(TAG, "onSlideShareClick");
        toggleDrawer();

        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            String shareSubject = "FirstReply";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);

            String shareMessage = "Check out FirstReply, I use it to reply my customers within a second and I highly recomment to you :)\n";
            shareMessage = shareMessage + "https://share.example/4Yif";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            String title = "Share Via";
            Intent chooser = Intent.createChooser(sharingIntent, title);
            startActivity(chooser);

        } catch (Exception ex) {
            UiHelper.showToast("Exception: " + ex.getMessage(), this);
        }

    }

    public void onSlideSettingsClick(View view) {
        Log.d(TAG, "onSlideSettingsClick");
        toggleDrawer();
        Intent settingsActivity = new Intent(BaseDrawerActivity.this, SettingsActivity.class);
        startActivity(settingsActivity);
    }

    /**
     * Sign-out happens only when a last signed-in account is cached. Its completion listener does
     * nothing, and logout() runs straight away without waiting for sign-out to finish. Exceptions
     * are only logged, so the local logout always happens.
     */
    public void onSlideLogoutClick(View view) {
        Log.d(TAG, "onSlideLogoutClick");
        toggleDrawer();

        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
                GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
                signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        }

        logout();
    }

    private void logout() {
        // Drawer screens read AppConfig.profile in onResume, so the login screen must set it again
        // before any of them resumes.
        AppConfig.profile = null;

        PreferencesStore prefStore = new PreferencesStore(getApplicationContext());
        // The stored user and the stored rule list are both cleared here.
        prefStore.setCurrentUser(null);
        prefStore.clearRules();

        // Finishing right after starting the login screen removes this screen from the back stack.
        runOnUiThread(new Runnable() {
            public void run() {
                Intent loginActivity = new Intent(BaseDrawerActivity.this, LoginActivity.class);
                startActivity(loginActivity);
                finish();
            }
        });

    }

    /**
     * The menu button only flips the drawer.
     */
    public void navMenuClick(View view) {
        Log.d(TAG, "navMenuClick");
        toggleDrawer();
    }

    public void screenBackClick(View view) {
        Log.d(TAG, "screenBackClick");
        finish();
    }

    /**
     * Closes slideMenu if it is open and opens it otherwise. It does nothing when the layout had
     * no drawer.
     */
    private void toggleDrawer() {
        Log.d(TAG, "toggleDrawer");
        if (this.drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(slideMenu)) {
                drawerLayout.closeDrawer(slideMenu);
            } else {
                drawerLayout.openDrawer(slideMenu);
            }

        }
    }

}
