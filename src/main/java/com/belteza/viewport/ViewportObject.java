/*
 * Models a viewport as a translucent pyramid whose apex sits at the object's location and whose
 * side edges run through points the user captures in the 3D view. The constructor attaches a mouse
 * listener and a key listener to the renderer. Clicks append cursor positions, and a double-click
 * or Enter with more than two points detaches both listeners, ends adding and sets length from the
 * apex-to-first-point distance. render draws the pyramid each frame from the points and length.
 * toDBNode and fromDBNode save and restore the object, and the bean info exposes colour and length
 * for editing.
 */
package com.belteza.viewport;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.beans.BeanBinder;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.BeltezaColourPropertyEditor;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

/**
 * Belteza Viewport Object
 */
public class ViewportObject extends DataObject {

    /**
     * True while points are still being captured; the tool cancels an object only while this
     * holds, and it turns false on finishing or loading.
     */
    private boolean adding = true;
    /**
     * World-space corner points in capture order; render joins them as consecutive pairs, closing
     * from the last point back to the first.
     */
    private final List<Vec4> points = new ArrayList<>();

    /**
     * Set on finishing to twice the apex-to-first-point distance and used by render to scale the
     * pyramid; getDiameter and getLength both return it.
     */
    private double length = 100;
    private Color colour = Color.GREEN;
    /**
     * Kept in fields so the finish paths, fromDBNode and close can detach exactly the listeners
     * the constructor attached.
     */
    private final MouseAdapter measureMouseAdapter;
    private final KeyAdapter keyAdapter;

