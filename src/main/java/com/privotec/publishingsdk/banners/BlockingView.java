package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A strip laid under the banner across the layout's width that keeps touches away from the game.
 */
public class BlockingView extends View {

    protected boolean mShowBlockingAdsView;

    public BlockingView(Activity activity, ViewGroup layout, String orientation) {
        super(activity);
        mShowBlockingAdsView = false;
    }

    public void configureView(BannersConfiguration config) {
        // Off until a configuration turns it on.
        mShowBlockingAdsView = config.getBool("showBlockingAdsView", false);
    }

    public boolean showBlockingAdsView() {
        return mShowBlockingAdsView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, so touches on the strip never reach the views below it.
        return true;
    }
}
