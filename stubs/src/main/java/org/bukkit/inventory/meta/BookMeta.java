// Stand-in for Paper's API (org.bukkit.inventory.meta.BookMeta): a book's title, author, generation and pages.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    BookMeta title(Component title);

    Component title();

    BookMeta author(Component author);

    Component author();

    void setGeneration(Generation generation);

    Generation getGeneration();

    void addPages(Component... pages);

    List<Component> pages();

    enum Generation {
        ORIGINAL, COPY_OF_ORIGINAL, COPY_OF_COPY, TATTERED
    }
}
