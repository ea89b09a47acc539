/*
 * Receives a chosen key byte through onSelect and dismissal through onClose.
 */
package unnamed;

public interface ChoiceListener {
	public void onSelect(byte key);
	public void onClose();
}
