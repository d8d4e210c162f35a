package com.belteza.api.data;

import com.jogamp.opengl.GL2;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the host's base of a scene object: name, enabled state, location, property sheet,
 * undo history and the host's selection.
 */
public class DataObject {

    /** The host's selection; its first object is the one whose sheet the user edits. */
    public static final List<DataObject> selectedObjects = new ArrayList<>();
    /** Set by the host while its position tool is active. */
    public static boolean positionToolActive = false;

    public final PropertySheetPanel sheet = new PropertySheetPanel();
    protected String name;
    private boolean enabled;
    private Vec4 location = Vec4.ZERO;
    private boolean historyTracking;
    private boolean refreshing;
    private final Deque<DBNode> history = new ArrayDeque<>();

    /** The context, icon and four flags serve the host's object tree, which the stand-in lacks. */
    public DataObject(BundleContext context, ImageIcon icon, boolean a, boolean b, boolean c, boolean d) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Vec4 getLocationAsVec4() {
        return location;
    }

    public void setLocationAsVec4(Vec4 location) {
        this.location = location;
    }

    public void preRender(GL2 gl) {
    }

    public void postRender(GL2 gl) {
    }

    public void goTo() {
        RenderSettings.camera.eye = location;
    }

    public DBNode toDBNode() {
        final DBNode node = new DBNode();
        node.setProperty("Name", name);
        node.setProperty("Enabled", "" + enabled);
        node.setProperty("X", "" + location.x);
        node.setProperty("Y", "" + location.y);
        node.setProperty("Z", "" + location.z);
        return node;
    }

    public void fromDBNode(DBNode node) {
        name = node.getProperty("Name");
        enabled = Boolean.parseBoolean(node.getProperty("Enabled"));
        location = new Vec4(Double.parseDouble(node.getProperty("X")), Double.parseDouble(node.getProperty("Y")),
                Double.parseDouble(node.getProperty("Z")));
    }

    public void close() {
    }

    public void enableHistoryTracking(boolean tracking) {
        historyTracking = tracking;
    }

    /** Keeps the state before a change; a refresh of the sheet writing back its values is no change. */
    protected void historySnapshot() {
        if (historyTracking && !refreshing) {
            history.push(toDBNode());
        }
    }

    public void undo() {
        if (!history.isEmpty()) {
            fromDBNode(history.pop());
            firePropertyChanged();
        }
    }

    /** True only for the object the user edits, so the peers it sets do not set others in turn. */
    protected boolean getNotifySelectedPeers() {
        return !refreshing && !selectedObjects.isEmpty() && selectedObjects.get(0) == this;
    }

    protected void firePropertyChanged() {
        if (!refreshing) {
            refreshing = true;
            try {
                sheet.readFromObject(this);
            } finally {
                refreshing = false;
            }
        }
    }

    protected void populateBeanInfo(BaseBeanInfo info) {
        info.addProperty("name");
    }
}
