// Stand-in for the game server's mark on the methods that receive events.
package net.risingworld.api.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventMethod {
}
