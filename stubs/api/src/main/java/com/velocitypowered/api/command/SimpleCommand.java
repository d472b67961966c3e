/*
 * Stand-in for the Velocity API's com.velocitypowered.api.command.SimpleCommand, compile-time and
 * example-host use only: the members Connection Guard implements and reads.
 */
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        return CompletableFuture.completedFuture(List.of());
    }

    /** One call of the command: who ran it and the arguments after the alias. */
    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
