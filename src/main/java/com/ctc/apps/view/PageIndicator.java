/*
 * A page indicator must receive the ViewPager's page-change callbacks.
 */
package com.ctc.apps.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
}
