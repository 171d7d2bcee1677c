/*
 * Loads one filter's task list page by page through the account service, parses each task and
 * hands the page to a callback on the calling thread. curPage and hasMore are the shared paging
 * state: a page advances curPage only on success, and any error, missing task array, empty
 * filtered page or exception sets hasMore to 0, after which nextPage just calls onFinish(null).
 */
package com.eltanex.manager;

import android.util.Log;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.data.task.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskManager implements ILoadingManager{

    /**
     * Paging stops after 200 pages even if the server keeps reporting more.
     */
    private static final int MAX_PAGE = 200;

    private static final String TAG = TaskManager.class.getSimpleName();
    private int hasMore = 1;
    public int curPage = 0;
    public int taskFilterType = Task.TASK_FILTER_AVAILABLE;

    public TaskManager(int filterType) {
        taskFilterType = filterType;
        curPage = 0;
    }


    public void loadTasks(IManagerTasksCallback callback) {
        try {
            LPResponse response = LPApplication.getInstance().getAccountService().loadTaskList(Task.TASK_FILTER_PARAM[taskFilterType], curPage);

            // The raw text is parsed again here; if it is null or not JSON, the exception path
            // below reports the internet-failure message.
            JSONObject jsResponse = new JSONObject(response.strServerResponse);

            int errno = jsResponse.optInt("errno");
            if (errno != LPResponse.OK) {
                hasMore = 0;
                callback.onException(new LPResponse(errno, response.strErr, response.strServerResponse));
            } else {
                JSONArray jsTasks = jsResponse.optJSONArray("tasks");
                if (jsTasks == null) {
                    hasMore = 0;

                    callback.onException(new LPResponse(LPResponse.UNKNOWN_ERROR, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                } else {
                    // An absent "more" value reads as 0 and ends paging.
                    hasMore = jsResponse.optInt("more");
                    final List<Task> tasks = new ArrayList<Task>();
                    int n = jsTasks.length();
                    for (int i = 0; i < n; i++) {
                        Task task = new Task();
                        task.updateTaskData(jsTasks.getJSONObject(i));

                        // New open-app tasks are hidden when the app is already installed
                        if ((task.type == Task.TASK_EXECUTION_TYPE_OPEN_AND_VOTE) || (task.status != Task.TASK_AVAILABLE_STATUS_NEW)
                                || (!LPApplication.getInstance().isPackageInstalled(task.appPackage)))
                            tasks.add(task);
                    }
                    // Filtering can empty a page, which also ends paging even when the server said
                    // more.
                    if (tasks.size() == 0)
                        hasMore = 0;

                    curPage++;
                    callback.onFinish(tasks);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);

            callback.onException(new LPResponse(LPResponse.UNKNOWN_ERROR, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
            hasMore = 0;
        }
    }

    @Override
    public boolean isNext() {
        return hasMore == 1 && curPage < MAX_PAGE;
    }

    @Override
    public void nextPage(IManagerTasksCallback callback) {
        // When no page can be loaded, the callback still gets onFinish, with null instead of a
        // list.
        if (!isNext())
            callback.onFinish(null);
        else
            loadTasks(callback);
    }

}
