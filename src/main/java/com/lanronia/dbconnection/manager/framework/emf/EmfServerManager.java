package com.lanronia.dbconnection.manager.framework.emf;

import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.manager.ServerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * The server connections stored as EMF XMI files: each sub-folder of the servers folder is a group
 * (groups nest), each "*.xmi" file in a group is one server connection.
 */
public class EmfServerManager implements ServerManager {

    private static final String EXTENSION = ".xmi"; //$NON-NLS-1$

    private final File folder;

    public EmfServerManager(File folder) {
        this.folder = folder;
    }

    public List<ServerIdentifier> getServers() {
        List<ServerIdentifier> servers = new ArrayList<ServerIdentifier>();
        // A null group path marks the servers folder itself, whose own files are not servers.
        collect(folder, null, servers);
        return servers;
    }

    /**
     * @return the file URI of the server's file
     */
    public URI lookupURI(ServerIdentifier identifier) {
        // The inverse of collect: group "A/B" and name "orders" give the file A/B/orders.xmi below
        // the servers folder.
        File file = new File(folder, identifier.getGroupPath() + File.separator + identifier.getName() + EXTENSION);
        return URI.createFileURI(file.getAbsolutePath());
    }

    /**
     * Adds the servers below dir, in name order; files outside any group (groupPath null) are left
     * out.
     */
    private void collect(File dir, String groupPath, List<ServerIdentifier> servers) {
        File[] files = dir.listFiles();
        // listFiles gives null when the folder is missing or unreadable. That yields no servers
        // rather than an error.
        if (files == null) {
            return;
        }
        // Sorting keeps the order of groups and servers, and so of the tree, the same from call to
        // call.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, groupPath == null ? name : groupPath + '/' + name, servers);
            } else if (groupPath != null && name.endsWith(EXTENSION)) {
                // Strips the extension, e.g. "orders.xmi" becomes "orders".
                servers.add(new ServerIdentifier(groupPath, name.substring(0, name.length() - EXTENSION.length())));
            }
        }
    }
}
