package com.eltanex.utill;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's visible frame and reports the soft keyboard shown or hidden with its
 * height: the part of the window's root view the visible frame leaves uncovered at the bottom.
 */
public class SoftKeyboardUtil {

    public interface OnSoftKeyBoardHideListener {
        void onSoftKeyBoardVisibilityChanged(boolean showing, int keyBoardHeight);
    }

    public static void observeSoftKeyBoard(Activity activity, final OnSoftKeyBoardHideListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int previousHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int keyBoardHeight = decorView.getRootView().getHeight() - rect.bottom;
                if (keyBoardHeight < 0) {
                    keyBoardHeight = 0;
                }
                if (keyBoardHeight != previousHeight) {
                    previousHeight = keyBoardHeight;
                    listener.onSoftKeyBoardVisibilityChanged(keyBoardHeight > 0, keyBoardHeight);
                }
            }
        });
    }
}
