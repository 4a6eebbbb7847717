// Stand-in for a player of the game server: its chat messages are printed on the console.
package net.risingworld.api.objects;

public class Player {
    private final String name;
    private final String uid;
    private final boolean admin;

    public Player(String name, String uid, boolean admin) {
        this.name = name;
        this.uid = uid;
        this.admin = admin;
    }

    public boolean isAdmin() {
        return admin;
    }

    public String getUID() {
        return uid;
    }

    public void sendTextMessage(String message) {
        System.out.println("(chat to " + name + ") " + message);
    }
}
