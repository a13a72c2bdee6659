// Stand-in for Paper's API (org.bukkit.inventory.ItemStack): an item and its meta; written and writable books
// carry a BookMeta.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final ItemMeta meta;

    /**
     * No amount is kept, unlike Bukkit's ItemStack.
     */
    public ItemStack(Material type) {
        this.meta = type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK ? new Book() : new ItemMeta() {
        };
    }

    /**
     * Returns the one meta object itself, so edits show at once; Bukkit's getItemMeta returns a
     * copy that needs setItemMeta.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        if (!metaClass.isInstance(meta)) {
            return false;
        }
        consumer.accept(metaClass.cast(meta));
        return true;
    }

    private static final class Book implements BookMeta {
        private final List<Component> pages = new ArrayList<>();
        private Component title;
        private Component author;
        private Generation generation;

        @Override
        public BookMeta title(Component title) {
            this.title = title;
            return this;
        }

        @Override
        public Component title() {
            return title;
        }

        @Override
        public BookMeta author(Component author) {
            this.author = author;
            return this;
        }

        @Override
        public Component author() {
            return author;
        }

        @Override
        public void setGeneration(Generation generation) {
            this.generation = generation;
        }

        @Override
        public Generation getGeneration() {
            return generation;
        }

        @Override
        public void addPages(Component... pages) {
            Collections.addAll(this.pages, pages);
        }

        @Override
        public List<Component> pages() {
            return List.copyOf(pages);
        }
    }
}
