// Stand-in for the game server's plugin base class: the game server can't be had here.
// It keeps the created plugins and their event listeners, and delivers events to them.
package net.risingworld.api;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.risingworld.api.database.Database;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;

public abstract class Plugin {

    private static final Map<String, Plugin> plugins = new HashMap<>();
    private static final Set<Listener> listeners = new LinkedHashSet<>();

    public Plugin() {
        plugins.put(getName(), this);
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription(String key) {
        return key.equals("name") ? getName() : null;
    }

    public String getPath() {
        return new File("plugins", getName()).getAbsolutePath();
    }

    public Plugin getPluginByName(String name) {
        return plugins.get(name);
    }

    public void registerEventListener(Listener listener) {
        listeners.add(listener);
    }

    public Database getSQLiteConnection(String file) throws SQLException {
        new File(file).getParentFile().mkdirs();
        return new Database(DriverManager.getConnection("jdbc:sqlite:" + file));
    }

    public static void triggerEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventMethod.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
