/*
 * Drives the datasource export wizard through its widgets and checks the files it writes, the
 * settings it stores and what it logs. Each test starts with cleared settings, a new temporary
 * target folder and a newly opened wizard. The expected file lists rely on the servers under
 * WizardFixture.SERVERS.
 */
package com.lanronia.common.datasource.exporter.ui.wizards;

import static com.lanronia.common.datasource.exporter.ui.wizards.WizardFixture.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanronia.common.datasource.exporter.Activator;
import com.lanronia.common.datasource.exporter.tests.WorkbenchRunner;
import com.lanronia.common.datasource.exporter.ui.wizards.ETDatasourceExportWizard.DatasourceExportTarget;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner runs every method here, open and close included, on the UI thread.
 */
@RunWith(WorkbenchRunner.class)
public class DatasourceExportTest {

    private WizardFixture wizard;
    private File target;

    @Before
    public void open() throws Exception {
        // Settings are cleared first because a newly created wizard takes its values from the
        // store.
        WizardFixture.clearSettings();
        target = Files.createTempDirectory("export").toFile();
        wizard = new WizardFixture();
    }

    @After
    public void close() {
        wizard.close();
    }

    private void finish() {
        wizard.destination().setText(target.getPath());
        press(wizard.finish());
        // A null shell means the dialog closed, which is how a successful Finish is detected.
        assertNull("the wizard is still open", wizard.dialog.getShell());
    }

    private String exported() {
        // Sorting makes the result independent of listing order, for example "[orders.xmi,
        // warehouse.xmi]".
        String[] names = target.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    private static EObject load(File file) {
        ResourceSet resourceSet = new ResourceSetImpl();
        // Registers the XMI factory as the default for every extension, so a plain ResourceSet can
        // parse the files.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
                .put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
        return resourceSet.getResource(URI.createFileURI(file.getAbsolutePath()), true).getContents().get(0);
    }

    @Test
    public void finishCopiesTheCheckedServerFiles() throws Exception {
        File orders = new File(WizardFixture.SERVERS, "Production/orders.xmi");
        byte[] original = Files.readAllBytes(orders.toPath());
        wizard.check("orders", true);
        wizard.check("warehouse", true);
        finish();
        assertEquals("[orders.xmi, warehouse.xmi]", exported());
        // The models are compared structurally, so the copy may differ in formatting; the next
        // check shows the source file stays unchanged byte for byte.
        assertTrue(EcoreUtil.equals(load(orders), load(new File(target, "orders.xmi"))));
        assertArrayEquals(original, Files.readAllBytes(orders.toPath()));
    }

    @Test
    public void uncheckedDatasourceIsNotExported() {
        wizard.check("orders", true);
        // Select All runs after orders is checked, and orders is then unchecked, so every other
        // server is expected: billing, staging and warehouse.
        press(wizard.button(Messages.DatasourceExportPage_selectAll));
        wizard.check("orders", false);
        finish();
        assertEquals("[billing.xmi, staging.xmi, warehouse.xmi]", exported());
    }

    @Test
    public void overwriteReplacesAnExistingFileWithoutAsking() throws Exception {
        Files.writeString(new File(target, "orders.xmi").toPath(), "old");
        wizard.check("orders", true);
        Button overwrite = wizard.button(Messages.DatasourceExportPage_overwriteCheck);
        // setSelection fires no selection event by itself, hence the press that follows.
        overwrite.setSelection(true);
        press(overwrite);
        finish();
        // The exported file must load as a model whose name feature is "orders", which shows the
        // stale "old" content was replaced.
        assertEquals("orders", load(new File(target, "orders.xmi")).eGet(
                load(new File(WizardFixture.SERVERS, "Production/orders.xmi")).eClass().getEStructuralFeature("name")));
    }

    @Test
    public void unloadableServerIsLoggedAndTheOthersExported() throws Exception {
        // The wizard is reopened after this write so that its tree includes the new server.
        File broken = WizardFixture.writeServer("Test/broken", "not a server");
        final List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Activator.getDefault().getLog().addLogListener(listener);
        try {
            wizard.close();
            wizard = new WizardFixture();
            // Checking the Test group covers both of its servers. Only staging loads, and exactly
            // one ERROR status with an exception must be logged under the plug-in's id.
            wizard.check("Test", true);
            finish();
            assertEquals("[staging.xmi]", exported());
            assertEquals(1, logged.size());
            assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
            assertEquals("com.lanronia.common.datasource.exporter", logged.get(0).getPlugin());
            assertNotNull(logged.get(0).getException());
        } finally {
            // These clean-up steps run in finally, so a failing assertion leaves neither the
            // listener nor the broken file behind for later tests.
            Activator.getDefault().getLog().removeLogListener(listener);
            broken.delete();
        }
    }

    @Test
    public void finishRemembersTheSettings() throws Exception {
        wizard.check("orders", true);
        Button overwrite = wizard.button(Messages.DatasourceExportPage_overwriteCheck);
        overwrite.setSelection(true);
        press(overwrite);
        finish();
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        assertEquals(target.getPath(), store.getString(Messages.ETDatasourceExportWizard_TargetDirectory));
        assertTrue(store.getBoolean(Messages.ETDatasourceExportWizard_OverwriteWithoutWarning));

        // The stored target type is changed by hand before reopening, to check that the wizard
        // restores that option from the store as well.
        store.setValue(Messages.ETDatasourceExportWizard_TargetType, DatasourceExportTarget.WorkspaceFolder.toString());
        wizard = new WizardFixture();
        assertEquals(target.getPath(), wizard.destination().getText());
        assertTrue(wizard.button(Messages.DatasourceExportPage_overwriteCheck).getSelection());
        assertEquals(DatasourceExportTarget.WorkspaceFolder, wizard.page.getExportTargetOption());
    }

    @Test
    public void browseWorkspacePutsTheFolderLocationIntoTheField() throws Exception {
        // The project is created only when missing and then opened, so it appears in the folder
        // dialog.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("exports");
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        wizard.destination().setText("before");
        answerFolderDialog(null);
        assertEquals("before", wizard.destination().getText());
        answerFolderDialog("exports");
        // Choosing the project fills in its file system location, not its workspace path.
        assertEquals(project.getLocation().toString(), wizard.destination().getText());
    }

    /** Presses Browse Workspace and, in the folder dialog, chooses that folder or cancels. */
    private void answerFolderDialog(final String folder) {
        // This is queued before Browse is pressed, because the modal folder dialog blocks inside
        // press; the queued code then runs from the dialog's event loop.
        Display.getCurrent().asyncExec(() -> {
            for (Shell shell : wizard.dialog.getShell().getShells()) {
                if (folder == null) {
                    shell.close();
                } else {
                    // Selects the item with the folder's name and fires Selection, because
                    // setSelection alone does not notify the dialog.
                    Tree tree = (Tree) WizardFixture.control(shell, Tree.class, null);
                    for (TreeItem item : tree.getItems()) {
                        if (item.getText().equals(folder)) {
                            tree.setSelection(item);
                            Event event = new Event();
                            event.item = item;
                            tree.notifyListeners(SWT.Selection, event);
                        }
                    }
                    press(shell.getDefaultButton());
                }
            }
        });
        press(wizard.button(Messages.DatasourceExportPage_browseWorkspace));
    }
}
