package com.lanronia.dbconnection.ui.provider;

import com.lanronia.common.datasource.core.ETExplorerManager;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.manager.ServerManager;
import com.lanronia.dbconnection.manager.framework.emf.EmfServerManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * Provides the URIs of the EMF data sources.
 */
public class DataSourceURIProvider {

    /**
     * @return the file URIs of all server files of the EMF server manager
     */
    public List<URI> getEmfDataSourceURIs() {
        List<URI> uris = new ArrayList<URI>();
        ServerManager serverManager = ETExplorerManager.getInstance().getServerManager();
        // Only the EMF manager maps servers to files. With any other manager the list is empty.
        if (serverManager instanceof EmfServerManager) {
            for (ServerIdentifier identifier : serverManager.getServers()) {
                uris.add(((EmfServerManager) serverManager).lookupURI(identifier));
            }
        }
        return uris;
    }
}
