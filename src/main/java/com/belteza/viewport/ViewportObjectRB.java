/*
 * Extends the DataObject resource bundle with display names for the colour and length properties,
 * looked up in the plugin's translation file.
 */
package com.belteza.viewport;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

/**
 * Belteza Viewport Resource Bundle
 */
public class ViewportObjectRB extends DataObjectRB {

    /**
     * Built once on the first getContents call and shared by all instances, so later calls return
     * the same array with the translations from that first call.
     */
    private static Object[][] results = null;

    @Override
    protected Object[][] getContents() {
        if (results == null) {
            Object[][] dataArray = super.getContents();
            // Adds two rows to the copied base rows, one for colour and one for length, each
            // holding a key and its translated text.
            results = new Object[dataArray.length + 2][2];
            for (int i = 0; i < dataArray.length; i++) {
                for (int t = 0; t < dataArray[i].length; t++) {
                    results[i][t] = dataArray[i][t];
                }
            }
            results[dataArray.length][0] = "colour";
            results[dataArray.length][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "colour");

            results[dataArray.length+1][0] = "length";
            results[dataArray.length+1][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "length");
        }
        return results;
    }
}
