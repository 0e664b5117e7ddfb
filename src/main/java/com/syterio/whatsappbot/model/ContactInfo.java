package com.syterio.whatsappbot.model;

/**
 * Plain holder for contact details; every field may be null.
 */
public final class ContactInfo {
    public String avatarUrl;
    public String company;
    public String displayName;
    public String email;
    public String notes;
    public String phone;
}
