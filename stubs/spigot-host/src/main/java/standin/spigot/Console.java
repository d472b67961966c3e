/*
 * Stand-in example host, playing a Spigot server's console: everything the server prints goes
 * through here to standard output, one line at a time. Log records (the server's, every plugin's
 * and any library's java.util.logging output) print as their message, INFO plainly and other
 * levels behind "[LEVEL] ", with stack traces. Legacy colour codes (section sign plus a code) are
 * dropped, and chat components print as their plain text with each click action written after
 * the text it sits on, e.g. "[Explain] [runs /cg explain ABCD]", so a reader sees the buttons.
 */
package standin.spigot;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

final class Console {

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");

    private Console() {
    }

    /** Prints one message; several lines stay together. */
    static void println(String text) {
        synchronized (System.out) {
            System.out.println(text);
            System.out.flush();
        }
    }

    /** Prints each line of the text behind the prefix, e.g. "[to Steve] ". */
    static void println(String prefix, String text) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) out.append('\n');
            out.append(prefix).append(line);
        }
        println(out.toString());
    }

    static String strip(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    /** The components as a reader sees them, click actions included. */
    static String plain(BaseComponent... components) {
        StringBuilder out = new StringBuilder();
        for (BaseComponent component : components) {
            if (component != null) append(out, component);
        }
        return out.toString();
    }

    private static void append(StringBuilder out, BaseComponent component) {
        if (component instanceof TextComponent text) {
            out.append(strip(text.getText()));
        } else {
            BaseComponent alone = component.duplicate();
            alone.setExtra(new ArrayList<>());
            out.append(strip(alone.toPlainText()));
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) append(out, extra);
        }
        ClickEvent click = component.getClickEvent();
        if (click != null) {
            String verb = switch (click.getAction()) {
                case RUN_COMMAND -> "runs";
                case SUGGEST_COMMAND -> "suggests";
                case OPEN_URL -> "opens";
                case COPY_TO_CLIPBOARD -> "copies";
                default -> click.getAction().name().toLowerCase(Locale.ROOT);
            };
            out.append(" [").append(verb).append(' ').append(click.getValue()).append(']');
        }
    }

    /**
     * Keeps the console's handler through shutdown: the JDK's own shutdown hook resets logging,
     * which would swallow what plugins log while they are disabled.
     */
    public static final class KeptLogManager extends LogManager {
        static volatile boolean configured;

        @Override
        public void reset() {
            if (!configured) super.reset();
        }
    }

    /** Routes all java.util.logging output to the console format; call it before anything logs. */
    static void installLogging() {
        System.setProperty("java.util.logging.manager", KeptLogManager.class.getName());
        LogManager.getLogManager().reset();
        SimpleFormatter format = new SimpleFormatter();
        Logger root = Logger.getLogger("");
        root.setLevel(Level.INFO);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String text = strip(format.formatMessage(record));
                if (record.getLevel() != Level.INFO) {
                    text = "[" + record.getLevel().getName() + "] " + text;
                }
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text = text + "\n" + trace.toString().stripTrailing();
                }
                println(text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        KeptLogManager.configured = true;
    }

    /** A plugin's logger: every message gets "[Prefix] " in front, as a Bukkit plugin logger does. */
    static Logger pluginLogger(String prefix, Logger parent) {
        Logger logger = new Logger(prefix, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + prefix + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(parent);
        logger.setLevel(Level.ALL);
        return logger;
    }
}
