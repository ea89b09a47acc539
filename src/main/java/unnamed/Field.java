/*
 * Holds a titled link with a position and flag bits; countFlags reports how many flag bits are
 * set.
 */
package unnamed;

public final class Field {
	public String title;
	public String url;
	public int position;
	public int flags;

	public Field() {
		flags = 0;
	}

	public Field(String title, String url, int position, int flags) {
		this.flags = 0;
		this.title = title;
		this.url = url;
		this.position = position;
		this.flags = flags;
	}

	public final int countFlags() {
		// Values of 1 or less come back unchanged; larger ones count set bits in the low eight
		// only, so flags 6 (binary 110) gives 2 and 256 gives 0.
		if (flags <= 1)
			return flags;
		int count = 0;
		for (int bit = 0; bit < 8; bit++) {
			if ((flags >> bit & 1) == 1)
				count++;
		}
		return count;
	}
}
