package unnamed;

/**
 * Selectable zone found by Group.findTarget; an id of -1 means no shared id.
 */
public interface SelectionHandler {
	public boolean acceptsInput(int x, int y, boolean fire, int tab);
	public boolean onFocus();
	public boolean onBlur();
	public int getId();
	public boolean isActive();
}
