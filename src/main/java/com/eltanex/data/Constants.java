/*
 * Fixed string keys grouped by use: search filters (location, map, purpose, age range and
 * similar), the user's phone number, push statistics and notification storage, and GCM
 * registration values. The class has no behaviour of its own, and as keys it is the string values
 * that count, not the constant names, so a value such as "bage" must stay as written even though
 * its constant reads differently.
 */
package com.eltanex.data;

public class Constants {

    public static final String PREF_SEARCH_NAME = "searchData";
    public static final String PREF_SEARCH_COUNTRY_ID = "countryID";
    public static final String PREF_SEARCH_COUNTRY_NAME = "countryName";
    public static final String PREF_SEARCH_REGION_ID = "regionID";
    public static final String PREF_SEARCH_REGION_NAME = "regionName";
    public static final String PREF_SEARCH_CITY_ID = "citiID";
    public static final String PREF_SEARCH_CITY_NAME = "citiName";

    public static final String PREF_SEARCH_GMAP_ID = "gmapID";
    public static final String PREF_SEARCH_GMAP_TITLE = "gmapTitle";

    public static final String PREF_SEARCH_PURP = "searchPurp";
    public static final String PREF_SEARCH_NEAR = "searchNear";
    public static final String PREF_SEARCH_WHO = "searchWho";
    public static final String PREF_SEARCH_ONLINE = "searchOnline";
    /**
     * Start and finish age use the short values "bage" and "tage".
     */
    public static final String PREF_SEARCH_START_AGE = "bage";
    public static final String PREF_SEARCH_FINISH_AGE = "tage";

    public static final String PREF_USER_PHONE_NUMBER = "phoneNumber";

    public static final String PREF_PUSH_STATISTICS_QUEUE = "push_statistics_queue";
    public static final String PREF_NOTIFICATIONS = "notificationsstore";
    public static final String PREF_LAST_NOTIFICATION_TIMESTAMP = "lastNotificationTimestamp";

    public static final String GCM_REGISTRATION_COMPLETE = "registrationComplete";
    public static final String GCM_TOKEN = "gcm_token";
}
