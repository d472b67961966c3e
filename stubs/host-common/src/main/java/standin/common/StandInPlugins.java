/*
 * Stand-in example host part, shared by the example hosts: the other plugins a server may have
 * next to Connection Guard (LiteBans, AdvancedBan, BanManager and Plan), doing no more than the
 * host lines need. A host installs each one -D<host>.plugins=LiteBans,Plan picks (all four by
 * default, none when empty) as a plugin of its own kind under its real name and hands its logger
 * here. A ban or unban line fires the ban plugin's own event: LiteBans' through
 * litebans.api.Events, AdvancedBan's and BanManager's through the host's event bus (the host's
 * part). Plan answers its Query API (see Playtime) from the playtime the `plan` line records.
 */
package standin.common;

import com.djrapitops.plan.query.QueryService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import litebans.api.Entry;
import litebans.api.Events;
import me.confuser.banmanager.common.data.PlayerBanData;
import me.confuser.banmanager.common.data.PlayerData;
import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

public abstract class StandInPlugins {

    public static final List<String> ALL = List.of("LiteBans", "AdvancedBan", "BanManager", "Plan");

    private final String property;
    private final Map<String, Logger> installed = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** (plugin, lower-case player name) -> the active ban: an Entry, a Punishment or a PlayerBanData. */
    private final Map<String, Object> bans = new LinkedHashMap<>();
    private final List<Playtime.Session> sessions = new CopyOnWriteArrayList<>();

    /** property: the system property that picks the stand-ins, e.g. "spigothost.plugins". */
    protected StandInPlugins(String property) {
        this.property = property;
    }

    /** The stand-ins to install, as the system property picks them. */
    protected final List<String> chosen() {
        String chosen = System.getProperty(property);
        List<String> names = new ArrayList<>();
        for (String name : ALL) {
            if (chosen != null && List.of(chosen.split("\\s*,\\s*")).stream().noneMatch(name::equalsIgnoreCase)) {
                continue;
            }
            names.add(name);
        }
        return names;
    }

    /** The host installed the stand-in; it logs through the logger. */
    protected final void installed(String name, Logger logger) {
        installed.put(name, logger);
    }

    /** With Plan installed, registers its Query API for the server the recorded playtime is on. */
    protected final void registerPlan(Optional<UUID> ownServer, UUID server) {
        if (installed.containsKey("Plan")) QueryService.register(new Playtime(ownServer, server, () -> sessions));
    }

    /** Fires AdvancedBan's PunishmentEvent, or its RevokePunishmentEvent when revoked. */
    protected abstract void punishment(Punishment punishment, boolean revoked);

    /** Fires BanManager's PlayerBannedEvent, or its PlayerUnbanEvent; false when a listener cancelled the unban. */
    protected abstract boolean banManager(PlayerBanData ban, boolean unban);

    public final Set<String> names() {
        return installed.keySet();
    }

    /** The host lines "<plugin> ban <name> [reason]" and "<plugin> unban <name>". */
    public final void banLine(String pluginName, String[] words, UUID uuid) {
        Logger plugin = installed.get(pluginName);
        if (plugin == null) {
            Console.println(pluginName + " is not installed on this host (see -D" + property + ").");
            return;
        }
        if (words.length < 3 || !(words[1].equalsIgnoreCase("ban") || words[1].equalsIgnoreCase("unban"))) {
            Console.println("Usage: " + words[0] + " ban <name> [reason] | " + words[0] + " unban <name>");
            return;
        }
        String name = words[2];
        String key = pluginName + ":" + name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        if (words[1].equalsIgnoreCase("ban")) {
            String reason = words.length > 3 ? String.join(" ", List.of(words).subList(3, words.length))
                    : "Banned by an operator.";
            int id = ids.incrementAndGet();
            Object ban;
            switch (pluginName) {
                case "LiteBans" -> {
                    Entry entry = new Entry(id, "ban", uuid.toString(), reason, now, -1, true, false);
                    Events.get().fireEntryAdded(entry);
                    ban = entry;
                }
                case "AdvancedBan" -> {
                    Punishment punishment = new Punishment(id, PunishmentType.BAN,
                            uuid.toString().replace("-", ""), reason, now, -1);
                    punishment(punishment, false);
                    ban = punishment;
                }
                default -> {
                    PlayerBanData data = new PlayerBanData(id, new PlayerData(uuid, name), reason,
                            TimeUnit.MILLISECONDS.toSeconds(now), 0);
                    banManager(data, false);
                    ban = data;
                }
            }
            synchronized (bans) {
                bans.put(key, ban);
            }
            plugin.info("CONSOLE banned " + name + " (" + uuid + ", ban #" + id + "): " + reason);
        } else {
            Object ban;
            synchronized (bans) {
                ban = bans.remove(key);
            }
            if (ban == null) {
                plugin.info(name + " is not banned.");
                return;
            }
            if (ban instanceof Entry entry) {
                Events.get().fireEntryRemoved(entry);
            } else if (ban instanceof Punishment punishment) {
                punishment(punishment, true);
            } else if (!banManager((PlayerBanData) ban, true)) {
                synchronized (bans) {
                    bans.put(key, ban);
                }
                plugin.info("Unbanning " + name + " was cancelled.");
                return;
            }
            plugin.info("CONSOLE unbanned " + name + ".");
        }
    }

    /** The host line "plan <name> <minutes>": the player played that long, up to now, on the host's server. */
    public final void planLine(String[] words, UUID uuid) {
        if (!installed.containsKey("Plan")) {
            Console.println("Plan is not installed on this host (see -D" + property + ").");
            return;
        }
        long minutes;
        try {
            minutes = words.length == 3 ? Long.parseLong(words[2]) : -1;
        } catch (NumberFormatException notNumber) {
            minutes = -1;
        }
        if (minutes <= 0) {
            Console.println("Usage: plan <name> <minutes>");
            return;
        }
        long now = System.currentTimeMillis();
        sessions.add(new Playtime.Session(uuid, now - TimeUnit.MINUTES.toMillis(minutes), now));
        installed.get("Plan").info("Recorded " + minutes + " minutes of playtime for " + words[1]
                + " (" + uuid + ")");
    }
}
