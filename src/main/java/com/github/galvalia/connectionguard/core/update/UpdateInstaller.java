/*
 * Places an already verified jar where it will take effect on a later start, using one of two
 * strategies chosen by factory method. Both strategies stage through copyAtomically, so the target
 * path holds either the previous file or the complete new one. UpdateFolder writes into a separate
 * folder under the running jar's file name. ShutdownSwap writes a hidden file beside the running
 * jar and, in its shutdown hook, renames it over the running jar only if its SHA-256 still
 * matches. staged and unstage let callers check or withdraw the staged file.
 */
package com.github.galvalia.connectionguard.core.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

/**
 * Puts a verified jar into place so that it takes effect later. Both
 * paths replace atomically: the target is either the old file or the
 * new one, never a half-written one.
 */
public abstract class UpdateInstaller {

    protected final Path running;

    protected UpdateInstaller(Path running) {
        // Stored absolute and normalized, so file-name and sibling lookups don't depend on the
        // working directory. Null means the running jar is unknown, and staging then fails with
        // jar-unknown.
        this.running = running == null ? null : running.toAbsolutePath().normalize();
    }

    /** The running jar, or null if it is unknown. */
    public final Path runningJar() {
        return running;
    }

    /** Copies the verified jar to the staging path. */
    abstract void stage(Path verified) throws IOException;

    /** Removes the staged jar; returns whether one was removed. */
    abstract boolean unstage(String sha256) throws IOException;

    abstract boolean staged(String sha256) throws IOException;

    /** Hook run at shutdown; does nothing by default. */
    void shutdown(String sha256, Consumer<String> problem) { }

    /** The message key telling when the staged update takes effect. */
    abstract String mechanism();

    /** Stages into the update folder, under the running jar's name. */
    public static UpdateInstaller updateFolder(Path updateFolder, Path running) {
        return new UpdateFolder(updateFolder, running);
    }

    /** Stages next to the running jar and replaces it at shutdown. */
    public static UpdateInstaller shutdownSwap(Path running) {
        return new ShutdownSwap(running);
    }

    /** Source to target through an atomic rename in the same directory. */
    static void copyAtomically(Path source, Path target) throws IOException {
        Path directory = target.getParent();
        Files.createDirectories(directory);
        // The temporary copy sits in the target's own directory so that the move can be an atomic
        // rename. The finally block removes it if the copy or the move fails.
        Path temp = Files.createTempFile(directory, ".cg-update-", ".tmp");
        try {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    static boolean matches(Path file, String sha256) throws IOException {
        // A symbolic link or a directory at the path never counts as a match.
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && UpdateDownloader.sha256(file).equals(sha256);
    }

    private static final class UpdateFolder extends UpdateInstaller {

        private final Path folder;

        UpdateFolder(Path folder, Path running) {
            super(running);
            this.folder = folder.toAbsolutePath().normalize();
        }

        /** The update folder entry named like the running jar. */
        private Path target() throws IOException {
            if (running == null) {
                throw new UpdateProblem("update.problem.jar-unknown");
            }
            // Only the file name of the running jar is used, so each staging replaces any earlier
            // staged file for the same jar.
            return folder.resolve(running.getFileName().toString());
        }

        @Override
        void stage(Path verified) throws IOException {
            copyAtomically(verified, target());
        }

        @Override
        boolean unstage(String sha256) throws IOException {
            Path target = target();
            // A file with another hash is left in place and reported as not removed.
            if (!matches(target, sha256)) {
                return false;
            }
            Files.delete(target);
            return true;
        }

        @Override
        boolean staged(String sha256) throws IOException {
            return matches(target(), sha256);
        }

        @Override
        String mechanism() {
            return "update.takes-effect-restart";
        }
    }

    private static final class ShutdownSwap extends UpdateInstaller {

        ShutdownSwap(Path running) {
            super(running);
        }

        private Path pending() throws IOException {
            if (running == null) {
                throw new UpdateProblem("update.problem.jar-unknown");
            }
            // A hidden file next to the running jar.
            return running.resolveSibling("." + running.getFileName() + ".cg-update");
        }

        @Override
        void stage(Path verified) throws IOException {
            copyAtomically(verified, pending());
        }

        @Override
        boolean unstage(String sha256) throws IOException {
            Path pending = pending();
            if (!Files.exists(pending, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            Files.delete(pending);
            return true;
        }

        @Override
        boolean staged(String sha256) throws IOException {
            return matches(pending(), sha256);
        }

        @Override
        void shutdown(String sha256, Consumer<String> problem) {
            try {
                Path pending = pending();
                if (!Files.exists(pending, LinkOption.NOFOLLOW_LINKS)) {
                    return;
                }
                if (sha256 == null || !matches(pending, sha256)) {
                    // A pending file without the expected hash is
                    // discarded, never promoted.
                    Files.delete(pending);
                    return;
                }
                // The pending file sits in the running jar's directory, so the rename replaces the
                // jar in one step.
                Files.move(pending, running, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException refused) {
                // Failures never escape the shutdown path. The consumer receives the running jar's
                // path as text instead.
                problem.accept(String.valueOf(running));
            }
        }

        @Override
        String mechanism() {
            return "update.takes-effect-stop";
        }
    }
}
