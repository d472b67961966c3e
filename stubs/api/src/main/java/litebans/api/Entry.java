/*
 * Stand-in for the LiteBans API's litebans.api.Entry, compile-time and example-host use only: the
 * getters Connection Guard reads (by name) from a ban, mute, warning or kick. Times are epoch
 * millis; an end of 0 or less means permanent.
 */
package litebans.api;

public class Entry {

    private final long id;
    private final String type;
    private final String uuid;
    private final String reason;
    private final long dateStart;
    private final long dateEnd;
    private final boolean permanent;
    private final boolean ipban;

    public Entry(long id, String type, String uuid, String reason, long dateStart, long dateEnd,
            boolean permanent, boolean ipban) {
        this.id = id;
        this.type = type;
        this.uuid = uuid;
        this.reason = reason;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.permanent = permanent;
        this.ipban = ipban;
    }

    public long getId() {
        return id;
    }

    /** "ban", "mute", "warn" or "kick". */
    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getReason() {
        return reason;
    }

    public long getDateStart() {
        return dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public boolean isIpban() {
        return ipban;
    }
}
