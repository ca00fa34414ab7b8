package com.lanronia.common.datasource.core;

import com.lanronia.common.datasource.exporter.Activator;
import com.lanronia.dbconnection.manager.ServerManager;
import com.lanronia.dbconnection.manager.framework.emf.EmfServerManager;

/**
 * Hands out the server manager of the datasource explorer.
 */
public final class ETExplorerManager {

    /**
     * Built eagerly, so getInstance never returns null.
     */
    private static final ETExplorerManager INSTANCE = new ETExplorerManager();

    private ServerManager serverManager;

    private ETExplorerManager() {
    }

    public static ETExplorerManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the EMF server manager of the folder "servers" in the plug-in's state location
     */
    public synchronized ServerManager getServerManager() {
        // Created on the first call. This needs the plug-in to have started, since
        // Activator.getDefault is null before start. Synchronized so that concurrent first callers
        // share one manager.
        if (serverManager == null) {
            serverManager = new EmfServerManager(Activator.getDefault().getStateLocation().append("servers").toFile());
        }
        return serverManager;
    }
}
