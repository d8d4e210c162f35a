package com.belteza.api.data;

import java.util.ListResourceBundle;

/**
 * Stand-in for the host's resource bundle of the base scene object's properties.
 */
public class DataObjectRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {{"name", "Name"}};
    }
}
