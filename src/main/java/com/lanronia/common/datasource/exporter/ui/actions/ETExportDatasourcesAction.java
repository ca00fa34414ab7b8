/*
 * Opens the datasource export wizard in a modal dialog when the action runs. The work is posted to
 * the default display with asyncExec, so the dialog is built on the UI thread after the current
 * event returns, parented to the active workbench window's shell.
 */
package com.lanronia.common.datasource.exporter.ui.actions;

import com.lanronia.common.datasource.exporter.ui.wizards.ETDatasourceExportWizard;
import com.lanronia.common.datasource.exporter.ui.wizards.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Action handler for exporting Datasources.
 * 
 */
public class ETExportDatasourcesAction extends Action {

    public ETExportDatasourcesAction() {
        super(Messages.ETExportDatasourcesAction_ToolTip, AS_UNSPECIFIED);
    }
    
    @Override
    public void run() {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Open Export Wizard
                ETDatasourceExportWizard wizard = new ETDatasourceExportWizard();
                wizard.setWindowTitle(Messages.ETDatasourceExportWizard_ExportWindowTitle);
                WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
                dialog.setPageSize(520, 420);
                // The page size must be set before create(), which builds the dialog and its
                // pages; open() then shows it and blocks until the wizard closes.
                dialog.create();
                dialog.open();
            }});
    }
}
