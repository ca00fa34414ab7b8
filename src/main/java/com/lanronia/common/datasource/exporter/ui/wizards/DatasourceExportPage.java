/*
 * Builds the first page of the export wizard: a filterable checkbox tree of datasource nodes with
 * select-all and deselect-all buttons, a destination field with filesystem and workspace browse
 * buttons, and an overwrite checkbox. The page keeps no selection of its own. Each check change,
 * button press and text edit writes straight into the wizard's selected-datasource list, target
 * directory or overwrite flag, then calls updatePageCompletion. That method marks the page
 * complete only when at least one datasource is selected and the target directory is non-empty. A
 * check on a group spreads down to all datasources beneath it, and up through the checked and gray
 * state of every ancestor.
 */
package com.lanronia.common.datasource.exporter.ui.wizards;

import com.lanronia.common.datasource.core.ETDatasourceEnum;
import com.lanronia.common.datasource.core.ETRootManager;
import com.lanronia.common.datasource.core.model.tree.IETDatasourceNode;
import com.lanronia.common.datasource.core.utils.SWTUtil;
import com.lanronia.common.datasource.explorer.ui.tree.ETDatasourceNodeUtils;
import com.lanronia.common.datasource.explorer.ui.views.ETDatasourceContentProvider;
import com.lanronia.common.datasource.explorer.ui.views.ETDatasourceLabelProvider;
import com.lanronia.common.datasource.exporter.ui.IHelpContextIds;
import com.lanronia.common.datasource.exporter.ui.wizards.ETDatasourceExportWizard.DatasourceExportTarget;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.emf.common.ui.dialogs.WorkspaceResourceDialog;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * Page1 of the DataSource Export Wizard.
 *
 */
public class DatasourceExportPage extends WizardPage {
    
    /**
     * Provides the tree that contains the Datasources to export.
     */
    FilteredDatasourceTree filteredDatasourceTree = null;
    
    /**
     * Defines the export option.
     */
    private DatasourceExportTarget exportTargetOption = DatasourceExportTarget.Directory;
    
    /**
     * Defines the overwrite check box.
     */
    private Button overwrite = null;
  
    /** The previous text of the target directory field. */
    protected String previousText; 
    
