/*
 * Runs a translation store for other plugins. Translations live in an SQLite table and are
 * mirrored in a static in-memory map keyed by plugin:inputLang:key:outputLang. onEnable must run
 * first: it reads the config, unpacks the bundled index.html, starts the embedded NanoHTTPD server
 * and opens the database, loading every row into the cache. Other plugins call addTranslation and
 * getTranslation, which check the cache before the database. An admin typing /translations gets a
 * one-time password that the web page trades at /login for a session cookie; the page then lists
 * rows via GET /translations and edits output values via POST /translations/update, after which
 * the cache is reloaded.
 */
package de.evletix.unity.translationplugin;

import com.google.gson.Gson;

import de.chaoswg.ToolsAPI;
import de.evletix.unity.configmanager.ConfigData;
import de.evletix.unity.configmanager.ConfigManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.risingworld.api.Plugin;
import net.risingworld.api.Server;
import net.risingworld.api.database.Database;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.player.PlayerCommandEvent;
import net.risingworld.api.objects.Player;

public class TranslationPlugin extends Plugin implements Listener {

    private TranslationWebServer webServer;
    /**
     * Pending one-time login password. The value "XXX" means no password is pending: it is set at
     * startup and after each successful login, and /login rejects every attempt while it holds.
     */
    private String authToken;
    /**
     * Holds the only current web session; each new login replaces it, so only the most recent
     * browser stays signed in.
     */
    private String sessionToken;
    /**
     * Static, so every instance shares it. Keys join four parts with colons: plugin Shop, en,
     * greeting, de gives Shop:en:greeting:de.
     */
    private static final Map<String, String> translationCache = new HashMap<>();
    private Database database;
    private Connection connection;
    private static final Gson gson = new Gson();
    private ToolsAPI tools;
    /**
     * Declared before Config so it is already built when passed to Config's constructor, because
     * field initializers run in textual order.
     */
    private final transConsole Console = new transConsole(this );
    public final Config Config = new Config(this, Console);
    private String fileWeb;
    
