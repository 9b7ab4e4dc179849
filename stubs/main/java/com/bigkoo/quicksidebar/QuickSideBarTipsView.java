// Stand-in for QuickSideBar's QuickSideBarTipsView: a bubble showing the touched letter beside the bar.
package com.bigkoo.quicksidebar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QuickSideBarTipsView extends RelativeLayout {
    private final TextView tips;

    public QuickSideBarTipsView(Context context) {
        this(context, null);
    }

    public QuickSideBarTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Size, colours and text size are fixed here, and attrs go only to the parent, so the
        // library's sidebar style attributes have no effect.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        tips = new TextView(context);
        tips.setGravity(Gravity.CENTER);
        tips.setTextColor(Color.WHITE);
        tips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        tips.setBackgroundColor(0xcc666666);
        addView(tips, new LayoutParams(size, size));
    }

    // shows the letter with the bubble centred on y
    public void setText(String text, int position, float y) {
        tips.setText(text);
        int h = tips.getLayoutParams().height;
        tips.setTranslationY(Math.max(0, Math.min(y - h / 2f, getHeight() - h)));
    }
}
