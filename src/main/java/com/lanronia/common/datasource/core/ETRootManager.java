package com.lanronia.common.datasource.core;

import com.lanronia.common.datasource.core.model.tree.ETDatasourceNode;
import com.lanronia.common.datasource.core.model.tree.IETDatasourceNode;
import com.lanronia.common.datasource.core.support.ETDatasource;
import com.lanronia.dbconnection.ServerIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the datasource tree from the servers of the server manager.
 */
public final class ETRootManager {

    private static final ETRootManager INSTANCE = new ETRootManager();

    private ETRootManager() {
    }

    public static ETRootManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return a new root node whose children are the top-level groups, read afresh from the
     *         server manager
     */
    public IETDatasourceNode getRoot() {
        // The root is an unnamed group with no parent. Top-level groups therefore get a null
        // parent, and getGroup adds them to the root's children itself.
        IETDatasourceNode root = new ETDatasourceNode("", ETDatasourceEnum.DATASOURCE_GROUP, null, null);
        // Maps each full group path to its node for this call only, so servers sharing a path such
        // as "A/B" land in one group.
        Map<String, IETDatasourceNode> groups = new HashMap<String, IETDatasourceNode>();
        for (ServerIdentifier identifier : ETExplorerManager.getInstance().getServerManager().getServers()) {
            // The constructor adds the node to its group's children, so the returned reference is
            // not kept.
            new ETDatasourceNode(identifier.getName(), ETDatasourceEnum.DATASOURCE,
                    getGroup(root, groups, identifier.getGroupPath()), new ETDatasource(identifier));
        }
        return root;
    }

    /**
     * Returns the group of the path ("A/B"), creating it and the groups above it when missing.
     */
    private IETDatasourceNode getGroup(IETDatasourceNode root, Map<String, IETDatasourceNode> groups, String path) {
        // Recursion fills in missing ancestors first. For "A/B" the group "A" is created or found
        // before "B" is attached under it.
        IETDatasourceNode group = groups.get(path);
        if (group == null) {
            // No slash means a top-level group. Otherwise the parent is the path up to the last
            // slash, and the name is the last segment, e.g. "B".
            int slash = path.lastIndexOf('/');
            IETDatasourceNode parent = slash < 0 ? null : getGroup(root, groups, path.substring(0, slash));
            group = new ETDatasourceNode(path.substring(slash + 1), ETDatasourceEnum.DATASOURCE_GROUP, parent, null);
            // Only parentless groups need adding by hand; the node constructor attaches the others
            // to their parent.
            if (parent == null) {
                root.getChildren().add(group);
            }
            groups.put(path, group);
        }
        return group;
    }
}
