/*
 * Stand-in for BanManager's me.confuser.banmanager.velocity.api.events.PlayerUnbanEvent,
 * compile-time and example-host use only: a Velocity event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.velocity.api.events;

import com.velocitypowered.api.event.ResultedEvent;
import me.confuser.banmanager.common.data.PlayerBanData;

public class PlayerUnbanEvent implements ResultedEvent<ResultedEvent.GenericResult> {

    private final PlayerBanData ban;
    private ResultedEvent.GenericResult result = ResultedEvent.GenericResult.allowed();

    public PlayerUnbanEvent(PlayerBanData ban) {
        this.ban = ban;
    }

    public PlayerBanData getBan() {
        return ban;
    }

    @Override
    public ResultedEvent.GenericResult getResult() {
        return result;
    }

    @Override
    public void setResult(ResultedEvent.GenericResult result) {
        this.result = result;
    }
}
