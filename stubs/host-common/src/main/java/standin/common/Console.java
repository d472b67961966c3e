/*
 * Stand-in example host part, shared by the example hosts: their console. Everything a host prints
 * goes through here to standard output, one message at a time. On the Spigot and BungeeCord hosts
 * log records (the host's, every plugin's and any library's java.util.logging output) print as
 * their message, INFO plainly and other levels behind "[LEVEL] ", with stack traces. Legacy
 * colour codes (section sign plus a code) are dropped, and a click action is written after the
 * text it sits on, e.g. "[Explain] [runs /cg explain ABCD]", so a reader sees the buttons.
 */
package standin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

public final class Console {

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");

    private Console() {
    }

    /** Prints one message; several lines stay together. */
    public static void println(String text) {
        synchronized (System.out) {
            System.out.println(text);
            System.out.flush();
        }
    }

    /** Prints each line of the text behind the prefix, e.g. "[to Steve] ". */
    public static void println(String prefix, String text) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) out.append('\n');
            out.append(prefix).append(line);
        }
        println(out.toString());
    }

    public static String strip(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    /**
     * A click action as written after the text it sits on, e.g. " [runs /cg explain ABCD]": the
     * action by its constant's name, with the words for the actions other than the four commonest
     * given by the caller.
     */
    public static String click(String action, String otherwise, String value) {
        String verb = switch (action) {
            case "RUN_COMMAND" -> "runs";
            case "SUGGEST_COMMAND" -> "suggests";
            case "OPEN_URL" -> "opens";
            case "COPY_TO_CLIPBOARD" -> "copies";
            default -> otherwise;
        };
        return " [" + verb + ' ' + value + ']';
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
    public static void installLogging() {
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
}
