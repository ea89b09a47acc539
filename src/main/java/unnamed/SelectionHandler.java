package unnamed;

/**
 * Selectable zone found by Group.findTarget; a getIndex2 of -1 means no shared index.
 */
public interface SelectionHandler {
	public boolean acceptsInput(int x, int y, boolean pressed, int key);
	public boolean isEnabled();
	public boolean isSelected();
	public int getIndex2();
	public boolean isActive();
}
