/*
 * Holds one snapshot of a connection's TCP state and reads it from a Netty epoll socket channel by
 * reflection. read checks the channel's exact class name and resolves the tcpInfo accessor and the
 * getters on its return type once, into static volatile fields. Each later call only invokes those
 * cached handles and unpacks the options bitmask with the three flag constants. The two derived
 * getters convert the raw fields, and any failure while reading gives an empty Optional instead of
 * an exception.
 */
package com.github.galvalia.connectionguard.core.probe;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * The live state of a connection's TCP endpoint, read from the kernel's <tt>TCP_INFO</tt>.
 *
 * <p>The snapshot is read through Netty's native <tt>tcpInfo()</tt> on an <em>Epoll</em> socket channel; every other transport yields nothing.
 */
public final class TcpSample {

	/**
	 * Bits tested against the value returned by options(); each one marks a single negotiated
	 * option.
	 */
	private static final int TIMESTAMPS = 0x1;
	private static final int SACK = 0x2;
	private static final int WSCALE = 0x4;

	/** The smoothed round-trip time, in microseconds. */
	public final long rttMicros;

	/** The RTT variance, in microseconds. */
	public final long rttVarMicros;

	/** The kernel's send MSS for this connection. */
	public final long sndMss;

	/** The advertised MSS, as the kernel reports it. */
	public final long advMss;

	/** Whether timestamps are negotiated. This takes twelve bytes of each segment. */
	public final boolean timestamps;

	/** Whether selective ACK was negotiated. */
	public final boolean sack;

	/** The peer's window scale ({@code -1} when not negotiated). */
	public final int peerWscale;

	/** Our window scale ({@code -1} when not negotiated). */
	public final int ownWscale;

	/** Creates a sample without SACK and window scale information. */
	public TcpSample(final long rttMicros, final long rttVarMicros, final long sndMss, final long advMss, final boolean timestamps) {
		// Sets SACK to false and both window scales to -1, the same values read uses when those
		// options are absent.
		this(rttMicros, rttVarMicros, sndMss, advMss, timestamps, false, -1, -1);
	}

	/** Creates a sample. */
	public TcpSample(final long rttMicros, final long rttVarMicros, final long sndMss, final long advMss, final boolean timestamps, final boolean sack, final int peerWscale, final int ownWscale) {
		this.rttMicros = rttMicros;
		this.rttVarMicros = rttVarMicros;
		this.sndMss = sndMss;
		this.advMss = advMss;
		this.timestamps = timestamps;
		this.sack = sack;
		this.peerWscale = peerWscale;
		this.ownWscale = ownWscale;
	}

	/**
	 * @return The send MSS plus the twelve timestamp bytes when timestamps are negotiated.
	 */
	public long peerMss() {
		// Example: a send MSS of 1448 with timestamps negotiated gives 1460; without timestamps
		// the result stays 1448.
		return this.sndMss + (this.timestamps ? 12 : 0);
	}

	/**
	 * @return The smoothed round-trip time in milliseconds.
	 */
	public double rttMillis() {
		// Dividing by 1000.0 keeps the fraction, so 12345 microseconds become 12.345 ms.
		return this.rttMicros / 1000.0;
	}

	/**
	 * Reflection handles shared by all channels; tcpInfo being non-null also marks the whole set
	 * as resolved.
	 */
	private static volatile Method tcpInfo;
	private static volatile Method rtt;
	private static volatile Method rttVar;
	private static volatile Method sndMssMethod;
	private static volatile Method advMssMethod;
	private static volatile Method options;
	private static volatile Method sndWscale;
	private static volatile Method rcvWscale;

	/**
	 * Reads the live state from the connection channel via reflection, so the epoll classes are only touched once the channel class name has matched.
	 *
	 * @return The live state, or nothing if the channel type cannot report one or reading fails.
	 */
	public static Optional<TcpSample> read(final Object channel) {
		// The exact class name is compared, so subclasses and every other transport return empty
		// without loading any epoll class.
		if (channel == null || !channel.getClass().getName().equals("io.netty.channel.epoll.EpollSocketChannel")) {
			return Optional.empty();
		}
		try {
			// If any lookup below throws, tcpInfo stays null and the next call tries the whole
			// resolution again.
			if (TcpSample.tcpInfo == null) {
				final Method info = channel.getClass().getMethod("tcpInfo");
				final Class<?> infoType = info.getReturnType();
				TcpSample.rtt = infoType.getMethod("rtt");
				TcpSample.rttVar = infoType.getMethod("rttvar");
				TcpSample.sndMssMethod = infoType.getMethod("sndMss");
				TcpSample.advMssMethod = infoType.getMethod("advmss");
				TcpSample.options = infoType.getMethod("options");
				TcpSample.sndWscale = infoType.getMethod("sndWscale");
				TcpSample.rcvWscale = infoType.getMethod("rcvWscale");
				// tcpInfo is published last, so a concurrent reader never finds a half-filled set
				TcpSample.tcpInfo = info;
			}
			final Object info = TcpSample.tcpInfo.invoke(channel);
			// Example: an opts value of 0x5 has the timestamps and window scale bits set and the
			// SACK bit clear.
			final int opts = number(options.invoke(info)).intValue();
			// The window scales are only read when the window scale option was negotiated.
			final boolean scaled = (opts & WSCALE) != 0;

			// Each getter result goes through number; a non-numeric result throws
			// ClassCastException, which the catch below turns into empty.
			return Optional.of(new TcpSample(number(rtt.invoke(info)).longValue(), number(rttVar.invoke(info)).longValue(), number(sndMssMethod.invoke(info)).longValue(), number(advMssMethod.invoke(info)).longValue(), (opts & TIMESTAMPS) != 0, (opts & SACK) != 0, scaled ? number(sndWscale.invoke(info)).intValue() : -1, scaled ? number(rcvWscale.invoke(info)).intValue() : -1));
		} catch (final ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
			return Optional.empty();
		}
	}

	private static Number number(final Object value) {
		return (Number) value;
	}

}
