/*
 * Collects the startup output and delays messages from cloud sync and the update check until that
 * output has been printed. begin makes one console current, closes the previous one and registers
 * the new one as both the cloud and the update console. ready then prints either a one-line status
 * on later starts or, on a first start, a banner. The banner waits until the cloud is off, linked
 * or has a link, or until linkWaitMillis runs out on a daemon timer. Each callback builds its
 * lines while holding the console's monitor and emits them after releasing it; the printed, closed
 * and held state decides whether a line goes out now, is stored or is dropped.
 */
package com.github.galvalia.connectionguard.core.startup;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.cloud.CloudConsole;
import com.github.galvalia.connectionguard.core.cloud.CloudSync;
import com.github.galvalia.connectionguard.core.config.ProviderConfiguration;
import com.github.galvalia.connectionguard.core.local.IntelSettings;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.startup.ConsoleLine.Style;
import com.github.galvalia.connectionguard.core.update.UpdateConsole;
import com.github.galvalia.connectionguard.core.update.Updates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Prints the startup output and holds cloud and update lines that arrive before it, so they follow it.
 *
 * <p>On a first start a banner is printed, which waits a while for the cloud state; on later starts a single status line is printed.
 */
public final class StartupConsole implements CloudConsole, UpdateConsole {

	/**
	 * What the startup output knows before the cloud link and the update check.
	 */
	public static final class Facts {

		final String version;
		final boolean firstStart;
		final boolean observe;
		final boolean hostingRefused;
		final boolean intel;
		final boolean tor;
		final int services;

		/** Creates the facts; a missing version becomes empty. */
		public Facts(final String version, final boolean firstStart, final boolean observe, final boolean hostingRefused, final boolean intel, final boolean tor, final int services) {
			// Null and empty both become the empty string, which version() renders as no suffix at
			// all.
			this.version = version != null && !version.isEmpty() ? version : "";
			this.firstStart = firstStart;
			this.observe = observe;
			this.hostingRefused = hostingRefused;
			this.intel = intel;
			this.tor = tor;
			this.services = services;
		}

		/** Derives the facts from a provider configuration, counting the services other than intel and the local ones. */
		public static Facts of(final String version, final boolean firstStart, final ProviderConfiguration draft) {
			// Example: the keys connectionguard-intel, local.ip, a and b count as two services.
			int services = 0;
			for (final String key : draft.keys) {
				if (!key.equals("connectionguard-intel") && !key.startsWith("local.")) {
					services++;
				}
			}
			final boolean intel = draft.intelSettings.enabled;
			// Hosting counts as refused only when intel is enabled and its hosting setting is
			// BLOCK; tor comes from ConnectionGuard.torLayer, not from the draft.
			return new Facts(version, firstStart, draft.settings.observe, intel && draft.intelSettings.hosting == IntelSettings.Hosting.BLOCK, intel, ConnectionGuard.torLayer(), services);
		}
	}


	/** How long the first-start banner waits for the cloud state. */
	static long linkWaitMillis = 10_000L;

	/**
	 * Shared empty result that means nothing to print; emit returns at once on it.
	 */
	private static final List<ConsoleLine> NONE = Collections.emptyList();

	/**
	 * Guarded by the class monitor; only begin and shutdown replace it.
	 */
	private static StartupConsole current;

	/** Starts a new console, closing the previous one, and attaches it to cloud sync and updates. */
	public static StartupConsole begin(final Facts facts, final MessageCatalog messages, final Consumer<List<ConsoleLine>> out) {
		final StartupConsole next = new StartupConsole(facts, messages, out);
		final StartupConsole previous;
		// The swap happens under the class lock, but the old console is closed only after that
		// lock is released.
		synchronized (StartupConsole.class) {
			previous = StartupConsole.current;
			StartupConsole.current = next;
		}
		if (previous != null) {
			previous.close();
		}
		// Registration comes last, so cloud and update callbacks reach the new console only once
		// it is already current.
		CloudSync.setConsole(next);
		Updates.attach(next);
		return next;
	}

	/**
	 * Marks the current console ready and prints what can be printed now.
	 */
	public static void ready() {
		final StartupConsole console;
		synchronized (StartupConsole.class) {
			console = StartupConsole.current;
		}
		if (console != null) {
			// markReady runs under the console's monitor, and emit is called after that monitor is
			// released.
			console.emit(console.markReady());
		}
	}

