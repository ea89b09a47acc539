/*
 * Checks how the MIDlet starts: on an empty phone it asks the proxy for device info and then opens
 * the start page. When the server cannot be reached, it shows the failure message, opens no screen
 * and ends itself. With a state kept from an earlier run, it skips the device info request. Each
 * test counts the proxy log lines first and then reads the lines logged since.
 */
package evdenix;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AppState;
import unnamed.BookmarkItem;

public class StartTest {
	@Test
	public void firstStartAsksTheProxyThenOpensTheStartPage() throws Exception {
		int log = Phone.proxyLogSize();
		Phone.startFresh();
		assertTrue(Phone.proxyLogSince(log).contains("device info"));
		AppState app = AppState.getInstance();
		assertTrue(app.currentScreen instanceof BookmarkItem.BrowsePage);
		assertEquals(0, app.currentScreen.type);
		assertNotNull(app.getTabScreen());
	}

	@Test
	public void firstStartWithoutTheProxyEndsInTheFailureMessage() throws Exception {
		Object server = Phone.jad.get("EvdeNix-Server");
		Phone.jad.put("EvdeNix-Server", "http://localhost:1/pcgi-bin/");
		try {
			Phone.clearStores();
			final EvdeNix midlet = Phone.start();
			// statusText is read by reflection while waiting for the failure text.
			final Field status = AppState.class.getDeclaredField("statusText");
			status.setAccessible(true);
			assertTrue(Phone.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					try {
						return "Failed! Please, try again later.".equals(status.get(AppState.getInstance()));
					} catch (IllegalAccessException e) {
						return false;
					}
				}
			}, 5000));
			assertNull(AppState.getInstance().currentScreen);
			// Then the MIDlet ends itself.
			assertTrue(Phone.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					// The context becomes null once the MIDlet has ended itself.
					return MIDletBridge.getMIDletContext(midlet) == null;
				}
			}, 5000));
		} finally {
			Phone.jad.put("EvdeNix-Server", server);
		}
	}

	@Test
	public void aSavedStateSkipsTheDeviceInfoRequest() throws Exception {
		// Exiting after a fresh start leaves the saved state in the stores; start, unlike
		// startFresh, does not clear them.
		Phone.exit(Phone.startFresh());
		int log = Phone.proxyLogSize();
		Phone.start();
		assertTrue(Phone.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return AppState.getInstance().currentScreen instanceof BookmarkItem.BrowsePage;
			}
		}, 5000));
		assertFalse(Phone.proxyLogSince(log).contains("device info"));
	}
}
