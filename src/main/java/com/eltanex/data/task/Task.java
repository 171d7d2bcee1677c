/*
 * Task model filled from a server JSON object by updateTaskData, with attached pictures kept as
 * Photo entries. getTimeDiffAsString turns endTimestamp into a localized days-and-hours text,
 * using resource strings from the application instance and picking each word form from the number.
 * The filter, status, type and update-status constants name the integer and string codes the task
 * data uses, and TASK_FILTER_PARAM gives the string TaskManager passes for each filter index.
 */
package com.eltanex.data.task;

import android.content.Context;
import android.util.Log;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.Photo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Task implements Serializable {

    /**
     * Indexed by filter type: indexes 0, 1 and 2 give "new", "executing" and "done" for
     * TASK_FILTER_AVAILABLE, ON_EXECUTION and EXECUTED.
     */
    public static String TASK_FILTER_PARAM[] = {"new", "executing", "done"};

    public long id;

    public String title;
    public String description;
    public String appPackage;

    public String searchString;

    public int type;
    public int status;

    public float price;
    public String currency;

    public long endTimestamp;
    public String endTimeString;


    public String taskFailedComment;


    public static final int TASK_FILTER_AVAILABLE = 0;
    public static final int TASK_FILTER_ON_EXECUTION = 1;
    public static final int TASK_FILTER_EXECUTED = 2;
    public static final int TASK_FILTER_CONTROL = 3;

    public static final int TASK_ON_EXECUTION_STATUS_EXECUTING = 1;
    public static final int TASK_ON_EXECUTION_STATUS_CHECKING = 2;
    public static final int TASK_ON_EXECUTION_STATUS_PENDING = 3;
    public static final int TASK_ON_EXECUTION_STATUS_COMPLETED = 4;
    public static final int TASK_ON_EXECUTION_STATUS_CANCELED = 5;
    public static final int TASK_ON_EXECUTION_STATUS_FAILED = 6;
    public static final int TASK_ON_EXECUTION_STATUS_TIME_UP = 7;

    public static final int TASK_AVAILABLE_STATUS_NEW = 0;

    public static final int TASK_EXECUTION_TYPE_OPEN_APP = 0;
    public static final int TASK_EXECUTION_TYPE_OPEN_SEARCH = 1;
    public static final int TASK_EXECUTION_TYPE_OPEN_AND_VOTE = 2;

    public static final String TASK_UPDATE_STATUS_START = "start";
    public static final String TASK_UPDATE_STATUS_COMPLETE = "complete";
    public static final String TASK_UPDATE_STATUS_CANCEL = "cancel";

    private static final String TAG = Task.class.getSimpleName();
    public ArrayList<Photo> attachImagesList = new ArrayList<>();


    public Task() {

    }

    /**
     * Missing keys fall back to defaults: id -1, price -1, type, status and time_end 0, strings
     * empty. Attachments are appended without clearing attachImagesList, so calling this twice on
     * one object adds the photos again.
     */
    public synchronized void updateTaskData(JSONObject jsTask){
        synchronized (this){
        id = jsTask.optLong("task_id",-1);

        title = jsTask.optString("title", "");
        description = jsTask.optString("description", "");
        appPackage = jsTask.optString("app_id", "");

        searchString = jsTask.optString("search_str", "");

        type = jsTask.optInt("task_type", 0);
        status = jsTask.optInt("status", 0);

        price = (float) jsTask.optDouble("price", -1);
        currency = jsTask.optString("currency", "");

        endTimestamp = jsTask.optLong("time_end", 0);
        endTimeString = jsTask.optString("time_end_str", "");

        taskFailedComment = jsTask.optString("system_comment", "");

        // Any exception while reading attachments is swallowed; photos added before the failing
        // element stay, and the scalar fields above are already set.
        try {
            JSONArray attachArray = jsTask.optJSONArray("attach");
            if (attachArray != null)
                for (int i = 0; i < attachArray.length(); i++) {
                    JSONObject obj = attachArray.getJSONObject(i);
                    String attachType = obj.optString("type");
                    String url = obj.optString("url");
                    String descr = obj.optString("description", "");

                    Log.v("TEST", " type:" + attachType + " url:" + url+" descr:"+descr);

                    // Only the type "icon" gives PHOTO_TYPE_ICON; any other or missing type
                    // becomes PHOTO_TYPE_IMAGE.
                    attachImagesList.add(new Photo(url, attachType.equals("icon") ? Photo.PHOTO_TYPE_ICON : Photo.PHOTO_TYPE_IMAGE, descr));
                }
        } catch (Exception e) {
        }
        }
    }

    public String getTimeDiffAsString(long currentTs) {
        // A currentTs of 0 means now; both values are in seconds, so the milliseconds are divided
        // by 1000.
        if (currentTs == 0)
            currentTs = System.currentTimeMillis() / 1000;
        long diff = endTimestamp - currentTs;

        Log.v("TEST", "endTimestamp:" + endTimestamp+" currentTime:"+currentTs);

        if (diff < 0)
            return "";

        Log.v("TEST", "diff:"+diff);

        // For diff 90000: days = 1 and hours = (90000 - 86400) / 3600 = 1; minutes is only checked
        // for being positive below.
        long days = diff / 3600 / 24;
        long hours = (diff - days * 24 * 3600) / 3600;
        long minutes = (diff - hours * 60) / 60;

        // Needs the application instance to exist, since the word forms are read from its
        // resources.
        Context ctx = LPApplication.getInstance();

        String strResultHours = "";
        String strResultDays = "";

        // The unit's word form depends on the number in front of it
        if (days == 1 || days == 21 || days == 31)
            strResultDays = ctx.getResources().getString(R.string.str_one_day);
        else if ((days > 1 && days < 5) || (days > 21 && days < 25))
            strResultDays = ctx.getResources().getString(R.string.str_days);
        else if (days != 0)
            strResultDays = ctx.getResources().getString(R.string.str_days_many);

         // Hours 1 and 21 take the singular form, 2 to 4 and above 21 the few form, other nonzero
         // hours the many form; with zero hours and zero days, any positive minutes give the
         // less-than-an-hour text.
         if (hours == 1 || hours == 21)
            strResultHours = ctx.getResources().getString(R.string.str_one_hour);
        else if (hours > 1 && hours < 5 || hours > 21)
            strResultHours = ctx.getResources().getString(R.string.str_hours);
        else if (hours != 0)
            strResultHours = ctx.getResources().getString(R.string.str_hours_many);
        else if (minutes > 0 && strResultDays.isEmpty())
            strResultHours = ctx.getResources().getString(R.string.str_less_hour);

        // Example: 90000 seconds gives "1 <one day> 1 <one hour>"; when only the less-than-an-hour
        // text applies, no number precedes it and the result starts with a space.
        return (strResultDays.isEmpty() ? "" : days + " " + strResultDays + " ") + (strResultHours.isEmpty() ? "" : (hours != 0 ? hours : "") + " " + strResultHours);
    }

}
