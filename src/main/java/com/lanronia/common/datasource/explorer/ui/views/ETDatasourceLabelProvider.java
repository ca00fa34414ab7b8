/*
 * Builds each node's tree label: a datasource shows its name, and a group shows its name plus its
 * size indicator.
 */
package com.lanronia.common.datasource.explorer.ui.views;

import com.lanronia.common.datasource.core.ETDatasourceEnum;
import com.lanronia.common.datasource.core.model.tree.IETDatasourceNode;
import com.lanronia.common.datasource.explorer.ui.tree.ETDatasourceNodeUtils;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels the datasource nodes by name; a group shows its size, e.g. "Production (2)".
 */
public class ETDatasourceLabelProvider extends LabelProvider {

    @Override
    public String getText(Object element) {
        IETDatasourceNode node = (IETDatasourceNode) element;
        if (node.getType() == ETDatasourceEnum.DATASOURCE_GROUP) {
            // The count comes from the last size-indicator refresh, so it follows the viewer's
            // filters; before any refresh it counts every datasource below the group.
            return node.getName() + " (" + ETDatasourceNodeUtils.getInstance().getSize(node) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return node.getName();
    }
}
