// Example host: does the game server's part. It creates the plugins, enables TranslationPlugin,
// delivers each line of standard input as a chat command of one player, and disables it at the end.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import de.chaoswg.ToolsAPI;
import de.evletix.unity.configmanager.ConfigManager;
import de.evletix.unity.translationplugin.TranslationPlugin;
import net.risingworld.api.Plugin;
import net.risingworld.api.events.player.PlayerCommandEvent;
import net.risingworld.api.objects.Player;

public class Host {

    public static void main(String[] args) throws Exception {
        new ToolsAPI();
        new ConfigManager();
        TranslationPlugin plugin = new TranslationPlugin();
        plugin.onEnable();
        Player player = new Player("Admin", "1", true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            Plugin.triggerEvent(new PlayerCommandEvent(player, line));
        }
        plugin.onDisable();
    }
}
