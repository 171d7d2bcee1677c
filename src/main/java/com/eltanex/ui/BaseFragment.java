/*
 * Base for the screens shown inside UserHomeActivity. Its lifecycle methods link each fragment to
 * that activity's loading state, options menu and soft keyboard, and to the application-wide
 * status bar state. Item clicks are gated by a flag: onCreateView and onResume set it to true, and
 * setAllowItemClick(false) clears it until a Handler turns it back on 1.5 seconds later. The
 * caller sets customFragmentAnimationId once to choose the next transition. The status bar state
 * is recorded on pause, and the bar is shown again when the view is destroyed.
 */
package com.eltanex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eltanex.app.LPApplication;

public abstract class BaseFragment extends Fragment
{
   
    public static final String TAG = "BaseFragment";
  
    /**
     * Layout the subclass inflates in onCreateView; getRootView returns it.
     */
    protected View root;

    /**
     * Release hook that every subclass must implement.
     */
    public abstract void cleanUp();

    /**
     * Read through isAllowItemClick, which also reports false while the fragment has no activity.
     */
    private boolean allowItemClick = true;

    protected View actionBarView;
    
    /**
     * One-shot transition choice for onCreateAnimation. A positive value is an animation resource,
     * 0 means an instant invisible transition, and a negative value keeps the default. The first
     * two cases reset it to -1 after use.
     */
    public int customFragmentAnimationId = -1;
    public boolean isRootFragment = false;

    public BaseFragment parentFragment;
    public String previousFragmentTAG;

    protected ViewTreeObserver.OnPreDrawListener preDrawListener;

    /**
     * When true, onResume clears the activity's loading state.
     */
    protected boolean hideLoadingOnResume = true;
    
    protected boolean needUpdateAfterResume = false;

    /**
     * Number of upcoming draw passes the pre-draw listener cancels, lowered by one per cancelled
     * pass.
     */
    protected int onDrawSkipFrameCountdown = 0;

    /**
     * fullScreenMode is set through setFullScreenMode; hiddenStatusBar holds the application's
     * status bar state captured in onPause.
     */
    private boolean fullScreenMode, hiddenStatusBar;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setAllowItemClick(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        adjustForStatusBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (hideLoadingOnResume)
        {
            // The activity singleton is used here without a null check, so it must exist whenever
            // a fragment resumes.
            UserHomeActivity.getInstance().setFragmentIsLoading(false);
        }
        // Rebuilds the activity's options menu for the fragment that has just resumed.
        UserHomeActivity.getInstance().supportInvalidateOptionsMenu();

        setAllowItemClick(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Records whether the bar is hidden at the moment the fragment leaves the foreground;
        // hideStatusBar reads this value.
        this.hiddenStatusBar = LPApplication.getInstance().isStatusBarHidden();
    }

    public void onPostResume()
    {
        // override in subclasses if needed
    }

    /**
     * Provide animation for fragment
     * 
     * @return Animation Object
     */
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim)
    {
        Animation anim;
        // For example, if the field holds a loaded animation resource id, that animation plays
        // once, and the next call falls back to the default.
        if (customFragmentAnimationId > 0)
        {
            anim = AnimationUtils.loadAnimation(getActivity(), customFragmentAnimationId);
            customFragmentAnimationId = -1;
        } else if (customFragmentAnimationId == 0)
        {
            // An alpha of 0 to 0 with zero duration makes the transition instant, with the
            // fragment invisible during it.
            anim = new AlphaAnimation(0, 0);
            anim.setDuration(0);
            customFragmentAnimationId = -1;
        } else
        {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }
    
    @Override
    public void onDestroyView()
    {
        // Shows the bar again before the view is torn down, so a bar hidden by this screen does
        // not stay hidden after it.
        restoreStatusBar();
        super.onDestroyView();
    }

    private void adjustForStatusBar()
    {
    }

    private void hideStatusBar()
    {
        try
        {
            // Acts only when full-screen mode is on and the bar was hidden at the last pause;
            // failures are logged, not thrown.
            if (this.fullScreenMode && this.hiddenStatusBar)
            {
                LPApplication.getInstance().switchStatusBarVisibility(getActivity(), true);
            }
           
        } catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
    }
    
    private void restoreStatusBar()
    {
        if (LPApplication.getInstance().isStatusBarHidden())
        {
            LPApplication.getInstance().switchStatusBarVisibility(getActivity(), false);
        }
    }

    public void setFullScreenMode(boolean fullScreenMode)
    {
        this.fullScreenMode = fullScreenMode;
    }

    // override this if you want to declare menu
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The default reports the item as not handled.
        return false;
    }

    public String getActionBarTitle()
    {
        return null;
    }

    public void onInitEvent()
    {
        // Hides the soft keyboard whenever the activity singleton exists; a null instance is
        // skipped.
        UserHomeActivity uhaContext = UserHomeActivity.getInstance();
        if (uhaContext != null)
        {
            LPApplication.hideSoftKeyboard(uhaContext, 0);
        }
    }

    public void onBackEvent()
    {
        // implement this if you need logic in fragment on back pressed, ie ask
        // the
        // user wether he/she want to back to previous screen

    }

    public boolean isAllowItemClick()
    {
        // A detached fragment never allows clicks, whatever the flag says.
        return getActivity() == null ? false : allowItemClick;
    }

    protected void addPreDrawListener()
    {
        // Built at most once and kept in preDrawListener; this method does not register it with
        // any ViewTreeObserver.
        if (this.preDrawListener == null)
        {
            this.preDrawListener = new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    // Returning false cancels the current draw pass. For example, a countdown of 2
                    // cancels the next two passes and lets the third one draw.
                    if (onDrawSkipFrameCountdown > 0)
                    {
                        onDrawSkipFrameCountdown--;
                        return false;
                    }
                    return true;
                }
            };
        }
    }

    public void setAllowItemClick(boolean allowItemClick)
    {
        this.allowItemClick = allowItemClick;
        // The block is temporary: the posted runnable turns clicks back on after 1500 ms. Each
        // blocking call posts its own runnable, so the first timer to fire ends the block. new
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        if (!allowItemClick)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setAllowItemClick();
                }
            }, 1500);
        }
    }

    public View getRootView(){
        return this.root;
    }
    
    /**
     * No-argument form used by the delayed runnable; it only sets the flag and posts nothing.
     */
    public void setAllowItemClick()
    {
        this.allowItemClick = true;
    }

   
}
