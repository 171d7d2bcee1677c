/*
 * Zoomable image view that switches a full-screen mode on each confirmed single tap. It either
 * fades out and disables a set of overlay views or instantly restores them, then asks the
 * application to hide or show the status bar to match. setViews supplies the overlays, creates the
 * shared fade-out animation and resets the mode to off. Without views, every tap leaves the mode
 * off and asks for the bar to be shown.
 */
package com.eltanex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.eltanex.app.LPApplication;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;

public class LPImageViewTouch extends ImageViewTouch
{

    public static final String TAG = "LPImageViewTouch";

    /**
     * Overlays copied from the setViews arguments; null entries are skipped everywhere.
     */
    private ArrayList<View> views;

    private static final int FADE_ANIMATION_DURATION = 250;

    /**
     * True while the overlays are hidden; this is the value passed to the status bar switch.
     */
    private boolean isFullScreenMode = false;

    /**
     * One animation instance shared by all overlays; its end listener hides every overlay at once.
     */
    private AlphaAnimation fadeOutAnimation;

 

    public LPImageViewTouch(Context context)
    {
        super(context);
    }

    public LPImageViewTouch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LPImageViewTouch(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // protected in imagezoom's ImageViewTouchBase; PhotoViewPagerAdapter sets them from another package
    @Override
    public void setMinScale(float value)
    {
        super.setMinScale(value);
    }

    @Override
    public void setMaxScale(float value)
    {
        super.setMaxScale(value);
    }

    public void setViews(View... views){
        // A new list on each call, so later writes to the argument array do not affect it.
        this.views = new ArrayList<View>(Arrays.asList(views));
        
        this.isFullScreenMode = false;
        
        this.fadeOutAnimation = new AlphaAnimation(1, 0);
        this.fadeOutAnimation.setDuration(FADE_ANIMATION_DURATION);

        this.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                try
                {
                    if (LPImageViewTouch.this.views != null)
                    {
                        for (View view : LPImageViewTouch.this.views)
                        {
                            if (view != null)
                            {
                                // Without fillAfter, a view returns to full opacity when the
                                // animation ends, so alpha 0 and GONE keep the fade in effect.
                                view.setAlpha(0);
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    Log.e(TAG, "", e);
                }
            }
        });
    }
   
    public ArrayList<View> getViews()
    {
        return this.views;
    }
    
    private void hide()
    {
        if (this.views != null)
        {
            this.isFullScreenMode = true;
            
            for (View view: this.views){
                // Only visible overlays are animated. Disabling them stops them from taking input
                // during the fade.
                if (view != null && view.getVisibility() == View.VISIBLE)
                {
                    view.setEnabled(false);
                    view.startAnimation(this.fadeOutAnimation);
                }
            }
        }
    }
    
    private void restore()
    {
        if (this.views != null)
        {
            this.isFullScreenMode = false;
            
            for (View view : this.views){
                if (view != null)
                {
                    view.setEnabled(true);
                    // Stops any fade still running before the view is made fully opaque and
                    // visible.
                    view.clearAnimation();
                    view.setAlpha(1);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionevent)
    {
        try
        {
            if (this.isFullScreenMode)
            {
                this.restore();
            } else
            {
                this.hide();
            }
            
            // hide or restore has already updated the mode, so true requests the hidden bar and
            // false the shown one.
            LPApplication.getInstance().switchStatusBarVisibility(UserHomeActivity.getInstance(), this.isFullScreenMode);
        } catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
        
        // The tap is always reported as consumed, even when the toggle throws.
        return true;
    }
}
