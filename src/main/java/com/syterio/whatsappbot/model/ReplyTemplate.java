/*
 * Plain data holder whose note starts as an empty string, while the other fields start null or 0.
 */
package com.syterio.whatsappbot.model;

public class ReplyTemplate {
    public String note = "";
    public String value;
    public String label;
    public int index;
    public String email;
    public String profilePicUrl;

}