	/**
	 * Collects one upgrade note for the startup output.
	 *
	 * @return {@code false} when there is no open console or its output has already been printed.
	 */
	public static boolean upgradeNote(final String text) {
		final StartupConsole console;
		synchronized (StartupConsole.class) {
			console = StartupConsole.current;
		}
		if (console == null) {
			return false;
		}
		// Notes are refused once the output is printed, because updateLines only runs while that
		// output is built and a later note would never appear.
		synchronized (console) {
			if (console.closed || console.printed) {
				return false;
			}
			console.upgradeNotes.add(text);
			return true;
		}
	}

	/** Closes the current console. */
	public static void shutdown() {
		// current is cleared before closing, so ready and upgradeNote find no console afterwards.
		final StartupConsole console;
		synchronized (StartupConsole.class) {
			console = StartupConsole.current;
			StartupConsole.current = null;
		}
		if (console != null) {
			console.close();
		}
	}

	private final Facts facts;
	private final MessageCatalog messages;
	private final Consumer<List<ConsoleLine>> out;

	/**
	 * ready is set once by markReady, printed once the banner or status has been built, and closed
	 * by close; all three are read and written under this console's monitor.
	 */
	private boolean ready;
	private boolean printed;
	private boolean closed;
	private boolean cloudOn;
	private boolean linked;
	/**
	 * A non-null offReason means the cloud is off; settleFirstStart treats it, linked or a pending
	 * link as enough to print the banner.
	 */
	private String offReason;
	/**
	 * Shown in the waiting dashboard row until cloudOn replaces it.
	 */
	private String host = "api.dashboard.example";
	private String linkedName;
	private String link;
	/**
	 * Lines produced before printing, appended after the startup output in the order they arrived.
	 */
	private final List<ConsoleLine> held = new ArrayList<>();
	private Updates.Startup updates;
	/**
	 * An offer reported before printing; offer() prefers it over the offer from the startup check.
	 */
	private Updates.Offer laterOffer;
	private final List<String> upgradeNotes = new ArrayList<>();
	/**
	 * Only created on a first start while the banner waits for the cloud state; welcome and close
	 * shut it down.
	 */
	private ScheduledExecutorService timer;
	private ScheduledFuture<?> waiting;

	private StartupConsole(final Facts facts, final MessageCatalog messages, final Consumer<List<ConsoleLine>> out) {
		this.facts = facts;
		this.messages = messages;
		this.out = out;
	}

	/** Closes this console and stops its timer. */
	private synchronized void close() {
		// Once closed, every callback returns NONE; shutdownNow also interrupts a pending timeout.
		this.closed = true;
		if (this.timer != null) {
			this.timer.shutdownNow();
		}
		this.timer = null;
	}

	@Override
	public void off(final String reason) {
		// The cloud callbacks delegate to synchronized builders and emit the result after the lock
		// is released.
		this.emit(this.cloudOff(reason));
	}

	@Override
	public void on(final String host) {
		this.emit(this.cloudOn(host));
	}

	@Override
	public void link(final String url) {
		this.emit(this.cloudLink(url));
	}

	@Override
	public void linked(final String networkName, final boolean justLinked) {
		this.emit(this.cloudLinked(networkName, justLinked));
	}

	/** Whether this is a restart that has not become ready yet. */
	@Override
	public synchronized boolean restarting() {
		// A first start always answers false; a later start answers true until ready runs or the
		// console is closed.
		return !this.facts.firstStart && !this.ready && !this.closed;
	}

	private synchronized List<ConsoleLine> cloudOff(final String reason) {
		if (this.closed) {
			return StartupConsole.NONE;
		}
		this.cloudOn = false;
		// A null reason is stored as "off", because a non-null offReason is what marks the cloud
		// as off.
		this.offReason = reason == null ? "off" : reason;
		this.link = null;
		this.linked = false;
		// Being off is enough to settle the first-start banner.
		return this.settleFirstStart();
	}

	private synchronized List<ConsoleLine> cloudOn(final String endpointHost) {
		if (this.closed) {
			return StartupConsole.NONE;
		}
		// Being on settles nothing by itself: the banner keeps waiting for a link, a linked state
		// or the timeout.
		this.cloudOn = true;
		this.offReason = null;
		this.host = endpointHost;
		return StartupConsole.NONE;
	}

