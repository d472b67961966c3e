/*
 * Stand-in for the Bukkit API's org.bukkit.command.CommandSender, compile-time and example-host use
 * only: the members Connection Guard calls.
 */
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);

    Spigot spigot();

    /** Spigot's component-chat extension; example hosts override what they support. */
    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported by this sender");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported by this sender");
        }
    }
}
