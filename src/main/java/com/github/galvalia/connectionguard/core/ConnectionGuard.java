/*
 * The hub every part reads: the message catalog, the logger, and the settings loaded from the
 * data folder. load copies the bundled config.yml and English language file into the data folder
 * when they are missing, then reads both; the state is swapped in whole, so readers see either
 * the old or the new settings.
 */
package com.github.galvalia.connectionguard.core;

import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.config.ProviderConfiguration;
import com.github.galvalia.connectionguard.core.messages.LanguageFiles;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.logging.Logger;

public final class ConnectionGuard {

    private static volatile Logger logger = Logger.getLogger("ConnectionGuard");
    private static volatile MessageCatalog messages = MessageCatalog.english();
    private static volatile ProviderConfiguration draft;
    private static volatile Function<String, Object> config = key -> null;
    private static volatile Path dataFolder;

    private ConnectionGuard() {
    }

    /**
     * Reads config.yml and the language file it names from the data folder, writing the bundled
     * defaults first where they are missing. Returns true when config.yml had to be written, that
     * is on a first start.
     */
    public static boolean load(Path folder, Logger log, LanguageFiles.Parser<?> parser) throws Exception {
        logger = log;
        dataFolder = folder;
        Files.createDirectories(folder);
        boolean first = copyDefault("/config.yml", folder.resolve("config.yml"));
        Function<String, Object> values = read(LanguageFiles.YAML, folder.resolve("config.yml"));
        String language = GuardSettings.string(values, "language", "en").trim();
        Path languageFile = folder.resolve("lang").resolve(language + ".yml");
        copyDefault("/lang/" + language + ".yml", languageFile);
        MessageCatalog catalog = new MessageCatalog(language,
                Files.isRegularFile(languageFile) ? LanguageFiles.load(parser, languageFile) : null);
        ProviderConfiguration next = new ProviderConfiguration(values);
        config = values;
        messages = catalog;
        draft = next;
        return first;
    }

    private static <T> Function<String, Object> read(LanguageFiles.Parser<T> parser, Path file) throws Exception {
        T document = parser.parse(file);
        return key -> parser.value(document, key);
    }

    private static boolean copyDefault(String resource, Path target) throws IOException {
        if (Files.exists(target)) {
            return false;
        }
        try (InputStream in = ConnectionGuard.class.getResourceAsStream(resource)) {
            if (in == null) {
                return false;
            }
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
            return true;
        }
    }

    public static MessageCatalog getMessages() {
        return messages;
    }

    public static Logger getLogger() {
        return logger;
    }

    /** The policy settings of the active configuration, or defaults before the first load. */
    public static GuardSettings getSettings() {
        ProviderConfiguration active = draft;
        return active == null ? new GuardSettings(key -> null) : active.settings;
    }

    /** The active provider configuration, null before the first load. */
    public static ProviderConfiguration getActiveDraft() {
        return draft;
    }

    /** Looks a dotted key up in the loaded config.yml. */
    public static Function<String, Object> config() {
        return config;
    }

    public static Path dataFolder() {
        return dataFolder;
    }
}
