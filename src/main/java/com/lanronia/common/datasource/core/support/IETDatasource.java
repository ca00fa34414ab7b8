package com.lanronia.common.datasource.core.support;

/**
 * A datasource of the tree.
 */
public interface IETDatasource {

    /**
     * @return the ServerIdentifier of the datasource's server connection
     */
    Object getData();
}
