/*
 * Stand-in example host, playing the other plugins a BungeeCord proxy may have next to Connection
 * Guard: LiteBans, AdvancedBan, BanManager and Plan. Each is an installed plugin under its real
 * name (so PluginManager.getPlugin finds it, and its class loader reaches its API, here the
 * stand-ins in stubs/api) that does no more than the host lines need: a ban or unban fires the
 * ban plugin's own event (LiteBans through litebans.api.Events, AdvancedBan and BanManager as
 * BungeeCord events through the PluginManager), and Plan answers its Query API from the playtime
 * the `plan` line records, for the one backend server it knows. BungeeCord's PluginManager only
 * loads plugins from jars, so these entries are put into its plugin table by reflection before
 * the real plugins load; it then enables them first, as a real proxy would enable the ban plugins
 * a softdepend names. -Dbungeehost.plugins=LiteBans,Plan picks which are installed (all four by
 * default, none when empty).
 */
package standin.bungee;

import com.djrapitops.plan.query.CommonQueries;
import com.djrapitops.plan.query.QueryService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

import litebans.api.Entry;
import litebans.api.Events;
import me.confuser.banmanager.bungee.api.events.PlayerBannedEvent;
import me.confuser.banmanager.bungee.api.events.PlayerUnbanEvent;
import me.confuser.banmanager.common.data.PlayerBanData;
import me.confuser.banmanager.common.data.PlayerData;
import me.leoko.advancedban.bungee.event.PunishmentEvent;
import me.leoko.advancedban.bungee.event.RevokePunishmentEvent;
import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;

final class StandIns {

    static final List<String> ALL = List.of("LiteBans", "AdvancedBan", "BanManager", "Plan");

    /** A stand-in plugin entry: only a description and a logger. */
    static final class StandInPlugin extends Plugin {
        StandInPlugin(ProxyServer proxy, PluginDescription description) {
            super(proxy, description);
        }
    }

    private record Session(UUID player, long from, long to) {
    }

    private final PluginManager plugins;
    private final Map<String, Plugin> installed = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** (plugin, lower-case player name) -> the active ban: an Entry, a Punishment or a PlayerBanData. */
    private final Map<String, Object> bans = new LinkedHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final UUID backendServer = UUID.nameUUIDFromBytes("backend:lobby".getBytes(
            java.nio.charset.StandardCharsets.UTF_8));

    @SuppressWarnings("unchecked")
    StandIns(ProxyServer proxy) throws ReflectiveOperationException {
        this.plugins = proxy.getPluginManager();
        String chosen = System.getProperty("bungeehost.plugins");
        Field table = PluginManager.class.getDeclaredField("plugins");
        table.setAccessible(true);
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        for (String name : ALL) {
            if (chosen != null && List.of(chosen.split("\\s*,\\s*")).stream().noneMatch(name::equalsIgnoreCase)) {
                continue;
            }
            PluginDescription description = new PluginDescription();
            description.setName(name);
            description.setVersion("stand-in");
            description.setAuthor("the example host");
            description.setMain(StandInPlugin.class.getName());
            StandInPlugin plugin = new StandInPlugin(proxy, description);
            init.invoke(plugin, proxy, description);
            ((Map<String, Plugin>) table.get(plugins)).put(name, plugin);
            installed.put(name, plugin);
        }
        if (installed.containsKey("Plan")) QueryService.register(new PlanQueries());
    }

    Set<String> names() {
        return installed.keySet();
    }

    /** The host lines "<plugin> ban <name> [reason]" and "<plugin> unban <name>". */
    void banLine(String pluginName, String[] words, UUID uuid) {
        Plugin plugin = installed.get(pluginName);
        if (plugin == null) {
            Console.println(pluginName + " is not installed on this host (see -Dbungeehost.plugins).");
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
                    plugins.callEvent(new PunishmentEvent(punishment));
                    ban = punishment;
                }
                default -> {
                    PlayerBanData data = new PlayerBanData(id, new PlayerData(uuid, name), reason,
                            TimeUnit.MILLISECONDS.toSeconds(now), 0);
                    plugins.callEvent(new PlayerBannedEvent(data));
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
                plugins.callEvent(new RevokePunishmentEvent(punishment));
            } else {
                PlayerUnbanEvent event = plugins.callEvent(new PlayerUnbanEvent((PlayerBanData) ban));
                if (event.isCancelled()) {
                    synchronized (bans) {
                        bans.put(key, ban);
                    }
                    plugin.getLogger().info("Unbanning " + name + " was cancelled.");
                    return;
                }
            }
            plugin.getLogger().info("CONSOLE unbanned " + name + ".");
        }
    }

    /** The host line "plan <name> <minutes>": the player played that long, up to now, on the backend server. */
    void planLine(String[] words, UUID uuid) {
        if (!installed.containsKey("Plan")) {
            Console.println("Plan is not installed on this host (see -Dbungeehost.plugins).");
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

    /** Plan's Query API over the recorded sessions; on a proxy Plan has no server of its own. */
    private final class PlanQueries implements QueryService, CommonQueries {
        @Override
        public CommonQueries getCommonQueries() {
            return this;
        }

        @Override
        public Optional<UUID> getServerUUID() {
            return Optional.empty();
        }

        @Override
        public Set<UUID> fetchServerUUIDs() {
            return Set.of(backendServer);
        }

        @Override
        public long fetchPlaytime(UUID player, UUID server, long after, long before) {
            if (!backendServer.equals(server)) return 0;
            long total = 0;
            for (Session session : new ArrayList<>(sessions)) {
                if (!session.player().equals(player)) continue;
                total += Math.max(0, Math.min(before, session.to()) - Math.max(after, session.from()));
            }
            return total;
        }
    }
}
