/*
 * Exports chosen data source models to files through a one-page Eclipse export wizard. The
 * constructor reads four settings from the plugin preference store and sets the page's starting
 * target option. Public setters and the package-private list accessor let other code change that
 * state before finish. performFinish exports first and then writes the settings back to the store.
 * The export matches each selected data source's server identifier against the EMF data source
 * URIs, then loads each match into its own XMI resource set, retargets it to the target directory
 * and saves it, asking before overwriting unless told not to.
 */
package com.lanronia.common.datasource.exporter.ui.wizards;

import com.lanronia.common.datasource.core.ETExplorerManager;
import com.lanronia.common.datasource.core.model.tree.IETDatasourceNode;
import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.common.datasource.explorer.images.ETImageManager;
import com.lanronia.common.datasource.exporter.Activator;
import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.manager.ServerManager;
import com.lanronia.dbconnection.manager.framework.emf.EmfServerManager;
import com.lanronia.dbconnection.ui.provider.DataSourceURIProvider;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * 
 * Wizard class for exporting data source files
 * 
 */

public class ETDatasourceExportWizard extends Wizard implements IExportWizard {
	/**
	 * Shared logger for the failures caught in exportDataSources, so one bad file does not stop
	 * the others.
	 */
	private static Log log = ETLogFactory.getLog(Activator.getDefault(),
			ETDatasourceExportWizard.class);

	/**
	 * Preferences for the data source wizard
	 */
	private enum ExportPreference {
		/**
		 * Each key is a message bundle value, so the preference read in the constructor and
		 * written in performFinish changes whenever that bundle value changes.
		 */
		TargetType(Messages.ETDatasourceExportWizard_TargetType), 
		TargetDirectory(Messages.ETDatasourceExportWizard_TargetDirectory), 
		TargetWorkspace(Messages.ETDatasourceExportWizard_TargetWorkspace), 
		OverwriteFilesWithoutWarning(Messages.ETDatasourceExportWizard_OverwriteWithoutWarning);

		private final String keyName;

		private ExportPreference(String keyName) {
			this.keyName = keyName;
		}

		@Override
		public String toString() {
			return this.keyName;
		}
	}

	/**
	 * Export target enumeration
	 */
	public enum DatasourceExportTarget {
		/**
		 * toString returns the localized label, and the constructor compares the stored target
		 * type against WorkspaceFolder's label, so a stored string only matches while that label
		 * stays the same.
		 */
		Directory(Messages.ETDatasourceExportWizard_Directory), 
		WorkspaceFolder(Messages.ETDatasourceExportWizard_WorkspaceFolder);

		private final String targetName;

		private DatasourceExportTarget(String targetName) {
			this.targetName = targetName;
		}

		@Override
		public String toString() {
			return this.targetName;
		}
	}

	/**
	 * The wizard's only page, created in the constructor so the saved target option can be set on
	 * it before addPages registers it.
	 */
	private DatasourceExportPage datasourceExportPage;
	/**
	 * Stays null until getSelectedDatasources first creates it; an empty list means
	 * exportDataSources writes nothing.
	 */
	private List<IETDatasourceNode> selectedDatasources;

	// Preferences
	private String targetType;
	private String targetDirectory;
	private String targetWorkspace;
	/**
	 * When true, existing files at the target path are replaced without the yes/no dialog.
	 */
	private boolean overwriteFilesWithoutWarning;

	public ETDatasourceExportWizard() {
		setWindowTitle(Messages.ETDatasourceExportWizard_ExportWindowTitle);
		this.datasourceExportPage = new DatasourceExportPage();

		selectedDatasources = null;

		// Initialize preferences
		targetType = Activator.getDefault().getPreferenceStore()
				.getString(ExportPreference.TargetType.toString());
		// Only an exact match with WorkspaceFolder's label picks that option; any other stored
		// string, including an empty one, falls back to Directory.
		if (targetType.equals(DatasourceExportTarget.WorkspaceFolder
				.toString())) {
			this.datasourceExportPage
					.setExportTargetOption(DatasourceExportTarget.WorkspaceFolder);
		} else {
			this.datasourceExportPage
					.setExportTargetOption(DatasourceExportTarget.Directory);
		}

		// These values live in fields and are written back to the store only in performFinish, so
		// cancelling keeps the earlier preferences.
		targetDirectory = Activator.getDefault().getPreferenceStore()
				.getString(ExportPreference.TargetDirectory.toString());
		targetWorkspace = Activator.getDefault().getPreferenceStore()
				.getString(ExportPreference.TargetWorkspace.toString());
		overwriteFilesWithoutWarning = Activator.getDefault()
				.getPreferenceStore()
				.getBoolean(
						ExportPreference.OverwriteFilesWithoutWarning
								.toString());

		// The icon path is resolved against this plugin by the image manager.
		this.setDefaultPageImageDescriptor(ETImageManager.getInstance()
				.getPluginImageDescriptor(Activator.getDefault(),
						"icons/data_source_export.png"));
	}

