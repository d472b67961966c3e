/*
 * Stand-in for BanManager's me.confuser.banmanager.common.data.PlayerKickData, compile-time and
 * example-host use only: a kick, with the getters Connection Guard reads by name. Times are epoch
 * seconds.
 */
package me.confuser.banmanager.common.data;

public class PlayerKickData {

    private final int id;
    private final PlayerData player;
    private final String reason;
    private final long created;

    public PlayerKickData(int id, PlayerData player, String reason, long created) {
        this.id = id;
        this.player = player;
        this.reason = reason;
        this.created = created;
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
}
