/*
 * Keeps the cookies of this java.net cookie handler in SharedPreferences so that they survive
 * restarts. After each response, put lets the base class store the cookies and then writes the
 * whole cookie store as one preference string. Before each request, get loads that string back
 * into the store under the base API URI. The string is a semicolon-separated list of bracketed
 * "key: value" attributes, written by saveCookieToPersistStorage and read by parseCookie. The
 * session cookie is tracked in prevSession, currSession and a timestamp, so that a save carrying
 * the previous session value within ten minutes of a change is skipped.
 */
package com.eltanex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.eltanex.app.LPApplication;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class LPCookieManager extends CookieManager {

    /**
     * Time in ms when currSession last changed; 0 means no change has been recorded since start or
     * the last clear.
     */
    private long lastSessionUpdate;
    /**
     * COOKIE_PREF names the preferences file and COOKIE_PARAM the single key inside it that holds
     * the serialized cookie store.
     */
    public static final String COOKIE_PREF = "Cookie";
    public static final String COOKIE_PARAM = "Cookie";
    public static final String SESSION_PARAM_NAME = "PHPSESSID";
    private static LPCookieManager instance;
    private static final String TAG = "COOKIE";
    /**
     * The session value replaced by the latest change; a cookie carrying it again is blocked from
     * saving for ten minutes after lastSessionUpdate.
     */
    public String prevSession = null;
    public String currSession = null;

    private LPCookieManager() {
    }

    /**
     * Creates the single instance lazily; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized LPCookieManager getInstance() {
        if (instance == null) {
            instance = new LPCookieManager();
        }
        return instance;
    }

    /**
     * Adds every stored cookie under BASE_SERVER_API_URL, whatever domain the cookie holds. If
     * building the URI or parsing throws, nothing is added and the call returns silently.
     */
    public synchronized void setupCookieFromPersistStorage() {
        SharedPreferences pref = LPApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        String param = pref.getString(COOKIE_PARAM, null);
        Log.v(TAG, "setupCookieFromPersistStorage");
        if (param != null) {
            try {
                URI uri = new URI(LPApplication.BASE_SERVER_API_URL);
                ArrayList<HttpCookie> parsedCookie = parseCookie(param);
                for (HttpCookie cookie : parsedCookie) {
                    // CookieStore.add replaces an existing matching cookie, so repeated reloads
                    // overwrite in-memory values with the persisted ones instead of duplicating
                    // them.
                    getCookieStore().add(uri, cookie);
                }
            } catch (Exception e) {
            }
        } else {
            Log.i(TAG, "no cookie to set");
        }
    }

    @Override
    public synchronized void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // The base class stores the response cookies first, so the save below already includes
        // them.
        super.put(uri, responseHeaders);
        saveCookieToPersistStorage();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // Runs on every request, so persisted values replace same-named in-memory cookies before
        // the base class builds the headers.
        setupCookieFromPersistStorage();
        return super.get(uri, requestHeaders);
    }

    public synchronized void saveCookieToPersistStorage() {
        String newCookies = "";
        for (HttpCookie cookie : getCookieStore().getCookies()) {
            // Domains with a dot after the first character get a leading dot, e.g. "example.com"
            // becomes ".example.com"; ".example.com" has indexOf 0 and stays as it is. This
            // changes the cookie held in the store.
            if (cookie.getDomain().indexOf(".") > 0) {
                cookie.setDomain("." + cookie.getDomain());
            }
            Log.v("TEST", "saveCookieToPersistStorage:" + cookie.getName() + " - " + cookie.getDomain() + " " + cookie.getPath());
            if (cookie.getName().equals(SESSION_PARAM_NAME)) {
                // a recently changed session is not overwritten by the previous value for 10 minutes
                if (lastSessionUpdate != 0 && cookie.getValue().equals(prevSession) && lastSessionUpdate + 10 * 60 * 1000 > System.currentTimeMillis()) {
                    Log.v(TAG, "Ignore session save for " + (lastSessionUpdate + 10 * 60 * 1000 - System.currentTimeMillis()) / 1000 + " sec.");
                    return;
                } else {
                    // Only a real change shifts the values and restarts the window; saving the
                    // same session again leaves the timestamp alone.
                    if (!cookie.getValue().equals(currSession)) {
                        prevSession = currSession;
                        lastSessionUpdate = System.currentTimeMillis();
                        currSession = cookie.getValue();
                        Log.v(TAG, "Set new session value");
                    }
                }
            }
            // Each entry ends with ";", the separator parseCookie splits on; max-age is written by
            // its string form and parsed back as a long.
            newCookies += "[version: " + cookie.getVersion() + "][name: " + cookie.getName() + "][value: " + cookie.getValue() + "][domain: " + cookie.getDomain() + "][path: " + cookie.getPath() + "][max-age: " + cookie.getMaxAge() + "];";
        }
        SharedPreferences pref = LPApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        // commit writes synchronously and replaces the whole previous string, so cookies gone from
        // the store also disappear from storage.
        pref.edit().putString(COOKIE_PARAM, newCookies).commit();
        Log.v(TAG, "NEW COOKIES saved");
    }

    /**
     * Cancels pending account-service requests, then empties the whole preferences file and the
     * in-memory store and resets the session tracking; prevSession is kept.
     */
    public synchronized void clearCookiesFromClientsAndPref() {
        Log.v(TAG, "COOKIE IS CLEARED!!");
        LPApplication.getInstance().getAccountService().cancelAllHttpRequests();
        SharedPreferences pref = LPApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
        getCookieStore().removeAll();
        lastSessionUpdate = 0;
        currSession = null;
    }

    /**
     * Example: "[name: PHPSESSID][value: abc][max-age: 3600];" gives cookie PHPSESSID=abc with max
     * age 3600. Entries without a name are skipped, and null input gives an empty list. A group
     * lacking ": " throws ArrayIndexOutOfBoundsException; a non-numeric version or max-age throws
     * NumberFormatException.
     */
    public ArrayList<HttpCookie> parseCookie(String cookie) {
        ArrayList<HttpCookie> cookiesArray = new ArrayList<HttpCookie>();
        if (cookie != null) {
            String[] cookiesString = TextUtils.split(cookie, ";");
            for (int i = 0; i < cookiesString.length; i++) {
                Pattern p = Pattern.compile("\\[(.*?)\\]");
                Matcher m = p.matcher(cookiesString[i]);
                HashMap<String, String> attrMap = new HashMap<String, String>(6);
                while (m.find()) {
                    String[] attr = m.group(1).split(": ", 2);
                    attrMap.put(attr[0], attr[1]);
                }
                if (attrMap.get("name") != null) {
                    HttpCookie tmpCookie = new HttpCookie(attrMap.get("name"), attrMap.get("value"));
                    if (attrMap.get("version") != null) {
                        tmpCookie.setVersion(Integer.parseInt(attrMap.get("version")));
                    }
                    if (attrMap.get("domain") != null) {
                        tmpCookie.setDomain(attrMap.get("domain"));
                    }
                    if (attrMap.get("path") != null) {
                        tmpCookie.setPath(attrMap.get("path"));
                    }
                    if (attrMap.get("max-age") != null && !attrMap.get("max-age").equals("null")) {
                        tmpCookie.setMaxAge(Long.parseLong(attrMap.get("max-age")));
                    }
                    cookiesArray.add(tmpCookie);
                }
            }
        }
        return cookiesArray;
    }

    /**
     * The format argument is not used; parses "expiry" with HttpClient DateUtils' default patterns
     * and returns null for a null map, a missing key or unparseable text.
     */
    public Date parseDate(String format, HashMap<String, String> attrMap) {
        Date date = null;
        if (attrMap != null && attrMap.containsKey("expiry")) {
            try {
                date = DateUtils.parseDate(attrMap.get("expiry"));
            } catch (DateParseException e) {
                //do nothing
            }
        }
        return date;
    }

    /**
     * Reads the persisted string rather than the in-memory store and returns the first cookie
     * whose name matches, or null.
     */
    public HttpCookie getCookieFromStorage(String name) {
        SharedPreferences pref = LPApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        String param = pref.getString(COOKIE_PARAM, null);
        for (HttpCookie cookie : parseCookie(param)) {
            if (cookie.getName().equals(name)) return cookie;
        }
        return null;
    }

    /**
     * Searches the in-memory store; any exception, such as a null name, is logged and gives null.
     */
    public HttpCookie getCookie(String name) {
        try {
            for (HttpCookie cookie : getCookieStore().getCookies()) {
                if (name.equals(cookie.getName())) return cookie;
            }
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
        return null;
    }

    public long getLastSessionUpdate() {
        return lastSessionUpdate;
    }
}