	// @wbp.parser.entryPoint
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	// @wbp.parser.entryPoint
	public void addPages() {
		this.addPage(this.datasourceExportPage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#canFinish()
	 */
	public boolean canFinish() {
		return super.canFinish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.wizard.Wizard#createPageControls(org.eclipse.swt.widgets
	 * .Composite)
	 */
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#dispose()
	 */
	public void dispose() {
		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#getContainer()
	 */
	public IWizardContainer getContainer() {
		return super.getContainer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#getDefaultPageImage()
	 */
	public Image getDefaultPageImage() {
		return super.getDefaultPageImage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#getDialogSettings()
	 */
	public IDialogSettings getDialogSettings() {
		return super.getDialogSettings();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.wizard.IWizard#getNextPage(org.eclipse.jface.wizard.
	 * IWizardPage)
	 */
	public IWizardPage getNextPage(IWizardPage page) {
		return super.getNextPage(page);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.wizard.IWizard#getPage(java.lang.String)
	 */
	public IWizardPage getPage(String name) {
		return super.getPage(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#getPageCount()
	 */
	public int getPageCount() {
		return super.getPageCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#getPages()
	 */
	public IWizardPage[] getPages() {
		return super.getPages();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.wizard.IWizard#getPreviousPage(org.eclipse.jface.wizard
	 * .IWizardPage)
	 */
	public IWizardPage getPreviousPage(IWizardPage page) {
		return super.getPreviousPage(page);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#getStartingPage()
	 */
	public IWizardPage getStartingPage() {
		return super.getStartingPage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#getTitleBarColor()
	 */
	public RGB getTitleBarColor() {
		return super.getTitleBarColor();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#getWindowTitle()
	 */
	public String getWindowTitle() {
		return super.getWindowTitle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#isHelpAvailable()
	 */
	public boolean isHelpAvailable() {
		return super.isHelpAvailable();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#needsPreviousAndNextButtons()
	 */
	public boolean needsPreviousAndNextButtons() {
		return super.needsPreviousAndNextButtons();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#needsProgressMonitor()
	 */
	public boolean needsProgressMonitor() {
		return super.needsProgressMonitor();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performCancel()
	 */
	public boolean performCancel() {
		return super.performCancel();
	}

	/**
	 * Perform the 'finish' operations for this wizard
	 */
	public boolean performFinish() {
		// The export runs before the preferences are stored; failures inside it are logged, not
		// thrown, so the settings are saved either way.
		exportDataSources();

		// Set the preferences
		Activator
				.getDefault()
				.getPreferenceStore()
				.setValue(ExportPreference.TargetType.toString(),
						getTargetType());
		Activator
				.getDefault()
				.getPreferenceStore()
				.setValue(ExportPreference.TargetDirectory.toString(),
						getTargetDirectory());
		Activator
				.getDefault()
				.getPreferenceStore()
				.setValue(ExportPreference.TargetWorkspace.toString(),
						getTargetWorkspace());
		Activator
				.getDefault()
				.getPreferenceStore()
				.setValue(
						ExportPreference.OverwriteFilesWithoutWarning
								.toString(), isOverwriteFilesWithoutWarning());

		// Always true, so the wizard closes even if some files were skipped or failed to save.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.wizard.IWizard#setContainer(org.eclipse.jface.wizard
	 * .IWizardContainer)
	 */
	public void setContainer(IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
	}

	/*
	 * return list of selected data sources
	 */
	List<IETDatasourceNode> getSelectedDatasources() {
		// Lazy creation means callers get a list, never null, and every caller gets this same list
		// object, so whatever is added through it is what exportDataSources iterates.
		if (null == selectedDatasources) {
			selectedDatasources = new LinkedList<IETDatasourceNode>();			
		}
		
		return selectedDatasources;
	}

	// Getter and Setter methods
	
	public boolean isOverwriteFilesWithoutWarning() {
		return overwriteFilesWithoutWarning;
	}

	public void setOverwriteFilesWithoutWarning(
			boolean overwriteFilesWithoutWarning) {
		this.overwriteFilesWithoutWarning = overwriteFilesWithoutWarning;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getTargetWorkspace() {
		return targetWorkspace;
	}

	public void setTargetWorkspace(String targetWorkspace) {
		this.targetWorkspace = targetWorkspace;
	}

	// Private Methods

	/**
	 * Exports selected data sources
	 */
	private void exportDataSources() {
		// The directory setting is the destination for every file written below.
		String targetLocation = getTargetDirectory();
		
		// Provides the URIs of all EMF data sources
		DataSourceURIProvider datasourceURIProvider = new DataSourceURIProvider();
		
		// Nodes whose data is not an IETDatasource are skipped without notice.
		for (IETDatasourceNode node : getSelectedDatasources()) {
			Object nodeData = node.getData();
			if (nodeData instanceof IETDatasource) {
				IETDatasource datasource = (IETDatasource) nodeData;

				// Every selected data source is checked against every EMF data source URI; only a
				// URI equal to the one the server manager maps its identifier to is exported, so a
				// data source with no match produces no file.
				for (URI datasourceURI : datasourceURIProvider.getEmfDataSourceURIs()) {
					// Get the corresponding data source resources from the EMF server manager
					ServerManager serverManager = ETExplorerManager.getInstance().getServerManager();
					// With any other server manager type, or data that is not a ServerIdentifier,
					// nothing is exported for this URI.
					if (serverManager instanceof EmfServerManager) {
						Object data = datasource.getData();
						if (data instanceof ServerIdentifier) {
							ServerIdentifier identifier = (ServerIdentifier) data;
							URI datasourceURIResult = ((EmfServerManager) serverManager)
									.lookupURI(identifier);
							
							if (datasourceURI.equals(datasourceURIResult)) {
								// The catch below covers loading, the dialog and saving, so a
								// failure is logged and the loop goes on to the next URI.
								try {
									// Get the resource
									Resource datasourceResource = this.getResource(datasourceURI);
									
									// Create target path
									String targetPath = targetLocation
											+ File.separator
											+ datasourceURI.lastSegment();

									// Check output file
									File targetFile = new File(targetPath);

									// The target path is the directory plus the URI's last
									// segment; for example, directory /tmp/out and a URI ending in
									// db.xmi give /tmp/out/db.xmi where the separator is /. With
									// the flag off, an existing file there triggers the question
									// below.
									if (!isOverwriteFilesWithoutWarning()) {
										// Check output file
										if (targetFile.exists()) {
											// Warning, file exist
											MessageBox dialog = new MessageBox(Display
													.getDefault().getActiveShell(),
													SWT.APPLICATION_MODAL | SWT.YES | SWT.NO | SWT.ICON_QUESTION);
											// The message is the absolute path, a space, then the
											// bundle text.
											dialog.setText(Messages.DatasourceExportWizard_0);
											dialog.setMessage(targetFile
													.getAbsolutePath()
													+ " " + Messages.DatasourceExportWizard_1); //$NON-NLS-1$
											// Answering No skips only this file by continuing; the
											// next URI is still checked.
											if (dialog.open() == SWT.NO)
												continue;
										}
									}

									// Pointing the loaded resource at the target file makes save
									// write there rather than back to its source; the resource
									// belongs to the set built in getResource, so the change stays
									// with this copy.
									datasourceResource
											.setURI(URI.createFileURI(targetFile
													.getAbsolutePath()));
									// Null options means the resource's default save options
									// apply.
									datasourceResource.save(null);
								} catch (Exception e) {
									// Logged with its stack trace; the user sees no message.
									log.error(e.getLocalizedMessage(), e);
								}
							}
						}
					}
				} 
			}
		}
	}

	/**
	 * Get Resource about new URI
	 */
	private Resource getResource(URI uri) {
		// A fresh resource set per call keeps each exported resource apart from the others and
		// from any set already holding it.
		// Create a resource set entry the domain model.
		ResourceSet resourceSet = new ResourceSetImpl();

		// Register the appropriate resource factory to handle all file
		// extensions.
		resourceSet
				.getResourceFactoryRegistry()
				.getExtensionToFactoryMap()
				.put(Resource.Factory.Registry.DEFAULT_EXTENSION,
						new XMIResourceFactoryImpl());
		// Passing true loads the resource from the URI on demand; a load failure surfaces as a
		// runtime exception, caught in exportDataSources.
		return resourceSet.getResource(uri, true);
	}

}