	private synchronized List<ConsoleLine> cloudLink(final String url) {
		if (this.closed) {
			return StartupConsole.NONE;
		}
		this.link = url;
		// A new link replaces any earlier linked state.
		this.linked = false;
		// Before anything is printed the link only feeds the first-start banner.
		if (!this.printed) {
			return this.settleFirstStart();
		}
		// After printing, the link line goes out directly instead of being held.
		return Collections.singletonList(this.linkLine(url));
	}

	private synchronized List<ConsoleLine> cloudLinked(final String networkName, final boolean justLinked) {
		if (this.closed) {
			return StartupConsole.NONE;
		}
		// The linked state clears the pending link, so the banner and the status show the network
		// instead of the URL.
		this.linked = true;
		this.linkedName = networkName;
		this.link = null;
		if (!this.printed) {
			// The first-start banner may be waiting for the link state.
			return this.settleFirstStart();
		}
		// justLinked picks a TEXT-styled announcement, otherwise a MUTED reminder; both name the
		// network or the unnamed placeholder.
		return Collections.singletonList(justLinked ? line().add(this.messages.text("startup.just-linked", this.name()), Style.TEXT).build() : line().add(this.messages.text("startup.linked-line", this.name()), Style.MUTED).build());
	}

	/**
	 * Stores the update results of this start; they are shown with the startup output.
	 */
	@Override
	public synchronized void startup(final Updates.Startup result) {
		// Only read when the startup output is built; nothing is emitted from here.
		this.updates = result;
	}

	@Override
	public void available(final Updates.Offer offer) {
		this.emit(this.updateAvailable(offer));
	}

	@Override
	public void prepared(final String version, final String mechanismKey) {
		this.emit(this.preparedLine(version, mechanismKey));
	}

	/** An offer found before the startup output is shown in it; a later one gets its own line. */
	private synchronized List<ConsoleLine> updateAvailable(final Updates.Offer offer) {
		if (this.closed) {
			return StartupConsole.NONE;
		}
		if (!this.printed) {
			// Replaces any earlier pending offer; the banner or status shows it through offer().
			this.laterOffer = offer;
			return StartupConsole.NONE;
		}
		// A withdrawn offer after printing gets the withdrawn line instead of an update hint.
		if (offer.withdrawn) {
			return Collections.singletonList(this.withdrawnLine(offer));
		}
		// Urgent offers use the urgent key and ATTENTION, others the plain key and MUTED; both
		// templates get the new and the current version.
		return Collections.singletonList(line().add(this.messages.text(offer.urgent() ? "startup.update-later-urgent" : "startup.update-later", offer.version, offer.current), offer.urgent() ? Style.ATTENTION : Style.MUTED).build());
	}

	/** A prepared update is held until the startup output has been printed. */
	private synchronized List<ConsoleLine> preparedLine(final String version, final String mechanismKey) {
		if (this.closed) {
			return StartupConsole.NONE;
		}
		// The mechanism key is looked up in the catalog, and its text is passed as the second
		// template argument.
		return this.hold(Collections.singletonList(line().add(this.messages.text("startup.update-prepared", version, this.messages.getString(mechanismKey)), Style.MUTED).build()));
	}

	/** A late offer takes precedence over the one from the startup check. */
	private Updates.Offer offer() {
		// Example: with both a check offer and a later offer, the later one wins; with neither, or
		// with no update results, the result is null.
		return this.laterOffer != null ? this.laterOffer : this.updates == null ? null : this.updates.offer;
	}

	private ConsoleLine withdrawnLine(final Updates.Offer offer) {
		return line().add(this.messages.text("startup.update-withdrawn", offer.withdrawnReason, offer.version), Style.ATTENTION).build();
	}

