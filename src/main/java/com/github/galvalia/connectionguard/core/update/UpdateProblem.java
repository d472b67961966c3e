/*
 * An IOException carrying a message key and its format arguments; the arguments are transient, so
 * serialization drops them.
 */
package com.github.galvalia.connectionguard.core.update;

import java.io.IOException;

/** A verification or network problem of the updater, with a message key. */
final class UpdateProblem extends IOException {

    final String key;
    final transient Object[] args;

    UpdateProblem(String key, Object... args) {
        super(key);
        this.key = key;
        this.args = args;
    }
}
