// Stand-in for a player of the game server: its chat messages are printed on the console.
package net.risingworld.api.objects;

public class Player {
    private final String name;
    private final String uid;

    public Player(String name, String uid) {
        this.name = name;
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }

    public void sendTextMessage(String message) {
        System.out.println("(chat to " + name + ") " + message);
    }
}
