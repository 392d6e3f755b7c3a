package app.location.service;

// Which announcement bands were already spoken for the current step, kept across analyze runs.
public final class AnnounceState {
	/**
	 * The step these flags belong to; the flags are tracked per step.
	 */
	public String lastName;
	public int lastRouteId;
	public boolean farAnnounced;
	public boolean earlyAnnounced;
	public boolean aheadAnnounced;
	public boolean preTurnAnnounced;
	public boolean closeAnnounced;
	public boolean turnAnnounced;
	public boolean finalAnnounced;
	public boolean lateAnnounced;
	public boolean announced;
}
