// Stand-in for Paper's API (org.bukkit.configuration.file.YamlConfiguration): YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | YAMLException exception) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // A malformed stream throws here, while Paper logs the failure and returns an empty
        // configuration.
        config.loadValues(new Yaml().load(reader));
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public void loadFromString(String contents) {
        // Leading comments are not read back as the header, unlike Paper, which fills
        // options().header() from them.
        loadValues(new Yaml().load(contents));
    }

    private void loadValues(Object values) {
        map.clear();
        if (values instanceof Map<?, ?> entries) {
            entries.forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        Map<String, Object> values = toMap(options.copyDefaults());
        String header = options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n";
        return header + (values.isEmpty() ? "" : new Yaml(dumperOptions).dump(values));
    }
}
