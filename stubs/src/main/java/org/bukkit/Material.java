// Stand-in for Paper's API (org.bukkit.Material): the materials the plug-in names and common blocks and items.
package org.bukkit;

/**
 * Holds only a small subset of Bukkit's materials.
 */
public enum Material {
    STONE(true), DEEPSLATE(true), COBBLESTONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), GRAVEL(true),
    NETHERRACK(true), OAK_LOG(true), OAK_PLANKS(true), GLASS(true), TORCH(true), COAL_ORE(true), IRON_ORE(true),
    DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true),
    DIAMOND(false), DIAMOND_PICKAXE(false), BREAD(false), TOTEM_OF_UNDYING(false), WRITABLE_BOOK(false),
    WRITTEN_BOOK(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }
}
