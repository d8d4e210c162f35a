package com.belteza.viewport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belteza.api.HostStart;
import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/** Drives the plug-in as the host does: its load call, the view's clicks and keys, the registry. */
public class ViewportToolTest {

    private static final JPanel VIEW = new JPanel();
    private static Framework framework;
    private static BundleContext context;
    private ViewportTool tool;

    @BeforeClass
    public static void startFramework() throws Exception {
        framework = HostStart.startFramework();
        context = framework.getBundleContext();
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        framework.stop();
    }

    @Before
    public void openTool() {
        RenderSettings.camera.eye = Vec4.ZERO;
        tool = new ViewportTool(context);
        tool.open();
    }

    @After
    public void closeTool() {
        tool.close();
    }

    /** The host's load call; gives the viewport it registered last. */
    private ViewportObject addViewport() throws Exception {
        tool.load(null, null);
        final ServiceReference<?> newest = Arrays.stream(context.getServiceReferences(DataObject.class.getName(), null))
                .max(Comparator.comparing(r -> (Long) r.getProperty(Constants.SERVICE_ID))).get();
        return (ViewportObject) context.getService(newest);
    }

    private static boolean isService(DataObject object) throws Exception {
        final ServiceReference<?>[] refs = context.getServiceReferences(DataObject.class.getName(), null);
        return refs != null && Arrays.stream(refs).anyMatch(r -> context.getService(r) == object);
    }

    private static void click(double x, double y, double z, int clickCount) {
        LocationHelper.cursorPosition = new Vec4(x, y, z);
        final MouseEvent e = new MouseEvent(VIEW, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, clickCount, false, MouseEvent.BUTTON1);
        for (final MouseListener listener : RenderSettings.mouseListeners) {
            listener.mouseClicked(e);
        }
    }

    private static KeyEvent key(int keyCode) {
        return new KeyEvent(VIEW, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
    }

    @Test
    public void enterFinishesOnlyFromThreePoints() throws Exception {
        final ViewportObject viewport = addViewport();
        click(0, 0, 50, 1);
        click(10, 0, 50, 1);
        for (final KeyListener listener : RenderSettings.keyListeners) {
            listener.keyPressed(key(KeyEvent.VK_ENTER));
        }
        assertTrue(viewport.isAdding());

        click(10, 10, 50, 1);
        for (final KeyListener listener : RenderSettings.keyListeners) {
            listener.keyPressed(key(KeyEvent.VK_ENTER));
        }
        assertFalse(viewport.isAdding());
        assertNull(LocationHelper.searchMode);
        assertTrue(RenderSettings.mouseListeners.isEmpty() && RenderSettings.keyListeners.isEmpty());
        assertEquals(100, viewport.getDiameter(), 1e-9);
    }

    @Test
    public void escapeCancelsOnlyAViewportStillBeingAdded() throws Exception {
        final ViewportObject finished = addViewport();
        click(0, 0, 50, 1);
        click(10, 0, 50, 1);
        click(10, 10, 50, 2);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(key(KeyEvent.VK_ESCAPE));
        assertTrue(isService(finished));

        final ViewportObject adding = addViewport();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(key(KeyEvent.VK_ESCAPE));
        assertFalse(isService(adding));
        assertTrue(isService(finished));
        assertNull(LocationHelper.searchMode);
        assertTrue(RenderSettings.mouseListeners.isEmpty());
    }
}
