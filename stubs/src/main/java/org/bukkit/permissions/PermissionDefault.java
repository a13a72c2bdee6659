// Stand-in for Paper's API (org.bukkit.permissions.PermissionDefault): who holds a permission by default.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads plugin.yml's {@code default:} value: true, false, op or not op. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replace("_", " ")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "not op", "!op" -> NOT_OP;
            // Unknown names give OP; Bukkit gives null.
            default -> OP;
        };
    }
}
