/*
 * Holds the state for one point overlay on a host view of type T: collected points, icon, dot
 * radius, color, an entry cap and an optional track. Subclasses supply the drawing, removal and
 * zoom-to-fit behaviour that acts on this state.
 */
package com.ctc.apps.map;

import android.view.View;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.Track;
import com.ctc.apps.util.BitmapUtil;
import com.ctc.apps.util.DensityUtil;

import java.util.ArrayList;

/**
 * Base for overlays drawn on a host view. Subclasses remove and redraw them.
 */
public abstract class OverlayView<T extends View> {
    ArrayList<MessageStore.Location> points;
    int iconId;
    T view;
    int dotRadius;
    abstract void removeOverlays();
    abstract void redraw();
    int maxCount;
    int color;
    Track track;

    OverlayView(T view, int iconId){
        // Defaults to at most 5 entries and a 3 dp dot radius.
        this(view, iconId, 5, DensityUtil.dpToPx(view.getContext(), 3.0F), BitmapUtil.getDefaultColor());
    }
    /**
     * Same defaults as the two-argument constructor, but with a caller-chosen color.
     */
    OverlayView(T view, int iconId, int color) {
        this(view, iconId, 5, DensityUtil.dpToPx(view.getContext(), 3.0F), color);
    }
    OverlayView(T view, int iconId, int maxCount, int dotRadius, int color){
        this.view = view;
        this.iconId = iconId;
        this.maxCount = maxCount;
        this.dotRadius = dotRadius;
        this.color = color;
    }
    /**
     * The point list is created lazily on the first add, so points stays null until then. Every
     * add asks the subclass for a full redraw.
     */
    public void addPoint(MessageStore.Location point) {
        if(points == null)
            points = new ArrayList<>();
        points.add(point);
        redraw();
    }
    abstract void zoomToFit();
}
