package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;

/**
 * Turns horizontal flings into screen actions, chosen by the application's current view tag.
 */
public class SFGestureListener extends GestureDetector.SimpleOnGestureListener {
// Instance variables

    SFApplication		mApplication;
    /**
     * Speed in pixels per second needed for a fling to open or close the nav menu. The Bible
     * screen uses 5000 instead.
     */
    int					mMinVelocity 		= 4000;

// Initialization and Lifecycle
    public SFGestureListener () {
        mApplication = SFApplication.getInstance ();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled=true;
        //Return true if it worked
        if (mApplication.currentViewTag.equals ("bible")) {
            if (velocityX > 5000) {
                //swipe right - go back a chapter
                SFBibleActivity		activityObj = (SFBibleActivity) mApplication.getCurrentActivity ();
                activityObj.previousChapter ();

            } else if (velocityX < -5000) {
                //swipe left - go forward a chapter
                SFBibleActivity activityObj = (SFBibleActivity) mApplication.getCurrentActivity ();

                activityObj.nextChapter ();

            } else {
                //none
                handled = false;
            }

        } else {
            // Fast horizontal flings toggle the menu only toward the state it is not already in.
            // Anything slower, such as 3000, is ignored and returns false.
            if (velocityX > mMinVelocity && mApplication.isNavOpen == false) {
                //swipe right - open the menu
                SFSharedUIMethods.openMenu ();

            } else if (velocityX < -mMinVelocity && mApplication.isNavOpen) {
                //swipe left - close the menu
                SFSharedUIMethods.closeMenu ();

            } else {
                //none
                handled=false;
            }
        }

        return handled;
    }

    @Override
    public boolean onDown (MotionEvent e) {
        return false;
    }
}
