// Stand-in for a settings file of the ConfigManager plugin: written with its defaults when missing,
// read back otherwise, so that the values an admin edited are the ones in force.
package de.evletix.unity.configmanager;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigData {
    private final Path file;
    private final List<String> lines = new ArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();

    public ConfigData(String file) {
        this.file = Paths.get(file);
    }

    public void addCommend(String comment) {
        lines.add(comment);
    }

    public void addEmptyLine() {
        lines.add("");
    }

    public void addSetting(String key, String value) {
        settings.put(key, value);
        lines.add(key + "=" + value);
    }

    public void addSetting(String key, int value) {
        addSetting(key, String.valueOf(value));
    }

    public void CreateConfig() throws IOException {
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
            return;
        }
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            saved.load(reader);
        }
        settings.replaceAll((key, value) -> saved.getProperty(key, value));
    }

    public String getSetting(String key) {
        return settings.get(key);
    }
}
