/*
 * Holds one node of the datasource tree. Its fields are final, and the constructor links the node
 * into its parent's child list, so a tree is built just by creating nodes from the top down.
 */
package com.lanronia.common.datasource.core.model.tree;

import com.lanronia.common.datasource.core.ETDatasourceEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the datasource tree.
 */
public class ETDatasourceNode implements IETDatasourceNode {

    private final String name;
    private final ETDatasourceEnum type;
    private final IETDatasourceNode parent;
    private final Object data;
    /**
     * This list is returned as is by getChildren and can be changed by callers; the root builder
     * adds top-level groups to it directly.
     */
    private final List<IETDatasourceNode> children = new ArrayList<IETDatasourceNode>();

    /**
     * Creates the node and adds it to the children of its parent, if it has one.
     */
    public ETDatasourceNode(String name, ETDatasourceEnum type, IETDatasourceNode parent, Object data) {
        this.name = name;
        this.type = type;
        this.parent = parent;
        this.data = data;
        // A node with a null parent is not linked anywhere, so the caller must add it to the
        // root's list itself.
        if (parent != null) {
            parent.getChildren().add(this);
        }
    }

    public String getName() {
        return name;
    }

    public ETDatasourceEnum getType() {
        return type;
    }

    public List<IETDatasourceNode> getChildren() {
        return children;
    }

    public IETDatasourceNode getParent() {
        return parent;
    }

    public Object getData() {
        return data;
    }
}
