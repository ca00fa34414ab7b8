/*
 * Value object for one server connection. Equality and hashing use both the group path and the
 * name, so it works as a map key.
 */
package com.lanronia.dbconnection;

/**
 * Identifies one server connection by its group path ("A/B") and its name.
 */
public final class ServerIdentifier {

    private final String groupPath;
    private final String name;

    public ServerIdentifier(String groupPath, String name) {
        this.groupPath = groupPath;
        this.name = name;
    }

    public String getGroupPath() {
        return groupPath;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Both fields must be non-null here; for example, "Production"/"orders" equals only
        // another "Production"/"orders".
        return o instanceof ServerIdentifier && groupPath.equals(((ServerIdentifier) o).groupPath)
                && name.equals(((ServerIdentifier) o).name);
    }

    @Override
    public int hashCode() {
        return groupPath.hashCode() * 31 + name.hashCode();
    }
}
