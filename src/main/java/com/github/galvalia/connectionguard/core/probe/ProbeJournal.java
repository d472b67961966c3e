/*
 * Persists probe records as daily JSONL files, and keeps a per-server HMAC key and a store of
 * already seen account hashes in the same directory. ready opens the directory lazily and only
 * once: it creates the key, loads seen-accounts and purges old day files, and hash, firstSeen,
 * daysRunning and write all call it first. Disk appends from write and firstSeen run on one daemon
 * writer thread fed by a queue of 1024 tasks. Tasks beyond that queue, or after close stops the
 * writer, are rejected, and a rejected record counts as dropped.
 */
package com.github.galvalia.connectionguard.core.probe;

import com.github.galvalia.connectionguard.libs.com.google.gson.Gson;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Append-only JSONL journal of probe records with keyed account hashing and a first-seen store.
 * Files are named {@code connection-probe-<UTC date>.jsonl} and purged after {@value #RETENTION_DAYS}
 * days. Writes funnel through a bounded single-threaded queue so no caller blocks on disk; past the
 * queue or the per-day byte cap, records are dropped.
 */
public final class ProbeJournal {

	public static final int RETENTION_DAYS = 14;
	/**
	 * The size is checked before each append, so a day file can exceed this cap by the last line
	 * written.
	 */
	public static final long MAX_BYTES_PER_DAY = 32L * 1024 * 1024;

	/** Cap on the first-seen store; the oldest entries evict first. */
	private static final int MAX_SEEN_ACCOUNTS = 200_000;

	private static final Gson GSON = new Gson();

	private final Path dir;
	private final boolean writeLines;
	private final Consumer<String> warn;
	/**
	 * With a single thread, appends never interleave, and lines reach disk in the order they were
	 * queued. The daemon flag means pending writes do not keep the JVM alive.
	 */
	private final ExecutorService writer = new ThreadPoolExecutor( 1, 1, 0L, TimeUnit.MILLISECONDS,
		new ArrayBlockingQueue<>( 1024 ), r -> {
			Thread t = new Thread( r, "ConnectionGuard-probe-journal" );
			t.setDaemon( true );
			return t;
		}, new ThreadPoolExecutor.AbortPolicy() );
	/**
	 * Insertion-ordered, so once the store holds more than MAX_SEEN_ACCOUNTS the earliest-added
	 * hash is evicted. It is touched only inside synchronized ready and firstSeen.
	 */
	private final Set<String> seen = Collections.newSetFromMap(
		new LinkedHashMap<String, Boolean>() {
			@Override
			protected boolean removeEldestEntry( Map.Entry<String, Boolean> eldest ) {
				return this.size() > ProbeJournal.MAX_SEEN_ACCOUNTS;
			}
		} );
	private final AtomicLong written = new AtomicLong();
	private final AtomicLong dropped = new AtomicLong();
	/**
	 * Null until ready succeeds; hash relies on ready having set it.
	 */
	private byte[] key;
	/**
	 * Key creation time in epoch millis, read from the first line of the key file.
	 */
	private long since;
	private volatile boolean open;
	/** Whether opening the state files already failed; it is not retried. */
	private volatile boolean broken;
	/**
	 * Ensures only the first failed append is reported through warn.
	 */
	private volatile boolean warned;

	/**
	 * Opens (creating if needed) the journal directory, generating the per-server hash key on
	 * first use and loading the first-seen store.
	 *
	 * @throws IOException if the directory or its state files cannot be created or read.
	 */
	public ProbeJournal( final Path dir, final Consumer<String> warn ) throws IOException {
		// Forces the open attempt at once, so a failure surfaces here as an exception instead of
		// only as the sticky flag.
		this( dir, warn, true );
		if( !this.ready() ) {
			throw new IOException( "Connection probe journal unavailable" );
		}
	}

	/**
	 * @param writeLines whether per-record JSONL files are written at all.
	 */
	public ProbeJournal( final Path dir, final Consumer<String> warn, final boolean writeLines ) {
		// Performs no I/O; opening waits until the first call to ready.
		this.dir = dir;
		this.warn = warn;
		this.writeLines = writeLines;
	}

	/**
	 * Opens the directory and state files once; true when the journal is writable and keyed.
	 * Idempotent, and failure is sticky - it is warned about once and not retried.
	 */
	public synchronized boolean ready() {
		// After the first attempt, the cached result is returned without touching the disk.
		if( this.open || this.broken ) {
			return this.open;
		}
		try {
			Files.createDirectories( this.dir );
			final Path keyFile = this.dir.resolve( "key" );
			if( !Files.exists( keyFile ) ) {
				// Key file format: the creation millis on the first line and the base64 key on the
				// second.
				final byte[] fresh = new byte[32];
				new SecureRandom().nextBytes( fresh );
				Files.write( keyFile, ( System.currentTimeMillis() + "\n"
					+ Base64.getEncoder().encodeToString( fresh ) ).getBytes( StandardCharsets.US_ASCII ) );
			}
			// A malformed file throws a RuntimeException, which the catch below turns into the
			// broken state.
			final String[] stored = new String( Files.readAllBytes( keyFile ), StandardCharsets.US_ASCII )
				.trim().split( "\n" );
			this.since = Long.parseLong( stored[0].trim() );
			this.key = Base64.getDecoder().decode( stored[1].trim() );
			final Path seenFile = this.dir.resolve( "seen-accounts" );
			if( Files.exists( seenFile ) ) {
				final List<String> lines = Files.readAllLines( seenFile, StandardCharsets.US_ASCII );
				for( final String line : lines ) {
					if( !line.isEmpty() ) {
						this.seen.add( line );
					}
				}
				// Rewrite the file capped once it grew past the set: entries evicted from the
				// set must not come back on the next start, or the store grows forever.
				if( lines.size() > this.seen.size() ) {
					// The rewrite writes the set in its current insertion order.
					Files.write( seenFile, this.seen, StandardCharsets.US_ASCII );
				}
			}
			this.open = true;
			// Must follow setting open, because purge returns early while open is false.
			this.purge();
		} catch( final IOException | RuntimeException unusable ) {
			this.broken = true;
			this.warn.accept( "Connection probe state unavailable in " + this.dir + " ("
				+ unusable.getClass().getSimpleName() + "); probing without it." );
		}
		return this.open;
	}

	/**
	 * Keyed 8-byte hash of {@code kind + value}; stable on this server only, irreversible without
	 * the {@code key} file this class owns. Throws when the journal is unavailable.
	 */
	public String hash( final String kind, final String value ) {
		if( !this.ready() ) {
			throw new IllegalStateException( "Connection probe journal unavailable" );
		}
		try {
			// A new Mac per call avoids sharing mutable MAC state between threads.
			final Mac mac = Mac.getInstance( "HmacSHA256" );
			mac.init( new SecretKeySpec( this.key, "HmacSHA256" ) );
			// The NUL byte separates kind from value, so the same value under different kinds
			// hashes differently.
			final byte[] digest = mac.doFinal( ( kind + "\0" + value ).getBytes( StandardCharsets.UTF_8 ) );
			final StringBuilder out = new StringBuilder();
			// The first 8 digest bytes become 16 lowercase hex chars.
			for( int i = 0; i < 8; i++ ) {
				out.append( String.format( Locale.ROOT, "%02x", digest[i] & 0xFF ) );
			}
			return out.toString();
		} catch( final GeneralSecurityException impossible ) {
			throw new IllegalStateException( impossible );
		}
	}

	/**
	 * Whether this account hash is new; records it (in memory immediately, on disk
	 * asynchronously) when it is. Synchronized so concurrent logins of one fresh account
	 * produce exactly one first sighting.
	 */
	public synchronized boolean firstSeen( final String accountHash ) {
		// A duplicate hash, or a journal that is not ready, gives false and queues nothing.
		if( !this.ready() || !this.seen.add( accountHash ) ) {
			return false;
		}
		final String line = accountHash + "\n";
		try {
			this.writer.execute( () -> this.append( this.dir.resolve( "seen-accounts" ), line ) );
		} catch( final RejectedExecutionException shutdown ) {
			// Writer stopped; the in-memory record stands.
		}
		return true;
	}

	/** Days since the probe key was generated. */
	public long daysRunning() {
		// Whole days by integer division, so a key created 36 hours ago gives 1. The max keeps the
		// result at 0 when the clock is behind since.
		return !this.ready() ? 0 : Math.max( 0, ( System.currentTimeMillis() - this.since ) / 86_400_000L );
	}

	/** Queues one record for the current UTC day's file; never blocks the caller. */
	public void write( final JsonObject record ) {
		if( !this.writeLines || !this.ready() ) {
			return;
		}
		// Serialised on the caller's thread, so the line holds the record as it is at this call.
		final String line = ProbeJournal.GSON.toJson( record ) + "\n";
		try {
			this.writer.execute( () -> {
				// The date is taken when the task runs, so a record queued just before UTC
				// midnight can land in the next day's file.
				final Path file = this.dir.resolve( "connection-probe-"
					+ LocalDate.now( ZoneOffset.UTC ) + ".jsonl" );
				try {
					// If the size cannot be read, the line is still appended.
					if( Files.exists( file ) && Files.size( file ) > ProbeJournal.MAX_BYTES_PER_DAY ) {
						this.dropped.incrementAndGet();
						return;
					}
				} catch( final IOException ignored ) {
				}
				if( this.append( file, line ) ) {
					this.written.incrementAndGet();
				} else {
					this.dropped.incrementAndGet();
				}
			} );
		} catch( final RejectedExecutionException stopped ) {
			this.dropped.incrementAndGet();
		}
	}

	private boolean append( final Path file, final String line ) {
		// Opens and closes the file for every line; CREATE makes the day file on its first line.
		try( OutputStream out = Files.newOutputStream( file, StandardOpenOption.CREATE,
			StandardOpenOption.APPEND ) ) {
			out.write( line.getBytes( StandardCharsets.UTF_8 ) );
			return true;
		} catch( final IOException failed ) {
			if( !this.warned ) {
				this.warned = true;
				this.warn.accept( "Connection probe journal cannot write to " + this.dir
					+ " (" + failed.getClass().getSimpleName() + ")." );
			}
			return false;
		}
	}

	/** Deletes day files older than {@value #RETENTION_DAYS} days. */
	public void purge() {
		// Does not call ready, so it does nothing until the journal has been opened.
		if( !this.open ) {
			return;
		}
		// Files dated strictly before today minus 14 days are deleted, which leaves today and the
		// 14 days before it.
		final LocalDate oldest = LocalDate.now( ZoneOffset.UTC ).minusDays( ProbeJournal.RETENTION_DAYS );
		try( DirectoryStream<Path> files = Files.newDirectoryStream( this.dir, "connection-probe-*.jsonl" ) ) {
			for( final Path file : files ) {
				// What remains must be an ISO date, the same form LocalDate prints in write; any
				// other name fails to parse and is skipped.
				final String day = file.getFileName().toString()
					.replace( "connection-probe-", "" ).replace( ".jsonl", "" );
				try {
					if( LocalDate.parse( day ).isBefore( oldest ) ) {
						Files.delete( file );
					}
				} catch( final RuntimeException | IOException skip ) {
					// Not a day file or not deletable; retention is best-effort.
				}
			}
		} catch( final IOException ignored ) {
		}
	}

	/** Whether per-record lines are written at all. */
	public boolean writesLines() {
		return this.writeLines;
	}

	public Path directory() {
		return this.dir;
	}

	public long written() {
		return this.written.get();
	}

	public long dropped() {
		return this.dropped.get();
	}

	/** Stops the write queue, waiting up to two seconds for pending writes. */
	public void close() {
		// Shutdown accepts no new tasks, but tasks already queued still run.
		this.writer.shutdown();
		try {
			// Returns after two seconds even if tasks are still queued.
			this.writer.awaitTermination( 2, TimeUnit.SECONDS );
		} catch( final InterruptedException interrupted ) {
			Thread.currentThread().interrupt();
		}
	}
}
