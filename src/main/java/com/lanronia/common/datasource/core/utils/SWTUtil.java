package com.lanronia.common.datasource.core.utils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

/**
 * SWT helpers.
 */
public final class SWTUtil {

    private SWTUtil() {
    }

    /**
     * Makes the button's grid layout width at least the standard dialog button width, and wide
     * enough for its text.
     *
     * @param button a button whose layout data is a GridData
     */
    public static void setButtonDimensionHint(Button button) {
        // The standard width depends on the button's font, so it is measured through a GC. The GC
        // holds a native resource and is disposed as soon as the metrics are read.
        GC gc = new GC(button);
        int widthHint = Dialog.convertHorizontalDLUsToPixels(gc.getFontMetrics(), IDialogConstants.BUTTON_WIDTH);
        gc.dispose();
        ((GridData) button.getLayoutData()).widthHint = Math.max(widthHint,
                button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    }
}
