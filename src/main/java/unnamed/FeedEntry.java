package unnamed;

/**
 * One entry of an evdenix.AdaptiveList: a visited address (kept without its "http://") or a
 * typed text, with how often and when it was last used.
 */
public final class FeedEntry {
	public String title;
	public long time;
	public int visits;
	public int iconId;
	/**
	 * Private with no setter, so an entry's address never changes; AdaptiveList.add finds known
	 * entries by it.
	 */
	private String address;

	public FeedEntry(String address, String title, long time, int visits, int iconId) {
		this.address = address;
		this.title = title;
		this.time = time;
		this.visits = visits;
		this.iconId = iconId;
	}

	/**
	 * The stored address without the scheme, so callers prepend "http://"; for typed input the
	 * text itself.
	 */
	public final String address() {
		return address;
	}
}
