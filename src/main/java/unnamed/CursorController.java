/*
 * Moves a pointer over a scrolled page view in response to direction keys. It can step the pointer
 * directly, jump it onto a page entry ahead, or slide the whole view on a repeating timer that
 * slows down and can stop on column edges. Three timers call back into timerCallback: id 0
 * advances the slide, 102 toggles the text caret, and 103 commits a rectangular text selection
 * once the cursor has rested. Scroll offsets live in `position`, the pointer in cursorX/cursorY,
 * and cursorRect doubles as the zoom rectangle when the skin is zoomed. Most methods dereference
 * position and its page without checks, so a view must be attached before keys arrive; paint then
 * draws the caret, the selection and one of four cursor images.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evdenix.EvdeNix;

// Drives the on-screen cursor, viewport scrolling, the text caret and
// rectangular text selection. Directions: 0 up, 1 down, 2 left, 3 right.
public final class CursorController implements TimerListener {
	/**
	 * Base step for keyboard cursor moves. A key release resets moveStep to it, and setSelection
	 * recomputes it: 5 normally, or two thirds of the font height in selection mode 2.
	 */
	public byte accelValue = 5;
	/**
	 * Extra distance added to every cursor step during a slide. updateSlideOffset sets it so the
	 * pointer drifts toward the view centre. It is negative when the pointer must lag, and
	 * stopScroll resets it to 0.
	 */
	private short slideAccumulator = 0;
	/**
	 * Non-null only while a slide is running. handleKey uses this to decide whether a key starts a
	 * move or steers and accelerates the current slide.
	 */
	public Timer scrollTimer;
	private Timer blinkTimer;
	public short cursorX;
	public short cursorY;
	/**
	 * Set by the release key (-101). stopScroll pulls the cursor back into view and snaps it to an
	 * entry only after a release.
	 */
	private boolean keyReleased;
	private byte direction;
	public boolean isPause = false;
	private boolean caretVisible = false;
	/**
	 * Number of direction key events since the last release. At 4 or more, the slide runs at full
	 * speed and advanceMove stops decelerating it.
	 */
	public byte pressCount;
	/**
	 * Distance in page units that the view slides on each 100 ms tick of scrollTimer.
	 */
	private short scrollSpeed = 0;
	/**
	 * Keeps stopScroll from repainting again while it is already repainting.
	 */
	private boolean busyFlag = false;
	public ObjectState position = null;
	/**
	 * Form field that owns the text caret. timerCallback and paint cast it to Page.FormField.
	 */
	private Rect selectedTarget;
	/**
	 * Scroll offsets recorded when a slide starts. stopScroll compares them with the final offsets
	 * to find the strip the slide uncovered.
	 */
	public short initialScrollX = 0;
	public short initialScrollY = 0;
	// x positions to snap to while scrolling sideways, terminated by -1
	private short[] stopPoints = null;
	public Bounds cursorRect;
	private Image arrowCursor;
	private Image waitCursor;
	private Image handCursor;
	private Image zoomCursor;
	/**
	 * 1 is the normal pointer that activates entries and 2 is rectangular text selection.
	 * setSelection drops selectionRect for mode 1.
	 */
	public byte selectionMode = 1;
	/**
	 * Fixed corner of the selection rectangle; moveByKey stretches the rectangle from here to the
	 * cursor.
	 */
	private short originX = -1;
	private short originY = -1;
	public Bounds selectionRect = null;
	public boolean fastCursor = false;
	/**
	 * Grows by 2 on each key press and returns to accelValue on release, so holding a key speeds
	 * up moveByKey.
	 */
	public byte moveStep = accelValue;
	/**
	 * Text items currently highlighted. setSelection and commitSelection clear them before
	 * choosing new ones.
	 */
	public Vector selectedItems = null;
	/**
	 * Text entry found under the cursor in mode 2. Upward moves step relative to its top rather
	 * than to the cursor.
	 */
	public Rect itemUnderCursor = null;
	private Timer moveTimer;
	/**
	 * Reused by stopScroll to hold the page area that needs repainting after a slide.
	 */
	public Bounds repaintArea = null;

	/**
	 * If any cursor image fails to load, the exception is swallowed and that field and the ones
	 * after it stay null.
	 */
	public CursorController() {
		this.cursorRect = new Bounds();
		this.repaintArea = new Bounds();
		try {
			this.arrowCursor = Image.createImage("/evdenix/res/cursor_arrow.png");
			this.waitCursor = Image.createImage("/evdenix/res/cursor_wait.png");
			this.handCursor = Image.createImage("/evdenix/res/cursor_hand.png");
			this.zoomCursor = Image.createImage("/evdenix/res/cursor_zoom.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps cursorRect's corner equal to the pointer, so a zoom rectangle starts where the pointer
	 * was.
	 */
	public final void setPosition(short x, short y) {
		this.cursorX = x;
		this.cursorY = y;
		this.cursorRect.x = this.cursorX;
		this.cursorRect.y = this.cursorY;
	}

	/**
	 * Once a view is attached, the cursor is clamped 5 units inside the visible area on the axis
	 * of the last direction. tryDirectionalMove then runs with direction 4, which matches no case
	 * of the direction switches here, so no directional step is added.
	 */
	public final void setZoomSize(short width, short height) {
		this.cursorRect.width = width;
		this.cursorRect.height = height;
		if (this.position == null) {
			return;
		}
		this.clampCursor(false, (short) 5);
		this.tryDirectionalMove((byte) 4);
	}

	public final void syncCursorToView() {
		if (this.position != null) {
			this.setPosition(this.position.getCenterX(), this.position.getCenterY());
		}
	}

	/**
	 * Returns false when there is no page or the key is not a direction key, leaving it to the
	 * caller. A key press first tries a direct move and starts a slide only if that move needs the
	 * view to scroll. While a slide runs, further presses reverse, accelerate or recompute it.
	 */
	public final boolean handleKey(int key) {
		if (this.position != null && this.position.page != null) {
			byte previous = this.direction;
			// -101 signals that the key was released
			if (key == -101) {
				// Releasing after a long hold zeroes the speed. On the next tick advanceMove takes
				// it to -3 and slideBy refuses a non-positive amount, so the slide stops. A short
				// press instead lets the slide keep coasting.
				if (this.pressCount >= 4) {
					this.scrollSpeed = 0;
				}
				this.pressCount = 0;
				this.keyReleased = true;
				this.moveStep = this.accelValue;
				return true;
			}
			if (key == AppState.KEY_UP) {
				this.direction = 0;
			} else if (key == AppState.KEY_DOWN) {
				this.direction = 1;
			} else if (key == AppState.KEY_LEFT) {
				this.direction = 2;
			} else {
				if (key != AppState.KEY_RIGHT) {
					return false;
				}
				this.direction = 3;
			}
			++this.pressCount;
			this.keyReleased = false;
			// A false result from either move means the cursor reached the view edge, so the view
			// itself has to start sliding.
			if (this.scrollTimer == null) {
				boolean moved;
				if (this.fastCursor) {
					moved = this.moveByKey(this.direction);
				} else {
					moved = this.tryDirectionalMove(this.direction);
				}
				if (!moved) {
					this.startRepeat();
				}
			} else if (previous == 1 && this.direction == 0 || previous == 0 && this.direction == 1
					|| previous == 2 && this.direction == 3 || previous == 3 && this.direction == 2) {
				this.stopScroll();
			} else {
				// The zoom factor: 1 at 1:1, higher when zoomed out (skin.scale is in sixteenths).
				int scale = AppState.getInstance().skin.scale >> 4;
				// Four or more presses switch to full speed: 120 when zoomed out, 60 at 1:1.
				if (this.pressCount >= 4 && !this.fastCursor) {
					this.scrollSpeed = (short) (scale > 1 ? 120 : 60);
				} else {
					// Pressing the same direction again while coasting adds 10 (20 when zoomed
					// out), up to 40 (60). For example, at 1:1 a slide started at 24 goes to 34
					// and then to 40.
					if (previous == this.direction) {
						short increment = (short) (scale > 1 ? 20 : 10);
						this.scrollSpeed = (short) Math.min(this.scrollSpeed + increment, (short) (scale > 1 ? 60 : 40));
					}
					// Stop points are gathered over 336 units at 1:1, or over the zoom rectangle
					// width times the zoom factor.
					this.computeStopPoints((short) (scale > 1 ? scale * this.cursorRect.width : 336));
				}
			}
			this.moveStep += 2;
			return true;
		}
		return false;
	}

	public final void timerCallback(int id) {
		if (id == 102) {
			// Only a 50 by 50 square around the end of the field's text is invalidated, so
			// blinking does not redraw the whole view.
			this.caretVisible = !this.caretVisible;
			if (this.selectedTarget != null) {
				int caretX = this.selectedTarget.getX() + ((Page.FormField) this.selectedTarget).getTextWidth();
				this.position.invalidate(caretX - 25, this.selectedTarget.getY() - 25, 50, 50);
				return;
			}
			GraphicsUtil.repaint();
			return;
		}
		if (id == 103) {
			this.commitSelection();
			return;
		}
		this.advanceMove();
	}

	/**
	 * Unless isFull is set, each offset is clamped to 0 through content size minus the visible
	 * size in page units. For example, with content 1000 wide and 240 visible, a request of 900
	 * becomes 760 and a request of -20 becomes 0. The drawing origin is set to the negated offsets
	 * before re-rendering, and any exception is swallowed.
	 */
	public final void scrollTo(short offX, short offY, boolean isFull) {
		if (!isFull) {
			offX = (short) Math.max(0, Math.min(offX, this.position.page.contentWidth - this.position.toPage(this.position.getInnerWidth())));
			offY = (short) Math.max(0, Math.min(offY, this.position.page.contentHeight - this.position.toPage(this.position.getInnerHeight())));
		}
		try {
			if (this.position.scrollX == offX && this.position.scrollY == offY) {
				return;
			}
			this.position.setOffset(offX, offY);
			this.position.getSkin().setOrigin(-offX, -offY);
			this.position.renderView();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on each scrollTimer tick. With fewer than 4 presses the speed drops by 3 per tick, so a
	 * slide started at 24 moves 21, 18, ... 3 and stops on the eighth tick, when the amount
	 * reaches 0.
	 */
	private void advanceMove() {
		int scale = AppState.getInstance().skin.scale >> 4;
		try {
			int snapDistance = -1;
			if (this.pressCount < 4) {
				this.scrollSpeed -= 3;
				if (this.scrollSpeed > 0 && this.stopPoints != null && !this.fastCursor) {
					// The slide is measured from the left scroll edge plus 1 at 1:1, or from the
					// zoom rectangle's x when zoomed out.
					short start = (short) (scale > 1 ? (int) this.cursorRect.x : this.position.scrollX + 1);
					if (this.direction == 3) {
						// Takes the first stop point in stopPoints that this tick would reach,
						// including half the zoom width when zoomed out. The speed is replaced by
						// the exact distance so the slide lands on that point and then ends. For
						// example, start 101, speed 21 and a stop at 115 give a step of 14.
						int limit = start + this.scrollSpeed + (scale > 1 ? this.cursorRect.width / 2 : 0);
						for (int i = 0; this.stopPoints[i] != -1; i++) {
							short point = this.stopPoints[i];
							if (point > start && point <= limit) {
								snapDistance = point - start;
								break;
							}
						}
					} else if (this.direction == 2) {
						int limit = start - this.scrollSpeed - (scale > 1 ? this.cursorRect.width / 2 : 0);
						for (int i = 0; this.stopPoints[i] != -1; i++) {
							short point = this.stopPoints[i];
							if (point < start && point >= limit) {
								snapDistance = start - point;
								break;
							}
						}
					}
					if (snapDistance > -1) {
						this.scrollSpeed = (short) snapDistance;
					}
				}
			}
			// The slide ends when slideBy can move no further, or right after landing on a stop
			// point.
			if (!this.slideBy(this.direction, this.scrollSpeed) || snapDistance > -1) {
				this.stopScroll();
			}
		} catch (Exception e) {
			this.stopScroll();
			GraphicsUtil.repaint();
			e.printStackTrace();
		}
	}

	// Left/right shortcut: jump to the next stop point or by a fixed distance.
	public final void beginMove(byte dir) {
		this.direction = dir;
		// The range of 10000 makes every entry ahead in the band a candidate.
		this.computeStopPoints((short) 10000);
		boolean zoomed = AppState.getInstance().skin.isZoomed();
		short range = zoomed ? this.cursorRect.width : (short) 336;
		short start = zoomed ? this.cursorRect.x : this.position.scrollX;
		// Jumps to the first collected point if it is within reach (the zoom width, or 336),
		// otherwise moves 84. For example, from 200 a stop at 450 is taken (distance 250), but a
		// stop at 600 gives 284.
		if (this.stopPoints != null && this.stopPoints.length != 0 && Math.abs(this.stopPoints[0] - start) <= range) {
			this.scrollTo(this.stopPoints[0], this.position.scrollY, false);
			return;
		}
		this.scrollTo((short) (start + (dir == 3 ? 84 : -84)), this.position.scrollY, false);
	}

	// Collects the left edges of page items in the sideways scrolling direction.
	private void computeStopPoints(short range) {
		// Cleared first, so vertical directions and empty results leave null; advanceMove and
		// beginMove check for null.
		this.stopPoints = null;
		if (this.direction != 3 && this.direction != 2) {
			return;
		}
		boolean zoomed = AppState.getInstance().skin.isZoomed();
		TileLayer layer = this.position.page.columns;
		if (layer != null) {
			// One slot longer than the item count, so the -1 terminator always fits.
			this.stopPoints = new short[layer.getCount() + 1];
			int count = 0;
			short left = this.position.scrollX;
			// The band is the visible height minus 30 screen pixels (converted to page units) at
			// the top and bottom. When zoomed, the band is the zoom rectangle's own rows instead.
			int top = this.position.scrollY + this.position.toPage(30);
			int bottom = this.position.scrollY + this.position.toPage(this.position.getInnerHeight()) - this.position.toPage(30);
			if (zoomed) {
				left = (short) (this.cursorRect.x + (this.direction == 3 ? 4 : 0));
				top = this.cursorRect.y;
				bottom = this.cursorRect.getBottom();
			}
			if (this.direction == 3) {
				int right = left + range;
				for (int i = 0; i < layer.getCount(); i++) {
					short point;
					Bounds item = layer.getItem(i);
					// Each stop sits 3 units left of an item that overlaps the band, and is kept
					// only if it lies strictly beyond the starting edge.
					if (GraphicsUtil.intersects(item.x, item.y, item.width, item.height, left, top, right - left, bottom - top) && (point = (short) (item.x - 3)) > left) {
						this.stopPoints[count++] = point;
					}
				}
			} else if (this.direction == 2) {
				int leftEdge = left - range;
				for (int i = layer.getCount() - 1; i >= 0; i--) {
					short point;
					Bounds item = layer.getItem(i);
					if (GraphicsUtil.intersects(item.x, item.y, item.width, item.height, leftEdge, top, left - leftEdge, bottom - top) && (point = (short) (item.x - 3)) < left) {
						this.stopPoints[count++] = point;
					}
				}
			}
			if (count == 0) {
				this.stopPoints = null;
				return;
			}
			this.stopPoints[count] = -1;
		}
	}

	/**
	 * Returns true if something moved. When zoomed, the zoom rectangle moves first and the view
	 * scrolls only once the rectangle hits the view edge. The view shift copies the pixels that
	 * stay visible with copyArea and renders only the newly exposed strip.
	 */
	public final boolean slideBy(byte dir, int amount) {
		short scrollX = this.position.scrollX;
		short scrollY = this.position.scrollY;
		ScaledGraphics graphics = this.position.getSkin();
		if (amount <= 0) {
			return false;
		}
		if (graphics.isZoomed() && this.moveZoomRect((short) amount)) {
			return true;
		}
		if (dir != 0 && dir != 1) {
			int maxX;
			// If the content fits inside the view, the offset on this axis is reset to 0 and
			// nothing slides.
			if ((maxX = this.position.page.contentWidth - this.position.toPage(this.position.getInnerWidth())) <= 0) {
				this.position.setOffset((short) 0, scrollY);
				return false;
			}
			short fixedY = scrollY;
			int step;
			int exposedX;
			short newX;
			if (dir == 2) {
				if (scrollX == 0) {
					return false;
				}
				// The step is limited to the distance left before the edge.
				int wanted = amount > scrollX ? (int) scrollX : amount;
				// round the step down to the graphics granularity
				step = ((wanted << 4) - (wanted << 4) % graphics.scale) >> 4;
				// For example, with scale 24 a wanted distance of 10 becomes 160 - 160 % 24 = 144
				// sixteenths, which is a step of 9.
				exposedX = scrollX - step;
				int remaining;
				if ((remaining = this.position.getInnerWidth() - this.position.toScreen(step)) > 0) {
					// Shifts the remaining screen content right by the step. If the step covers
					// the whole width, nothing is copied and the whole view is re-rendered.
					GraphicsUtil.copyArea(0, 0, remaining, this.position.getInnerHeight(), this.position.toScreen(step), 0, graphics.isZoomed());
				}
				newX = (short) (scrollX - step);
				// The zoom rectangle moves with the view, so it keeps its place on screen.
				this.cursorRect.x -= step;
			} else {
				if (scrollX == maxX) {
					return false;
				}
				int wanted = amount + scrollX <= maxX ? amount : maxX - scrollX;
				step = ((wanted << 4) - (wanted << 4) % graphics.scale) >> 4;
				exposedX = scrollX + this.position.toPage(this.position.getInnerWidth());
				int remaining;
				if ((remaining = this.position.getInnerWidth() - this.position.toScreen(step)) > 0) {
					GraphicsUtil.copyArea(this.position.toScreen(step), 0, remaining, this.position.getInnerHeight(), 0, 0, graphics.isZoomed());
				}
				this.cursorRect.x += step;
				newX = (short) (scrollX + step);
			}
			// The pointer follows the scroll, or the active entry is dropped once it leaves the
			// view.
			this.advanceCursor((byte) step);
			// The origin is set before rendering, so the exposed strip is drawn at its page
			// position. For example, scrolling right from 100 with 240 visible and a step of 20
			// renders x 340 to 360 and leaves scrollX at 120.
			this.position.getSkin().setOrigin(-newX, -scrollY);
			this.position.setOffset(newX, scrollY);
			this.position.renderArea(exposedX, fixedY, step, this.position.toPage(this.position.getInnerHeight()));
			GraphicsUtil.repaint();
			return true;
		}
		// The vertical path mirrors the horizontal one, using heights and scrollY.
		int maxY;
		if ((maxY = this.position.page.contentHeight - this.position.toPage(this.position.getInnerHeight())) <= 0) {
			this.position.setOffset(scrollX, (short) 0);
			return false;
		}
		short fixedX = scrollX;
		int step;
		int exposedY;
		short newY;
		if (dir == 0) {
			if (scrollY == 0) {
				return false;
			}
			int wanted = amount > scrollY ? (int) scrollY : amount;
			step = ((wanted << 4) - (wanted << 4) % graphics.scale) >> 4;
			exposedY = scrollY - step;
			int remaining;
			if ((remaining = this.position.getInnerHeight() - this.position.toScreen(step)) > 0) {
				GraphicsUtil.copyArea(0, 0, this.position.getInnerWidth(), remaining, 0, this.position.toScreen(step), graphics.isZoomed());
			}
			newY = (short) (scrollY - step);
			this.cursorRect.y -= step;
		} else {
			if (scrollY == maxY) {
				return false;
			}
			int wanted = amount + scrollY <= maxY ? amount : maxY - scrollY;
			step = ((wanted << 4) - (wanted << 4) % graphics.scale) >> 4;
			exposedY = scrollY + this.position.toPage(this.position.getInnerHeight());
			int remaining;
			if ((remaining = this.position.getInnerHeight() - this.position.toScreen(step)) > 0) {
				GraphicsUtil.copyArea(0, this.position.toScreen(step), this.position.getInnerWidth(), remaining, 0, 0, graphics.isZoomed());
			}
			newY = (short) (scrollY + step);
			this.cursorRect.y += step;
		}
		this.advanceCursor((byte) step);
		this.position.getSkin().setOrigin(-scrollX, -newY);
		this.position.setOffset(scrollX, newY);
		this.position.renderArea(fixedX, exposedY, this.position.toPage(this.position.getInnerWidth()), step);
		GraphicsUtil.repaint();
		return true;
	}

	private void startRepeat() {
		// No slide starts if the view (or the zoom rectangle) already touches the content edge in
		// that direction.
		if (!this.canMove(this.direction)) {
			return;
		}
		ScaledGraphics graphics = AppState.getInstance().skin;
		// The first slide speed is 24, or 5 in fast-cursor mode. The timer fires at once and then
		// every 100 ms.
		this.scrollSpeed = (short) (!this.fastCursor ? 24 : 5);
		this.initialScrollX = this.position.scrollX;
		this.initialScrollY = this.position.scrollY;
		// Clipping stays off during the slide and is turned back on in stopScroll.
		graphics.clipping = false;
		this.computeStopPoints((short) (graphics.isZoomed() ? graphics.toDevice(this.cursorRect.width) : 84));
		this.scrollTimer = new Timer();
		this.scrollTimer.schedule(new CallbackTask(this, 0), 0L, 100L);
	}

	/**
	 * Callers reach this only while scrollTimer is set. After stopping the timer, it repaints with
	 * clipping restored. Then, in the finally block, it puts the cursor back inside the view and
	 * onto an entry if the key was released.
	 */
	private void stopScroll() {
		AppState state = AppState.getInstance();
		this.scrollTimer.cancel();
		this.scrollTimer = null;
		try {
			if (!this.busyFlag) {
				this.busyFlag = true;
				short scrollX = this.position.scrollX;
				short scrollY = this.position.scrollY;
				ScaledGraphics graphics = this.position.getSkin();
				short viewWidth = (short) this.position.toPage(this.position.getInnerWidth());
				short viewHeight = (short) this.position.toPage(this.position.getInnerHeight());
				int deltaX = Math.abs(this.initialScrollX - scrollX);
				int deltaY = Math.abs(this.initialScrollY - scrollY);
				this.repaintArea.set(0, 0, 0, 0);
				// repaint only the strip uncovered by the scroll when possible
				if (deltaX < viewWidth && deltaY < viewHeight && (this.initialScrollX == scrollX || this.initialScrollY == scrollY)) {
					if (this.initialScrollX < scrollX) {
						this.repaintArea.set(this.initialScrollX + viewWidth, this.initialScrollY, deltaX, viewHeight);
					} else if (this.initialScrollX > scrollX) {
						this.repaintArea.set(scrollX, this.initialScrollY, deltaX, viewHeight);
					}
					if (this.initialScrollY < scrollY) {
						this.repaintArea.set(this.initialScrollX, this.initialScrollY + viewHeight, viewWidth, deltaY);
					} else if (this.initialScrollY > scrollY) {
						this.repaintArea.set(this.initialScrollX, scrollY, viewWidth, deltaY);
					}
				} else {
					this.repaintArea.set(scrollX, scrollY, viewWidth, viewHeight);
				}
				graphics.clipping = true;
				if (!this.repaintArea.isEmpty()) {
					this.position.page.paint(graphics, this.repaintArea.x, this.repaintArea.y, this.repaintArea.width, this.repaintArea.height, false);
					GraphicsUtil.repaint();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			short oldX = this.cursorX;
			short oldY = this.cursorY;
			this.busyFlag = false;
			this.slideAccumulator = 0;
			if (!this.isPause && !state.skin.isZoomed()) {
				if (this.keyReleased) {
					Bounds visible;
					if (!(visible = this.position.getClipRect()).contains(this.cursorX, this.cursorY)) {
						this.clampCursor(false, (short) 5);
						this.position.invalidate(this.cursorX - 25, this.cursorY - 25, 50, 50);
					}
					if (this.position.page.activeEntry == null && this.snapToEntry()) {
						this.position.invalidate(this.cursorX - 25, this.cursorY - 25, 50, 50);
					}
				}
				if (oldX != this.cursorX || oldY != this.cursorY) {
					this.position.invalidate(oldX - 25, oldY - 25, 50, 50);
				}
			}
		}
	}

	/**
	 * Resets the accelerated step, clears the page selection and unhighlights any old items with a
	 * redraw. Mode 1 ends there and drops the rectangle.
	 */
	public final void setSelection(int mode, int x, int y, int width, int height) {
		this.accelValue = 5;
		this.position.page.selection.clear();
		this.selectionMode = (byte) mode;
		this.originX = (short) x;
		this.originY = (short) y;
		if (this.selectedItems != null) {
			for (int i = 0; i < this.selectedItems.size(); i++) {
				((TextItem) this.selectedItems.elementAt(i)).setSelection((byte) -1, (byte) -1, true);
			}
			this.selectedItems.removeAllElements();
		}
		if (this.selectionMode == 1) {
			this.selectionRect = null;
			return;
		}
		if (this.selectionRect == null) {
			this.selectionRect = new Bounds(x, y, width, height);
		} else {
			this.selectionRect.set(x, y, width, height);
		}
		if (this.selectionMode == 2) {
			// In mode 2 the step is two thirds of the font height. For example, a font height of
			// 18 gives 18 / 3 * 2 = 12.
			this.accelValue = (byte) (AppState.getInstance().getFont(0).getHeight() / 3 * 2);
		}
		this.moveStep = this.accelValue;
		GraphicsUtil.repaint();
	}

	/**
	 * Returns false when zoomed, or when the cursor ends up within 20 units of the edge it is
	 * moving toward; handleKey then starts a slide. In mode 2 the view is nudged instead, and the
	 * method returns true.
	 */
	public final boolean moveByKey(byte dir) {
		if (AppState.getInstance().skin.isZoomed()) {
			return false;
		}
		short oldX = this.cursorX;
		short oldY = this.cursorY;
		int marginX = 0;
		int marginY = 0;
		if (this.selectionMode < 2) {
			this.cursorX += dir == 3 ? (int) this.moveStep : dir == 2 ? -this.moveStep : 0;
			this.cursorY += dir == 1 ? (int) this.moveStep : dir == 0 ? -this.moveStep : 0;
			// Clamps the cursor to the whole page, not just the view, so keyboard moves can go
			// past the visible area.
			this.clampCursor(true, (short) 0);
			if (this.selectionMode == 1) {
				Rect active = (Rect) this.position.page.activeEntry;
				// In mode 1 the page may activate an entry under the cursor. If it does not, and
				// the cursor has left the old active entry, that entry is deselected.
				if (!this.position.page.dispatchAction(this.cursorX, this.cursorY, this.cursorX, this.cursorY, 2, 2, true, this.direction) && active != null
						&& !GraphicsUtil.contains(active.getX(), active.getY(), active.getWidth(), active.getHeight(), this.cursorX, this.cursorY)) {
					this.position.page.deselectEntry();
				}
			}
		} else if (this.selectionMode == 2) {
			if (dir != 0 && dir != 1) {
				this.cursorX += dir == 3 ? (int) this.moveStep : dir == 2 ? -this.moveStep : 0;
			} else if (this.itemUnderCursor != null) {
				// Moving up with a text entry under the cursor puts the cursor moveStep above that
				// entry's top, so the next lookup finds the line above.
				this.cursorY = (short) (dir == 0 ? this.itemUnderCursor.getY() - this.moveStep : this.cursorY + this.moveStep);
			} else {
				this.cursorY += dir == 1 ? (int) this.moveStep : dir == 0 ? -this.moveStep : 0;
			}
			this.clampCursor(true, (short) 0);
			Page page = this.position.page;
			Bounds previous = new Bounds(this.selectionRect.x, this.selectionRect.y, this.selectionRect.width, this.selectionRect.height);
			this.itemUnderCursor = (Rect) page.findEntryAt(this.cursorX, this.cursorY, 1, (short) 16);
			if (this.itemUnderCursor != null) {
				// The cursor snaps to the bottom of the entry found, so the rectangle covers whole
				// lines.
				this.cursorY = (short) (this.itemUnderCursor.getY() + this.itemUnderCursor.getHeight());
			}
			this.selectionRect.setFromCorners(this.originX, this.originY, this.cursorX, this.cursorY);
			page.selection.clear();
			page.selection.addObstacle(this.selectionRect.x, this.selectionRect.y, this.selectionRect.width, this.selectionRect.height);
			if (this.moveTimer != null) {
				this.moveTimer.cancel();
			}
			this.moveTimer = null;
			this.moveTimer = new Timer();
			// Restarts a 500 ms delay before commitSelection. The long period never repeats in
			// practice, because commitSelection cancels the timer.
			this.moveTimer.schedule(new CallbackTask(this, 103), 500L, 50000L);
			Bounds area = this.selectionRect;
			// When the rectangle shrank, the old, larger area is invalidated, padded by about 6 on
			// each side, so the old outline is erased.
			if (previous.width > this.selectionRect.width || previous.height > this.selectionRect.height) {
				area = previous;
			}
			this.position.invalidate(area.x - 6 - 1, area.y - 6 - 1, area.width + 12, area.height + 12);
			// In selection mode the edge zone is widened by those heights plus 3 vertically, and
			// by 10 horizontally.
			marginY = PopupMenu.getDefaultHeight() + TextInputScreen.getLineHeight() + 3;
			marginX = 10;
		}
		this.position.invalidate(oldX - 25, oldY - 25, 50, 50);
		this.position.invalidate(this.cursorX - 25, this.cursorY - 25, 50, 50);
		boolean nearEdge = dir == 2 && this.cursorX < this.position.scrollX + 20 + marginX
				|| dir == 3 && this.cursorX > this.position.scrollX + this.position.getInnerWidth() - 20 - marginX
				|| dir == 0 && this.cursorY < this.position.scrollY + 20 + marginY
				|| dir == 1 && this.cursorY > this.position.scrollY + this.position.getInnerHeight() - 20 - marginY;
		if (nearEdge && this.selectionMode == 2) {
			short savedY = this.cursorY;
			short savedX = this.cursorX;
			// slideBy moves the cursor through advanceCursor, so the cursor is restored to keep
			// the selection corner where the user put it.
			this.slideBy(dir, 2 * this.moveStep);
			this.cursorY = savedY;
			this.cursorX = savedX;
			GraphicsUtil.repaint();
			return true;
		}
		return !nearEdge;
	}

	/**
	 * Unhighlights the previous items without redrawing them one by one and collects their bounds.
	 * It then highlights the words inside the rectangle for each entry found there, and redraws
	 * the union of old and new bounds once.
	 */
	private void commitSelection() {
		this.moveTimer.cancel();
		this.moveTimer = null;
		Bounds dirty = new Bounds(0, 0, 0, 0);
		Page page = this.position.page;
		if (this.selectedItems != null) {
			for (int i = 0; i < this.selectedItems.size(); i++) {
				TextItem item = (TextItem) this.selectedItems.elementAt(i);
				item.setSelection((byte) -1, (byte) -1, false);
				dirty.union(item.getX(), item.getY(), item.getWidth(), item.getHeight());
			}
		}
		this.selectedItems = null;
		this.selectedItems = page.findEntriesAt(this.selectionRect.x, this.selectionRect.y, this.selectionRect.width, this.selectionRect.height, (short) 16);
		for (int i = 0; i < this.selectedItems.size(); i++) {
			TextItem item = (TextItem) this.selectedItems.elementAt(i);
			dirty.union(item.getX(), item.getY(), item.getWidth(), item.getHeight());
			item.selectWordAt(this.selectionRect.x, this.selectionRect.y, this.selectionRect.width, this.selectionRect.height);
		}
		this.position.renderArea(dirty);
		AppState.getInstance().currentScreen.renderView();
		// The open selection line (modes 4 and 5) shows the newly selected text.
		if (AppState.getInstance().editor != null) {
			AppState.getInstance().editor.refreshText();
		}
	}

	// Attempts a one-key jump toward the next item or scroll extent.
	public final boolean tryDirectionalMove(byte dir) {
		// Returns true when the cursor was placed without needing the view to scroll; false tells
		// handleKey to start a slide. The cursor first tries to snap onto an entry. If none is
		// snapped, it steps 60 units, unless the view can move and the page acts on nothing in the
		// 84 by 84 area ahead.
		if (this.position.page != null && !AppState.getInstance().skin.isZoomed() && AppState.getInstance().currentScreen.page != null) {
			short oldX = this.cursorX;
			short oldY = this.cursorY;
			Rect active = (Rect) this.position.page.activeEntry;
			this.direction = dir;
			if (this.snapToEntry()) {
				boolean scrolls = false;
				// Not at the screen edge: if the view can still move and the snapped entry would
				// stay visible after an 89-unit scroll, the result asks for a slide.
				if (!GraphicsUtil.isAtEdge(dir, this.cursorX, this.cursorY, false)) {
					short nextX = this.position.scrollX;
					short nextY = this.position.scrollY;
					switch (dir) {
					case 0:
						nextY -= 89;
						break;
					case 1:
						nextY += 89;
						break;
					case 2:
						nextX -= 89;
						break;
					case 3:
						nextX += 89;
						break;
					default:
						break;
					}
					this.clampCursor(true, (short) 5);
					Rect snapped = (Rect) this.position.page.activeEntry;
					scrolls = this.canMove(dir) && GraphicsUtil.intersects(nextX, nextY, this.position.toPage(this.position.getInnerWidth()),
							this.position.toPage(this.position.getInnerHeight()), snapped.getX(), snapped.getY(), snapped.getWidth(), snapped.getHeight());
				} else {
					this.clampCursor(true, (short) 5);
				}
				// The squares around the cursor are invalidated here only when no slide follows.
				if (!scrolls) {
					this.position.invalidate(oldX - 25, oldY - 25, 50, 50);
					this.position.invalidate(this.cursorX - 25, this.cursorY - 25, 50, 50);
				}
				return !scrolls;
			}
			Bounds ahead = GraphicsUtil.lookAheadArea(this.cursorX, this.cursorY, (short) 84, (short) 84, dir);
			// The view can move and nothing ahead responded, so the cursor stays put. Only the
			// active entry and the drift offset are updated, and false starts the slide.
			if (this.canMove(dir) && !this.position.page.dispatchAction(this.cursorX, this.cursorY, ahead.x, ahead.y, ahead.width, ahead.height, false, dir)) {
				if (!GraphicsUtil.isAtEdge(dir, this.cursorX, this.cursorY, true)) {
					short nextX = this.cursorX;
					short nextY = this.cursorY;
					switch (dir) {
					case 0:
						nextY -= 84;
						break;
					case 1:
						nextY += 84;
						break;
					case 2:
						nextX -= 84;
						break;
					case 3:
						nextX += 84;
						break;
					default:
						break;
					}
					if (active != null && !GraphicsUtil.contains(active.getX(), active.getY(), active.getWidth(), active.getHeight(), nextX, nextY)) {
						this.position.page.deselectEntry();
					}
					this.updateSlideOffset(dir);
				}
				return false;
			}
			// The view cannot move, or the page acted on the area ahead, so the cursor itself
			// steps 60 units.
			switch (dir) {
			case 0:
				this.cursorY -= 60;
				break;
			case 1:
				this.cursorY += 60;
				break;
			case 2:
				this.cursorX -= 60;
				break;
			case 3:
				this.cursorX += 60;
				break;
			default:
				break;
			}
			this.clampCursor(true, (short) 5);
			if (active != null && !GraphicsUtil.contains(active.getX(), active.getY(), active.getWidth(), active.getHeight(), this.cursorX, this.cursorY)) {
				this.position.page.deselectEntry();
			}
			Bounds visible = this.position.getClipRect();
			// Checks against the visible area inset by 5 on each side. A cursor outside it is
			// clamped, and false starts a slide.
			visible.x += 5;
			visible.y += 5;
			visible.width -= 10;
			visible.height -= 10;
			if (!visible.contains(this.cursorX, this.cursorY)) {
				this.clampCursor(false, (short) 5);
				this.updateSlideOffset(dir);
				this.position.invalidate(oldX - 25, oldY - 25, 50, 50);
				this.position.invalidate(this.cursorX - 25, this.cursorY - 25, 50, 50);
				return false;
			}
			this.position.invalidate(oldX - 25, oldY - 25, 50, 50);
			this.position.invalidate(this.cursorX - 25, this.cursorY - 25, 50, 50);
			return true;
		}
		return false;
	}

	// Moves the cursor onto the centre of the entry ahead, if there is one.
	private boolean snapToEntry() {
		// Only the normal pointer mode snaps to entries.
		if (this.selectionMode != 1) {
			return false;
		}
		Bounds area = GraphicsUtil.lookAheadArea(this.cursorX, this.cursorY, (short) 60, (short) 25, this.direction);
		Rect active;
		if (this.position.page.dispatchAction(this.cursorX, this.cursorY, area.x, area.y, area.width, area.height, true, this.direction)
				&& (active = (Rect) this.position.page.activeEntry) != null) {
			// The cursor goes to the centre of the overlap between the look-ahead area and the
			// entry. For example, an area from 100 to 160 and an entry from 130 to 300 overlap at
			// 130 to 160, so x becomes 145.
			area.intersect(active.getX(), active.getY(), active.getWidth(), active.getHeight());
			this.cursorX = (short) (area.x + area.width / 2);
			this.cursorY = (short) (area.y + area.height / 2);
			return true;
		}
		return false;
	}

	private void updateSlideOffset(byte dir) {
		// The unit is a quarter of the distance from the scroll edge to the view centre. The
		// offset is distance / unit + 1: with a unit of 30 and the cursor 40 from the centre, it
		// is 2.
		short stepX = (short) ((this.position.getCenterX() - this.position.scrollX) / 4);
		short stepY = (short) ((this.position.getCenterY() - this.position.scrollY) / 4);
		short distanceX = (short) Math.abs(this.position.getCenterX() - this.cursorX);
		short distanceY = (short) Math.abs(this.position.getCenterY() - this.cursorY);
		this.slideAccumulator = 0;
		switch (dir) {
		case 0:
			this.slideAccumulator = (short) (distanceY / stepY + 1);
			if (this.cursorY >= this.position.getCenterY()) {
				return;
			}
			break;
		case 1:
			this.slideAccumulator = (short) (distanceY / stepY + 1);
			if (this.cursorY <= this.position.getCenterY()) {
				return;
			}
			break;
		case 2:
			this.slideAccumulator = (short) (distanceX / stepX + 1);
			if (this.cursorX >= this.position.getCenterX()) {
				return;
			}
			break;
		case 3:
			this.slideAccumulator = (short) (distanceX / stepX + 1);
			if (this.cursorX <= this.position.getCenterX()) {
				return;
			}
			break;
		default:
			return;
		}
		// The offset is negated when the cursor is already past the centre in the direction of
		// travel, so each step shrinks and the cursor drifts back toward the centre.
		this.slideAccumulator = (short) -this.slideAccumulator;
	}

	private void advanceCursor(byte step) {
		// With no active entry, the cursor moves with the slide plus the drift offset and is
		// clamped inside the view with a margin equal to the step.
		if (this.position.page.activeEntry == null) {
			switch (this.direction) {
			case 0:
				this.cursorY -= (short) (step + this.slideAccumulator);
				break;
			case 1:
				this.cursorY += (short) (step + this.slideAccumulator);
				break;
			case 2:
				this.cursorX -= (short) (step + this.slideAccumulator);
				break;
			case 3:
				this.cursorX += (short) (step + this.slideAccumulator);
				break;
			default:
				break;
			}
			this.clampCursor(false, (short) step);
			return;
		}
		// With an active entry, the cursor stays on it until the view, shifted by the step, no
		// longer contains the cursor. Then the entry is dropped and drifting starts.
		Bounds visible = this.position.getClipRect();
		switch (this.direction) {
		case 0:
			visible.y -= (short) step;
			break;
		case 1:
			visible.y += (short) step;
			break;
		case 2:
			visible.x -= (short) step;
			break;
		case 3:
			visible.x += (short) step;
			break;
		default:
			break;
		}
		if (!visible.contains(this.cursorX, this.cursorY) || visible.isEmpty()) {
			this.position.page.deselectEntry();
			this.clampCursor(false, (short) step);
			this.updateSlideOffset(this.direction);
		}
	}

	/**
	 * Clamps only the axis of the current direction, so direction 4 clamps nothing. The far bounds
	 * are 4 units in from the edge: for example, content 500 wide with margin 5 allows x from 5 to
	 * 491.
	 */
	private void clampCursor(boolean wholePage, short margin) {
		short minX = margin;
		short maxX = (short) (this.position.page.contentWidth - 4 - margin);
		short minY = margin;
		short maxY = (short) (this.position.page.contentHeight - 4 - margin);
		if (!wholePage) {
			Bounds visible = this.position.getClipRect();
			minX = (short) (visible.x + margin);
			maxX = (short) (visible.getRight() - 4 - margin);
			minY = (short) (visible.y + margin);
			maxY = (short) (visible.getBottom() - 4 - margin);
		}
		if (this.direction == 2 || this.direction == 3) {
			this.cursorX = this.cursorX < minX ? minX : (this.cursorX > maxX ? maxX : this.cursorX);
		}
		if (this.direction == 0 || this.direction == 1) {
			this.cursorY = this.cursorY < minY ? minY : (this.cursorY > maxY ? maxY : this.cursorY);
		}
	}

	// Whether the view (or the zoom rectangle) still has room in the given direction.
	private boolean canMove(byte dir) {
		boolean zoomed = this.position.getSkin().isZoomed();
		switch (dir) {
		case 0:
			// Unzoomed, the view extent is compared with the content; zoomed, the zoom rectangle
			// is. Any other direction counts as movable.
			return (!zoomed ? this.position.scrollY : this.cursorRect.y) != 0;
		case 1:
			return (!zoomed ? this.position.scrollY + this.position.toPage(this.position.getInnerHeight()) : this.cursorRect.getBottom()) < this.position.page.contentHeight;
		case 2:
			return (!zoomed ? this.position.scrollX : this.cursorRect.x) != 0;
		case 3:
			return (!zoomed ? this.position.scrollX + this.position.toPage(this.position.getInnerWidth()) : this.cursorRect.getRight()) < this.position.page.contentWidth;
		default:
			return true;
		}
	}

	/**
	 * Any previous blink timer is cancelled. The caret shows immediately when enabled and then
	 * toggles every 500 ms.
	 */
	public final void setTarget(boolean showCaret, Rect target) {
		this.selectedTarget = target;
		if (this.blinkTimer != null) {
			this.blinkTimer.cancel();
		}
		this.blinkTimer = null;
		if (showCaret) {
			this.blinkTimer = new Timer();
			this.blinkTimer.schedule(new CallbackTask(this, 102), 500L, 500L);
		}
		this.caretVisible = showCaret;
		GraphicsUtil.repaint();
	}

	public final void paint(Graphics graphics) {
		if (this.position != null && this.position.page != null && !this.isPause) {
			AppState state = AppState.getInstance();
			// When the page is narrower than the view, the zoom rectangle is shifted by half the
			// spare width. For example, 300 visible and 240 of content gives an offset of 30.
			int offset = Math.max(0, (this.position.toPage(this.position.getInnerWidth()) - this.position.page.contentWidth) / 2);
			int x = this.position.x + this.position.toScreen(-this.position.scrollX + (state.skin.isZoomed() ? this.cursorRect.x + offset : (int) this.cursorX));
			int y = this.position.y + this.position.toScreen(-this.position.scrollY + (state.skin.isZoomed() ? this.cursorRect.y : this.cursorY));
			if (this.selectedTarget != null && this.caretVisible) {
				Font font = state.getFont(0);
				Page.FormField item = (Page.FormField) this.selectedTarget;
				boolean tall = this.selectedTarget.getHeight() > 2 * font.getHeight();
				// In a field taller than two font lines, the caret is not drawn once the text is
				// wider than the field.
				if (tall && font.stringWidth(item.value) > item.getWidth()) {
					return;
				}
				int itemX = this.position.x + this.position.toScreen(-this.position.scrollX + this.selectedTarget.getX());
				int itemY = this.position.y + this.position.toScreen(-this.position.scrollY + this.selectedTarget.getY());
				int caretX = itemX + item.getTextWidth();
				int caretY = itemY + (tall ? 2 : 4);
				int caretHeight = tall ? font.getHeight() - 4 : this.selectedTarget.getHeight() - 8;
				// The caret is a black line with a grey line beside it, and the previous colour is
				// restored afterwards.
				int color = graphics.getColor();
				graphics.setColor(0);
				GraphicsUtil.drawLine(graphics, caretX, caretY, caretX, caretY + caretHeight);
				graphics.setColor(8421504);
				GraphicsUtil.drawLine(graphics, caretX + 1, caretY, caretX + 1, caretY + caretHeight);
				graphics.setColor(color);
			}
			Image cursor;
			// Unzoomed, the selection is drawn under the cursor image. The hand shows over an
			// active entry and the wait image shows while the network controller is busy, and the
			// image hotspot sits 4 pixels in from its corner.
			if (!state.skin.isZoomed()) {
				this.position.page.selection.paint(graphics);
				if (this.position.page.activeEntry != null) {
					cursor = this.handCursor;
				} else if (EvdeNix.instance().m_networkController.busy) {
					cursor = this.waitCursor;
				} else {
					cursor = this.arrowCursor;
				}
				GraphicsUtil.drawImage(graphics, cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), x - 4, y - 4);
			} else {
				// Zoomed, the rectangle outline is drawn with the zoom image centred in it.
				int width = this.position.toScreen(this.cursorRect.width);
				int height = this.position.toScreen(this.cursorRect.height);
				GraphicsUtil.drawRect(graphics, x, y, width, height);
				cursor = this.zoomCursor;
				GraphicsUtil.drawImage(graphics, cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), x - 4 + width / 2, y - 4 + height / 2);
			}
		}
	}

	// Moves the zoom rectangle within the view; false once it hits the view edge.
	private boolean moveZoomRect(short amount) {
		boolean inside = true;
		// Steps are made even by rounding down, with 1 raised to 2 first. For example, 7 moves 6
		// and 1 moves 2.
		if (amount == 1) {
			++amount;
		}
		short scrollX = this.position.scrollX;
		short scrollY = this.position.scrollY;
		int offset = Math.max(0, (this.position.toPage(this.position.getInnerWidth()) - this.position.page.contentWidth) / 2);
		int left = this.position.x + this.position.toScreen(-scrollX + this.cursorRect.x + offset) - 4;
		int top = this.position.y + this.position.toScreen(-scrollY + this.cursorRect.y) - 4;
		int width = this.position.toScreen(this.cursorRect.width) + 8;
		int height = this.position.toScreen(this.cursorRect.height) + 8;
		// The old rectangle area, padded by 4, is repainted before the move, and the new area
		// after it.
		GraphicsUtil.repaint(left, top, width, height);
		short step = (short) (amount - amount % 2);
		switch (this.direction) {
		case 0:
			this.cursorRect.y -= step;
			if (this.cursorRect.y <= scrollY) {
				this.cursorRect.y = scrollY;
				inside = false;
			}
			break;
		case 1: {
			// Downward and rightward moves stop at whichever comes first, the content edge or the
			// view edge.
			short limit = (short) Math.min(this.position.page.contentHeight, scrollY + this.position.toPage(this.position.getInnerHeight()));
			this.cursorRect.y += step;
			if (this.cursorRect.getBottom() > limit) {
				this.cursorRect.y = (short) (limit - this.cursorRect.height);
				inside = false;
			}
			break;
		}
		case 2:
			this.cursorRect.x -= step;
			if (this.cursorRect.x <= scrollX) {
				this.cursorRect.x = scrollX;
				inside = false;
			}
			break;
		case 3: {
			short limit = (short) Math.min(this.position.page.contentWidth, scrollX + this.position.toPage(this.position.getInnerWidth()));
			this.cursorRect.x += step;
			if (this.cursorRect.getRight() > limit) {
				this.cursorRect.x = (short) (limit - this.cursorRect.width);
				inside = false;
			}
			break;
		}
		default:
			break;
		}
		// The pointer follows the rectangle's corner, so leaving zoom keeps the position.
		this.cursorX = this.cursorRect.x;
		this.cursorY = this.cursorRect.y;
		GraphicsUtil.repaint(this.position.x + this.position.toScreen(-scrollX + this.cursorRect.x + offset) - 4,
				this.position.y + this.position.toScreen(-scrollY + this.cursorRect.y) - 4, width, height);
		return inside;
	}
}
