/*
 * Exercises the viewport tool the way its host would. It fires synthetic mouse clicks and key
 * presses at whatever listeners the tool put into RenderSettings, and it finds viewports through
 * an OSGi registry that every test shares. Each test gets a fresh tool, opened after the camera
 * and listener lists are reset, then closed with the static selection and position-tool flag
 * cleared, because all of that state outlives a test. The tests cover adding points, finishing
 * with Enter or a double click, cancelling with Escape, drawing, saving and loading, sheet edits
 * with undo, goTo and unloading.
 */
package com.belteza.viewport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belteza.api.HostStart;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.BeltezaColourPropertyEditor;
import com.belteza.api.ui.helpers.LocationHelper;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;
import com.l2fprod.common.propertysheet.Property;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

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

    /**
     * Only the source component of each synthetic event; it is never shown.
     */
    private static final JPanel VIEW = new JPanel();
    /**
     * Started once for the class, so viewports from earlier tests may still be registered;
     * addViewport picks its own by the newest service id.
     */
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
        // Static host state is reset before the tool opens, so a new viewport starts at the origin
        // and listeners left over from another test receive no clicks.
        RenderSettings.camera.eye = Vec4.ZERO;
        RenderSettings.mouseListeners.clear();
        RenderSettings.keyListeners.clear();
        tool = new ViewportTool(context);
        tool.open();
    }

    @After
    public void closeTool() {
        tool.close();
        // Selection and the position-tool flag are static, so they are cleared here to keep one
        // test's values from reaching the next.
        DataObject.selectedObjects.clear();
        DataObject.positionToolActive = false;
    }

    /** The host's load call; gives the viewport it registered last. */
    private ViewportObject addViewport() throws Exception {
        // The load gets no files and no selected position; loadAddsAViewportAtTheCameraEye shows
        // the location comes from the camera eye.
        tool.load(null, null);
        // OSGi gives each new registration a service id larger than all earlier ones, so the
        // largest id is the viewport this load just registered.
        final ServiceReference<?> newest = Arrays.stream(context.getServiceReferences(DataObject.class.getName(), null))
                .max(Comparator.comparing(r -> (Long) r.getProperty(Constants.SERVICE_ID))).get();
        return (ViewportObject) context.getService(newest);
    }

    private static boolean isService(DataObject object) throws Exception {
        final ServiceReference<?>[] refs = context.getServiceReferences(DataObject.class.getName(), null);
        // A null array means nothing is registered. Services are compared by identity, so only
        // this very object counts.
        return refs != null && Arrays.stream(refs).anyMatch(r -> context.getService(r) == object);
    }

    private static void click(double x, double y, double z, int clickCount) {
        // The event's own coordinates are always zero. The point a click adds comes from
        // cursorPosition, which must therefore be set before the listeners run.
        LocationHelper.cursorPosition = new Vec4(x, y, z);
        // The clickCount argument is how the tests signal a double click: 2 finishes a viewport
        // once it has enough points.
        final MouseEvent e = new MouseEvent(VIEW, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, clickCount, false, MouseEvent.BUTTON1);
        for (final MouseListener listener : RenderSettings.mouseListeners) {
            listener.mouseClicked(e);
        }
    }

    private static KeyEvent key(int keyCode) {
        return new KeyEvent(VIEW, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
    }

    private static void pressEnter() {
        for (final KeyListener listener : RenderSettings.keyListeners) {
            // Enter goes straight to the tool's key listeners, whereas Escape is sent through the
            // KeyboardFocusManager in escapeCancelsOnlyAViewportStillBeingAdded.
            listener.keyPressed(key(KeyEvent.VK_ENTER));
        }
    }

    @Test
    public void enterFinishesOnlyFromThreePoints() throws Exception {
        final ViewportObject viewport = addViewport();
        click(0, 0, 50, 1);
        click(10, 0, 50, 1);
        // With only two points, Enter is ignored and the viewport keeps adding.
        pressEnter();
        assertTrue(viewport.isAdding());

        click(10, 10, 50, 1);
        // The third point lets Enter finish: adding ends, the search mode is reset and both
        // listener lists are empty again.
        pressEnter();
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
        // A double click on the third point finishes this viewport before Escape is sent.
        click(10, 10, 50, 2);
        // Escape arrives through the focus manager, not the key listener list. A finished viewport
        // must stay registered.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(key(KeyEvent.VK_ESCAPE));
        assertTrue(isService(finished));

        final ViewportObject adding = addViewport();
        // A viewport that is still adding is removed by Escape, while the finished one stays, the
        // search mode resets and its mouse listener goes.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(key(KeyEvent.VK_ESCAPE));
        assertFalse(isService(adding));
        assertTrue(isService(finished));
        assertNull(LocationHelper.searchMode);
        assertTrue(RenderSettings.mouseListeners.isEmpty());
    }

    @Test
    public void loadAddsAViewportAtTheCameraEye() throws Exception {
        RenderSettings.camera.eye = new Vec4(1, 2, 3);
        final ViewportObject viewport = addViewport();
        assertEquals(new Vec4(1, 2, 3), viewport.getLocationAsVec4());
        assertEquals("Viewport", viewport.getName());
        assertTrue(viewport.isEnabled() && viewport.isAdding());
        assertEquals(1, RenderSettings.mouseListeners.size());
        assertNotNull(LocationHelper.searchMode);
        // Edits made while adding are already tracked, so undo brings the length back to its
        // default of 100.
        viewport.setLength(5);
        viewport.undo();
        assertEquals(100, viewport.getLength(), 0);
    }

    @Test
    public void doubleClickFinishesOnlyFromThreePoints() throws Exception {
        final ViewportObject viewport = addViewport();
        click(0, 0, 50, 1);
        // A double click on only the second point does not finish; three points are needed.
        click(10, 0, 50, 2);
        assertTrue(viewport.isAdding());

        click(10, 10, 50, 2);
        assertFalse(viewport.isAdding());
        assertNull(LocationHelper.searchMode);
        assertTrue(RenderSettings.mouseListeners.isEmpty() && RenderSettings.keyListeners.isEmpty());
        assertEquals(100, viewport.getDiameter(), 1e-9);
    }

    @Test
    public void layerDrawsEnabledViewportsInTheirColour() throws Exception {
        final ViewportObject viewport = addViewport();
        // The tool's layer is taken as the last one in the list, which relies on opening the tool
        // having appended it.
        final BeltezaRenderLayer layer = RenderSettings.renderLayers.get(RenderSettings.renderLayers.size() - 1);
        final GLProfile profile = GLProfile.get(GLProfile.GL2);
        // A 64 by 64 offscreen GL2 surface. display() creates its context, which is then made
        // current on this thread for the direct GL calls in draw.
        final GLOffscreenAutoDrawable drawable = GLDrawableFactory.getFactory(profile)
                .createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 64, 64);
        drawable.display();
        drawable.getContext().makeCurrent();
        try {
            final GL2 gl = drawable.getGL().getGL2();
            click(-1, -1, -10, 1);
            // Index 1 is green. With a single point, nothing covers the sampled pixel.
            assertEquals(0, draw(gl, layer, false, 32, 44)[1]);

            click(1, -1, -10, 1);
            click(1, 1, -10, 1);
            click(-1, 1, -10, 2);
            // Pixel (32,44) lies above the square's top edge near x = 0 (see draw). It is expected
            // to show a dimmer green fill. Pixel (40,40) sits next to the corner (1,1) and is
            // expected to show a brighter green edge.
            final int[] side = draw(gl, layer, false, 32, 44);
            assertTrue(side[0] == 0 && side[1] > 100 && side[1] < 150 && side[2] == 0);
            final int[] edge = draw(gl, layer, false, 40, 40);
            assertTrue(edge[0] == 0 && edge[1] > 160 && edge[2] == 0);

            DataObject.positionToolActive = true;
            // While the host's position tool is active, a picking pass leaves the pixel black.
            assertEquals(0, draw(gl, layer, true, 32, 44)[1]);
            DataObject.positionToolActive = false;
            viewport.setEnabled(false);
            // A disabled viewport draws nothing, even when not picking.
            assertEquals(0, draw(gl, layer, false, 32, 44)[1]);
        } finally {
            // The context is released before the drawable is destroyed, even when an assertion
            // fails.
            drawable.getContext().release();
            drawable.destroy();
        }
    }

    /** Draws the layer looking down the z axis from the camera eye and reads one pixel's RGB. */
    private static int[] draw(GL2 gl, BeltezaRenderLayer layer, boolean picking, int x, int y) {
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // The ortho box maps x and y from -4 to 4 across 64 pixels, which gives 8 pixels per unit.
        // Pixel (32,44) therefore centres on about world (0.06, 1.56), and (40,40) on about (1.06,
        // 1.06). Depth from -100 to 100 keeps the points at z = -10 inside the box.
        gl.glOrtho(-4, 4, -4, 4, -100, 100);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The layer gets the camera eye, which openTool set to the origin; clicks leave it
        // unchanged.
        layer.render(gl, RenderSettings.camera.eye, picking);
        // Four bytes hold one RGBA pixel; the buffer is direct so JOGL can pass it to the native
        // read.
        final ByteBuffer pixel = ByteBuffer.allocateDirect(4);
        gl.glReadPixels(x, y, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixel);
        // Masking with 0xff turns the signed bytes into 0 to 255; alpha is dropped.
        return new int[] {pixel.get(0) & 0xff, pixel.get(1) & 0xff, pixel.get(2) & 0xff};
    }

    @Test
    public void savedViewportLoadsBackFinished() throws Exception {
        RenderSettings.camera.eye = new Vec4(1, 2, 3);
        final ViewportObject saved = addViewport();
        click(0, 0, 50, 1);
        click(10, 0, 50, 1);
        click(10, 10, 50, 2);
        saved.setColour(Color.RED);
        final DBNode node = saved.toDBNode();
        assertEquals("Viewport", node.getTagID());
        // The node stores its point count as the string "3", and each point as keys such as P0_X
        // or P2_Z.
        assertEquals("3", node.getProperty("POINT_COUNT"));

        // Building from a stored node gives a viewport that is already finished and registered as
        // a service.
        final ViewportObject loaded = (ViewportObject) tool.createObjectDBNode(node);
        assertFalse(loaded.isAdding());
        assertTrue(isService(loaded));
        final DBNode again = loaded.toDBNode();
        // The round trip compares stored strings for location, sample point coordinates, length
        // and colour; the key is the assertion message.
        for (final String key : List.of("X", "Y", "Z", "P0_X", "P1_X", "P2_Y", "P2_Z", "Length", "Colour")) {
            assertEquals(key, node.getProperty(key), again.getProperty(key));
        }

        final DBNode other = new DBNode();
        other.setTagID("Placemark");
        // A node with another tag is not for this tool, so the answer is null.
        assertNull(tool.createObjectDBNode(other));
        node.setProperty("P1_Y", "north");
        // A non-numeric point coordinate is not skipped: the parse error propagates as
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> tool.createObjectDBNode(node));
    }

    @Test
    public void sheetEditsReachTheViewportAndItsSelectedPeers() throws Exception {
        final ViewportObject edited = addViewport();
        final ViewportObject peer = addViewport();
        // Order matters, because the first selected object is the one being edited. The plain
        // DataObject in third place is no viewport, and the edits must pass it without error.
        DataObject.selectedObjects.addAll(List.of(edited, peer, new DataObject(context, null, true, true, true, false)));
        final Map<String, Property> sheet = Arrays.stream(edited.sheet.getProperties())
                .collect(Collectors.toMap(Property::getName, Function.identity()));
        final Property colour = sheet.get("colour");
        final Property length = sheet.get("length");
        assertEquals(List.of("Colour", "Advanced", "Length", "Advanced"),
                List.of(colour.getDisplayName(), colour.getCategory(), length.getDisplayName(), length.getCategory()));
        // The colour property must get the host's colour editor from the sheet's editor factory.
        assertTrue(edited.sheet.getEditorFactory().createPropertyEditor(colour) instanceof BeltezaColourPropertyEditor);

        // A value set through the sheet reaches the edited viewport and its selected peer alike.
        colour.setValue(Color.RED);
        length.setValue(42d);
        assertEquals(List.of(Color.RED, 42d, Color.RED, 42d),
                List.of(edited.getColour(), edited.getLength(), peer.getColour(), peer.getLength()));
        // Each viewport keeps its own history. One undo on the edited one restores length 100 but
        // keeps red. The peer needs two undos to get back to green, so it recorded the length and
        // colour changes as separate steps.
        edited.undo();
        assertEquals(100, edited.getLength(), 0);
        peer.undo();
        peer.undo();
        assertEquals(List.of(Color.RED, Color.GREEN), List.of(edited.getColour(), peer.getColour()));
    }

    @Test
    public void goToMovesTheCameraOnlyWithFourPoints() throws Exception {
        RenderSettings.camera.eye = new Vec4(1, 2, 3);
        final ViewportObject viewport = addViewport();
        // The viewport sits at (1,2,3) and the camera is moved back to the origin, so any move by
        // goTo shows up in the eye.
        RenderSettings.camera.eye = Vec4.ZERO;
        click(0, 0, 50, 1);
        click(10, 0, 50, 1);
        click(10, 10, 50, 1);
        viewport.goTo();
        // With three points, goTo leaves the camera where it is.
        assertEquals(Vec4.ZERO, RenderSettings.camera.eye);
        click(0, 10, 50, 1);
        viewport.goTo();
        // With a fourth point, goTo puts the camera eye at the viewport's location (1,2,3).
        assertEquals(new Vec4(1, 2, 3), RenderSettings.camera.eye);
    }

    @Test
    public void handlerUnloadsOnlyViewportsAndAClosedOneTakesNoClicks() throws Exception {
        final ViewportObject viewport = addViewport();
        // The handler does not claim a plain DataObject.
        assertFalse(tool.supports(new DataObject(context, null, true, true, true, false)));
        assertFalse(tool.isWorldWindOnly());
        tool.unload(viewport);
        assertFalse(isService(viewport));
        click(0, 0, 50, 1);
        click(10, 0, 50, 1);
        click(10, 10, 50, 2);
        // After unload the viewport is gone from the registry, and clicks, even a finishing double
        // click, no longer change it.
        assertTrue(viewport.isAdding());
    }
}
