/*
 * Test fixture that writes sample server files into the plugin's state location, opens the export
 * wizard in a non-blocking dialog, and gives tests handles on the page's widgets. Widgets are
 * found by a breadth-first walk of the control tree. User actions are simulated by sending SWT
 * Selection events straight to widgets, so listeners run at once on the UI thread. waitUntil runs
 * the event loop for updates that happen later, and each instance owns one dialog that close must
 * dispose after the test.
 */
package com.lanronia.common.datasource.exporter.ui.wizards;

import com.lanronia.common.datasource.core.model.tree.IETDatasourceNode;
import com.lanronia.common.datasource.exporter.Activator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the export wizard on sample server files and works its page as a user would.
 */
class WizardFixture {

    /**
     * Root for writeServer; each path segment before the file name becomes a group folder, as in
     * "Production/Reporting/warehouse".
     */
    static final File SERVERS = Activator.getDefault().getStateLocation().append("servers").toFile();

    final TestDialog dialog;
    final DatasourceExportPage page;

    /**
     * Makes the protected getButton reachable, which finish needs to get the Finish button.
     */
    static class TestDialog extends WizardDialog {
        TestDialog(Shell parent, IWizard wizard) {
            super(parent, wizard);
        }

        Button button(int id) {
            return getButton(id);
        }
    }

    /**
     * Writes the groups Production (orders, billing, Reporting/warehouse) and Test (staging),
     * then opens the wizard.
     */
    WizardFixture() throws IOException {
        // The files are written before the wizard is created, so they are on disk when it opens.
        // Rewriting them in every test is harmless because the content is the same each time.
        writeServer("Production/orders", server("orders"));
        writeServer("Production/billing", server("billing"));
        writeServer("Production/Reporting/warehouse", server("warehouse"));
        writeServer("Test/staging", server("staging"));
        ETDatasourceExportWizard wizard = new ETDatasourceExportWizard();
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        dialog = new TestDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        // Lets the dialog finish opening (the filter field sets its initial text), as before a user types.
        while (Display.getCurrent().readAndDispatch()) {
            // nothing else to do
        }
        page = (DatasourceExportPage) dialog.getCurrentPage();
    }

    static String server(String name) {
        return "<?xml version=\"1.0\" encoding=\"ASCII\"?>\n<dbconnection:ServerConnection xmi:version=\"2.0\""
                + " xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:dbconnection=\"http://www.lanronia.com/dbconnection\""
                + " name=\"" + name + "\" url=\"jdbc:postgresql://localhost/" + name + "\"/>\n";
    }

    static File writeServer(String path, String content) throws IOException {
        File file = new File(SERVERS, path + ".xmi");
        // Creates the group folders; its result is ignored, so folders that already exist are
        // fine.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    /** Empties the wizard's stored settings. */
    static void clearSettings() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // The Messages constants serve as the preference keys for the wizard's stored settings.
        store.setToDefault(Messages.ETDatasourceExportWizard_TargetType);
        store.setToDefault(Messages.ETDatasourceExportWizard_TargetDirectory);
        store.setToDefault(Messages.ETDatasourceExportWizard_TargetWorkspace);
        store.setToDefault(Messages.ETDatasourceExportWizard_OverwriteWithoutWarning);
    }

    List<String> selectedNames() {
        List<String> names = new ArrayList<String>();
        // Reads the wizard's selection rather than the check marks, so tests can compare the two.
        for (IETDatasourceNode node : page.getWizard().getSelectedDatasources()) {
            names.add(node.getName());
        }
        return names;
    }

    /** The tree item of the node with that name. */
    TreeItem item(String name) {
        return find(page.filteredDatasourceTree.getViewer().getTree().getItems(), name);
    }

    private static TreeItem find(TreeItem[] items, String name) {
        for (TreeItem item : items) {
            // Depth-first pre-order search: the first item whose node name matches wins, and null
            // is returned when none does. The cast requires every item's data to be an
            // IETDatasourceNode.
            TreeItem found = name.equals(((IETDatasourceNode) item.getData()).getName()) ? item : find(item.getItems(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> labels(TreeItem[] items) {
        List<String> labels = new ArrayList<String>();
        for (TreeItem item : items) {
            labels.add(item.getText());
        }
        return labels;
    }

    /** Clicks the check box of the node with that name. */
    void check(String name, boolean checked) {
        // An unknown name gives null here and fails with a NullPointerException on the next line.
        TreeItem item = item(name);
        item.setChecked(checked);
        Event event = new Event();
        event.detail = SWT.CHECK;
        event.item = item;
        // setChecked alone fires no event, so a Selection event with detail CHECK is sent, the
        // same form SWT uses to report a click on a check box.
        item.getParent().notifyListeners(SWT.Selection, event);
    }

    static void press(Button button) {
        // A bare Selection event runs the button's listeners at once but leaves its own selection
        // state unchanged.
        button.notifyListeners(SWT.Selection, new Event());
    }

    Button button(String text) {
        return (Button) control(page.getControl(), Button.class, text);
    }

    Text filter() {
        // Searching only inside the filtered tree makes its single Text the filter field.
        return (Text) control(page.filteredDatasourceTree, Text.class, null);
    }

    /** The Destination field: the page's only Text outside the tree, found first breadth-first. */
    Text destination() {
        // Works because the walk is breadth-first: the Destination field sits nearer the page root
        // than the filter field nested in the tree widget.
        return (Text) control(page.getControl(), Text.class, null);
    }

    Button finish() {
        return dialog.button(IDialogConstants.FINISH_ID);
    }

    /** The first control of that type (and text) below root, breadth-first. */
    static Control control(Control root, Class<?> type, String text) {
        List<Control> controls = new ArrayList<Control>();
        controls.add(root);
        // The list grows during the loop and acts as a queue; indexing by position lets children
        // be appended while it is being walked.
        for (int i = 0; i < controls.size(); i++) {
            Control control = controls.get(i);
            // Only Button supports the text comparison, so a non-null text must be paired with
            // Button.class.
            if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) {
                return control;
            }
            if (control instanceof Composite) {
                for (Control child : ((Composite) control).getChildren()) {
                    controls.add(child);
                }
            }
        }
        return null;
    }

    /** Runs the event loop until the condition holds, at most five seconds. */
    static boolean waitUntil(BooleanSupplier condition) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // When no event is waiting, a no-op timer 20 ms away makes sure sleep wakes up and the
            // condition is checked again, even if nothing else posts an event.
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
        // Checked once more after the deadline, so the result reflects the final state and not the
        // last loop pass.
        return condition.getAsBoolean();
    }

    void close() {
        // getShell returns null once the dialog is closed, for example by the test itself, so
        // close runs only on a dialog that is still open.
        if (dialog.getShell() != null) {
            dialog.close();
        }
    }
}
