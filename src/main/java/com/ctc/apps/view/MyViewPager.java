/*
 * ViewPager whose swipe paging depends on canScroll, which defaults to false. While it is false,
 * touch interception and touch handling both return false, so pages change only through
 * setCurrentItem. The scrollTo and setCurrentItem overrides only delegate.
 */
package com.ctc.apps.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

//让ViewPager不能滑动
public class MyViewPager extends ViewPager {
    private boolean canScroll;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canScroll) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the gesture to child views instead of the pager.
        if (canScroll) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
}
