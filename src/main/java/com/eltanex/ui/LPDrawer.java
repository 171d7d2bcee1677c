/*
 * Navigation drawer layout whose back key closes an open start drawer. When the supplied
 * activity's fragment back stack is empty, it leaves the drawer open and reports the key as
 * unhandled. The activity, content frame and drawer list are passed in through setters after
 * construction. adjustForStatusBarHiding only records the state in a static application flag.
 */
package com.eltanex.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.eltanex.app.LPApplication;

public class LPDrawer extends DrawerLayout
{

    private static final String TAG = "LPDrawer";

    private FrameLayout frame;
    private ListView drawer;
    private int top;
    
    private FragmentActivity activity;

    public LPDrawer(Context context)
    {
        super(context);
    }

    public LPDrawer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LPDrawer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean retVal = false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // The back key is acted on only while the start drawer is open; when it is closed,
                // the method returns false without calling the superclass.
                if (isDrawerOpen(Gravity.START))
                {
                    // Without an activity, the back-stack check is skipped and an open drawer
                    // always closes.
                    if (this.activity != null) {
                        
                        FragmentManager manager = activity.getSupportFragmentManager();
                        // With nothing on the back stack, the drawer stays open and false reports
                        // the key as not handled.
                        if (manager.getBackStackEntryCount() == 0)
                        {
                            retVal = false;
                            break;
                        }
                    }
                    
                    closeDrawer(Gravity.START);
                    retVal = true;
                }
                break;
            default:
                retVal = super.onKeyUp(keyCode, event);
        }

        return retVal;
    }

    public void setActivity (FragmentActivity fragmentActivity)
    {
        this.activity = fragmentActivity;
    }
    
    public void setFrame(FrameLayout frameLayout)
    {
        this.frame = frameLayout;
    }

    public void setDrawer(ListView listView)
    {
        this.drawer = listView;
        // Captures the list's top padding at the time it is set.
        this.top = listView.getPaddingTop();
    }

    public void adjustForStatusBarHiding(boolean isInHiddenState)
    {
        LPApplication.isStatusBarInHiddenState = isInHiddenState;
    }

    public void adjustForScreenResize()
    {
        
    }
    
}
