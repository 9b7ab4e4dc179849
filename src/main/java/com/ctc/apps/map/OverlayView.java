package com.ctc.apps.map;

import android.view.View;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.Track;
import com.ctc.apps.util.BitmapUtil;
import com.ctc.apps.util.DensityUtil;

import java.util.ArrayList;

/**
 * Base for overlays placed on a host view by gravity. Subclasses lay out and redraw it.
 */
public abstract class OverlayView<T extends View> {
    ArrayList<MessageStore.Location> points;
    int gravity;
    T view;
    int margin;
    abstract void layoutViews();
    abstract void redraw();
    int maxCount;
    int lineSpacing;
    Track track;

    OverlayView(T view, int gravity){
        // Defaults to at most 5 entries and a 3 dp margin.
        this(view, gravity, 5, DensityUtil.dpToPx(view.getContext(), 3.0F), BitmapUtil.getDefaultSpacing());
    }
    OverlayView(T view, int gravity, int lineSpacing) {
        this(view, gravity, 5, DensityUtil.dpToPx(view.getContext(), 3.0F), lineSpacing);
    }
    OverlayView(T view, int gravity, int maxCount, int margin, int lineSpacing){
        this.view = view;
        this.gravity = gravity;
        this.maxCount = maxCount;
        this.margin = margin;
        this.lineSpacing = lineSpacing;
    }
    /**
     * The list is created on the first add, and every add triggers a redraw.
     */
    public void addPoint(MessageStore.Location point) {
        if(points == null)
            points = new ArrayList<>();
        points.add(point);
        redraw();
    }
    abstract void release();
}