	private List<ConsoleLine> updateLines() {
		final List<ConsoleLine> lines = new ArrayList<>();
		final Updates.Offer offer = this.offer();
		// A withdrawn offer is reported only here; welcome and status skip it in their update
		// entry.
		if (offer != null && offer.withdrawn) {
			lines.add(this.withdrawnLine(offer));
		}
		if (this.updates != null) {
			if (this.updates.notApplied != null) {
				lines.add(line().add(this.messages.text("startup.update-not-applied", this.updates.notApplied), Style.ATTENTION).build());
			}
			if (!this.updates.duplicates.isEmpty()) {
				lines.add(line().add(this.messages.text("startup.update-duplicates", String.join(", ", this.updates.duplicates)), Style.ATTENTION).build());
			}
			if (this.updates.updatedFrom != null) {
				// The updated-notes line appears only after an actual update, extended with the
				// names of new options when there are any.
				final ConsoleLine.Builder news = line().add(this.messages.getString("startup.updated-notes"), Style.MUTED);
				if (!this.updates.newOptions.isEmpty()) {
					news.add(" · ", Style.MUTED).add(this.messages.text("startup.update-options", String.join(", ", this.updates.newOptions)), Style.MUTED);
				}
				lines.add(news.build());
			}
		}
		if (!this.upgradeNotes.isEmpty()) {
			lines.add(line().add(this.messages.getString("startup.upgrade-notes"), Style.MUTED).build());
			for (final String note : this.upgradeNotes) {
				lines.add(line().add("  · " + note, Style.MUTED).build());
			}
			// The notes are shown once.
			this.upgradeNotes.clear();
		}
		return lines;
	}

	/** Marks the console ready and returns the lines to print now. */
	private synchronized List<ConsoleLine> markReady() {
		// Repeated ready calls are ignored, so the startup output is produced at most once per
		// console.
		if (this.closed || this.ready) {
			return StartupConsole.NONE;
		}
		this.ready = true;
		if (this.facts.firstStart) {
			// The first-start banner waits for the cloud state, at most linkWaitMillis.
			final List<ConsoleLine> lines = this.settleFirstStart();
			// If the cloud state is already known, the banner comes back now and no timer is
			// started.
			if (!this.printed) {
				this.waitForLink();
			}
			return lines;
		}
		// Later starts print a status line followed by what was held.
		this.printed = true;
		// status() already includes the link line and the update lines, so held lines come after
		// all of them.
		final List<ConsoleLine> lines = new ArrayList<>(this.status());
		lines.addAll(this.held);
		this.held.clear();
		return lines;
	}

	/** Prints the first-start banner once the console is ready and the cloud state is known. */
	private List<ConsoleLine> settleFirstStart() {
		// Returns nothing on later starts, before ready or once printed; that is why cloud
		// callbacks before ready only record state.
		if (!this.facts.firstStart || !this.ready || this.printed) {
			return StartupConsole.NONE;
		}
		// With no cloud state yet, the banner keeps waiting for a later callback or for the timer.
		if (this.offReason == null && !this.linked && this.link == null) {
			return StartupConsole.NONE;
		}
		return this.welcome();
	}

	/**
	 * Prints the first-start banner anyway after {@link #linkWaitMillis} if no cloud state has arrived.
	 */
	private void waitForLink() {
		// A daemon thread, so a pending wait never keeps the JVM alive.
		this.timer = Executors.newSingleThreadScheduledExecutor(task -> {
			final Thread thread = new Thread(task, "ConnectionGuard-startup");
			thread.setDaemon(true);
			return thread;
		});
		// The task goes through timedOut, which takes the console's lock and checks whether the
		// banner has already been printed.
		this.waiting = this.timer.schedule(() -> this.emit(this.timedOut()), StartupConsole.linkWaitMillis, TimeUnit.MILLISECONDS);
	}

	private synchronized List<ConsoleLine> timedOut() {
		// Covers the case where a cloud callback printed the banner just before the timer fired.
		if (this.closed || this.printed) {
			return StartupConsole.NONE;
		}
		return this.welcome();
	}

	/** Holds lines until the startup output has been printed. */
	private List<ConsoleLine> hold(final List<ConsoleLine> lines) {
		if (this.printed) {
			// After printing, lines pass straight back to the caller to be emitted.
			return lines;
		}
		this.held.addAll(lines);
		return StartupConsole.NONE;
	}

	/**
	 * Writes the lines to the output; if that fails, they are logged as plain text.
	 */
	private void emit(final List<ConsoleLine> lines) {
		if (lines.isEmpty()) {
			return;
		}
		try {
			// The consumer runs without the console's monitor; a RuntimeException or LinkageError
			// from it falls back to the logger, one INFO record per line.
			this.out.accept(lines);
		} catch (final RuntimeException | LinkageError unavailable) {
			for (final ConsoleLine line : lines) {
				ConnectionGuard.getLogger().log(Level.INFO, line.plain());
			}
		}
	}

