/*
 * Converts BanManager event payloads into the common punishment contract and hands them to
 * PunishmentFeeds, reading everything by method name through Reflect. ISSUED and REVOKED pair each
 * event class name with the getter for its punishment data and a common type name, which callers
 * pass to issued and revoked. BanManager times are read as seconds and converted to millis. Both
 * paths share ref, so a revocation matches the issued record.
 */
package com.github.galvalia.connectionguard.core.player.connectors;

import com.github.galvalia.connectionguard.api.v1.PunishmentRecord;
import com.github.galvalia.connectionguard.core.player.PunishmentFeeds;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Reports punishments issued (and revoked) through BanManager's events.
 * <p>
 * Everything is reflective: events and their data are read by method name
 * without a compile-time dependency on BanManager.
 */
public final class BanManagerConnector {

    public static final String SOURCE = "banmanager";

    private BanManagerConnector() {
    }

    /** (event class simple name, getter returning the punishment data, common type). */
    public static final String[][] ISSUED = {
            {"PlayerBannedEvent", "getBan", "BAN"},
            {"PlayerMutedEvent", "getMute", "MUTE"},
            {"PlayerWarnedEvent", "getWarning", "WARN"},
            {"PlayerKickedEvent", "getKick", "KICK"},
    };

    /** (event class simple name, getter, type) for revocations. */
    public static final String[][] REVOKED = {
            {"PlayerUnbanEvent", "getBan", "BAN"},
            {"PlayerUnmuteEvent", "getMute", "MUTE"},
    };

    /**
     * Table part of the source ref; KICK, the only remaining type, falls to the default and maps
     * to kicks.
     */
    static String table(PunishmentRecord.Type type) {
        switch (type) {
            case BAN:
                return "bans";
            case MUTE:
                return "mutes";
            case WARN:
                return "warnings";
            default:
                return "kicks";
        }
    }

    private static String ref(Object action, PunishmentRecord.Type type, UUID player) {
        // 0 is both the fallback and an unusable id, so only a positive id gives table:id, e.g.
        // bans:7. Otherwise the ref is the player UUID without dashes plus getCreated.
        long id = Reflect.number(action, "getId", 0);
        return id > 0 ? table(type) + ":" + id
                : table(type) + ":" + player.toString().replace("-", "") + ":" + Reflect.number(action, "getCreated", 0);
    }

    /** Reports one punishment event; true if a record was queued. */
    public static boolean issued(Object event, String getter, String typeName) {
        if (event == null || !PunishmentFeeds.collecting()) {
            return false;
        }
        Object action = Reflect.call(event, getter);
        // valueOf throws for a name outside PunishmentRecord.Type, so typeName has to be one of
        // the names used in ISSUED or REVOKED.
        PunishmentRecord.Type type = PunishmentRecord.Type.valueOf(typeName);
        // Reflect.call returns null for a null target, so a missing action or player gives a null
        // UUID rather than an exception.
        UUID uuid = PunishmentFeeds.uuid(Reflect.call(Reflect.call(action, "getPlayer"), "getUUID"));
        if (action == null || uuid == null) {
            return false;
        }
        long created = Reflect.number(action, "getCreated", 0);
        // Kicks never expire; for other types, 0 or less means permanent.
        long expires = type == PunishmentRecord.Type.KICK ? 0 : Reflect.number(action, "getExpires", 0);
        // Seconds become millis, e.g. 90 becomes 90000; the IP flag is always false for this
        // source.
        return PunishmentFeeds.issued(SOURCE, ref(action, type, uuid), uuid, type,  Reflect.text(action, "getReason"),
                TimeUnit.SECONDS.toMillis(created), expires > 0 ? TimeUnit.SECONDS.toMillis(expires) : 0, false);
    }

    /** Reports one revocation; true only when the punishment had not yet expired. */
    public static boolean revoked(Object event, String getter, String typeName, long now) {
        if (event == null) {
            return false;
        }
        Object record = Reflect.call(event, getter);
        PunishmentRecord.Type type = PunishmentRecord.Type.valueOf(typeName);
        UUID uuid = PunishmentFeeds.uuid(Reflect.call(Reflect.call(record, "getPlayer"), "getUUID"));
        long expires = Reflect.number(record, "getExpires", 0);
        // A positive expiry that, converted to millis, lies at or before now means the punishment
        // had already run out, so it is not reported as revoked.
        if (record == null || uuid == null || expires > 0 && TimeUnit.SECONDS.toMillis(expires) <= now) {
            return false;
        }
        return PunishmentFeeds.revoked(SOURCE, ref(record, type, uuid), now);
    }
}