    @Override
    public void onEnable() {
        try {
            Console.sendInfo("Enabled");
            // The cast assumes the ToolsAPI plugin is loaded; it is needed below to read and write
            // the bundled page.
            tools = (ToolsAPI) getPluginByName ("ToolsAPI");

            Config.iniConfig();
            authToken = "XXX";
            // Web Pages
            byte[] bAsset = tools.getResourceFromClass(this.getClass(), "resources/index.html");

            // Resolves to <plugin path>/web/1.0/index.html with the current AssetVersion, so
            // raising AssetVersion unpacks a fresh copy next to the old one.
            fileWeb =  (this.getPath() + System.getProperty("file.separator") + "web" + System.getProperty("file.separator") + Config.AssetVersion + System.getProperty("file.separator") + "index.html");
            File file = new File(fileWeb);
            // Written only when missing, so edits to the unpacked page survive restarts.
            if (!file.exists()) {
                Console.sendInfo("ini", "Create Bundle: '" + fileWeb + "'");
                tools.writeData(bAsset, fileWeb, this);
            }

            // Config.WebServerPort must already be set by iniConfig above; the server is listening
            // once this constructor returns.
            webServer = new TranslationWebServer(this, Config.WebServerPort);
            setupDatabase();
            registerEventListener(this);
        } catch (IOException | SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisable() {
        try {
            // The web server is stopped in both branches; the connection is closed only when
            // setupDatabase got far enough to open it.
            if (connection != null) {
                connection.close();
                webServer.stop();
                Console.sendInfo("Translate-WebServer", "Stop Server!");
                Console.sendInfo("Disabled");
            } else if (webServer != null) {
                webServer.stop();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @EventMethod
    public void onPlayerCommand(PlayerCommandEvent event) {
        Player player = event.getPlayer();
        // Only the first space-separated word is checked, so extra arguments are ignored;
        // non-admins get no reply.
        String[] cmd = event.getCommand().split(" ");
        if (cmd[0].equalsIgnoreCase("/translations") && player.isAdmin()) {
            String token = generateToken(player.getUID());
            player.sendTextMessage("[Übersetzungen] Dein Passwort: " + token);
        }
    }

    private void setupDatabase() throws SQLException {
        // SQLite file in the plugin's own folder; the table is created on first run.
        database = getSQLiteConnection(getPath() + "/Database.db");
        connection = database.getConnection();

        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS translations (id INTEGER PRIMARY KEY AUTOINCREMENT, plugin_name TEXT, input_lang TEXT, input_key TEXT, output_lang TEXT, output_value TEXT)");
        }
        // Warms the cache so getTranslation usually answers without a query.
        loadAllFromDB();
    }

    private String generateToken(String playerUID) {
        // The first 8 hex digits of a random UUID. Generating again overwrites the previous
        // pending password, so only the latest one works.
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        authToken = token;
        Console.sendDebug("TokenGenerator", "Token generated");
        return token;
    }

    public void addTranslation(String pluginName, String inputLang, String inputKey, String outputLang, String outputValue) {
        String cacheKey = pluginName + ":" + inputLang + ":" + inputKey + ":" + outputLang;
        // Existing keys are left untouched: a second call with a different outputValue neither
        // changes the cache nor inserts a row.
        if (!translationCache.containsKey(cacheKey)) {
            translationCache.put(cacheKey, outputValue);
            try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO translations (plugin_name, input_lang, input_key, output_lang, output_value) VALUES (?, ?, ?, ?, ?)")) {
                stmt.setString(1, pluginName);
                stmt.setString(2, inputLang);
                stmt.setString(3, inputKey);
                stmt.setString(4, outputLang);
                stmt.setString(5, outputValue);
                stmt.executeUpdate();
            } catch (SQLException e) {
                // Removes the cache entry so a later call can retry the insert.
                translationCache.remove(cacheKey);
                e.printStackTrace();
            }
        }
    }

    private void loadAllFromDB() {
        // Only puts entries and never clears them, so keys whose rows were deleted from the table
        // stay cached.
        try (ResultSet rs = database.executeQuery("SELECT * FROM translations")) {
            while (rs.next()) {
                String pluginName = rs.getString("plugin_name");
                String inputLang = rs.getString("input_lang");
                String inputKey = rs.getString("input_key");
                String outputLang = rs.getString("output_lang");
                String outputValue = rs.getString("output_value");

                String cacheKey = pluginName + ":" + inputLang + ":" + inputKey + ":" + outputLang;
                // When rows share a key, the last row returned overwrites earlier ones.
                translationCache.put(cacheKey, outputValue);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public String getTranslation(Plugin plu, String inputLang, String inputKey, String outputLang) {
        // The name from the calling plugin's description is the first key part, so it must match
        // the plugin_name that was stored by addTranslation.
        String pluginName = plu.getDescription("name");
        String cacheKey = pluginName + ":" + inputLang + ":" + inputKey + ":" + outputLang;
        if (translationCache.containsKey(cacheKey)) {
            return translationCache.get(cacheKey);
        } else {
            try (PreparedStatement stmt = connection.prepareStatement("SELECT output_value FROM translations WHERE plugin_name=? AND input_lang=? AND input_key=? AND output_lang=?")) {
                stmt.setString(1, pluginName);
                stmt.setString(2, inputLang);
                stmt.setString(3, inputKey);
                stmt.setString(4, outputLang);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    String value = rs.getString("output_value");
                    translationCache.put(cacheKey, value);
                    return value;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Misses are not cached, so each lookup of an unknown key queries the database again.
            return null;
        }
    }

    public NanoHTTPD.Response getTranslationsResponse() {
        // Reads the table rather than the cache, so the web view gets the row ids that the update
        // endpoint needs.
        List<Map<String, String>> translations = new ArrayList<>();
        try {
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM translations");
            while (rs.next()) {
                Map<String, String> entry = new HashMap<>();
                entry.put("id", String.valueOf(rs.getInt("id")));
                entry.put("plugin_name", rs.getString("plugin_name"));
                entry.put("input_lang", rs.getString("input_lang"));
                entry.put("input_key", rs.getString("input_key"));
                entry.put("output_lang", rs.getString("output_lang"));
                entry.put("output_value", rs.getString("output_value"));
                translations.add(entry);
            }
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // After a SQL error, the rows gathered so far are still sent with status OK.
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(translations));
    }

    public boolean saveTranslations(Map<String, String> files) {
        try {
            // postData is where NanoHTTPD's parseBody puts a raw request body. It is expected to
            // hold a JSON array of objects with id and output_value.
            String jsonData = files.get("postData");
            List<Map<String, String>> updates = gson.fromJson(jsonData, List.class);
            // Each row is updated on its own with no transaction, so rows before a failing entry
            // stay changed.
            for (Map<String, String> update : updates) {
                try (PreparedStatement stmt = connection.prepareStatement("UPDATE translations SET output_value = ? WHERE id = ?")) {
                    stmt.setString(1, update.get("output_value"));
                    // The id is read as a String and parsed, so it must arrive as a JSON string
                    // like "5". Any failure jumps to the catch and returns false.
                    stmt.setInt(2, Integer.parseInt(update.get("id")));
                    stmt.executeUpdate();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure, pulling edited values into the cache.
            loadAllFromDB();
        }
    }

    class TranslationWebServer extends NanoHTTPD {

        public TranslationWebServer startServer(){
            return this;
        }

        public TranslationWebServer(TranslationPlugin plugin, int port) throws IOException {
            super(port);
            // Listens in non-daemon mode with NanoHTTPD's default socket read timeout.
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            Console.sendInfo("Translate-WebServer", "Server started on " + Server.getPublicIP() + ":" + getListeningPort() );
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            Method method = session.getMethod();
            Map<String, String> files = new HashMap<>();
            try {
                // The body is parsed before routing; for POST it fills files with postData or form
                // fields, which both login and update read.
                session.parseBody(files);
            } catch (IOException | NanoHTTPD.ResponseException e) {
                e.printStackTrace();
                return newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Fehler beim Verarbeiten der Anfrage.");
            }
            Map<String, List<String>> params = session.getParameters();
            String cookie = session.getCookies().read("session");
            // The password comes from a form field named password, otherwise from the raw body. It
            // must equal the pending authToken, which is then reset so the same password works
            // only once. The new session UUID is set as a cookie that lasts one day.
            if (uri.equals("/login") && method == Method.POST) {
                String password = (params.containsKey("password")) ? params.get("password").get(0) : files.get("postData");
                Console.sendDebug("Web", "password received = " + (password != null) );
                Console.sendDebug("Web", "authToken set = " + !authToken.equals("XXX") );
                if (password != null && !password.equals("XXX") && !authToken.equals("XXX") && authToken.equals(password)) {
                    authToken = "XXX";
                    sessionToken = UUID.randomUUID().toString();
                    session.getCookies().set("session", sessionToken, 1);
                    return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "Login erfolgreich!");
                } else {
                    return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_HTML, "Falsches Passwort!");
                }
            } else if (uri.matches("/translations(/update)?") && (cookie == null || !cookie.equals(sessionToken))) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_HTML, "Nicht angemeldet!");
            } else if (uri.equals("/translations") && method == Method.GET) {
                    return getTranslationsResponse();
            } else if (uri.equals("/translations/update") && method == Method.POST) {
                    if (saveTranslations(files)) {
                        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "Änderungen gespeichert!");
                    }
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_HTML, "Fehler beim Speichern!");
                }
            // Any other path or method, including GET on /translations/update, serves the web
            // page.
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, getHtmlPage());
        }
    }

    private String getHtmlPage() {
        try {
            // Read from disk on every request, so edits to the unpacked file show without a
            // restart; decoded with the platform default charset.
            return new String(Files.readAllBytes(Paths.get(fileWeb)));
        } catch (IOException e) {
            e.printStackTrace();
            return "<h1>Fehler: Datei nicht gefunden</h1>";
        }
    }
    
    public class Config {
        private final TranslationPlugin PLUGIN;
        private final transConsole Console;
        private final ConfigManager Manager;

        public final String AssetVersion;
        public int Debug;
        public int WebServerPort;

        public Config(TranslationPlugin plugin, transConsole Console) {
            PLUGIN = plugin;
            this.Console = Console;
            // Looked up while the plugin object is still being constructed. When it is null,
            // iniConfig does nothing and Debug and WebServerPort stay 0.
            Manager = (ConfigManager) getPluginByName ("ConfigManager");

            AssetVersion = "1.0";
        }

        public void iniConfig() throws IOException {
            if (Manager != null) {
                ConfigData Data = Manager.newConfig(PLUGIN.getName(), PLUGIN.getPath());

                Data.addCommend("#--------------------------#");
                Data.addCommend("#    Translation-Config    #");
                Data.addCommend("#--------------------------#");
                Data.addEmptyLine();

                Data.addCommend("# Turn Debug on or off (1 = on)");
                // Defaults are Debug 0 and port 147; the parsed values are read back after
                // CreateConfig.
                Data.addSetting("Debug", "0");

                Data.addCommend("# Port of the WebServer");
                Data.addSetting("WebServerPort", 147);

                Data.CreateConfig();

                // A non-numeric setting throws NumberFormatException, which onEnable does not
                // catch.
                Debug = Integer.parseInt(Data.getSetting("Debug"));
                WebServerPort = Integer.parseInt(Data.getSetting("WebServerPort"));

                if(Debug > 0){
                    Console.sendDebug("Config", "                  Debug = " + Debug);
                }
            }
        }
    }
}
