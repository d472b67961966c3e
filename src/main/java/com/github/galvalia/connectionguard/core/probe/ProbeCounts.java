/*
 * Buffers probe records for one window and reduces them to counters keyed by signal, coarse value
 * and verdict label. add appends records up to a cap and counts the rest as overflow. drain first
 * builds window-wide per-network and per-skin aggregates, then for each record derives a label
 * with label and its signals with features, and merges both into one sorted map. A window below
 * quorum stays buffered together with any carry-over. restore feeds a drained payload back into
 * the carry, so the next successful drain sums it in.
 */
package com.github.galvalia.connectionguard.core.probe;

import com.github.galvalia.connectionguard.libs.com.google.gson.JsonArray;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Aggregation buffer for probe records. Every record is reduced to a fixed list of coarse
 * {@code signal|value|label} counters. A window is only drained once it carries {@value #MIN_LOGINS}
 * logins ({@link #drain()} returns {@code null} otherwise). Cardinalities are bounded by
 * {@value #MAX_KEYS}, the buffered window by {@value #MAX_RECORDS}.
 */
public final class ProbeCounts {

	/** A window below this many logins is not drained. */
	public static final int MIN_LOGINS = 5;

	/** The most records aggregated into one window; logins beyond it count as {@code overflow}. */
	public static final int MAX_RECORDS = 4096;

	/** The most distinct signal/value/label keys a drained window carries. */
	public static final int MAX_KEYS = 600;

	/**
	 * The four values label can return, spelled exactly as they appear in the third part of each
	 * counter key.
	 */
	static final String[] LABELS = { "vpn", "hosting", "clean", "unlabelled" };
	/**
	 * Source types that turn a record into vpn, but only when some source in the verdict also has
	 * status POSITIVE.
	 */
	private static final Set<String> VPN_TYPES = new HashSet<>( Arrays.asList( "VPN", "PROXY", "TOR", "RELAY" ) );
	/**
	 * bedrock_os values, compared lower-cased; a match on a hosting-labelled record adds
	 * mobile_on_hosting.
	 */
	private static final Set<String> MOBILE = new HashSet<>( Arrays.asList( "google", "ios", "amazon", "windows_phone" ) );
	/**
	 * Order matters because brand returns the first substring hit: neoforge is tested before
	 * forge, so a brand string containing neoforge yields neoforge, not forge.
	 */
	private static final String[] BRANDS = {
		"vanilla", "fabric", "neoforge", "forge", "quilt", "lunarclient", "badlion", "feather", "geyser", "labymod" };

	/**
	 * Raw records of the current window, never more than MAX_RECORDS; only drain and clear empty
	 * it.
	 */
	private final List<JsonObject> records = new ArrayList<>();
	/**
	 * Counters restored from earlier payloads, keyed signal|value|label like the counters built in
	 * drain.
	 */
	private final Map<String, Long> carried = new TreeMap<>();
	/**
	 * Restored logins, without their overflow part, which is kept in overflow instead.
	 */
	private long carriedLogins;
	/**
	 * Logins that were counted but not buffered, plus overflow restored from earlier payloads.
	 */
	private long overflow;

	/**
	 * Adds one record; past {@value #MAX_RECORDS} the login is counted as overflow instead.
	 */
	public synchronized void add( final JsonObject record ) {
		// Capacity counts buffered records only; carried logins and counters do not use it up.
		if( this.records.size() >= ProbeCounts.MAX_RECORDS ) {
			this.overflow++;
		} else {
			this.records.add( record );
		}
	}

	/**
	 * Discards the buffered window without draining it, including a restored carry-over that
	 * never reached quorum.
	 */
	public synchronized void clear() {
		this.records.clear();
		this.carried.clear();
		this.carriedLogins = 0;
		this.overflow = 0;
	}

	/**
	 * Reduces the buffered records to counters, empties the buffer, and returns the payload
	 * {@code {logins, overflow, counts}} - or {@code null} when the window has fewer than
	 * {@value #MIN_LOGINS} logins and is carried forward instead: the next drained window
	 * includes it.
	 */
	public synchronized JsonObject drain() {
		// All three sources count toward quorum: 2 carried + 2 buffered + 1 overflow = 5 reaches
		// MIN_LOGINS, even though only the 2 buffered records produce features.
		final long logins = this.carriedLogins + this.records.size() + this.overflow;
		if( logins < ProbeCounts.MIN_LOGINS ) {
			// Nothing is reset here, so the window keeps growing until a later drain reaches
			// quorum.
			return null;
		}
		// Starting from the carried counters makes restored counts sum with new ones. The sorted
		// map means the MAX_KEYS cut below keeps the lexicographically first keys.
		final Map<String, Long> counts = new TreeMap<>( this.carried );
		// Both aggregates must cover every record before the per-record pass, because features
		// reads window-wide values such as accounts per network or accounts per skin.
		final Map<String, Network> networks = ProbeCounts.networks( this.records );
		final Map<String, Integer> skins = ProbeCounts.skins( this.records );
		for( final JsonObject record : this.records ) {
			final String label = ProbeCounts.label( record );
			// One all|all|label counter per buffered record gives per-label record totals;
			// overflowed logins never reach these counters.
			ProbeCounts.add( counts, "all", "all", label );
			ProbeCounts.features( record, networks, skins )
				.forEach( ( signal, value ) -> ProbeCounts.add( counts, signal, value, label ) );
		}
		final JsonArray list = new JsonArray();
		long dropped = 0;
		for( final Map.Entry<String, Long> entry : counts.entrySet() ) {
			// Keys past the cap are counted rather than emitted, and that count is added to the
			// reported overflow below.
			if( list.size() >= ProbeCounts.MAX_KEYS ) {
				dropped++;
				continue;
			}
			// The limit of 3 keeps any extra '|' inside the label part. Values written by put
			// cannot contain '|' because put replaces it.
			final String[] key = entry.getKey().split( "\\|", 3 );
			final JsonObject j = new JsonObject();
			j.addProperty( "s", key[0] );
			j.addProperty( "v", key[1] );
			j.addProperty( "l", key[2] );
			// Each count is clamped to one billion.
			j.addProperty( "n", Math.min( 1_000_000_000L, entry.getValue() ) );
			list.add( j );
		}
		final JsonObject out = new JsonObject();
		out.addProperty( "logins", Math.min( 1_000_000_000L, logins ) );
		out.addProperty( "overflow", Math.min( 1_000_000_000L, this.overflow + dropped ) );
		out.add( "counts", list );
		// Window state is reset only after the payload is complete and only on a successful drain.
		this.records.clear();
		this.carried.clear();
		this.carriedLogins = 0;
		this.overflow = 0;
		return out;
	}

	/**
	 * Merges a previously drained window back into the carry-forward slot, ahead of the newly
	 * buffered records.
	 */
	public synchronized void restore( final JsonObject window ) {
		// Reverses the drain arithmetic, where logins included overflow. A payload with logins 10
		// and overflow 3 adds 7 here and 3 to overflow, so the next drain counts all 10 again.
		this.carriedLogins += window.get( "logins" ).getAsLong() - window.get( "overflow" ).getAsLong();
		this.overflow += window.get( "overflow" ).getAsLong();
		// Rebuilds each key by joining s, v and l with '|', and sums it with counters from other
		// restored windows.
		for( final JsonElement e : window.getAsJsonArray( "counts" ) ) {
			final JsonObject j = e.getAsJsonObject();
			this.carried.merge( j.get( "s" ).getAsString() + "|" + j.get( "v" ).getAsString() + "|"
				+ j.get( "l" ).getAsString(), j.get( "n" ).getAsLong(), Long::sum );
		}
	}

	/**
	 * Buffered records only; carried logins and overflow are not included.
	 */
	synchronized int size() {
		return this.records.size();
	}

	private static void add( final Map<String, Long> counts, final String signal, final String value, final String label ) {
		counts.merge( signal + "|" + value + "|" + label, 1L, Long::sum );
	}

	/** Labels a record by its verdict: {@code vpn}, {@code hosting}, {@code clean} or {@code unlabelled}. */
	static String label( final JsonObject record ) {
		// A missing or non-object verdict gives unlabelled.
		final JsonObject v = ProbeCounts.object( record, "verdict" );
		if( v == null ) {
			return "unlabelled";
		}
		// Types and the positive flag are pooled over all sources, so a POSITIVE status from one
		// source and a VPN type from another still combine into vpn.
		final Set<String> types = new HashSet<>();
		boolean positive = false;
		final JsonArray sources = v.has( "sources" ) ? v.getAsJsonArray( "sources" ) : new JsonArray();
		for( final JsonElement e : sources ) {
			final JsonObject s = e.getAsJsonObject();
			if( s.has( "types" ) ) {
				for( final JsonElement t : s.getAsJsonArray( "types" ) ) {
					types.add( t.getAsString() );
				}
			}
			positive |= "POSITIVE".equals( ProbeCounts.text( s, "status" ) );
		}
		// Check order sets precedence: an explicit vpn POSITIVE or a VPN_FLAG reason wins, then a
		// positive VPN-type source, then a HOSTING type whatever its status, and only then clean.
		// For example, vpn NEGATIVE with a HOSTING type gives hosting.
		if( "POSITIVE".equals( ProbeCounts.text( v, "vpn" ) ) || "VPN_FLAG".equals( ProbeCounts.text( v, "reason" ) ) ) {
			return "vpn";
		}
		if( positive && !Collections.disjoint( types, ProbeCounts.VPN_TYPES ) ) {
			return "vpn";
		}
		if( types.contains( "HOSTING" ) ) {
			return "hosting";
		}
		final String vpn = ProbeCounts.text( v, "vpn" );
		// Every other case, including a missing vpn field, is unlabelled.
		return "NEGATIVE".equals( vpn ) || "KNOWN".equals( vpn ) ? "clean" : "unlabelled";
	}

	/** The coarse signals one record contributes, keyed by signal name. */
	static Map<String, String> features( final JsonObject r, final Map<String, Network> networks,
		final Map<String, Integer> skins ) {
		// Each signal appears at most once per record; put skips null values, so absent data adds
		// no key.
		final Map<String, String> out = new LinkedHashMap<>();
		final JsonObject tcp = ProbeCounts.object( r, "tcp" );
		final JsonObject ping = ProbeCounts.object( r, "ping" );
		final JsonObject client = ProbeCounts.object( r, "client" );
		final JsonObject verdict = ProbeCounts.object( r, "verdict" );
		final boolean joined = ProbeCounts.bool( r, "joined" );
		// Always emitted; a missing joined field counts as false.
		ProbeCounts.put( out, "joined", joined );
		if( joined ) {
			// left_early is recorded only for joined records, as the negation of complete.
			ProbeCounts.put( out, "left_early", !ProbeCounts.bool( r, "complete" ) );
		}
		// Boolean fields are emitted only when the key exists, so a missing value stays distinct
		// from false.
		ProbeCounts.put( out, "behind_tcp_proxy",
			r.has( "behind_tcp_proxy" ) ? Boolean.valueOf( ProbeCounts.bool( r, "behind_tcp_proxy" ) ) : null );
		ProbeCounts.put( out, "family", ProbeCounts.number( r, "family" ) );
		if( tcp != null ) {
			ProbeCounts.put( out, "mss_class", ProbeCounts.text( tcp, "mss_class" ) );
			ProbeCounts.put( out, "tcp_timestamps",
				tcp.has( "timestamps" ) ? Boolean.valueOf( ProbeCounts.bool( tcp, "timestamps" ) ) : null );
			ProbeCounts.put( out, "tcp_sack", tcp.has( "sack" ) ? Boolean.valueOf( ProbeCounts.bool( tcp, "sack" ) ) : null );
			ProbeCounts.put( out, "peer_wscale", ProbeCounts.number( tcp, "peer_wscale" ) );
			// For example, rttvar 7 ms gives <10 and 30 ms gives >=25.
			ProbeCounts.put( out, "tcp_rttvar",
				ProbeCounts.bucket( ProbeCounts.decimal( tcp, "rttvar_ms" ), 2, 5, 10, 25 ) );
		}
		if( ping != null ) {
			ProbeCounts.put( out, "ping_gap",
				ProbeCounts.bucket( ProbeCounts.decimal( ping, "gap_ms" ), 10, 20, 40, 80, 150 ) );
			ProbeCounts.put( out, "proxy_suspected",
				ping.has( "proxy_suspected" ) ? Boolean.valueOf( ProbeCounts.bool( ping, "proxy_suspected" ) ) : null );
		}
		// The PTR value is passed through put, so it is lower-cased, sanitised and cut to 24
		// chars.
		ProbeCounts.put( out, "ptr", ProbeCounts.text( r, "ptr" ) );
		if( client != null ) {
			ProbeCounts.put( out, "vhost", ProbeCounts.text( client, "vhost" ) );
			ProbeCounts.put( out, "brand", ProbeCounts.brand( ProbeCounts.text( client, "brand" ) ) );
			ProbeCounts.put( out, "bedrock_os", ProbeCounts.text( client, "bedrock_os" ) );
			ProbeCounts.put( out, "protocol", ProbeCounts.number( client, "protocol" ) );
			ProbeCounts.put( out, "handshake_to_login",
				ProbeCounts.bucket( ProbeCounts.decimal( client, "handshake_to_login_ms" ), 50, 200, 1000, 5000 ) );
			ProbeCounts.put( out, "login_to_join",
				ProbeCounts.bucket( ProbeCounts.decimal( client, "login_to_join_ms" ), 200, 500, 1000, 3000 ) );
			final String locale = ProbeCounts.text( client, "locale" );
			final String country = verdict == null ? null : ProbeCounts.text( verdict, "country" );
			// Needs both values and an underscore in the locale; for example, de_DE with country
			// AT yields true, and en_US with country us yields false.
			if( locale != null && country != null && locale.contains( "_" ) ) {
				// Compares the region part of the client locale with the verdict's country.
				ProbeCounts.put( out, "locale_country_mismatch",
					!locale.substring( locale.indexOf( '_' ) + 1 ).equalsIgnoreCase( country ) );
			}
			final String os = ProbeCounts.text( client, "bedrock_os" );
			if( os != null && ProbeCounts.MOBILE.contains( os.toLowerCase( Locale.ROOT ) )
				&& "hosting".equals( ProbeCounts.label( r ) ) ) {
				ProbeCounts.put( out, "mobile_on_hosting", true );
			}
			final String skin = ProbeCounts.text( client, "skin" );
			// skins counts distinct accounts per skin across the whole window; below 3 the signal
			// is absent rather than false.
			if( skin != null && skins.getOrDefault( skin, 0 ) >= 3 ) {
				ProbeCounts.put( out, "skin_shared_by_3plus_accounts", true );
			}
		}
		// new_account is reported only when the record's days_running is at least 7.
		if( r.has( "new_acct" ) && ProbeCounts.number( r, "days_running" ) != null
			&& ProbeCounts.number( r, "days_running" ) >= 7L ) {
			ProbeCounts.put( out, "new_account", ProbeCounts.bool( r, "new_acct" ) );
		}
		// Records without net look up null, which finds nothing because networks never stores a
		// null key.
		final Network n = networks.get( ProbeCounts.text( r, "net" ) );
		if( n != null ) {
			// For example, 12 distinct accounts on one net gives <20.
			ProbeCounts.put( out, "accounts_per_net",
				ProbeCounts.bucket( (double) n.accounts.size(), 2, 5, 20, 100 ) );
			// Share only for nets with at least 5 accounts; for example, 2 fresh of 5 gives 0.4,
			// which buckets to <0.5.
			if( n.accounts.size() >= 5 ) {
				ProbeCounts.put( out, "new_account_share_per_net",
					ProbeCounts.bucket( (double) n.fresh.size() / n.accounts.size(), 0.2, 0.5, 0.8 ) );
			}
			// Null unless the net has at least 3 pings and 3 accounts.
			final Double spread = n.pingSpread();
			if( spread != null ) {
				ProbeCounts.put( out, "ping_spread_per_net", ProbeCounts.bucket( spread, 10, 30, 80 ) );
			}
		}
		return out;
	}

	/** Aggregates per network hash over this window only. */
	static final class Network {
		/**
		 * Distinct account hashes seen on this net.
		 */
		final Set<String> accounts = new HashSet<>();
		/**
		 * The subset of accounts with new_acct true in at least one record.
		 */
		final Set<String> fresh = new HashSet<>();
		/**
		 * One min_ms per record rather than per account, so repeated logins by one account add
		 * several samples.
		 */
		final List<Double> pings = new ArrayList<>();

		Double pingSpread() {
			// Below 3 samples or 3 accounts the spread is not computed.
			if( this.pings.size() < 3 || this.accounts.size() < 3 ) {
				return null;
			}
			// Population standard deviation: pings 10, 20 and 30 give mean 20, variance 200/3 and
			// about 8.16, which buckets to <10.
			final double mean = this.pings.stream().mapToDouble( Double::doubleValue ).average().orElse( 0 );
			return Math.sqrt( this.pings.stream().mapToDouble( p -> ( p - mean ) * ( p - mean ) ).sum()
				/ this.pings.size() );
		}
	}

	static Map<String, Network> networks( final List<JsonObject> records ) {
		final Map<String, Network> out = new HashMap<>();
		for( final JsonObject r : records ) {
			final String account = ProbeCounts.text( r, "acct" );
			final String net = ProbeCounts.text( r, "net" );
			// Records missing acct or net add nothing, not even their ping.
			if( account == null || net == null ) {
				continue;
			}
			final Network n = out.computeIfAbsent( net, key -> new Network() );
			n.accounts.add( account );
			if( ProbeCounts.bool( r, "new_acct" ) ) {
				n.fresh.add( account );
			}
			final JsonObject ping = ProbeCounts.object( r, "ping" );
			final Double min = ping == null ? null : ProbeCounts.decimal( ping, "min_ms" );
			if( min != null ) {
				n.pings.add( min );
			}
		}
		return out;
	}

	/**
	 * Maps each skin to its number of distinct accounts, so repeated logins by one account count
	 * once.
	 */
	static Map<String, Integer> skins( final List<JsonObject> records ) {
		final Map<String, Set<String>> accounts = new HashMap<>();
		for( final JsonObject r : records ) {
			final JsonObject client = ProbeCounts.object( r, "client" );
			final String skin = client == null ? null : ProbeCounts.text( client, "skin" );
			final String account = ProbeCounts.text( r, "acct" );
			if( skin != null && account != null ) {
				accounts.computeIfAbsent( skin, key -> new HashSet<>() ).add( account );
			}
		}
		final Map<String, Integer> out = new HashMap<>();
		accounts.forEach( ( skin, set ) -> out.put( skin, set.size() ) );
		return out;
	}

	/** The known brand a brand string mentions, or {@code other}; {@code null} for no brand. */
	static String brand( final String value ) {
		// Null or empty gives no brand signal at all, rather than other.
		if( value == null || value.isEmpty() ) {
			return null;
		}
		final String v = value.toLowerCase( Locale.ROOT );
		for( final String known : ProbeCounts.BRANDS ) {
			if( v.contains( known ) ) {
				return known;
			}
		}
		return "other";
	}

	/**
	 * Buckets a measurement into its lowest covering range ({@code <edge}), or the open top above
	 * the last edge.
	 */
	static String bucket( final Double value, final double... edges ) {
		// A null measurement returns null, which put then skips.
		if( value == null ) {
			return null;
		}
		// Edges must be ascending. A value equal to an edge falls into the next range: 10 with
		// edges 10, 20 gives <20.
		for( final double edge : edges ) {
			if( value < edge ) {
				return "<" + ProbeCounts.format( edge );
			}
		}
		// Needs at least one edge; every caller passes several.
		return ">=" + ProbeCounts.format( edges[edges.length - 1] );
	}

	private static String format( final double edge ) {
		// Whole edges print without a fraction, so 10.0 gives 10 and 0.2 gives 0.2.
		return edge == Math.rint( edge ) ? Long.toString( (long) edge ) : Double.toString( edge );
	}

	/** Records a coarse value under its signal name, sanitised to the wire charset and cut to 24 chars. */
	private static void put( final Map<String, String> out, final String signal, final Object value ) {
		if( value == null ) {
			return;
		}
		// Lower-cases the value and replaces every other character with '_', so a value such as
		// Mac OS becomes mac_os.
		final String v = value.toString().toLowerCase( Locale.ROOT ).replaceAll( "[^a-z0-9_<>=.\\-]", "_" );
		if( !v.isEmpty() ) {
			out.put( signal, v.length() > 24 ? v.substring( 0, 24 ) : v );
		}
	}

	private static JsonObject object( final JsonObject o, final String key ) {
		// Null unless the value is a JSON object, so other value types are treated as missing.
		return o.has( key ) && o.get( key ).isJsonObject() ? o.getAsJsonObject( key ) : null;
	}

	private static String text( final JsonObject o, final String key ) {
		// Numbers and booleans also come back as strings; arrays, objects and JSON null give null.
		return o.has( key ) && o.get( key ).isJsonPrimitive() ? o.get( key ).getAsString() : null;
	}

	private static boolean bool( final JsonObject o, final String key ) {
		// False when the key is missing or not a primitive.
		return o.has( key ) && o.get( key ).isJsonPrimitive() && o.get( key ).getAsBoolean();
	}

	private static Long number( final JsonObject o, final String key ) {
		// Only numeric primitives count, so a string such as "5" gives null.
		return o.has( key ) && o.get( key ).isJsonPrimitive()
			&& o.get( key ).getAsJsonPrimitive().isNumber() ? o.get( key ).getAsLong() : null;
	}

	private static Double decimal( final JsonObject o, final String key ) {
		return o.has( key ) && o.get( key ).isJsonPrimitive()
			&& o.get( key ).getAsJsonPrimitive().isNumber() ? o.get( key ).getAsDouble() : null;
	}
}
