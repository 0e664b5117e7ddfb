/*
 * Serializable plain data holder with six public fields; repeatCount starts at 1, while sequence
 * starts at 0 and the String fields start null.
 */
package com.syterio.whatsappbot.model;

import java.io.Serializable;

public final class MessageRecord implements Serializable {

    public String body;
    public int repeatCount = 1;
    public int sequence;
    public String sender;
    public String target;
    public String title;

}
