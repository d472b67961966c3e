/* Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: stand-in ban and analytics plugins. "litebans", "banmanager" and "plan" are listed in the plugin manager (choose with -Dhost.standins=...; default all three); host lines fire LiteBans' listener calls and BanManager's Velocity events, and Plan's Query API answers playtime from this host's own sessions. AdvancedBan has no Velocity events, so it has no line here. */
package standin.velocity;

import com.djrapitops.plan.query.QueryService;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import litebans.api.Entry;
import litebans.api.Events;
import me.confuser.banmanager.common.data.PlayerBanData;
import me.confuser.banmanager.common.data.PlayerData;
import me.confuser.banmanager.common.data.PlayerKickData;
import me.confuser.banmanager.common.data.PlayerMuteData;
import me.confuser.banmanager.common.data.PlayerWarnData;
import me.confuser.banmanager.velocity.api.events.PlayerBannedEvent;
import me.confuser.banmanager.velocity.api.events.PlayerKickedEvent;
import me.confuser.banmanager.velocity.api.events.PlayerMutedEvent;
import me.confuser.banmanager.velocity.api.events.PlayerUnbanEvent;
import me.confuser.banmanager.velocity.api.events.PlayerUnmuteEvent;
import me.confuser.banmanager.velocity.api.events.PlayerWarnedEvent;

import net.kyori.adventure.text.Component;

import standin.common.Playtime;

final class StandIns {

    /** The instance a stand-in plugin is listed with; its class loader sees the stand-in APIs. */
    public static final class StandInPlugin {
        final String id;

        StandInPlugin(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "stand-in " + id;
        }
    }

    private record Session(UUID player, long start, long[] end) {
    }

    private final VelocityHost host;
    private final AtomicInteger ids = new AtomicInteger();
    /** "plugin type uuid" -> the active ban or mute, for unban and unmute. */
    private final Map<String, Object> active = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final UUID serverUuid = UUID.nameUUIDFromBytes("velocity-host".getBytes());

    StandIns(VelocityHost host) {
        this.host = host;
    }

    void install(String ids) {
        for (String id : ids.split(",")) {
            id = id.trim();
            if (id.isEmpty()) continue;
            if (!Set.of("litebans", "banmanager", "plan").contains(id)) {
                host.say("Unknown stand-in plugin '" + id + "' (litebans, banmanager, plan)");
                continue;
            }
            host.addPlugin(id, "stand-in", null, new StandInPlugin(id));
            if (id.equals("plan")) QueryService.register(planQueries());
        }
    }

    /** Plan's Query API over this host's sessions, an open one up to now. */
    private QueryService planQueries() {
        return new Playtime(Optional.of(serverUuid), serverUuid, () -> {
            long now = System.currentTimeMillis();
            synchronized (sessions) {
                return sessions.stream().map(s -> new Playtime.Session(s.player(), s.start(), s.end()[0] > 0 ? s.end()[0] : now)).toList();
            }
        });
    }

    void joined(Player player) {
        synchronized (sessions) {
            sessions.add(new Session(player.getUniqueId(), System.currentTimeMillis(), new long[1]));
        }
    }

    void left(Player player) {
        synchronized (sessions) {
            for (Session s : sessions)
                if (s.player().equals(player.getUniqueId()) && s.end()[0] == 0) s.end()[0] = System.currentTimeMillis();
        }
    }

    /** Handles "litebans ..." and "banmanager ..." lines; false for any other line. */
    boolean handle(String[] w) {
        if (!w[0].equals("litebans") && !w[0].equals("banmanager")) return false;
        if (w.length < 3 || !Set.of("ban", "mute", "warn", "kick", "unban", "unmute").contains(w[1])) {
            host.say("Usage: " + w[0] + " ban|mute|warn|kick <name> [reason] | " + w[0] + " unban|unmute <name>");
            return true;
        }
        if (host.getPluginManager().getPlugin(w[0]).isEmpty()) {
            host.say(w[0] + " is not installed on this host (-Dhost.standins)");
            return true;
        }
        String name = w[2];
        UUID uuid = host.uuidOf(name);
        String reason = w.length > 3 ? String.join(" ", Arrays.copyOfRange(w, 3, w.length)) : "No reason given";
        if (w[0].equals("litebans")) liteBans(w[1], name, uuid, reason);
        else banManager(w[1], name, uuid, reason);
        return true;
    }

    private void liteBans(String action, String name, UUID uuid, String reason) {
        long now = System.currentTimeMillis();
        if (action.startsWith("un")) {
            Entry entry = (Entry) active.remove("litebans " + action.substring(2) + " " + uuid);
            if (entry == null) {
                host.say("LiteBans: " + name + " has no active " + action.substring(2));
                return;
            }
            host.say("LiteBans: removed " + action.substring(2) + " #" + entry.getId() + " of " + name);
            Events.get().fireEntryRemoved(entry);
            return;
        }
        Entry entry = new Entry(ids.incrementAndGet(), action, uuid.toString(), reason, now, 0, !action.equals("kick"), false);
        if (action.equals("ban") || action.equals("mute")) active.put("litebans " + action + " " + uuid, entry);
        host.say("LiteBans: " + action + " #" + entry.getId() + " of " + name + " (" + uuid + "): " + reason);
        Events.get().fireEntryAdded(entry);
        kickIfOnline(action, name, reason);
    }

    private void banManager(String action, String name, UUID uuid, String reason) {
        long now = System.currentTimeMillis() / 1000;
        PlayerData player = new PlayerData(uuid, name);
        int id = ids.incrementAndGet();
        Object event;
        switch (action) {
            case "ban" -> {
                PlayerBanData ban = new PlayerBanData(id, player, reason, now, 0);
                active.put("banmanager ban " + uuid, ban);
                event = new PlayerBannedEvent(ban);
            }
            case "mute" -> {
                PlayerMuteData mute = new PlayerMuteData(id, player, reason, now, 0);
                active.put("banmanager mute " + uuid, mute);
                event = new PlayerMutedEvent(mute);
            }
            case "warn" -> event = new PlayerWarnedEvent(new PlayerWarnData(id, player, reason, now, 0));
            case "kick" -> event = new PlayerKickedEvent(new PlayerKickData(id, player, reason, now));
            default -> {
                Object data = active.remove("banmanager " + action.substring(2) + " " + uuid);
                if (data == null) {
                    host.say("BanManager: " + name + " has no active " + action.substring(2));
                    return;
                }
                event = data instanceof PlayerBanData ban ? new PlayerUnbanEvent(ban) : new PlayerUnmuteEvent((PlayerMuteData) data);
            }
        }
        host.say("BanManager: " + action + " of " + name + " (" + uuid + ")" + (action.startsWith("un") ? "" : ": " + reason));
        host.events().fire(event);
        if (event instanceof ResultedEvent<?> resulted && !resulted.getResult().isAllowed()) {
            host.say("BanManager: the " + action + " was cancelled by a listener");
            active.put("banmanager " + action.substring(2) + " " + uuid, event instanceof PlayerUnbanEvent u ? u.getBan() : ((PlayerUnmuteEvent) event).getMute());
            return;
        }
        kickIfOnline(action, name, reason);
    }

    private void kickIfOnline(String action, String name, String reason) {
        if (!action.equals("ban") && !action.equals("kick")) return;
        host.getPlayer(name).ifPresent(p -> {
            p.disconnect(Component.text((action.equals("ban") ? "You are banned from this network: " : "You were kicked: ") + reason));
            ((HostPlayer) p).getConnection().closed.orTimeout(5, TimeUnit.SECONDS).exceptionally(e -> null).join();
        });
    }
}
