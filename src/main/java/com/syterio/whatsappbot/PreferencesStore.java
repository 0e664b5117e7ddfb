/*
 * Keeps the app's persisted state in the default SharedPreferences. Flags and counters are stored
 * as primitives, and the current user, settings and rule list as Gson JSON strings. Every setter
 * writes with commit, so the value is on disk before it returns. Rule edits read the whole list,
 * change it in memory and write it all back, matching entries by rowId.
 */
package com.syterio.whatsappbot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syterio.whatsappbot.model.ReplyTemplate;
import com.syterio.whatsappbot.model.SearchFilter;
import com.syterio.whatsappbot.model.ToggleSettings;

import java.util.List;
import java.util.Vector;

public class PreferencesStore {
	private SharedPreferences prefs;
	private Context context;
	
	private static final String TAG=PreferencesStore.class.getName();

    public PreferencesStore(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d(TAG,"Got prefs");
        this.context = context;
    }
    
    /**
     * Returns true only on the first call ever. A missing key defaults to true and every call sets
     * it to false, so all later calls return false.
     */
    public final boolean checkFirstTimeOpen(){
    	
    	boolean firstTime=getBoolean("app_first_time_open", true);
        setBoolean("app_first_time_open", false);
        
        return firstTime;
    }
	
	private void setBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }
	
	private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
	
	private void setString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
	
	/**
	 * Returns null for a missing key, which the JSON getters use to tell "never saved" apart from
	 * a stored value.
	 */
	private String getString(String key) {
        return prefs.getString(key, null);
    }
	
	private void setInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }
	
	/**
	 * A missing key reads as 0, so getLoginBlocked and getPaidStatus return 0 until set.
	 */
	private int getInt(String key) {
        return prefs.getInt(key, 0);
    }

	public final ReplyTemplate getCurrentUser() {
    	Gson gson = new Gson();
    	String str = getString("current_user");
    	if(str==null)
    		return null;
    	ReplyTemplate t = gson.fromJson(str, ReplyTemplate.class);
    	return t;
    }
    
    public final void setCurrentUser(ReplyTemplate u) {
    	Gson gson = new Gson();
    	String str = gson.toJson(u);
    	setString("current_user", str);
    }

    /**
     * On first use, creates a default ToggleSettings and saves it, so later calls deserialise the
     * stored copy instead of building a new default.
     */
    public final ToggleSettings getSettings() {
        Gson gson = new Gson();
        String str = getString("current_settings");
        if(str==null)
        {
            ToggleSettings toggleSetting=new ToggleSettings();
            setSettings(toggleSetting);
            return toggleSetting;
        }
        ToggleSettings t = gson.fromJson(str, ToggleSettings.class);
        return t;
    }

    public final void setSettings(ToggleSettings u) {
        Gson gson = new Gson();
        String str = gson.toJson(u);
        setString("current_settings", str);
    }

    public final int getLoginBlocked() {
    	return getInt("login_blocked");
    }
    
    public final void resetLoginBlocked() {
    	setInt("login_blocked", 0);
    }

    public final boolean isBotActive() {
        return getBoolean("bot_status", false);
    }

    public final void setBotStatus(boolean b) {
    	setBoolean("bot_status", b);
    }

    /**
     * The TypeToken keeps the element type. With a plain List.class Gson would not build
     * SearchFilter objects. Returns an empty Vector when nothing is stored.
     */
    public final List<SearchFilter> getRules() {
    	Gson gson = new Gson();
    	
    	String str = getString("configured_rules");
    	if(str==null)
    		return new Vector<SearchFilter>();
    	
    	TypeToken<List<SearchFilter>> token = new TypeToken<List<SearchFilter>>() {};
    	return gson.fromJson(str, token.getType());
    }
    
    /**
     * Gson writes a null list as "null", which getRules reads back as null; updateRule and
     * deleteRule guard for that.
     */
    public final void setRules(List<SearchFilter> o) {
    	Gson gson = new Gson();
    	String str = gson.toJson(o);
    	setString("configured_rules", str);
    }
    
    /**
     * Replaces the first stored rule with the same rowId. If none matches, the list is saved back
     * unchanged and the rule is not added. With stored ids [3,7], a rule with id 7 replaces the
     * second entry.
     */
    public final void updateRule(SearchFilter rule)
    {
    	List<SearchFilter> old = getRules();
    	if(old==null)
    		old = new Vector<SearchFilter>();
    	
    	for(int i=0; i<old.size(); i++)
    	{
    		SearchFilter f = old.get(i);
    		if(f.rowId == rule.rowId)
    		{
    			old.set(i, rule);
    			break;
    		}
    	}
    	
    	setRules(old);
    }
    
    /**
     * Removes only the first stored rule whose rowId matches, so later duplicates remain: [3,7,7]
     * minus 7 leaves [3,7].
     */
    public final void deleteRule(SearchFilter rule)
    {
    	List<SearchFilter> old = getRules();
    	if(old==null)
    		old = new Vector<SearchFilter>();
    	
    	for(int i=0; i<old.size(); i++)
    	{
    		SearchFilter f = old.get(i);
    		if(f.rowId == rule.rowId)
    		{
    			old.remove(i);
    			break;
    		}
    	}
    	
    	setRules(old);
    }
    
    public final void clearRules(){
    	// Putting null for a key removes it from SharedPreferences, so getRules then returns an
    	// empty list.
    	setString("configured_rules", null);
    }
    
    public final String getSignature(){
    	return getString("signature");
    }
    public final void setSignature(String str){
    	setString("signature", str);
    }
    
    /**
     * Defaults to true, so a signature is appended until this is turned off.
     */
    public final boolean isAppendSignature()
    {
    	return getBoolean("append_signature", true);
    }
    
    public final void setAppendSignature(boolean a)
    {
    	setBoolean("append_signature", a);
    }

    public final int getPaidStatus() {
        return getInt("paid_status");
    }

    public final void setPaidStatus(int paid_status) {
        setInt("paid_status", paid_status);
    }
}
