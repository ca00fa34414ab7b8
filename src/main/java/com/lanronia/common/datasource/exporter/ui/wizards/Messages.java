/*
 * Holds the export wizard's localized strings: the static block has NLS fill each public static
 * String field from the properties bundle named by BUNDLE_NAME, matching keys to field names.
 * Several values also serve as preference keys and enum labels in the wizard.
 */
package com.lanronia.common.datasource.exporter.ui.wizards;

import org.eclipse.osgi.util.NLS;

public class Messages {
	/**
	 * Base name of the properties file that NLS looks up on the classpath.
	 */
	private static final String BUNDLE_NAME = "com.lanronia.common.datasource.exporter.ui.wizards.messages"; //$NON-NLS-1$
	public static String DatasourceExportPage_pageTitle;
	public static String DatasourceExportPage_pageDescription;
	public static String DatasourceExportPage_selectAll;
	public static String DatasourceExportPage_deselectAll;
	public static String DatasourceExportPage_browseFileSystem;
	public static String DatasourceExportPage_browseWorkspace;
	public static String DatasourceExportPage_overwriteCheck;
	public static String DatasourceExportPage_destination;
	/**
	 * Used as the overwrite dialog's title; the next field is appended after the file path in that
	 * dialog's message.
	 */
	public static String DatasourceExportWizard_0;
	public static String DatasourceExportWizard_1;
	public static String ETDatasourceExportWizard_OverwriteWithoutWarning;
	public static String ETDatasourceExportWizard_ExportWindowTitle;
	public static String ETExportDatasourcesAction_ToolTip;
	/**
	 * These three values double as preference keys, so editing them in the bundle changes which
	 * stored settings are read.
	 */
	public static String ETDatasourceExportWizard_TargetType;
	public static String ETDatasourceExportWizard_TargetDirectory;
	public static String ETDatasourceExportWizard_TargetWorkspace;
	public static String ETDatasourceExportWizard_Directory;
	public static String ETDatasourceExportWizard_WorkspaceFolder;
	public static String DatasourceExportPage_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor prevents instances; the strings are reached only through the static
	 * fields.
	 */
	private Messages() {
	}
}
