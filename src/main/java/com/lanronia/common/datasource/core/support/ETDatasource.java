/*
 * Wraps one ServerIdentifier as the data object of a datasource node; getData returns that same
 * identifier.
 */
package com.lanronia.common.datasource.core.support;

import com.lanronia.dbconnection.ServerIdentifier;

/**
 * The datasource of one server connection.
 */
public class ETDatasource implements IETDatasource {

    private final ServerIdentifier identifier;

    public ETDatasource(ServerIdentifier identifier) {
        this.identifier = identifier;
    }

    public Object getData() {
        return identifier;
    }
}
