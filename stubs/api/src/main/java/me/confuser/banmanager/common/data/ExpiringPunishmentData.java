/*
 * Stand-in for the fields BanManager's ban, mute and warning records share
 * (me.confuser.banmanager.common.data), compile-time and example-host use only: the getters
 * Connection Guard reads by name. Times are epoch seconds; an expiry of 0 means permanent.
 */
package me.confuser.banmanager.common.data;

public abstract class ExpiringPunishmentData {

    private final int id;
    private final PlayerData player;
    private final String reason;
    private final long created;
    private final long expires;

    protected ExpiringPunishmentData(int id, PlayerData player, String reason, long created, long expires) {
        this.id = id;
        this.player = player;
        this.reason = reason;
        this.created = created;
        this.expires = expires;
    }

    public int getId() {
        return id;
    }

    public PlayerData getPlayer() {
        return player;
    }

    public String getReason() {
        return reason;
    }

    public long getCreated() {
        return created;
    }

    public long getExpires() {
        return expires;
    }
}
