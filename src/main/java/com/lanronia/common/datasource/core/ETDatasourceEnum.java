package com.lanronia.common.datasource.core;

/**
 * The types of the nodes in the datasource tree.
 */
public enum ETDatasourceEnum {
    /** A group of datasources and groups. */
    DATASOURCE_GROUP,
    /** One server connection. */
    DATASOURCE
}
