package com.lanronia.common.datasource.core.model.tree;

import com.lanronia.common.datasource.core.ETDatasourceEnum;

import java.util.List;

/**
 * A node of the datasource tree: a group or a datasource.
 */
public interface IETDatasourceNode {

    /**
     * For a group, the last segment of its path, e.g. "B" for "A/B"; for a datasource, the
     * server's name.
     */
    String getName();

    ETDatasourceEnum getType();

    /**
     * @return the child nodes; empty for a datasource
     */
    List<IETDatasourceNode> getChildren();

    /**
     * @return the parent group, or null above the top-level groups
     */
    IETDatasourceNode getParent();

    /**
     * @return the datasource (an IETDatasource) of a datasource node, null for a group
     */
    Object getData();
}
