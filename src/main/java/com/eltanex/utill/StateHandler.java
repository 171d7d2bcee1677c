/*
 * Defers work while no Activity is attached. run and runOnUiThread execute at once when an
 * activity is set and otherwise queue the Runnable. resume attaches the activity and drains both
 * queues in FIFO order, and pause detaches it.
 */
package com.eltanex.utill;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StateHandler{
    private final List<Runnable> queueBuffer = Collections.synchronizedList(new ArrayList<Runnable>());
    private final List<Runnable> queueBufferUI = Collections.synchronizedList(new ArrayList<Runnable>());
    private Activity activity;

    public final synchronized void resume(Activity act){
        activity = act;
        // Plain runnables run first, then the UI ones; both run on the thread calling resume, not
        // through Activity.runOnUiThread. The lock is reentrant and the activity is already set,
        // so a runnable that calls run here executes at once instead of queueing.
        while(queueBuffer.size()>0){
            final Runnable action = queueBuffer.get(0);
            queueBuffer.remove(0);
            action.run();
        }
        while(queueBufferUI.size()>0){
            final Runnable action = queueBufferUI.get(0);
            queueBufferUI.remove(0);
            action.run();
        }
    }

    public final synchronized void pause(){
        activity = null;
    }

    public final synchronized void run(Runnable runnable){
        if(activity == null) queueBuffer.add(runnable);
        else runnable.run();
    }

    public final synchronized void runOnUiThread(Runnable runnable){
        if(activity == null) queueBufferUI.add(runnable);
        else activity.runOnUiThread(runnable);
    }
}
