// Stand-in for Paper's API (org.bukkit.inventory.meta.ItemMeta).
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
