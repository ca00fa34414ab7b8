/*
 * Tests the datasource tree on the export wizard page against the sample groups that WizardFixture
 * writes. It covers item labels with group sizes, how check marks spread between groups and
 * datasources, the select-all and deselect-all buttons, filtering, and when Finish is enabled.
 * Each test opens a fresh wizard after the stored settings are reset, and closes its dialog
 * afterwards.
 */
package com.lanronia.common.datasource.exporter.ui.wizards;

import static com.lanronia.common.datasource.exporter.ui.wizards.WizardFixture.labels;
import static com.lanronia.common.datasource.exporter.ui.wizards.WizardFixture.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanronia.common.datasource.exporter.tests.WorkbenchRunner;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(WorkbenchRunner.class)
public class DatasourceTreeTest {

    private WizardFixture wizard;
    private Tree tree;

    @Before
    public void open() throws Exception {
        // Resets the stored wizard settings before the wizard is opened, so values left by an
        // earlier test cannot change the page's starting state.
        WizardFixture.clearSettings();
        wizard = new WizardFixture();
        tree = wizard.page.filteredDatasourceTree.getViewer().getTree();
    }

    @After
    public void close() {
        // Closes the dialog so the next test's fixture opens on a workbench with no wizard left
        // over.
        wizard.close();
    }

    @Test
    public void treeShowsGroupsWithSizesAndDatasources() {
        // A group's size counts nested datasources too: Production holds orders and billing
        // directly and warehouse under Reporting, giving 3. Subgroups are expected before
        // datasources, and datasources in alphabetical order.
        assertEquals("[Production (3), Test (1)]", labels(tree.getItems()).toString());
        assertEquals("[Reporting (1), billing, orders]", labels(wizard.item("Production").getItems()).toString());
        assertEquals("[warehouse]", labels(wizard.item("Reporting").getItems()).toString());
    }

    @Test
    public void checkingPropagatesThroughGroups() {
        wizard.check("warehouse", true);
        wizard.check("orders", true);
        // After warehouse is unchecked, Reporting has no checked datasource, so it is neither
        // checked nor grayed. Production still holds the checked orders, so it shows the partly
        // checked state (checked plus grayed).
        wizard.check("warehouse", false);
        TreeItem production = wizard.item("Production");
        assertFalse(wizard.item("Reporting").getChecked() || wizard.item("Reporting").getGrayed());
        assertTrue(production.getChecked() && production.getGrayed());
        assertEquals("[orders]", wizard.selectedNames().toString());

        wizard.check("Production", true);
        // orders stays first because it was already selected; checking the group adds the rest in
        // tree order (warehouse under Reporting, then billing).
        assertEquals("[orders, warehouse, billing]", wizard.selectedNames().toString());
        assertTrue(wizard.item("warehouse").getChecked() && wizard.item("billing").getChecked());
        wizard.check("Production", false);
        assertEquals("[]", wizard.selectedNames().toString());
        assertFalse(wizard.item("orders").getChecked());
    }

    @Test
    public void selectAllAndDeselectAll() {
        press(wizard.button(Messages.DatasourceExportPage_selectAll));
        // The expected order is depth-first tree order across both groups.
        assertEquals("[warehouse, billing, orders, staging]", wizard.selectedNames().toString());
        assertTrue(wizard.item("staging").getChecked());
        press(wizard.button(Messages.DatasourceExportPage_deselectAll));
        assertEquals("[]", wizard.selectedNames().toString());
        assertFalse(wizard.item("staging").getChecked());
    }

    @Test
    public void filterKeepsMatchesClearsSelectionAndResizesGroups() {
        wizard.check("staging", true);
        wizard.filter().setText("or");
        // The tree is not updated within setText, so the test runs the event loop until the
        // filtered result appears. Only orders matches "or", so Test drops out and Production's
        // size falls to 1.
        WizardFixture.waitUntil(() -> labels(tree.getItems()).toString().equals("[Production (1)]"));
        assertEquals("[Production (1)]", labels(tree.getItems()).toString());
        assertEquals("[orders]", labels(wizard.item("Production").getItems()).toString());
        // staging, checked before filtering, is expected to be dropped from the selection.
        assertEquals("[]", wizard.selectedNames().toString());
        press(wizard.button(Messages.DatasourceExportPage_selectAll));
        // Select All is expected to pick only the datasources still visible.
        assertEquals("[orders]", wizard.selectedNames().toString());
    }

    @Test
    public void finishNeedsASelectedDatasourceAndADestination() {
        wizard.destination().setText("out");
        // A destination alone is not enough; Finish also needs at least one checked datasource,
        // and it goes off again once the destination is emptied.
        assertFalse(wizard.finish().isEnabled());
        wizard.check("orders", true);
        assertTrue(wizard.finish().isEnabled());
        wizard.destination().setText("");
        assertFalse(wizard.finish().isEnabled());
    }
}
