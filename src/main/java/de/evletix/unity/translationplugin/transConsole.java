/*
 * Prints console lines as "[plugin name] [tag] message"; debug lines add [DEBUG] and appear only
 * once Config is loaded with Debug above zero.
 */
package de.evletix.unity.translationplugin;

public class transConsole {
    private final TranslationPlugin PLUGIN;

    public transConsole(TranslationPlugin plugin) {
        PLUGIN = plugin;
    }

    public void sendInfo(String message) {
        System.out.println("[" + PLUGIN.getName() + "] " + message);
    }

    public void sendInfo(String tag, String message) {
        sendInfo("[" + tag + "] " + message);
    }

    public void sendDebug(String tag, String message) {
        if (PLUGIN.Config != null && PLUGIN.Config.Debug > 0) {
            sendInfo("[DEBUG] [" + tag + "] " + message);
        }
    }
}
