/*
 * Stand-in for the Bukkit API's org.bukkit.command.Command, compile-time and example-host use only:
 * a named command as passed to executors.
 */
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
