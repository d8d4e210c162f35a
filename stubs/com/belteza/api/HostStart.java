package com.belteza.api;

import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.viewport.Activator;

import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Stand-in for the host's start of the plug-in: an embedded Felix framework whose BundleContext is
 * handed to the plug-in's Activator, as the host does.
 */
public class HostStart {

    public static Framework startFramework() throws Exception {
        final Framework framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        return framework;
    }

    public static void main(String[] args) throws Exception {
        final Framework framework = startFramework();
        final BundleContext context = framework.getBundleContext();
        final Activator activator = new Activator();
        activator.start(context);
        final ServiceReference<?>[] handlers = context.getServiceReferences(DataObjectHandlerInterface.class.getName(), null);
        System.out.println("Professional edition: " + SystemSettings.isProfessional());
        System.out.println("Viewport handler services: " + (handlers == null ? 0 : handlers.length));
        activator.stop(context);
        framework.stop();
        framework.waitForStop(0);
    }
}
