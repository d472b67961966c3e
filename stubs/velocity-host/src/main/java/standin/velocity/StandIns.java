/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: the other
 * plugins a proxy may have next to it, LiteBans, BanManager and Plan (see
 * standin.common.StandInPlugins for what they do). Each is listed in the plugin manager under its
 * real id (litebans, banmanager, plan), so getPlugin finds it and its instance's class loader
 * reaches its API, here the stand-ins in stubs/api; BanManager fires its Velocity events through
 * the event manager, and Plan's server is this proxy. AdvancedBan has no Velocity events, so it is
 * never installed here. -Dvelocityhost.plugins=LiteBans,Plan picks which are installed (all three
 * by default, none when empty).
 */
package standin.velocity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import me.confuser.banmanager.common.data.PlayerBanData;
import me.confuser.banmanager.velocity.api.events.PlayerBannedEvent;
import me.confuser.banmanager.velocity.api.events.PlayerUnbanEvent;
import me.leoko.advancedban.utils.Punishment;

import standin.common.StandInPlugins;

final class StandIns extends StandInPlugins {

    /** The instance a stand-in plugin is listed with; its class loader sees the stand-in APIs. */
    static final class StandInPlugin {
    }

    private final VelocityHost host;

    StandIns(VelocityHost host) {
        super("velocityhost.plugins");
        this.host = host;
        for (String name : chosen()) {
            if (name.equals("AdvancedBan")) continue;
            host.addPlugin(name.toLowerCase(Locale.ROOT), "stand-in", null, new StandInPlugin());
            Logger logger = Logger.getLogger(name);
            // "[<name>] " before each message, as a plugin's logger writes it.
            logger.setFilter(record -> {
                record.setMessage("[" + name + "] " + record.getMessage());
                return true;
            });
            installed(name, logger);
        }
        UUID server = UUID.nameUUIDFromBytes("velocity-host".getBytes(StandardCharsets.UTF_8));
        registerPlan(Optional.of(server), server);
    }

    /** Never called: AdvancedBan is not installed here. */
    @Override
    protected void punishment(Punishment punishment, boolean revoked) {
    }

    @Override
    protected boolean banManager(PlayerBanData ban, boolean unban) {
        if (!unban) {
            host.events().fire(new PlayerBannedEvent(ban));
            return true;
        }
        return host.events().fire(new PlayerUnbanEvent(ban)).getResult().isAllowed();
    }
}
