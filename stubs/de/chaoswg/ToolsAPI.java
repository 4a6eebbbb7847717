// Stand-in for the ToolsAPI plugin, which can't be had here: reads a resource of a class and writes files.
package de.chaoswg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.risingworld.api.Plugin;

public class ToolsAPI extends Plugin {

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public byte[] getResourceFromClass(Class<?> cls, String path) throws IOException {
        try (InputStream in = cls.getResourceAsStream(path)) {
            return in.readAllBytes();
        }
    }

    public void writeData(byte[] data, String file, Plugin plugin) throws IOException {
        Path path = Paths.get(file);
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }
}
