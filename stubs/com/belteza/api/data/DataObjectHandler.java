package com.belteza.api.data;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in for the host's base of a data-object handler: it keeps the loaded objects with their
 * service registrations.
 */
public abstract class DataObjectHandler implements DataObjectHandlerInterface {

    protected final BundleContext context;
    protected String name;
    protected String englishName;
    protected ImageIcon icon;
    protected final Map<DataObject, ServiceRegistration<?>> objects = new HashMap<>();

    public DataObjectHandler(BundleContext context) {
        this.context = context;
    }

    public void open() {
    }

    public void close() {
        for (final DataObject object : new ArrayList<>(objects.keySet())) {
            unload(object);
        }
    }

    @Override
    public void load(File[] files, Vec4 selectedPosition) {
        loadData(files, selectedPosition);
    }

    protected abstract void loadData(File[] files, Vec4 selectedPosition);

    @Override
    public void unload(DataObject object) {
        final ServiceRegistration<?> registration = objects.remove(object);
        if (registration != null) {
            registration.unregister();
        }
        object.close();
    }
}
