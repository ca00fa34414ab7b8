package com.lanronia.common.datasource.exporter.ui;

/**
 * Context help ids for the Datasource export UI.
 *
 */
public interface IHelpContextIds {

    /**
     * The help page context id prefix.
     */
    public static final String PREFIX = "com.lanronia.talon.help."; //$NON-NLS-1$

    /**
     * Export datasource wizard page
     */
    public static final String EXPORT_DATASOURCE_PAGE_1 = PREFIX + "datasource_export_wizard_page"; //$NON-NLS-1$

}