    /**
     * Constructor
     */
    public DatasourceExportPage (){
        // The page name is the key the wizard uses to look this page up; title and description
        // come from the message bundle.
        super("DataSourcesExportPage");       //$NON-NLS-1$
        setTitle(Messages.DatasourceExportPage_pageTitle);
        setDescription(Messages.DatasourceExportPage_pageDescription);
    }
   
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
     */
    @Override
    public void createControl(Composite parent) {
        // Must run before setButtonLayoutData in setUpControls, which converts dialog units to
        // pixels using the font metrics captured here from parent.
        initializeDialogUnits(parent);

        // Add controls to the wizard.
        final Composite composite = new Composite(parent, SWT.NONE);
        // Two columns: the destination label and text field share one row, while the tree above
        // and the button row below span across.
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        // Passing SWT.NONE as mode makes FilteredDatasourceTree put its buttons in a row beneath
        // the tree instead of a side column.
        filteredDatasourceTree = new FilteredDatasourceTree(composite, SWT.NONE, SWT.NONE, getPatternFilter());      
        // The tree grabs extra space both ways and keeps at least 220 pixels of height; this
        // replaces the layout data the tree set on itself.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 0);
        gridData.minimumHeight = 220;
        filteredDatasourceTree.setLayoutData(gridData);
        
        // Add 'Destination' TextField with 'Browse Filesystem' button
        Label l = new Label(composite, SWT.FILL);
        l.setText(Messages.DatasourceExportPage_destination);
        final Text targetDirControl = new Text(composite, SWT.BORDER | SWT.SINGLE);
        
        // Add Overwrite & browse buttons
        final Composite checkBoxComposite = new Composite(composite, SWT.NONE);
        // Three columns hold the overwrite checkbox and both browse buttons on one row; zero
        // margin width lines them up with the outer composite.
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        checkBoxComposite.setLayout(layout);
        GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
        data.horizontalSpan = 2;
        checkBoxComposite.setLayoutData(data);
        overwrite = new Button(checkBoxComposite, SWT.CHECK);
        overwrite.setText(Messages.DatasourceExportPage_overwriteCheck);
        // Starts from the wizard's stored overwrite flag; updatePageCompletion writes the
        // selection back, so the two stay in step.
        overwrite.setSelection(getWizard().isOverwriteFilesWithoutWarning());
        // Horizontal grab lets the checkbox take the spare width and pushes the browse buttons to
        // the right.
        overwrite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 0));
        final Button browseFileSystemButton = new Button(checkBoxComposite, SWT.PUSH);
        final Button browseWorkspaceButton = new Button(checkBoxComposite, SWT.PUSH);
        
        // Listeners are attached before the initial text is set, so setting it below fires the
        // modify listener, which stores the same value in the wizard and computes completion once.
        setUpControls(composite, targetDirControl, browseFileSystemButton, browseWorkspaceButton, DatasourceExportTarget.Directory);
        // The field starts with the wizard's target directory, the last one stored.
        targetDirControl.setText(getWizard().getTargetDirectory());
        // Only recomputes completion, which also stores the new overwrite flag in the wizard.
        setUpControls(overwrite);
        // The page opens without an error message even when it is incomplete; incompleteness only
        // shows through the disabled wizard buttons.
        setErrorMessage(null);
        setMessage(null);
        setControl(composite);
        // Initial state: false unless the wizard's list already holds a datasource and its target
        // directory is non-empty.
        updatePageCompletion();
        // Applied after every control exists so the dialog font reaches all children.
        Dialog.applyDialogFont(getControl());
    }

    /**
     * Sets up controls with listeners.
     * @param button
     */
    private void setUpControls(Button button) {        
        button.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}

            @Override
            public void widgetSelected(SelectionEvent e) {
                updatePageCompletion();
            }
        });
    }
    
    /**
     * Sets up controls with listeners.
     * @param composite
     * @param targetField
     * @param filesystemButton
     * @param workspaceButton
     * @param targetOption
     */
    private void setUpControls(final Composite composite,
            final Text targetField,
            final Button filesystemButton,
            final Button workspaceButton,
            DatasourceExportTarget targetOption) {
        // target text field
        targetField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Every edit stores the raw text as the wizard's target directory without checking it, so
        // clearing the field makes the page incomplete at once.
        targetField.setFont(composite.getFont());
        targetField.setEnabled(true);
        targetField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                String target = targetField.getText();
                getWizard().setTargetDirectory(target);                
                updatePageCompletion();
            }
        });
        
        targetField.addFocusListener(new FocusListener(){

            @Override
            public void focusGained(FocusEvent e) {}

            @Override
            public void focusLost(FocusEvent e) {
                // While previousText is null, any text, even an empty one, counts as changed, so
                // refresh() runs on every focus loss.
                if (targetField.getText() != null && !targetField.getText().equals(previousText)){
                    refresh();
                }
            }
        });
  
        // browse filesystem button
        filesystemButton.setText(Messages.DatasourceExportPage_browseFileSystem);
        filesystemButton.setEnabled(true);
        filesystemButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}

            @Override
            public void widgetSelected(SelectionEvent e) {
                // display the directory dialog
                 String targetDir = targetField.getText();
                 // The dialog starts at the current field text; open() returns null when
                 // cancelled, which the check below treats as no change.
                 DirectoryDialog dialog = new DirectoryDialog(getShell());
                 dialog.setMessage(Messages.DatasourceExportPage_0);
                 dialog.setFilterPath(targetDir);
                 String dir = dialog.open();

                // if user pressed OK
                 if ((dir != null) && !dir.equals(targetDir)) {
                     // Setting the text fires the modify listener, so the wizard's target and
                     // completion are updated before refresh() runs.
                     targetField.setText(dir);                     
                     refresh();
                 }
        
            }
        });

        // browse workspace button
        workspaceButton.setText(Messages.DatasourceExportPage_browseWorkspace);
        workspaceButton.setEnabled(true);
        workspaceButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}

            @Override
            public void widgetSelected(SelectionEvent e) {
                String fileName = targetField.getText();
                String wsPath = fileName;
                
                // Single-folder selection from the workspace; if the result is not exactly one
                // folder, wsPath keeps the current text and nothing changes.
                IContainer[] selectedDirs = WorkspaceResourceDialog.openFolderSelection(getShell(), null, null, false, null, null);

                if (selectedDirs.length == 1 && selectedDirs[0] != null) {
                    // getLocation gives the folder's filesystem path, so both browse buttons put
                    // the same kind of path into the field.
                    wsPath = selectedDirs[0].getLocation().toString();
                }
                if (! wsPath.equals(fileName)) {
                    targetField.setText(wsPath);                    
                    refresh();
                }

            }

        });
        // setButtonLayoutData sets a width hint in dialog units, which relies on
        // initializeDialogUnits having run in createControl.
        setButtonLayoutData(filesystemButton);
        setButtonLayoutData(workspaceButton);
        SWTUtil.setButtonDimensionHint(filesystemButton);
        SWTUtil.setButtonDimensionHint(workspaceButton);
    }
    
    /**
     * Executed after the target directory has changed.
     *  Concrete implementations may add functionality.
     */
    protected void refresh(){
        
    }
    
    /**
     * Returns the search filter.
     * 
     * @return PatternFilter the search filter
     */
    protected PatternFilter getPatternFilter() {        
        PatternFilter filter = new PatternFilter() {
            @Override
            protected boolean isLeafMatch(Viewer viewer, Object element) {           
                // A node counts as a leaf match only if its label matches and it is a datasource.
                // Since groups never match here, a group stays visible only through a matching
                // descendant.
                if (super.isLeafMatch(viewer, element)
                        && element instanceof IETDatasourceNode
                        && ((IETDatasourceNode) element).getType() == ETDatasourceEnum.DATASOURCE) {
                    return true;
                }
                return false;
            }
        };

        return filter;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.WizardPage#getWizard()
     */
    @Override
    public ETDatasourceExportWizard getWizard() {
        // The page only works inside ETDatasourceExportWizard; any other wizard makes this cast
        // fail.
        return (ETDatasourceExportWizard) super.getWizard();
    }
    
    /**
     * Updates the page completion state.
     */
    protected void updatePageCompletion(){
        // Every caller also stores the overwrite flag as a side effect; overwrite already exists
        // before any listener can fire, because createControl creates it first.
        getWizard().setOverwriteFilesWithoutWarning(overwrite.getSelection());
        // Example: two datasources checked and an empty target gives false; typing one character
        // into the field makes it true.
        setPageComplete(!getWizard().getSelectedDatasources().isEmpty() && isTargetDirectoryValid());
    }
    
    /**
     * Returns if the target directory is valid.
     * 
     * @return boolean true if the target directory is valid
     */
    protected boolean isTargetDirectoryValid() {
        String targetDirectory = getWizard().getTargetDirectory();
        // Only null and empty fail; a path that does not exist or holds only spaces still counts
        // as valid here.
        if (targetDirectory != null && targetDirectory.length() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * @return the exportTargetOption
     */
    public DatasourceExportTarget getExportTargetOption() {
        // The page itself never reads this value; it starts as Directory and is only held for
        // callers.
        return exportTargetOption;
    }

    /**
     * Sets the export options for the wizard.
     * @param exportTargetOption the exportTargetOption to set
     */
    public void setExportTargetOption(DatasourceExportTarget exportTargetOption) {
        this.exportTargetOption = exportTargetOption;
    }
    
    /**
     * Recurses the tree to get the list of Datasources.
     * 
     * @param folder the IETDatasourceNode whose Datasources to recurse
     * @param datasources list of Datasources
     */
    protected void getChildDatasources(IETDatasourceNode folder, List<IETDatasourceNode> datasources) {

        // Depth-first: groups are descended into, datasources appended in tree order, other node
        // types skipped. Example: children [d1, group B] with B holding d2 appends d1 then d2. The
        // list is not cleared, so results add to what the caller passes in.
        for (IETDatasourceNode datasource : folder.getChildren()) {
            if (datasource.getType() == ETDatasourceEnum.DATASOURCE_GROUP) {
                getChildDatasources(datasource, datasources);
            } else if (datasource.getType() == ETDatasourceEnum.DATASOURCE) {
                datasources.add(datasource);
            }
        }
    }
    
    /**
     * Control to contain the 'select all' 'deselect all' buttons and the tree of Datasources.
     * 
     *
     */
    protected class FilteredDatasourceTree extends Composite {

        /**
         * Set in createFilteredTree; getViewer, getPatternFilter and getFilterText all read it, so
         * they only work once createControl has run.
         */
        private FilteredTree filteredTree;
        private Button selectAll;
        private Button deselectAll;

        /**
         * Constructor.
         * @param parent the parent control 
         * @param mode the SWT style mode.
         * @param style the SWT style of the tree.
         * @param filter the filter 
         */
        public FilteredDatasourceTree(Composite parent, int mode, int style,
                PatternFilter filter) {
            super(parent, SWT.NONE);
            // Builds all children at once, so the tree and buttons exist as soon as the
            // constructor returns.
            createControl(parent, mode, style, filter);
        }
        

        /**
         * Creates the tree of Datasources.
         * @param parent the parent control 
         * @param mode the SWT style mode.
         * @param style the SWT style of the tree.
         * @param filter the filter 
         */
        protected void createControl(Composite parent, int mode, int style,
                PatternFilter filter) {

            GridLayout layout;
            // SWT.VERTICAL places tree and buttons side by side with the buttons stacked; any
            // other mode stacks a three-column button row under the tree.
            if (mode == SWT.VERTICAL) {
                layout = new GridLayout(2, false);
            } else {
                layout = new GridLayout();
            }
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            setLayout(layout);
            // The page replaces this layout data right after construction with its own GridData
            // carrying the minimum height.
            setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            Composite viewerComposite = new Composite(this, SWT.NONE);
            GridLayout viewerLayout = new GridLayout();
            viewerLayout.marginHeight = 0;
            viewerLayout.marginWidth = 0;
            viewerComposite.setLayout(viewerLayout);
            viewerComposite
                    .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                            true));
            viewerComposite.setFont(parent.getFont());

            createFilteredTree(viewerComposite, style, filter);

            Composite buttonComposite = new Composite(this, SWT.NONE);
            GridLayout gridLayout;
            if (mode == SWT.VERTICAL) {
                gridLayout = new GridLayout();
            } else {
                gridLayout = new GridLayout(3, false);
            }
            gridLayout.marginHeight = 0;
            gridLayout.marginWidth = 0;
            buttonComposite.setLayout(gridLayout);
            buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                    false, false));
            buttonComposite.setFont(parent.getFont());

            createSelectionButtons(buttonComposite);
            
            // add help items
            PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, IHelpContextIds.EXPORT_DATASOURCE_PAGE_1);
        }

        /**
         * Creates the filtered tree viewer.
         * 
         * @param parent the parent control 
         * @param viewerStyle the SWT style of the tree viewer.
         * @param filter the filter 
         */
        protected void createFilteredTree(Composite parent, int viewerStyle,
                PatternFilter filter) {

            // A leading wildcard lets the typed text match anywhere in a label, so "db" also
            // matches "mydb".
            filter.setIncludeLeadingWildcard(true);
            // doCreateTreeViewer is overridden so the FilteredTree holds a CheckboxTreeViewer,
            // which the cast in getViewer depends on; the trailing true picks FilteredTree's newer
            // look.
            filteredTree = new FilteredTree(parent, viewerStyle
                    | SWT.BORDER, filter, true) {
                protected TreeViewer doCreateTreeViewer(Composite parent,
                        int style) {
                    return new CheckboxTreeViewer(parent, style) {
                        @Override
                        public void refresh(Object element, boolean updateLabels) {
                            // Refresh the size indicators of the nodes in the tree.
                            ETDatasourceNodeUtils.getInstance().refreshSizeIndicators(this);
                            // Size indicators are recomputed on every viewer refresh, including
                            // the ones the filter triggers as the user types.
                            super.refresh(element, updateLabels);
                        }
                    };
                }
            };

            // get the text control in order to add a modify listener
            getFilterText().addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    // the filter has changed, deselect all items and empty the
                    // Datasources list
                    getViewer().setAllChecked(false);
                    // setAllChecked does not clear gray state, so it is reset by hand; getItems
                    // returns only top-level items, so only top-level groups are reset.
                    for (TreeItem item : getViewer().getTree().getItems()) {
                        if (item.getData() instanceof IETDatasourceNode
                                && ((IETDatasourceNode) item.getData()).getType() == ETDatasourceEnum.DATASOURCE_GROUP) {
                            getViewer().setGrayed(item.getData(), false);
                        }
                    }
                    // Any filter change drops the whole selection, so nothing the new filter hides
                    // can remain selected unseen.
                    getWizard().getSelectedDatasources().clear();
                    updatePageCompletion();
                }
            });

            getViewer().setContentProvider(new ETDatasourceContentProvider());
            getViewer().setLabelProvider(new ETDatasourceLabelProvider());
            // The content provider expands from the shared root node; checks are on
            // IETDatasourceNode elements throughout.
            getViewer().setInput(ETRootManager.getInstance().getRoot());

            getViewer().addCheckStateListener(new TreeViewerListener());

            // initialize the check state of all items
            getViewer().getTree().setRedraw(false);
            // setAllChecked only reaches tree items that exist, so all nodes are expanded first to
            // create their items; redraw is off so the expand and collapse stay invisible.
            getViewer().expandAll();
            getViewer().setAllChecked(false);
            getViewer().collapseAll();
            getViewer().getTree().setRedraw(true);
        }

        /**
         * Creates the 'select all' & 'deselect all' buttons
         * @param parent composite the SWT control
         */
        protected void createSelectionButtons(Composite parent) {
            selectAll = new Button(parent, SWT.PUSH);
            selectAll.setText(Messages.DatasourceExportPage_selectAll);
            selectAll.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
            selectAll.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    
                    // Only datasources under top-level groups are visited; each one that passes
                    // the current filter is added once to the wizard's list and shown checked and
                    // not gray.
                    for (TreeItem item : getViewer().getTree().getItems()) {
                        if (item.getData() instanceof IETDatasourceNode
                                && ((IETDatasourceNode) item.getData()).getType() == ETDatasourceEnum.DATASOURCE_GROUP) {
                            List<IETDatasourceNode> children = new LinkedList<IETDatasourceNode>();
                            getChildDatasources((IETDatasourceNode) item.getData(), children);
                            for (IETDatasourceNode c : children) {
                                // isElementVisible applies the current filter text, so datasources
                                // hidden by the filter stay unselected.
                                if(c.getType() == ETDatasourceEnum.DATASOURCE && getPatternFilter().isElementVisible(getViewer(), c)) {
                                    if (!getWizard().getSelectedDatasources().contains(c)) getWizard().getSelectedDatasources().add(c);
                                    getViewer().setChecked(c, true);
                                    getViewer().setGrayed(c, false);
                                }
                            }
                            
                        }
                    }
                    // Then every existing tree item is checked at once, groups included, so the
                    // group boxes match their children.
                    getViewer().setAllChecked(true);
                    updatePageCompletion();
                }
            });

            deselectAll = new Button(parent, SWT.PUSH);
            deselectAll.setText(Messages.DatasourceExportPage_deselectAll);
            deselectAll.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
            deselectAll.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Unchecks everything, clears gray on top-level groups and empties the
                    // wizard's list, which leaves the page incomplete.
                    getViewer().setAllChecked(false);                
                    for (TreeItem item : getViewer().getTree().getItems()) {
                        if (item.getData() instanceof IETDatasourceNode
                                && ((IETDatasourceNode) item.getData()).getType() == ETDatasourceEnum.DATASOURCE_GROUP) {
                            getViewer().setGrayed(item.getData(), false);
                        }
                    }
                    getWizard().getSelectedDatasources().clear();
                    updatePageCompletion();
                }
            });

            SWTUtil.setButtonDimensionHint(selectAll);
            SWTUtil.setButtonDimensionHint(deselectAll);
        }

        /**
         * @return the selectAll
         */
        public Button getSelectButton() {
            return selectAll;
        }

        /**
         * @return the datasource tree viewer
         */
        public CheckboxTreeViewer getViewer() {
            // The cast holds because doCreateTreeViewer always returns a CheckboxTreeViewer.
            return (CheckboxTreeViewer) filteredTree.getViewer();
        }

        /**
         * @return the filter 
         */
        private PatternFilter getPatternFilter() {
            return filteredTree.getPatternFilter();
        }

        /**
         * @return the filter text control
         */
        private Text getFilterText() {
            return filteredTree.getFilterControl();
        }

        /**
         * Keeps the wizard's selected list in step with checkbox clicks, then recomputes the
         * checked and gray state of every ancestor of the clicked node.
         */
        private class TreeViewerListener implements ICheckStateListener {
            /**
             * Event handler that is called whenever the state of a checkbox
             * changes
             * 
             * @param event the event object
             */
            public void checkStateChanged(final CheckStateChangedEvent event) {

                boolean state = event.getChecked();
                // If the element is neither a group nor a datasource, this stays null and
                // checkParentFolder does nothing.
                IETDatasourceNode parentFolder = null;
                if (event.getElement() instanceof IETDatasourceNode) {
                    if (((IETDatasourceNode) event.getElement()).getType() == ETDatasourceEnum.DATASOURCE_GROUP) {
                        IETDatasourceNode groupNode = (IETDatasourceNode) event.getElement();
                        getViewer().setGrayed(groupNode, false);

                        // Set check states of the subtree accordingly.
                        getViewer().setSubtreeChecked(groupNode, state);
                        List<IETDatasourceNode> children = new LinkedList<IETDatasourceNode>();
                        getChildDatasources(groupNode, children);
                        for (IETDatasourceNode c : children) {
                            if (c.getType() == ETDatasourceEnum.DATASOURCE) {
                                if (state) {
                                    // contains before add keeps the list free of duplicates, since
                                    // a datasource can be checked again through one of its groups.
                                    if (!getWizard().getSelectedDatasources().contains(c)) getWizard().getSelectedDatasources().add(c);
                                } else {
                                    getWizard().getSelectedDatasources().remove(c);
                                }
                            }
                        }
                        parentFolder = groupNode.getParent();
                    } else if (((IETDatasourceNode) event.getElement()).getType() == ETDatasourceEnum.DATASOURCE) {
                        IETDatasourceNode ds = (IETDatasourceNode) event.getElement();
                        if (state) {
                            if (!getWizard().getSelectedDatasources().contains(ds)) getWizard().getSelectedDatasources().add(ds);
                        } else {
                            getWizard().getSelectedDatasources().remove(ds);
                        }
                        parentFolder = ds.getParent();
                    }
                }
                // We now check the parent nodes that are affected by this.
                checkParentFolder(parentFolder, state);
                // Runs after the ancestors are updated, so completion reflects the final selection
                // list.
                updatePageCompletion();
            }

            /**
             * Propagate state on parent nodes.
             * 
             * @param element
             * @param selection
             */
            private void checkParentFolder(final IETDatasourceNode element, final boolean selection) {
                if (element != null) {
                    boolean grayed = false;
                    // When checking, the parent is gray unless all children are checked.
                    if (selection) {
                        // A visible datasource child that is still unchecked leaves the parent
                        // only partly selected; hidden ones are ignored.
                        for (IETDatasourceNode child : element.getChildren()) {
                            // visible Datasource children only
                            if (child.getType() == ETDatasourceEnum.DATASOURCE && !getViewer().getChecked(child) && getPatternFilter().isElementVisible(getViewer(), child)) {
                                grayed = true;
                                break;
                            }
                        }
                        // All groups must be checked and not gray as well, otherwise the parent node must be gray.
                        for (IETDatasourceNode child : element.getChildren()) {
                            // Groups count regardless of the filter: an unchecked or gray group
                            // child makes the parent gray.
                            if (child.getType() == ETDatasourceEnum.DATASOURCE_GROUP && (!getViewer().getChecked(child) || getViewer().getGrayed(child))) {
                                grayed = true;
                                break;
                            }
                        }
                    } else {
                        // When unchecking, the parent is gray if any child is still checked.
                        for (IETDatasourceNode child : element.getChildren()) {
                            // visible Datasource children only
                            if (child.getType() == ETDatasourceEnum.DATASOURCE && getViewer().getChecked(child)&& getPatternFilter().isElementVisible(getViewer(), child)) {
                                grayed = true;
                                break;
                            }
                        }
                        // A checked group also makes the parent node gray.
                        for (IETDatasourceNode child : element.getChildren()) {
                            // Any checked group child, gray or not, also keeps the parent partly
                            // selected.
                            if (child.getType() == ETDatasourceEnum.DATASOURCE_GROUP && getViewer().getChecked(child)) {
                                grayed = true;
                                break;
                            }
                        }
                    }
                    // Example: group G holds visible datasources a and b with a checked. Checking
                    // b finds no unchecked child, so G becomes checked and not gray. Unchecking a
                    // then finds b checked, so G is gray and stays checked.
                    getViewer().setGrayed(element, grayed);
                    // The node stays checked if it was selected or still has checked children.
                    getViewer().setChecked(element, selection || grayed);
                    
                    // Walks up until getParent returns null; each ancestor is judged with the
                    // clicked node's selection flag, not its own state.
                    checkParentFolder(element.getParent(), selection);
                }
            }

        }
    }
}
