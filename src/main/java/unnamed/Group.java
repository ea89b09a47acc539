package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class Group extends Element {
	public Group() {
		this.addFlags(4);
	}

	// Draws the children overlapping the clip area.
	public void dispatch(ScaledGraphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Children are walked from getFirstChild through getNext; every child is cast to
		// Group, so a child of any other class fails the cast here.
		for (Element child = getFirstChild(); child != null; child = child.getNext()) {
			if (((Group)child).contains(clipX, clipY, clipWidth, clipHeight)) {
				((Group)child).dispatch(g);
			}
		}
	}

	// Skips body.
	public void load(DataInputStream d) throws EOFException, IOException {
		// The length prefix counts only the body bytes that follow it, so skipping it leaves the
		// stream at the next record.
		int length = d.readInt(); // Read body length.
		d.skipBytes(length); // Skip over body.
	}

	// Allows inspection of child items.
	public boolean contains(int x, int y, int w, int h) { return true; }

	public final SelectionHandler findTarget(
		int x, int y, int viewX, int viewY, int width, int height, byte direction
	) {
		// Only consider selectable groups.
		if ((this.getFlags() & 0x400) != 1024) return null;

		Rect activeEntry;
		Rect bestMatch = null;
		int bestMatchDistance = -1;

		// Get the active page entry, if any.
		AppState app = AppState.getInstance();
		activeEntry = (Rect)app.currentScreen.page.activeEntry;

		// For each child...
		for (Element child = this.getFirstChild(); child != null; child = child.getNext()) {
			// Only consider clickable zones.
			if ((child.getFlags() & 0x20) != 0x20) continue;

			// Are viewport and zone overlapping?
			Rect zone = (Rect)child;
			if (!GraphicsUtil.intersects(zone.getX(), zone.getY(), zone.getWidth(), zone.getHeight(), viewX, viewY, width, height)) continue;

			// Clamp point to the nearest point of the rectangle.
			int clippedX = (x < (zone.getX() + zone.getWidth())) ? x : (zone.getX() + zone.getWidth());
			clippedX = (clippedX > zone.getX()) ? clippedX : zone.getX(); // Clip the point
			int clippedY = (y < (zone.getY() + zone.getHeight()) ) ? y : (zone.getY() + zone.getHeight());
			clippedY = (clippedY > zone.getY()) ? clippedY : zone.getY(); // Clip the point

			// Get the distance from the clamped point to @point.
			int diffX = (x - clippedX);
			int diffY = (y - clippedY);

			// Stretch coordinates for asymmetric selection.
			if (direction == 2 || direction == 3) { // Left or right.
				diffY *= 4;
			} else if (direction == 0 || direction == 1) { // Up or down.
				diffX *= 4;
			}

			// Good enough to get Euclidean distance ranking.
			int newDistance = (diffX * diffX) + (diffY * diffY);

			// Is it closer than the best match so far?
			if (bestMatchDistance == -1 || (bestMatchDistance > newDistance)) {
				// Is it the currently active zone?
				if (zone == activeEntry) {
					// Save if initial match.
					if (bestMatchDistance == -1) bestMatch = zone;
				} else {
					// Is this a new zone?
					if (
						activeEntry == null ||
						activeEntry.getX() != zone.getX() ||
						activeEntry.getY() != zone.getY() ||
						activeEntry.getWidth() != zone.getWidth() ||
						activeEntry.getHeight() != zone.getHeight()
					) {
						// Only accept zones lying in the given direction.
						boolean score = true;
						// With no active entry every overlapping zone qualifies, so the first move
						// just picks the nearest one.
						if (activeEntry != null) {
							if (direction == 2) { // Left.
								score = (zone.getX() < activeEntry.getX());
							} else if (direction == 3) { // Right.
								score = (zone.getX() + zone.getWidth()) > (activeEntry.getX() + activeEntry.getWidth());
							}
							// These are separate ifs, but direction takes one value, so only one
							// test applies.
							if (direction == 0) { // Up.
								score = (zone.getY() < activeEntry.getY());
							}
							if (direction == 1) { // Down.
								score = (zone.getY() + zone.getHeight()) > (activeEntry.getY() + activeEntry.getHeight());
							}

							// Skip zones sharing the active zone's id (if applicable).
							int id = ((SelectionHandler)zone).getId();
							// An id of -1 opts the zone out of the shared-id filter.
							if (score && id != -1) {
								score = (id != ((SelectionHandler)activeEntry).getId());
							}
						}
						if (score) {
							bestMatchDistance = newDistance; // Save the distance...
							bestMatch = zone; // and the element.
						}
					}
				}
			}
		}

		// Returns null when no child passes the filters, so callers must check for it.
		return (SelectionHandler)bestMatch;
	}
}
