/*
 * Wraps the bot backend's HTTP endpoints as static calls. Each call builds a URL, either posts
 * form fields or issues a GET through HttpClient, logs the raw body and parses it into a
 * JSONObject. The calls share no state. Only login checks the server's status field; the other
 * methods return the parsed reply and leave that check to the caller. Rule calls identify the user
 * by a user_id query parameter and the rule by its rowId.
 */
package com.syterio.whatsappbot;

import android.util.Log;

import com.syterio.whatsappbot.model.ContactInfo;
import com.syterio.whatsappbot.model.SearchFilter;
import com.syterio.whatsappbot.security.HttpClient;

import java.util.Hashtable;

import org.json.JSONObject;

public class ApiClient {
	private static final String TAG=ApiClient.class.getName();

    /**
     * Sends the contact's profile to the login endpoint and returns the parsed reply. When status
     * is anything but 200 it throws an Exception carrying the server's msg, so a reply of status
     * 403 with msg "blocked" surfaces as an Exception with message "blocked".
     */
    public static JSONObject login(ContactInfo u) throws Exception {
        Log.d(TAG, "signup");

        String api = "https://chatbot-backend.example/chatbotappwa/api/login.php";
        Log.d(TAG,api);

        // make params
        Hashtable<String, String> data = new Hashtable<String, String>();
        //@@name,email,phone,profile_pic_url,signup_type
        data.put("name",u.name);
        // Hashtable.put throws NullPointerException for a null value, so a ContactInfo with any of
        // these fields null fails here before any request is made.
        data.put("email",u.email);
        data.put("phone",u.phone);
        data.put("profile_pic_url",u.profilePicUrl);
        data.put("signup_type",u.signupType);

        //make api call
        HttpClient httpClient=new HttpClient();
        String body = httpClient.post(api, data);
        Log.d(TAG,"body: "+body);
        // JSONObject throws JSONException if the body is not JSON. getInt below throws if status
        // is missing or not numeric.
        JSONObject res = new JSONObject(body);
        if(res.getInt("status") != 200){
            throw new Exception(res.getString("msg"));
        }
        return res;
    }

    /**
     * Sends a token for the user identified by phone, which goes out as user_id. The reply is
     * returned without a status check.
     */
    public static JSONObject saveToken(String phone, String token) throws Exception {
        Log.d(TAG, "saveToken");

        String api = "https://chatbot-backend.example/chatbotappwa/api/save_token.php";
        Log.d(TAG,api);

        // make params
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("user_id",phone);
        data.put("token",token);

        //make api call
        HttpClient httpClient=new HttpClient();
        String body = httpClient.post(api, data);
        Log.d(TAG,"body: "+body);
        JSONObject res = new JSONObject(body);
        return res;
    }

    /**
     * Sends a rule to the server, with the user in the query string and the rule in the form body.
     * rowId goes as its decimal string, so 12 becomes "12". keyword, label, matchMode and scope
     * are sent under the server's names incoming, reply, message_match and sender.
     */
    public static JSONObject saveRule(SearchFilter f, String uid) throws Exception {
        Log.d(TAG, "saveRule");

        String api = "https://chatbot-backend.example/chatbotappwa/api/save_rule.php?user_id=" + HttpClient.urlEncode(uid);
        Log.d(TAG,api);

        // make params
        Hashtable<String, String> data = new Hashtable<String, String>();
        //@@id,incoming,reply,message_match,sender
        data.put("id", f.rowId +"");
        // A null keyword, label, matchMode or scope throws NullPointerException from
        // Hashtable.put.
        data.put("incoming",f.keyword);
        data.put("reply",f.label);
        data.put("message_match",f.matchMode);
        data.put("sender",f.scope);

        //make api call
        HttpClient httpClient=new HttpClient();
        String body = httpClient.post(api, data);
        Log.d(TAG,"body: "+body);
        JSONObject res = new JSONObject(body);
        return res;
    }

    /**
     * Deletes the server copy of a rule. Only rowId is sent, so the other fields of f are not
     * read.
     */
    public static JSONObject deleteRule(SearchFilter f, String uid) throws Exception {
        Log.d(TAG, "deleteRule");

        String api = "https://chatbot-backend.example/chatbotappwa/api/delete_rule.php?user_id=" + HttpClient.urlEncode(uid);
        Log.d(TAG,api);

        // make params
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("id", f.rowId +"");

        //make api call
        HttpClient httpClient=new HttpClient();
        String body = httpClient.post(api, data);
        Log.d(TAG,"body: "+body);
        JSONObject res = new JSONObject(body);
        return res;
    }

    /**
     * Fetches templates with a GET. limit is turned into a string and URL-encoded into the query,
     * so 20 gives a query ending in user_id=20.
     */
    public static JSONObject getTemplates(int limit) throws Exception {
        Log.d(TAG, "getTemplates");
        String api = "https://chatbot-backend.example/chatbotappwa/api/get_templates.php?user_id=" + HttpClient.urlEncode(String.valueOf(limit));
        Log.d(TAG,api);

        //make api call
        String body = HttpClient.get(api);
        Log.d(TAG,"body: "+body);
        JSONObject res = new JSONObject(body);
        return res;
    }

    /**
     * Fetches the backend configuration with a plain GET and no parameters.
     */
    public static JSONObject getBackConfig() throws Exception {
        Log.d(TAG, "getBackConfig");
        String api = "https://chatbot-backend.example/chatbotappwa/api/get_back_config.php";
        Log.d(TAG,api);

        //make api call
        String body = HttpClient.get(api);
        Log.d(TAG,"body: "+body);
        JSONObject res = new JSONObject(body);
        return res;
    }

}
