package com.belteza.api.ui;

import com.l2fprod.common.beans.editor.ColorPropertyEditor;

/**
 * Stand-in for the host's colour editor on the property sheet.
 */
public class BeltezaColourPropertyEditor extends ColorPropertyEditor {
}