    public ViewportObject(BundleContext context, Vec4 eyePoint) {
        super(context, new ImageIcon(ViewportObject.class.getClassLoader().getResource("icons/viewport.png")), true, true, true, false);

        name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "viewport");
        setLocationAsVec4(eyePoint);
        measureMouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                if (SwingUtilities.isLeftMouseButton(me)) {
                    me.consume();
                    // Each click of a double-click reaches here, so a double-click appends two
                    // points before the count-2 test finishes the shape.
                    points.add(LocationHelper.getCursorPositionAsVector());
                    // Requiring more than two points keeps the base a polygon; with fewer, capture
                    // keeps running.
                    if (me.getClickCount() == 2 && points.size() > 2) {
                        RenderSettings.removeMouseListener(this);
                        RenderSettings.removeKeyListener(keyAdapter);
                        LocationHelper.resetSearchMode();
                        adding = false;
                        // Example: an apex at (0,0,0) and a first point at (30,40,0) are 50 apart,
                        // so length becomes 100.
                        length = getLocationAsVec4().distanceTo3(points.get(0)) * 2;
                    }
                }
            }
        };
        keyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                // This is the same finish as the double-click path, but it closes the shape
                // without appending a point.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && points.size() > 2) {
                    RenderSettings.removeMouseListener(measureMouseAdapter);
                    RenderSettings.removeKeyListener(this);
                    LocationHelper.resetSearchMode();
                    adding = false;
                    length = getLocationAsVec4().distanceTo3(points.get(0)) * 2;
                }
            }
        };
        // Clicks add points; Enter finishes the shape.
        RenderSettings.addMouseListener(measureMouseAdapter);
        RenderSettings.addKeyListener(keyAdapter);
        // Puts the location helper into search mode for capture; each finish path and fromDBNode
        // reset it.
        LocationHelper.setSearchMode(0, 0);

        // Binds the property sheet to this object through ViewportBeanInfo, so sheet edits go
        // through setColour and setLength.
        new BeanBinder(this, sheet, new ViewportBeanInfo());
    }

    public double getDiameter() {
        return length;
    }

    @Override
    public void goTo() {
        // Moves the view to the object only when exactly four points were captured; any other
        // count does nothing.
        if (points.size() == 4) {
            super.goTo();
        }
    }

    /**
     * Reorders the points as top-left, top-right, bottom-right, bottom-left. Each point is
     * projected to screen space and sorted by x; within the two leftmost and the two rightmost,
     * the larger y is taken as top, and all four are unprojected back. It reads indices 0 to 3, so
     * it needs at least four points, and any beyond four are dropped.
     */
    private void sortPoints() {
        List<Vec4> screenPoints = new ArrayList<>();
        for (Vec4 point : points) {
            screenPoints.add(LocationHelper.project(point));
        }
        Collections.sort(screenPoints, new XCompare());

        Vec4 tl, bl;
        Vec4 tr, br;

        if (screenPoints.get(0).y > screenPoints.get(1).y) {
            tl = screenPoints.get(0);
            bl = screenPoints.get(1);
        } else {
            bl = screenPoints.get(0);
            tl = screenPoints.get(1);
        }

        if (screenPoints.get(2).y > screenPoints.get(3).y) {
            tr = screenPoints.get(2);
            br = screenPoints.get(3);
        } else {
            br = screenPoints.get(2);
            tr = screenPoints.get(3);
        }
        points.clear();
        points.add(LocationHelper.unProject(tl));
        points.add(LocationHelper.unProject(tr));
        points.add(LocationHelper.unProject(br));
        points.add(LocationHelper.unProject(bl));
    }

    /**
     * Orders vectors by ascending screen x for sortPoints.
     */
    private class XCompare implements Comparator<Vec4> {

        @Override
        public int compare(Vec4 o1, Vec4 o2) {
            if (o1.x > o2.x) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public boolean isAdding() {
        return adding;
    }

    public static String getXMLTag() {
        return "Viewport";
    }

    /**
     * Draws the pyramid sides translucently, then draws its edges and base outline as opaque lines
     * in a darker shade.
     */
    public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
        preRender(gl);

        // Drawing is skipped while picking with the position tool active, with fewer than two
        // points, or when the object is disabled; postRender still runs to pair with preRender.
        if ((picking && positionToolActive) || points.size() < 2 || !isEnabled()) {
            postRender(gl);
            return;
        }

        // half the angle between the rays from the origin to the first two points
        final double angle = points.get(0).subtract3(getLocationAsVec4()).angleBetween3(points.get(1).subtract3(getLocationAsVec4())).radians / 2d;
        final double cosTheta = Math.cos(angle);
        // Length is divided by the cosine twice. Example: rays 60 degrees apart give a half-angle
        // of 30 degrees and a cosine of about 0.866, so a length of 100 gives a distance of about
        // 133.3.
        double distance = length / cosTheta;
        distance /= cosTheta;

        gl.glMatrixMode(GL2.GL_MODELVIEW);

        gl.glPushMatrix();

        final Vec4 origin = getLocationAsVec4();

        // Translate to the viewport origin relative to the eye
        gl.glTranslated(origin.x - eyePoint.x, origin.y - eyePoint.y, origin.z - eyePoint.z);

        gl.glBegin(GL.GL_TRIANGLES);
        gl.glColor4f(colour.getRed() / 255f, colour.getGreen() / 255f, colour.getBlue() / 255f, 0.5f);
        // Builds a fan of triangles from the apex through each consecutive pair of points, with
        // every point pushed out along its ray to the same distance from the apex.
        for (int i = 0; i < points.size() - 1; i++) {
            drawSide(gl, points.get(i).subtract3(getLocationAsVec4()), points.get(i + 1).subtract3(getLocationAsVec4()), distance);
        }
        // Closing side from the last point back to the first.
        drawSide(gl, points.get(points.size() - 1).subtract3(getLocationAsVec4()), points.get(0).subtract3(getLocationAsVec4()), distance);
        gl.glEnd();

        gl.glLineWidth(RenderSettings.getLineWidth(2f));
        gl.glBegin(GL.GL_LINES);
        gl.glColor4f(colour.darker().getRed() / 255f, colour.darker().getGreen() / 255f, colour.darker().getBlue() / 255f, 1f);
        // One opaque edge line runs from the apex to each scaled point.
        for (int i = 0; i < points.size(); i++) {
            drawLines(gl, points.get(i).subtract3(getLocationAsVec4()), distance);
        }
        gl.glEnd();

        // The base outline passes through the captured points at their real offsets, not scaled to
        // distance.
        gl.glBegin(GL.GL_LINE_LOOP);
        for (int i = 0; i < points.size(); i++) {
            Vec4 v = points.get(i).subtract3(getLocationAsVec4());
            gl.glVertex3d(v.x, v.y, v.z);

        }
        gl.glEnd();
        // Resets the line width so later drawing uses the default width.
        gl.glLineWidth(1f);

        gl.glPopMatrix();

        postRender(gl);
    }

    /**
     * Emits one line segment from the apex along v1 out to the given distance; it must be called
     * between glBegin(GL_LINES) and glEnd.
     */
    private void drawLines(GL2 gl, Vec4 v1, double distance) {
        gl.glVertex3d(0, 0, 0);
        v1 = v1.normalize3().multiply3(distance);
        gl.glVertex3d(v1.x, v1.y, v1.z);
    }

    /**
     * Emits one triangle from the apex and v1 and v2, each scaled to the given distance; it must
     * be called inside a GL_TRIANGLES block.
     */
    private void drawSide(GL2 gl, Vec4 v1, Vec4 v2, double distance) {
        gl.glVertex3d(0, 0, 0);
        v1 = v1.normalize3().multiply3(distance);
        v2 = v2.normalize3().multiply3(distance);
        gl.glVertex3d(v1.x, v1.y, v1.z);
        gl.glVertex3d(v2.x, v2.y, v2.z);
    }

    /**
     * Saves the point count, each point as P<i>_X, P<i>_Y and P<i>_Z, the length, and the colour
     * as its packed RGB integer under the Viewport tag; fromDBNode reads back the same keys.
     */
    @Override
    public DBNode toDBNode() {
        DBNode node = super.toDBNode();
        node.setTagID(getXMLTag());

        node.setProperty("POINT_COUNT", "" + points.size());
        int i = 0;
        for (Vec4 point : points) {
            node.setProperty("P" + i + "_X", "" + point.x);
            node.setProperty("P" + i + "_Y", "" + point.y);
            node.setProperty("P" + i + "_Z", "" + point.z);
            i++;
        }
        node.setProperty("Length", "" + length);
        node.setProperty("Colour", "" + colour.getRGB());
        return node;
    }

    /**
     * Restores length, colour and points from the keys toDBNode writes; a value that does not
     * parse makes the parse call throw. new Color(int) keeps only RGB, so the colour comes back
     * opaque, and render applies its own alpha anyway.
     */
    @Override
    public void fromDBNode(DBNode node) {
        super.fromDBNode(node);
        // Clearing first makes the loaded points replace, not add to, anything captured since
        // construction.
        points.clear();

        length = Double.parseDouble(node.getProperty("Length"));
        colour = new Color(Integer.parseInt(node.getProperty("Colour")));

        int count = Integer.parseInt(node.getProperty("POINT_COUNT"));
        for (int i = 0; i < count; i++) {
            final double x = Double.parseDouble(node.getProperty("P" + i + "_X"));
            final double y = Double.parseDouble(node.getProperty("P" + i + "_Y"));
            final double z = Double.parseDouble(node.getProperty("P" + i + "_Z"));
            final Vec4 v = new Vec4(x, y, z);
            points.add(v);
        }

        // A loaded object is already complete, so the capture listeners attached by the constructor
        // are removed and adding ends.
        RenderSettings.removeMouseListener(measureMouseAdapter);
        RenderSettings.removeKeyListener(keyAdapter);
        LocationHelper.resetSearchMode();
        adding = false;
    }

    /**
     * Also detaches the capture listeners, so an object closed mid-capture stops receiving clicks
     * and keys.
     */
    @Override
    public void close() {
        super.close();
        RenderSettings.removeMouseListener(measureMouseAdapter);
        RenderSettings.removeKeyListener(keyAdapter);
    }

    /**
     * @return the colour
     */
    public Color getColour() {
        return colour;
    }

    /**
     * @param colour the colour to set
     */
    public void setColour(Color colour) {
        // Takes a snapshot before the change so history can restore the old colour. When peer
        // notification is on, each other selected ViewportObject gets the same colour through its
        // own setter, and listeners are notified last.
        historySnapshot();
        this.colour = colour;
        if (getNotifySelectedPeers()) {
            for (final DataObject object : selectedObjects) {
                if (object.equals(this)) {
                    continue;
                }
                if (object instanceof ViewportObject) {
                    ((ViewportObject) object).setColour(this.colour);
                }
            }
        }
        firePropertyChanged();
    }

    /**
     * @return the length
     */
    public double getLength() {
        return length;
    }

    /**
     * @param l the length to set
     */
    public void setLength(double l) {
        // Follows the same pattern as setColour: snapshot, set, copy to other selected
        // ViewportObjects, then fire the change.
        historySnapshot();
        this.length = l;
        if (getNotifySelectedPeers()) {
            for (final DataObject object : selectedObjects) {
                if (object.equals(this)) {
                    continue;
                }
                if (object instanceof ViewportObject) {
                    ((ViewportObject) object).setLength(this.length);
                }
            }
        }
        firePropertyChanged();
    }

    /**
     * Describes the editable properties: first whatever populateBeanInfo adds, then colour with
     * the colour editor, then length, both under the translated advanced category.
     */
    public class ViewportBeanInfo extends BaseBeanInfo {

        public ViewportBeanInfo() {
            super(ViewportObject.class);
            ViewportObject.this.populateBeanInfo(this);

            ExtendedPropertyDescriptor colourProperty = addProperty("colour");
            colourProperty.setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
            colourProperty.setPropertyEditorClass(BeltezaColourPropertyEditor.class);

            addProperty("length").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
        }
    }
}
