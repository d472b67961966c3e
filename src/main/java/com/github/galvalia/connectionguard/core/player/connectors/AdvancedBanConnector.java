/*
 * Turns AdvancedBan punishment objects into the common punishment contract and hands them to
 * PunishmentFeeds, reading every value by method name through Reflect. punished maps the type
 * name, player UUID and times and then queues an issued record. revoked queues a revocation only
 * for entries that have an id and were still active. Both build their source ref through ref, so a
 * revocation matches the record issued earlier for the same id.
 */
package com.github.galvalia.connectionguard.core.player.connectors;

import com.github.galvalia.connectionguard.api.v1.PunishmentRecord;
import com.github.galvalia.connectionguard.core.player.PunishmentFeeds;

import java.util.UUID;

/**
 * Reports punishments issued (and revoked) through AdvancedBan.
 * <p>
 * Everything here is reflective: the connector only talks to a
 * {@code Punishment} instance it was handed, by method name, so it has no
 * compile-time dependency on AdvancedBan.
 */
public final class AdvancedBanConnector {

    public static final String SOURCE = "advancedban";

    private AdvancedBanConnector() {
    }

    /**
     * Maps the punishment type to the common contract; {@code null} for
     * {@code NOTE} and for types that are not recognised.
     */
    static PunishmentRecord.Type type(String punishmentType) {
        // NOTE is checked before the suffix tests and yields no record. A null name, e.g. when
        // getType could not be read, is treated the same way.
        if (punishmentType == null || punishmentType.equals("NOTE")) {
            return null;
        }
        // Suffix matching folds variants together, e.g. TEMP_BAN and IP_BAN both map to BAN;
        // whether it is an IP punishment is derived separately in punished.
        if (punishmentType.endsWith("BAN")) {
            return PunishmentRecord.Type.BAN;
        }
        if (punishmentType.endsWith("MUTE")) {
            return PunishmentRecord.Type.MUTE;
        }
        if (punishmentType.endsWith("WARNING")) {
            return PunishmentRecord.Type.WARN;
        }
        if (punishmentType.equals("KICK")) {
            return PunishmentRecord.Type.KICK;
        }
        return null;
    }

    /**
     * Source ref. A non-negative id is a real id, so {@code "punishments:0"}
     * is valid. Entries without an id fall back to the UUID plus the start
     * time; null when there is no UUID either.
     */
    private static String ref(Object punishment, UUID uuid) {
        // -1 is also the fallback when getId is missing, so only a readable id of 0 or more takes
        // this branch, e.g. id 12 gives punishments:12.
        long id = Reflect.number(punishment, "getId", -1);
        if (id >= 0) {
            return "punishments:" + id;
        }
        // Otherwise the ref is the UUID's 32 hex digits without dashes plus the start time, which
        // defaults to 0.
        return uuid == null ? null
                : "kick:" + uuid.toString().replace("-", "") + ":" + Reflect.number(punishment, "getStart", 0);
    }

    /** Reports an issued punishment; true if a record was queued. */
    public static boolean punished(Object punishment) {
        if (punishment == null || !PunishmentFeeds.collecting()) {
            return false;
        }
        String typeName = Reflect.name(Reflect.call(punishment, "getType"));
        PunishmentRecord.Type type = type(typeName);
        UUID uuid = PunishmentFeeds.uuid(Reflect.call(punishment, "getUuid"));
        // A null type also covers a null typeName, so the contains call below never sees null.
        if (type == null || uuid == null) {
            return false;
        }
        long start = Reflect.number(punishment, "getStart", 0);
        long end = Reflect.number(punishment, "getEnd", -1);
        // Kicks never carry an expiry; an end of 0 or less, or an unreadable one (-1), is passed
        // on as 0.
        long expires = end > 0 && type != PunishmentRecord.Type.KICK ? end : 0;
        return PunishmentFeeds.issued(SOURCE, ref(punishment, uuid), uuid, type, Reflect.text(punishment, "getReason"),
                start, expires, typeName.contains("IP_"));
    }

    /**
     * Reports a revoked punishment. Only a punishment with an id that is
     * permanent or has not yet ended at {@code now} counts as revoked.
     */
    public static boolean revoked(Object punishment, long now) {
        if (punishment == null) {
            return false;
        }
        UUID uuid = PunishmentFeeds.uuid(Reflect.call(punishment, "getUuid"));
        long end = Reflect.number(punishment, "getEnd", -1);
        // An entry with a positive end at or before now expired rather than being lifted.
        // Requiring an id means ref below always yields punishments:<id>.
        if (uuid == null || end > 0 && end <= now || Reflect.number(punishment, "getId", -1) < 0) {
            return false;
        }
        return PunishmentFeeds.revoked(SOURCE, ref(punishment, uuid), now);
    }
}
