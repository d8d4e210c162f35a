package com.belteza.api.rendering;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host's render settings: the camera, the render layers drawn each frame and the
 * listeners that the host's view sends its mouse and key events to.
 */
public class RenderSettings {

    public static class Camera {
        public Vec4 eye = Vec4.ZERO;
    }

    public static final Camera camera = new Camera();
    public static final List<BeltezaRenderLayer> renderLayers = new CopyOnWriteArrayList<>();
    public static final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<>();
    public static final List<KeyListener> keyListeners = new CopyOnWriteArrayList<>();
    public static float lineWidthScale = 1f;

    public static void addRenderLayer(BeltezaRenderLayer layer) {
        renderLayers.add(layer);
    }

    public static void addMouseListener(MouseListener listener) {
        mouseListeners.add(listener);
    }

    public static void removeMouseListener(MouseListener listener) {
        mouseListeners.remove(listener);
    }

    public static void addKeyListener(KeyListener listener) {
        keyListeners.add(listener);
    }

    public static void removeKeyListener(KeyListener listener) {
        keyListeners.remove(listener);
    }

    public static float getLineWidth(float width) {
        return width * lineWidthScale;
    }
}
