/*
 * Holds process-wide state as public static fields that other classes read and write directly,
 * with no synchronization. Limits, image size, notification channel identity and UPI payee fields
 * start from fixed defaults. profile is either loaded from stored preferences by the launcher
 * activity or filled with sample data by initProfile.
 */
package com.syterio.whatsappbot;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syterio.whatsappbot.model.ReplyTemplate;

/**
 * static config store
 */
public final class AppConfig {
    public static ImageLoader imageLoader;
    public static int replyLimit = 100;
    public static int ruleLimit = 100;
    public static String lastMessage = "";
    public static String websiteUrl = "https://website.example/";
    public static ReplyTemplate profile;
    public static int IMAGE_WIDTH = 200;
    public static int IMAGE_HEIGHT = 200;
    public static String supportEmail = "";
    public static String termsUrl = "";
    public static String upiPayeeVpa = "";
    public static String upiPayeeName = "";
    public static String upiPayeeMerchantCode = "";
    public static String upiPayAmount = "";

    public static String channelId = "replyfirst_common_channel";
    public static String channelName = "ReplyFirst Common Channel";
    public static String channelDescription = "We use this channel to show all notifications in ReplyFirst app";

    public static String lastSender = "";
    public static String lastText = "";
    public static String lastTitle = "";
    public static String lastPackage = "";

    // A mock profile
    public static void initProfile() {
        // Replaces any existing profile with a fixed sample one at index 1, so callers see a
        // non-null profile afterwards.
        profile = new ReplyTemplate();
        profile.index = 1;
        profile.label = "Test User";
    }
}
