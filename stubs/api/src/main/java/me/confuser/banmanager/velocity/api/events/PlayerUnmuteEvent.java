/*
 * Stand-in for BanManager's me.confuser.banmanager.velocity.api.events.PlayerUnmuteEvent,
 * compile-time and example-host use only: a Velocity event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.velocity.api.events;

import com.velocitypowered.api.event.ResultedEvent;
import me.confuser.banmanager.common.data.PlayerMuteData;

public class PlayerUnmuteEvent implements ResultedEvent<ResultedEvent.GenericResult> {

    private final PlayerMuteData mute;
    private ResultedEvent.GenericResult result = ResultedEvent.GenericResult.allowed();

    public PlayerUnmuteEvent(PlayerMuteData mute) {
        this.mute = mute;
    }

    public PlayerMuteData getMute() {
        return mute;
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
