/*
 * Single callback taking an integer code; Tooltip's implementation hides itself, ignoring the
 * code.
 */
package unnamed;

public interface TimerListener {
	public void timerCallback(int code);
}
