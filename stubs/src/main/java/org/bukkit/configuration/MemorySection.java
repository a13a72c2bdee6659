// Stand-in for Paper's API (org.bukkit.configuration.MemorySection): an in-memory tree of sections,
// addressed by dotted paths, whose root may carry defaults.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    private MemorySection defaults;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection section) {
                section.getKeys(true).forEach(key -> keys.add(entry.getKey() + "." + key));
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        MemorySection rootDefaults = root.defaults;
        return get(path, rootDefaults == null ? null : rootDefaults.get(absolute(path), null));
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path looks up the key "" here; Bukkit returns the section itself.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else if (value instanceof Map<?, ?> values) {
                MemorySection section = new MemorySection(root, absolute(path));
                values.forEach((key, child) -> section.set(String.valueOf(key), child));
                map.put(path, section);
            } else {
                map.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        MemorySection section = map.get(head) instanceof MemorySection child ? child : null;
        if (section == null) {
            if (value == null) {
                return;
            }
            section = new MemorySection(root, absolute(head));
            map.put(head, section);
        }
        section.set(path.substring(dot + 1), value);
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) {
            root.defaults = new MemorySection();
        }
        root.defaults.set(absolute(path), value);
    }

    public void setDefaults(MemorySection defaults) {
        root.defaults = defaults;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // Bukkit creates a section when only the defaults hold one; this stub then returns null.
        return get(path, null) instanceof ConfigurationSection section ? section : null;
    }

    /** This section's values as plain nested maps; with {@code withDefaults}, the root's defaults fill the gaps. */
    protected Map<String, Object> toMap(boolean withDefaults) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (withDefaults && defaults != null) {
            values.putAll(defaults.toMap(false));
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof MemorySection section) {
                Map<String, Object> nested = section.toMap(false);
                if (values.get(entry.getKey()) instanceof Map<?, ?> defaultSection) {
                    Map<String, Object> merged = new LinkedHashMap<>();
                    defaultSection.forEach((key, child) -> merged.put(String.valueOf(key), child));
                    merged.putAll(nested);
                    nested = merged;
                }
                value = nested;
            }
            values.put(entry.getKey(), value);
        }
        return values;
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }
}
