// Stand-in for the game server's marker of event listeners.
package net.risingworld.api.events;

public interface Listener {
}
