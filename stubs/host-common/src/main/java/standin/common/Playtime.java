/*
 * Stand-in example host part, shared by the example hosts' stand-in Plan plugin: Plan's Query API
 * (QueryService and its CommonQueries) over the play sessions a host records, for the one server
 * the host knows. Playtime between two times is each of the player's sessions cut to those times,
 * summed; any other server has none.
 */
package standin.common;

import com.djrapitops.plan.query.CommonQueries;
import com.djrapitops.plan.query.QueryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

public final class Playtime implements QueryService, CommonQueries {

    /** The player played from one epoch-millis time to the other. */
    public record Session(UUID player, long from, long to) {
    }

    private final Optional<UUID> ownServer;
    private final UUID server;
    private final Supplier<? extends Collection<Session>> sessions;

    /** ownServer: what getServerUUID answers (empty on a proxy); server: the server the sessions were on. */
    public Playtime(Optional<UUID> ownServer, UUID server, Supplier<? extends Collection<Session>> sessions) {
        this.ownServer = ownServer;
        this.server = server;
        this.sessions = sessions;
    }

    @Override
    public CommonQueries getCommonQueries() {
        return this;
    }

    @Override
    public Optional<UUID> getServerUUID() {
        return ownServer;
    }

    @Override
    public Set<UUID> fetchServerUUIDs() {
        return Set.of(server);
    }

    @Override
    public long fetchPlaytime(UUID player, UUID serverId, long after, long before) {
        if (!server.equals(serverId)) return 0;
        long total = 0;
        for (Session session : new ArrayList<>(sessions.get())) {
            if (!session.player().equals(player)) continue;
            total += Math.max(0, Math.min(before, session.to()) - Math.max(after, session.from()));
        }
        return total;
    }
}
