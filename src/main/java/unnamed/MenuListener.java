/*
 * Hook for adjusting a MenuList's entries before it is used.
 */
package unnamed;

public interface MenuListener {
    void updateMenuState(MenuList menu);
}
