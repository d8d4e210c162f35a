package com.belteza.api.ui.helpers;

import gov.nasa.worldwind.geom.Vec4;

/**
 * Stand-in for the host's location helper: the globe position under the cursor, which the host's
 * view sets, the search mode, and a plain fixed view between world and screen.
 */
public class LocationHelper {

    public static Vec4 cursorPosition = Vec4.ZERO;
    /** The two values of the last setSearchMode, or null when reset. */
    public static int[] searchMode;

    /** The fixed view looks down the z axis: screen = world * SCALE + ORIGIN. */
    private static final double SCALE = 2;
    private static final Vec4 ORIGIN = new Vec4(400, 300, 0);

    public static Vec4 getCursorPositionAsVector() {
        return cursorPosition;
    }

    public static void setSearchMode(int a, int b) {
        searchMode = new int[] {a, b};
    }

    public static void resetSearchMode() {
        searchMode = null;
    }

    public static Vec4 project(Vec4 world) {
        return world.multiply3(SCALE).add3(ORIGIN);
    }

    public static Vec4 unProject(Vec4 screen) {
        return screen.subtract3(ORIGIN).divide3(SCALE);
    }
}
