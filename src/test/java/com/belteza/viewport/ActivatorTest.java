/*
 * Checks the plug-in's Activator inside an embedded OSGi framework, with the static edition flag
 * deciding the outcome. When the flag is off, start registers no handler service. When it is on,
 * start registers one handler and adds one render layer. A load through that handler then
 * registers one DataObject, and stop removes it again.
 */
package com.belteza.viewport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belteza.api.HostStart;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.rendering.RenderSettings;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class ActivatorTest {

    @Test
    public void startOpensTheToolOnlyForProfessionalEditionsAndStopClosesIt() throws Exception {
        final Framework framework = HostStart.startFramework();
        final BundleContext context = framework.getBundleContext();
        final Activator activator = new Activator();
        try {
            activator.start(context);
            // When no service matches, OSGi's getServiceReferences returns null rather than an
            // empty array, so assertNull is how "no handler" is checked.
            assertNull(context.getServiceReferences(DataObjectHandlerInterface.class.getName(), null));
            activator.stop(context);

            SystemSettings.setProfessional(true);
            // Render layers are static and outlive each start and stop, so the count is taken just
            // before start and compared as plus one.
            final int layers = RenderSettings.renderLayers.size();
            activator.start(context);
            final ServiceReference<?>[] handlers = context.getServiceReferences(DataObjectHandlerInterface.class.getName(), null);
            assertEquals(1, handlers.length);
            assertEquals(layers + 1, RenderSettings.renderLayers.size());

            ((DataObjectHandlerInterface) context.getService(handlers[0])).load(null, null);
            assertEquals(1, context.getServiceReferences(DataObject.class.getName(), null).length);
            activator.stop(context);
            // The stop must unregister the loaded object as well, so the registry again answers
            // null.
            assertNull(context.getServiceReferences(DataObject.class.getName(), null));
        } finally {
            // The edition flag is static, so it is reset here even when an assertion fails,
            // keeping later tests on the non-professional default.
            SystemSettings.setProfessional(false);
            framework.stop();
        }
    }
}
