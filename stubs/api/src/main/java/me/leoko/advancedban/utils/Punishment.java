/*
 * Stand-in for AdvancedBan's me.leoko.advancedban.utils.Punishment, compile-time and example-host
 * use only: the getters Connection Guard reads by name. Times are epoch millis; an end of -1 means
 * permanent, an id of -1 none.
 */
package me.leoko.advancedban.utils;

public class Punishment {

    private final int id;
    private final PunishmentType type;
    private final String uuid;
    private final String reason;
    private final long start;
    private final long end;

    public Punishment(int id, PunishmentType type, String uuid, String reason, long start, long end) {
        this.id = id;
        this.type = type;
        this.uuid = uuid;
        this.reason = reason;
        this.start = start;
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public PunishmentType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getReason() {
        return reason;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
