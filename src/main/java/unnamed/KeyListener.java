/*
 * Single callback that receives a key as a byte through onKey.
 */
package unnamed;

public interface KeyListener {
	public void onKey(byte key);
}
