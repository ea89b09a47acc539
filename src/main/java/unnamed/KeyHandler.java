/*
 * Callback contract: a numeric command in, a boolean result out.
 */
package unnamed;

public interface KeyHandler {
    boolean handleCommand(int command);
}
