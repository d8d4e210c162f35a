/*
 * Handles viewport objects as a data object handler: it creates them for capture or from saved
 * nodes, keeps them in the handler's object map, and draws them through a private render layer.
 * The constructor registers the handler as an OSGi service, adds the layer and installs an Escape
 * key post-processor, which close removes. currentObject tracks the viewport created for capture
 * so cancelAddingDataObject can unload it, but only while that object is still adding.
 */
package com.belteza.viewport;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.OGLStackHandler;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

/**
 * Belteza Viewport Tool
 */
public class ViewportTool extends DataObjectHandler {

    /**
     * The most recently created capture object; cleared on cancel.
     */
    private ViewportObject currentObject = null;
    private KeyEventPostProcessor escapeProcessor;

    public ViewportTool(BundleContext context) {
        super(context);
        final ViewportLayer viewportLayer = new ViewportLayer();

        name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "viewport");
        englishName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "viewport", Locale.ENGLISH);
        icon = new ImageIcon(ViewportTool.class.getClassLoader().getResource("icons/viewport.png"));
        context.registerService(DataObjectHandlerInterface.class.getName(), this, null);
        RenderSettings.addRenderLayer(viewportLayer);

        // Escape cancels any in-progress viewport; returning false leaves the key event to other
        // processors. close removes it again.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(escapeProcessor = new KeyEventPostProcessor() {
            @Override
            public boolean postProcessKeyEvent(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    cancelAddingDataObject();
                    return false;
                }
                return false;
            }
        });
    }

    @Override
    public void close() {
        super.close();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(escapeProcessor);
    }

    /**
     * Does nothing once the object has finished, so Escape never removes a completed viewport.
     */
    @Override
    public void cancelAddingDataObject() {
        if (currentObject != null && currentObject.isAdding()) {
            unload(currentObject);
            LocationHelper.resetSearchMode();
            currentObject = null;
        }
    }

    /**
     * Ignores the files and the selected position. A new viewport starts at the camera eye, and
     * its constructor begins point capture. It is registered as a DataObject service and tracked
     * in objects before history tracking is turned on.
     */
    @Override
    protected void loadData(final File[] files, Vec4 selectedPosition) {
        final ViewportObject object = new ViewportObject(context, RenderSettings.camera.eye);
        currentObject = object;
        object.setEnabled(true);
        objects.put(object, context.registerService(DataObject.class.getName(), object, null));
        object.enableHistoryTracking(true);
    }

    @Override
    public boolean supports(DataObject object) {
        return object instanceof ViewportObject;
    }

    /**
     * Passes only supported objects to the base unload.
     */
    @Override
    public void unload(DataObject object) {
        if (supports(object)) {
            super.unload(object);
        }
    }

    /**
     * Matches any node whose tag contains the Viewport tag. The new object's constructor attaches
     * capture listeners, which fromDBNode then detaches, and the object is registered the same way
     * as one from loadData. Other nodes clear currentObject and yield null.
     */
    @Override
    public DataObject createObjectDBNode(DBNode node) {
        if (node.getTagID().contains(ViewportObject.getXMLTag())) {
            final ViewportObject object = new ViewportObject(context, LocationHelper.getCursorPositionAsVector());
            object.fromDBNode(node);
            objects.put(object, context.registerService(DataObject.class.getName(), object, null));
            object.enableHistoryTracking(true);
            return object;
        }
        currentObject = null;
        return null;
    }

    @Override
    public boolean isWorldWindOnly() {
        return false;
    }

    /**
     * Draws each enabled viewport every frame; the cast relies on objects holding only the
     * ViewportObject instances that loadData and createObjectDBNode add.
     */
    private class ViewportLayer extends BeltezaRenderLayer {

        public ViewportLayer() {
            // The meaning of these constructor arguments is defined by BeltezaRenderLayer.
            super(3, false, false);
        }

        @Override
        public void render(GL2 gl, Vec4 eyePoint, boolean picking) {
            final OGLStackHandler ogsh = new OGLStackHandler();
            // Saves colour, current, depth, enable and line state so the finally block can restore
            // it after the viewports change it.
            ogsh.pushAttrib(gl, GL2.GL_COLOR_BUFFER_BIT | GL2.GL_CURRENT_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_ENABLE_BIT | GL2.GL_LINE_BIT);
            
            try {
                gl.glEnable(GL.GL_DEPTH_TEST);
                gl.glDepthFunc(GL.GL_LEQUAL);
                gl.glBlendEquationSeparate(GL.GL_FUNC_ADD, GL.GL_FUNC_ADD);
                // Uses standard alpha blending for colour, while the destination alpha takes the
                // source alpha unchanged.
                gl.glBlendFuncSeparate(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA, GL.GL_ONE, GL.GL_ZERO);
                gl.glEnable(GL2.GL_BLEND);
                // Turns depth writes off so overlapping translucent faces do not hide each other,
                // while the depth test still hides them behind opaque geometry.
                gl.glDepthMask(false);
                
                for (final DataObject object : ViewportTool.this.objects.keySet()) {
                    if (object.isEnabled()) {
                        ((ViewportObject) object).render(gl, eyePoint, picking);
                    }
                }
            } finally {
                // Runs even if a render throws; after popping, it resets the colour to white,
                // re-enables depth writes and disables blending for later layers.
                ogsh.pop(gl);
                gl.glColor3f(1f, 1f, 1f);

                gl.glDepthMask(true);
                gl.glDisable(GL.GL_BLEND);
            }
        }
    }
}