	/** Builds the first-start banner and stops waiting for the cloud state. */
	private List<ConsoleLine> welcome() {
		// printed is set first, so any later timeout or cloud callback takes the after-printing
		// path.
		this.printed = true;
		if (this.waiting != null) {
			// cancel(false) does not interrupt, and shutdown lets a running task finish, so
			// welcome also works when it runs on the timer thread itself.
			this.waiting.cancel(false);
		}
		if (this.timer != null) {
			this.timer.shutdown();
		}
		this.waiting = null;
		this.timer = null;
		final List<ConsoleLine> lines = new ArrayList<>();
		lines.add(ConsoleLine.blank());
		lines.add(line().add("  ", Style.MUTED).add(this.messages.getString("startup.name"), Style.BRAND).add(this.version(), Style.MUTED).build());
		// With no detection configured, the headline gives a warning instead of naming the mode.
		if (!this.detects()) {
			lines.add(line().add("  " + this.messages.getString("startup.headline-unchecked"), Style.ATTENTION).build());
		} else {
			lines.add(line().add("  " + this.messages.getString(this.facts.observe ? "startup.headline-observe" : "startup.headline"), Style.TEXT).build());
		}
		lines.add(ConsoleLine.blank());

		final Table table = new Table();
		table.row("startup.label-mode", this.mode(), Style.TEXT);
		if (this.detects()) {
			table.row("startup.label-detection", this.detection(), Style.TEXT);
		} else {
			table.row("startup.label-detection", this.messages.getString("startup.detection-none"), Style.ATTENTION);
		}
		// Order of the dashboard row: off, then linked, then a pending link, otherwise the waiting
		// state with the host.
		if (this.offReason != null) {
			table.row("startup.label-dashboard", this.messages.text("startup.dashboard-off", this.offReason), Style.MUTED);
		} else if (this.linked) {
			table.row("startup.label-dashboard", this.messages.text("startup.dashboard-linked", this.name()), Style.TEXT);
			table.more(this.messages.getString("startup.dashboard-linked-detail"), Style.MUTED);
		} else if (this.link != null) {
			table.row("startup.label-dashboard", this.link, Style.LINK);
			table.more(this.messages.getString("startup.dashboard-value"), Style.TEXT);
			table.more(this.messages.getString("startup.dashboard-validity"), Style.MUTED);
		} else {
			table.row("startup.label-dashboard", this.messages.text("startup.dashboard-waiting", this.host), Style.MUTED);
			table.more(this.messages.getString("startup.dashboard-waiting-command"), Style.MUTED);
		}
		final Updates.Offer offer = this.offer();
		// Only an offer that is not withdrawn gets a row; a withdrawn one is reported by
		// updateLines below.
		if (offer != null && !offer.withdrawn) {
			table.row("startup.label-update", this.messages.text(offer.urgent() ? "startup.update-security" : "startup.update-available", offer.version), offer.urgent() ? Style.ATTENTION : Style.TEXT);
		}
		table.row("startup.label-help", this.messages.getString("startup.help"), Style.MUTED);
		lines.addAll(table.lines());

		lines.add(ConsoleLine.blank());
		lines.addAll(this.updateLines());

		// Lines that arrived while waiting follow the banner, in their order.
		lines.addAll(this.held);
		this.held.clear();
		return lines;
	}

	/** The single status line of later starts, followed by a pending link and the update lines. */
	private List<ConsoleLine> status() {
		final List<ConsoleLine> lines = new ArrayList<>();
		// Parts are joined by middle dots; each optional part adds its own separator before it.
		final ConsoleLine.Builder status = line().add(this.messages.getString("startup.name"), Style.BRAND).add(this.version(), Style.MUTED).add(" · ", Style.MUTED);
		if (!this.detects()) {
			status.add(this.messages.getString("startup.status-unchecked"), Style.ATTENTION);
		} else {
			status.add(this.messages.getString(this.facts.observe ? "startup.status-observe" : "startup.status-enforce"), Style.TEXT);
		}
		if (this.offReason != null) {
			status.add(" · ", Style.MUTED).add(this.messages.getString("startup.status-cloud-off"), Style.MUTED);
		} else if (this.linked) {
			status.add(" · ", Style.MUTED).add(this.messages.text("startup.status-linked", this.name()), Style.MUTED);
		}
		if (this.updates != null && this.updates.updatedFrom != null) {
			status.add(" · ", Style.MUTED).add(this.messages.text("startup.updated-from", this.updates.updatedFrom), Style.MUTED);
		}
		final Updates.Offer offer = this.offer();
		if (offer != null && !offer.withdrawn) {
			status.add(" · ", Style.MUTED).add(this.messages.text(offer.urgent() ? "startup.update-security" : "startup.update-available", offer.version), offer.urgent() ? Style.ATTENTION : Style.MUTED);
		}
		lines.add(status.build());
		// The link line follows only when the cloud is neither off nor linked and a link is
		// pending.
		if (this.offReason == null && !this.linked && this.link != null) {
			lines.add(this.linkLine(this.link));
		}
		lines.addAll(this.updateLines());
		return lines;
	}

