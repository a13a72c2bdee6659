// Stand-in for Paper's API (org.bukkit.permissions.Permission): a permission node from plugin.yml.
package org.bukkit.permissions;

public class Permission {
    /** The default of a node that no plugin declares. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
