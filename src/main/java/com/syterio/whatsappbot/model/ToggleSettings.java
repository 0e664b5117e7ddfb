/*
 * Plain holder for two on/off flags that both start enabled.
 */
package com.syterio.whatsappbot.model;

public class ToggleSettings {
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
}
