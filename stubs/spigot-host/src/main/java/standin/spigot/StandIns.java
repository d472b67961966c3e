/*
 * Stand-in example host, playing the other plugins a Spigot server may have next to Connection
 * Guard: LiteBans, AdvancedBan, BanManager and Plan. Each is an installed plugin entry under its
 * real name (so PluginManager.getPlugin finds it and its class loader reaches its API, here the
 * stand-ins in stubs/api) that does no more than the host lines need: a ban or unban fires the
 * ban plugin's own event (LiteBans through litebans.api.Events, AdvancedBan and BanManager as
 * Bukkit events), and Plan answers its Query API from the playtime the `plan` line records.
 * -Dspigothost.plugins=LiteBans,Plan picks which are installed (all four by default, none when
 * empty).
 */
package standin.spigot;

import com.djrapitops.plan.query.CommonQueries;
import com.djrapitops.plan.query.QueryService;

import java.io.File;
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
import me.confuser.banmanager.bukkit.api.events.PlayerBannedEvent;
import me.confuser.banmanager.bukkit.api.events.PlayerUnbanEvent;
import me.confuser.banmanager.common.data.PlayerBanData;
import me.confuser.banmanager.common.data.PlayerData;
import me.leoko.advancedban.bukkit.event.PunishmentEvent;
import me.leoko.advancedban.bukkit.event.RevokePunishmentEvent;
import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

final class StandIns {

    static final List<String> ALL = List.of("LiteBans", "AdvancedBan", "BanManager", "Plan");

    /** A stand-in plugin entry: only a name, a version and a logger. */
    static final class StandInPlugin extends JavaPlugin {
    }

    private record Session(UUID player, long from, long to) {
    }

    private final HostServer server;
    private final Map<String, StandInPlugin> installed = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** (plugin, lower-case player name) -> the active ban: an Entry, a Punishment or a PlayerBanData. */
    private final Map<String, Object> bans = new LinkedHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final UUID serverUuid;

    StandIns(HostServer server, File pluginsFolder, Logger parent) {
        this.server = server;
        this.serverUuid = UUID.nameUUIDFromBytes(("server:" + pluginsFolder.getAbsoluteFile().getParent())
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String chosen = System.getProperty("spigothost.plugins");
        for (String name : ALL) {
            if (chosen != null && !List.of(chosen.split("\\s*,\\s*")).stream()
                    .anyMatch(name::equalsIgnoreCase)) {
                continue;
            }
            StandInPlugin plugin = new StandInPlugin();
            plugin.init(server, new PluginDescriptionFile(name, "stand-in", StandInPlugin.class.getName()),
                    new File(pluginsFolder, name), null, Console.pluginLogger(name, parent));
            installed.put(name, plugin);
            server.getPluginManager().install(plugin);
            server.getPluginManager().setEnabled(plugin, true);
        }
        if (installed.containsKey("Plan")) QueryService.register(new PlanQueries());
    }

    Set<String> names() {
        return installed.keySet();
    }

    /** The host lines "<plugin> ban <name> [reason]" and "<plugin> unban <name>". */
    void banLine(String pluginName, String[] words, UUID uuid) {
        StandInPlugin plugin = installed.get(pluginName);
        if (plugin == null) {
            Console.println(pluginName + " is not installed on this host (see -Dspigothost.plugins).");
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
                    server.getPluginManager().callEvent(new PunishmentEvent(punishment));
                    ban = punishment;
                }
                default -> {
                    PlayerBanData data = new PlayerBanData(id, new PlayerData(uuid, name), reason,
                            TimeUnit.MILLISECONDS.toSeconds(now), 0);
                    server.getPluginManager().callEvent(new PlayerBannedEvent(data));
                    ban = data;
                }
            }
            synchronized (bans) {
                bans.put(key, ban);
            }
            plugin.getLogger().info("CONSOLE banned " + name + " (" + uuid + ", ban #" + id + "): " + reason);
        } else {
            Object ban;
            synchronized (bans) {
                ban = bans.remove(key);
            }
            if (ban == null) {
                plugin.getLogger().info(name + " is not banned.");
                return;
            }
            if (ban instanceof Entry entry) {
                Events.get().fireEntryRemoved(entry);
            } else if (ban instanceof Punishment punishment) {
                server.getPluginManager().callEvent(new RevokePunishmentEvent(punishment));
            } else {
                server.getPluginManager().callEvent(new PlayerUnbanEvent((PlayerBanData) ban));
            }
            plugin.getLogger().info("CONSOLE unbanned " + name + ".");
        }
    }

    /** The host line "plan <name> <minutes>": the player played that long, up to now, on this server. */
    void planLine(String[] words, UUID uuid) {
        if (!installed.containsKey("Plan")) {
            Console.println("Plan is not installed on this host (see -Dspigothost.plugins).");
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
        sessions.add(new Session(uuid, now - TimeUnit.MINUTES.toMillis(minutes), now));
        installed.get("Plan").getLogger().info("Recorded " + minutes + " minutes of playtime for " + words[1]
                + " (" + uuid + ")");
    }

    /** Plan's Query API over the recorded sessions. */
    private final class PlanQueries implements QueryService, CommonQueries {
        @Override
        public CommonQueries getCommonQueries() {
            return this;
        }

        @Override
        public Optional<UUID> getServerUUID() {
            return Optional.of(serverUuid);
        }

        @Override
        public Set<UUID> fetchServerUUIDs() {
            return Set.of(serverUuid);
        }

        @Override
        public long fetchPlaytime(UUID player, UUID serverId, long after, long before) {
            if (!serverUuid.equals(serverId)) return 0;
            long total = 0;
            for (Session session : new ArrayList<>(sessions)) {
                if (!session.player().equals(player)) continue;
                total += Math.max(0, Math.min(before, session.to()) - Math.max(after, session.from()));
            }
            return total;
        }
    }
}
