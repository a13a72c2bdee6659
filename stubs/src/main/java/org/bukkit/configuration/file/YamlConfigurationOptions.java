// Stand-in for Paper's API (org.bukkit.configuration.file.YamlConfigurationOptions): header and copyDefaults.
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
