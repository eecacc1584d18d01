/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, both touch handlers
 * return false, so swipes neither turn pages nor get intercepted from child views.
 */
package com.rennetec.whatsdog.adapters;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MiViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public MiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(ev);
        }
        else
            return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        else
            return false;
    }

    /**
     * Takes effect from the next touch event, and pages can still be changed from code while
     * swiping is off.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
