package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;

/**
 * Stand-in for the service type under which the host finds the data-object handlers, with the
 * host's calls.
 */
public interface DataObjectHandlerInterface {

    void load(File[] files, Vec4 selectedPosition);

    DataObject createObjectDBNode(DBNode node);

    void cancelAddingDataObject();

    boolean supports(DataObject object);

    void unload(DataObject object);

    boolean isWorldWindOnly();
}
