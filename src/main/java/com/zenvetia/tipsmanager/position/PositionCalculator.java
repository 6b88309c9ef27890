package com.zenvetia.tipsmanager.position;

import android.graphics.Point;

/**
 * Decides where a tip's container goes beside its target.
 */
public interface PositionCalculator {

    /**
     * The top-left corner of the container, or null when there is no container.
     */
    Point getContainerPosition();
}
