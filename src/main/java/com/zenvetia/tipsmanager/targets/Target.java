package com.zenvetia.tipsmanager.targets;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * What a tip points at. Point, rectangle and size are in the coordinates the target was given in
 * (screen coordinates for the rectangle ViewTarget).
 */
public interface Target {

    /**
     * Looks the target's view up again, for targets that keep an id.
     */
    void refreshTarget();

    /**
     * The centre of the target.
     */
    Point getPoint();

    /**
     * The bounds of the target.
     */
    Rect getRect();

    int getWidth();

    int getHeight();
}
