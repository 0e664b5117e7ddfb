/*
 * Plain data holder with six public String fields, all starting as null, and no behavior of its
 * own.
 */
package com.syterio.whatsappbot.model;

public final class ContactInfo {
    public String signupType;
    public String profilePicUrl;
    public String userId;
    public String email;
    public String phone;
    public String name;
}
