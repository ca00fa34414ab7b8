/*
 * Checks the wizard as the workbench presents it. The export wizard registry must find it under
 * the "Datasources" category, and its dialog must show the expected title and description and
 * dispose the page image on close. Every Messages field must have a loaded text, and the action
 * must open the wizard dialog on the active window.
 */
package com.lanronia.common.datasource.exporter.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanronia.common.datasource.exporter.tests.WorkbenchRunner;
import com.lanronia.common.datasource.exporter.ui.actions.ETExportDatasourcesAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(WorkbenchRunner.class)
public class ExportWizardTest {

    @Test
    public void exportWizardRegistryOpensTheWizardPage() throws Exception {
        IWizardDescriptor descriptor = PlatformUI.getWorkbench().getExportWizardRegistry()
                .findWizard("com.lanronia.common.datasource.exporter.wizard");
        assertEquals("Datasources", descriptor.getCategory().getLabel());
        IWorkbenchWizard wizard = descriptor.createWizard();
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), wizard);
        // Without this, open would run the dialog's modal loop and the test could not go on until
        // the dialog closed.
        dialog.setBlockOnOpen(false);
        dialog.open();
        // The closing dialog disposes the wizard, which disposes its page and the page's image.
        ((DialogPage) dialog.getCurrentPage()).setImageDescriptor(ImageDescriptor.getMissingImageDescriptor());
        Image image = dialog.getCurrentPage().getImage();
        try {
            assertEquals("Export Datasources", dialog.getShell().getText());
            assertEquals("Export Datasources", dialog.getCurrentPage().getTitle());
            assertEquals("Select the datasources to export and the directory to export them to.",
                    dialog.getCurrentPage().getDescription());
        } finally {
            // Closing in finally keeps a failed assertion from leaving the dialog open for later
            // tests.
            dialog.close();
        }
        assertTrue(image.isDisposed());
    }

    @Test
    public void everyMessageHasAValue() throws Exception {
        for (Field field : Messages.class.getFields()) {
            // Eclipse NLS fills a field that has no entry in the properties file with a "NLS
            // missing message" text. The field name is the failure message, so a failure names the
            // missing key.
            assertFalse(field.getName(), ((String) field.get(null)).startsWith("NLS missing message"));
        }
    }

    @Test
    public void actionOpensTheWizardOnTheActiveWindow() {
        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        ETExportDatasourcesAction action = new ETExportDatasourcesAction();
        assertEquals("Export Datasources", action.getText());
        final List<String> seen = new ArrayList<String>();
        action.run();
        // Runs inside the wizard dialog's event loop, once the action has opened it.
        Display.getCurrent().asyncExec(() -> {
            for (Shell shell : window.getShell().getShells()) {
                // A JFace window stores itself as its shell's data, which is how the wizard dialog
                // is told apart from other child shells.
                if (shell.getData() instanceof WizardDialog) {
                    WizardDialog dialog = (WizardDialog) shell.getData();
                    seen.add(shell.getText() + " " + dialog.getCurrentPage().getClass().getSimpleName());
                    dialog.close();
                }
            }
            seen.add("done");
        });
        // Runs the event loop so the queued runnable can run; if "done" never appears within five
        // seconds, waitUntil returns false and the test fails.
        assertTrue(WizardFixture.waitUntil(() -> seen.contains("done")));
        // Exactly one wizard dialog must have been found, with the expected title, showing a
        // DatasourceExportPage.
        assertEquals("[Export Datasources DatasourceExportPage, done]", seen.toString());
    }
}
