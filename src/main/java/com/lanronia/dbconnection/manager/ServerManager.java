package com.lanronia.dbconnection.manager;

import com.lanronia.dbconnection.ServerIdentifier;

import java.util.List;

/**
 * Knows the server connections.
 */
public interface ServerManager {

    /**
     * @return the identifiers of all server connections, read afresh
     */
    List<ServerIdentifier> getServers();
}
