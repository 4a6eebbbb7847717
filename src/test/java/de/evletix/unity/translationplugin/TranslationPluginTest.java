/*
 * Runs one TranslationPlugin against the stubbed game server for the whole class and drives it
 * three ways: through its Java methods, through chat commands delivered as PlayerCommandEvent, and
 * over HTTP to its web server. Setup finds a free port and deletes the database and editor page
 * left by an earlier run. It then writes a properties file with Debug=1 and that port, creates the
 * ToolsAPI and ConfigManager plugins, and only then enables TranslationPlugin. All tests share the
 * plugin, the port and the cookie store, and JUnit may run them in any order. So each test uses
 * its own input key, and tests that disable the plugin enable it again.
 */
package de.evletix.unity.translationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.chaoswg.ToolsAPI;
import de.evletix.unity.configmanager.ConfigManager;

import java.io.File;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import net.risingworld.api.Plugin;
import net.risingworld.api.events.player.PlayerCommandEvent;
import net.risingworld.api.objects.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TranslationPluginTest {
    private static final File FOLDER = new File("plugins/TranslationPlugin");
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * Every request goes through this store, so the session cookie from a successful /login is
     * sent on later requests. loginAcceptsThePasswordOnce clears it first so that it starts logged
     * out.
     */
    private static final CookieManager COOKIES = new CookieManager();
    private static ToolsAPI tools;
    private static TranslationPlugin plugin;
    private static int port;

    @BeforeClass
    public static void enable() throws Exception {
        // Port 0 makes the OS choose a free port. The socket is closed at once so the plugin's web
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Removing these lets enableUsesEditedPortAndWritesBundleAndDatabase show they were made
        // by this run; delete just returns false when a file is absent.
        new File(FOLDER, "Database.db").delete();
        new File(FOLDER, "web/1.0/index.html").delete();
        FOLDER.mkdirs();
        // The file already exists before the plugin is enabled, so the config stub reads these
        // values back instead of writing its defaults.
        Files.writeString(new File(FOLDER, "TranslationPlugin.properties").toPath(), "Debug=1\nWebServerPort=" + port + "\n");
        tools = new ToolsAPI();
        // The Plugin constructor records each instance by class name, and that registry is the
        // only place this ConfigManager is kept.
        new ConfigManager();
        plugin = new TranslationPlugin();
        plugin.onEnable();
    }

    @AfterClass
    public static void disable() {
        plugin.onDisable();
    }

    private static HttpResponse<String> send(String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (body != null) {
            request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return HttpClient.newBuilder().cookieHandler(COOKIES).build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Logs in with a fresh password, taken as the text after ": " in the admin's chat answer. It
     * then parses /translations as a list of string maps and returns the first row with this
     * input_key, or throws NoSuchElementException if there is none.
     */
    private static Map<String, String> listed(String inputKey) throws Exception {
        send("/login", FORM, "password=" + chatAnswer("/translations", true).split(": ")[1]);
        List<Map<String, String>> rows = new Gson().fromJson(send("/translations", null, null).body(),
                new TypeToken<List<Map<String, String>>>() { }.getType());
        return rows.stream().filter(row -> inputKey.equals(row.get("input_key"))).findFirst().orElseThrow();
    }

    private static String chatAnswer(String command, boolean admin) throws Exception {
        // A one-element array lets the anonymous Player store the message, because captured locals
        // must be effectively final; the result stays null if the plugin sends nothing.
        String[] answer = new String[1];
        Player player = new Player("Tester", "7", admin) {
            @Override
            public void sendTextMessage(String message) {
                answer[0] = message;
            }
        };
        // The stub calls listeners synchronously, so any answer is already stored when this
        // returns.
        Plugin.triggerEvent(new PlayerCommandEvent(player, command));
        return answer[0];
    }

    @Test
    public void enableUsesEditedPortAndWritesBundleAndDatabase() throws Exception {
        assertTrue(new File(FOLDER, "web/1.0/index.html").exists());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(FOLDER, "Database.db"))) {
            connection.createStatement().executeQuery("SELECT output_value FROM translations");
        }
        new Socket("localhost", port).close();
    }

    @Test
    public void addedTranslationIsFound() {
        plugin.addTranslation("ToolsAPI", "de", "hello", "en", "Hello");
        assertEquals("Hello", plugin.getTranslation(tools, "de", "hello", "en"));
        assertNull(plugin.getTranslation(tools, "de", "unknown", "en"));
    }

    @Test
    public void disableStopsServerAndTranslationsSurviveReEnable() throws Exception {
        plugin.addTranslation("ToolsAPI", "de", "bye", "en", "Bye");
        plugin.onDisable();
        try {
            new Socket("localhost", port).close();
            fail("web server still running");
        } catch (ConnectException expected) {
        }
        plugin.onEnable();
        assertEquals("Bye", plugin.getTranslation(tools, "de", "bye", "en"));
    }

    @Test
    public void commandGivesPassword() throws Exception {
        // An admin gets a German line ending in eight word characters; another command, or the
        // same command from a non-admin, gets no chat answer.
        assertTrue(chatAnswer("/translations", true).matches("\\[Übersetzungen\\] Dein Passwort: \\w{8}"));
        assertNull(chatAnswer("/help", true));
        assertNull(chatAnswer("/translations", false));
    }

    @Test
    public void loginAcceptsThePasswordOnce() throws Exception {
        COOKIES.getCookieStore().removeAll();
        assertEquals(401, send("/translations", null, null).statusCode());
        String password = chatAnswer("/translations", true).split(": ")[1];
        assertEquals(401, send("/login", FORM, "password=wrong").statusCode());
        assertEquals("Login erfolgreich!", send("/login", FORM, "password=" + password).body());
        // The second use of the same password is refused, so each chat command yields a password
        // that works once.
        assertEquals("Falsches Passwort!", send("/login", FORM, "password=" + password).body());
    }

    @Test
    public void translationsAreListed() throws Exception {
        plugin.addTranslation("ToolsAPI", "de", "list", "en", "Listed");
        assertEquals("Listed", listed("list").get("output_value"));
    }

    @Test
    public void savedTextIsListedAndTranslated() throws Exception {
        plugin.addTranslation("ToolsAPI", "de", "save", "en", "Hallo");
        String id = listed("save").get("id");
        send("/translations/update", "application/json", "[{\"id\":\"" + id + "\",\"output_value\":\"Servus\"}]");
        // An entry with id "x" and no output_value gives status 500, and the valid update sent
        // just before stays in effect.
        assertEquals(500, send("/translations/update", "application/json", "[{\"id\":\"x\"}]").statusCode());
        assertEquals("Servus", listed("save").get("output_value"));
        assertEquals("Servus", plugin.getTranslation(tools, "de", "save", "en"));
    }

    @Test
    public void otherPathsServeTheEditorPage() throws Exception {
        String page = new String(TranslationPlugin.class.getResourceAsStream("resources/index.html").readAllBytes());
        assertEquals(page, send("/editor", null, null).body());
    }
}
