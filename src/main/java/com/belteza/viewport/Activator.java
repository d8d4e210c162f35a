/*
 * Starts the viewport tool when the bundle starts, but only in the professional edition, and on
 * stop closes it only if it was created.
 */
package com.belteza.viewport;

import com.belteza.api.SystemSettings;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Belteza Viewport Plugin
 */
public class Activator implements BundleActivator
{
    private ViewportTool tool;

    /**
     * The translation file that ViewportObject, ViewportObjectRB and ViewportTool pass to Language
     * lookups.
     */
    public static final String LANGUAGE_FILE_NAME  = "Viewport";

    @Override
    public void start(BundleContext context) throws Exception
    {
        if(SystemSettings.isProfessional())
        {
            tool = new ViewportTool(context);
            tool.open();
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        if(tool!= null){
            tool.close();
        }
    }

}