	/**
	 * The link line, with the URL styled as a link where the template has {@code {0}}, or appended when it has none.
	 */
	private ConsoleLine linkLine(final String url) {
		final String template = this.messages.getString("startup.link-line");
		// Example: the template "Open {0} now" gives "Open " as muted, the URL as a link and "
		// now" as muted; only the first {0} is replaced, and the + 3 skips its three characters.
		final int at = template.indexOf("{0}");
		if (at < 0) {
			return line().add(template + " " + url, Style.MUTED).build();
		}
		return line().add(template.substring(0, at), Style.MUTED).add(url, Style.LINK).add(template.substring(at + 3), Style.MUTED).build();
	}

	private String mode() {
		if (this.facts.observe) {
			return this.messages.getString("startup.mode-observe");
		}
		// Enforce mode uses a separate text when intel blocks hosting.
		return this.messages.getString(this.facts.hostingRefused ? "startup.mode-enforce-hosting" : "startup.mode-enforce");
	}

	/** Whether any detection is configured. */
	private boolean detects() {
		// True for intel, tor or at least one counted service; with none, the output shows the
		// unchecked warnings.
		return this.facts.intel || this.facts.tor || this.facts.services > 0;
	}

	/** The configured detections, as a comma-separated list. */
	private String detection() {
		final List<String> parts = new ArrayList<>();
		if (this.facts.intel) {
			parts.add(this.messages.getString("startup.detection-intel"));
		}
		if (this.facts.tor) {
			parts.add(this.messages.getString("startup.detection-tor"));
		}
		// Example: intel with three services gives the intel text and then the services text with
		// 3, joined by a comma; a single service uses its own key.
		if (this.facts.services == 1) {
			parts.add(this.messages.getString("startup.detection-service"));
		} else if (this.facts.services > 1) {
			parts.add(this.messages.text("startup.detection-services", this.facts.services));
		}
		return String.join(", ", parts);
	}

	private String version() {
		// Two leading spaces separate the version from the name; an empty version adds nothing.
		return this.facts.version.isEmpty() ? "" : "  " + this.facts.version;
	}

	/** The linked network's name, or the unnamed placeholder. */
	private String name() {
		return this.linkedName == null ? this.messages.getString("startup.network-unnamed") : this.linkedName;
	}

	private static ConsoleLine.Builder line() {
		return ConsoleLine.line();
	}

	/** Label and value rows of the first-start banner, with the labels padded to a common width. */
	private final class Table {

		private final List<String[]> rows = new ArrayList<>();
		private final List<Style> styles = new ArrayList<>();

		/**
		 * rows and styles stay aligned by index, and lines() pairs them by position.
		 */
		void row(final String labelKey, final String value, final Style style) {
			this.rows.add(new String[] { StartupConsole.this.messages.getString(labelKey), value });
			this.styles.add(style);
		}

		void more(final String value, final Style style) {
			// An empty label makes a continuation row whose value lines up under the value above
			// it.
			this.rows.add(new String[] { "", value });
			this.styles.add(style);
		}

		List<ConsoleLine> lines() {
			// Example: labels of 4 and 9 characters give a width of 9; each label is padded to 12
			// characters after two leading spaces, so every value starts at column 14.
			int width = 0;
			for (final String[] row : this.rows) {
				width = Math.max(width, row[0].length());
			}
			final List<ConsoleLine> lines = new ArrayList<>();
			for (int i = 0; i < this.rows.size(); i++) {
				final String label = this.rows.get(i)[0];
				final StringBuilder padded = new StringBuilder("  ").append(label);
				for (int n = label.length(); n < width + 3; n++) {
					padded.append(' ');
				}
				lines.add(StartupConsole.line().add(padded.toString(), Style.MUTED).add(this.rows.get(i)[1], this.styles.get(i)).build());
			}
			return lines;
		}
	}
}
