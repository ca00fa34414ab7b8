package com.lanronia.common.datasource.explorer.ui.tree;

import com.lanronia.common.datasource.core.ETDatasourceEnum;
import com.lanronia.common.datasource.core.model.tree.IETDatasourceNode;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Keeps the size indicators of the groups: how many datasources below a group a viewer shows.
 */
public final class ETDatasourceNodeUtils {

    private static final ETDatasourceNodeUtils INSTANCE = new ETDatasourceNodeUtils();

    /**
     * Weak keys let a tree that is no longer shown be collected. getRoot builds new nodes each
     * time, so the entries of an old tree are not looked up again.
     */
    private final Map<IETDatasourceNode, Integer> sizes = new WeakHashMap<IETDatasourceNode, Integer>();

    private ETDatasourceNodeUtils() {
    }

    public static ETDatasourceNodeUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Works out, for each group below the viewer's input, how many datasources below it the
     * viewer's filters let through.
     */
    public void refreshSizeIndicators(StructuredViewer viewer) {
        // Any other input leaves the recorded sizes unchanged.
        if (viewer.getInput() instanceof IETDatasourceNode) {
            count((IETDatasourceNode) viewer.getInput(), viewer);
        }
    }

    /**
     * @return the group's size from the last refresh, or the number of all datasources below it
     *         before the first one
     */
    public int getSize(IETDatasourceNode group) {
        Integer size = sizes.get(group);
        // Before the first refresh the unfiltered count is computed and not stored, so it is
        // recomputed on every call.
        return size != null ? size : count(group, null);
    }

    /**
     * Counts the datasources below the group that the viewer's filters let through (all of them
     * with no viewer) and, with a viewer, records the sizes of the group and the groups below it.
     */
    private int count(IETDatasourceNode group, StructuredViewer viewer) {
        // Example: group A holds datasources a1 and a2 and group B, and B holds b1, which a filter
        // rejects. Then B gets 0 and A gets 2.
        int size = 0;
        for (IETDatasourceNode child : group.getChildren()) {
            // Subgroups are always descended into; only datasource nodes are tested against the
            // filters, with their direct group as the parent element.
            if (child.getType() == ETDatasourceEnum.DATASOURCE_GROUP) {
                size += count(child, viewer);
            } else if (child.getType() == ETDatasourceEnum.DATASOURCE && isShown(viewer, group, child)) {
                size++;
            }
        }
        // With no viewer nothing is stored, so an unfiltered count never overwrites a filtered
        // size.
        if (viewer != null) {
            sizes.put(group, size);
        }
        return size;
    }

    private boolean isShown(StructuredViewer viewer, IETDatasourceNode parent, IETDatasourceNode node) {
        if (viewer != null) {
            for (ViewerFilter filter : viewer.getFilters()) {
                if (!filter.select(viewer, parent, node)) {
                    return false;
                }
            }
        }
        return true;
    }
}
