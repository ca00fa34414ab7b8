/*
 * Feeds a JFace tree viewer by reading each node's child list and parent link. The input root is
 * not shown itself, only its children.
 */
package com.lanronia.common.datasource.explorer.ui.views;

import com.lanronia.common.datasource.core.model.tree.IETDatasourceNode;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree content of the datasource nodes; the input is the root node.
 */
public class ETDatasourceContentProvider implements ITreeContentProvider {

    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    public Object[] getChildren(Object parentElement) {
        return ((IETDatasourceNode) parentElement).getChildren().toArray();
    }

    public Object getParent(Object element) {
        return ((IETDatasourceNode) element).getParent();
    }

    /**
     * Empty groups report false, so they show no expand arrow.
     */
    public boolean hasChildren(Object element) {
        return !((IETDatasourceNode) element).getChildren().isEmpty();
    }
}
