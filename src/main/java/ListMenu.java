/*
 * Shows a vertical list of labels on the shared static canvas, keeps a selection that skips
 * disabled entries, reads touch buttons and keys, and runs the action for the chosen row according
 * to the canvas state and, in state 1, the battleView sub-state. init or replaceItems load the
 * items and size the page. initScrollList then builds one touch button per visible row in
 * canvas.dialogItems, with ids 2 and up for item rows and 61 and 62 for the arrow rows. paint lays
 * out the rows and stores baseY and itemSpacing, and the next processInput call uses them to place
 * the buttons, so paint must run before the buttons get bounds. processInput moves the selection
 * and calls activateSelected, activateSecondary or runAction, which switch on the state and change
 * canvas, server and battleView fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {

	/**
	 * Shared by every ListMenu; it must be set before init runs, because init reads the screen
	 * size from it and writes its needsRepaint flag.
	 */
	static GameScreen canvas;

	/**
	 * Set by enableSmallLayout. With autoSize, paint then derives leftMargin from the header and
	 * cursor sprite heights and counts that margin once instead of twice when spreading the rows.
	 */
	public boolean useSmallLayout = false;

	/**
	 * True after init and false after setImages; decides whether rows are tinted with g.setColor
	 * or drawn by swapping between itemImages and selectedImages.
	 */
	private boolean useColors;
	private int lastSelectedIndex;

	private Vector items;
	private int itemCount;
	/**
	 * Index into items, not into the visible page; setItemDisabled sets it to -1 once every item
	 * is disabled.
	 */
	private int selectedIndex;

	/**
	 * Disabled items list Enabled items are with value 'false'.
	 */
	private boolean[] itemDisabled;

	/**
	 * Sprite fonts for normal and selected rows, used only while useColors is false.
	 */
	private Sprite[] itemImages;
	private Sprite[] selectedImages;

	/**
	 * Cleared when paint redraws the rows and returned by processInput, so the caller can tell
	 * whether the list changed this frame.
	 */
	boolean needsRepaint;

	/**
	 * Set only by setClip; while true, scrollable is computed as false and rows and buttons use
	 * the clip rectangle instead of the full screen width.
	 */
	private boolean hasClip;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public boolean centeredText = false;

	private int normalColor;
	private int selectedColor;

	/**
	 * When true each row is drawn as a centred label on a panel bar; when false as plain text
	 * anchored at leftTextAnchor.
	 */
	boolean showLabels;
	/**
	 * Makes paint recompute rowGap and itemY from the screen height on every redraw, overriding
	 * values set from outside.
	 */
	boolean autoSize;
	/**
	 * Vertical space between rows; 4 after init, replaced by paint when autoSize is on.
	 */
	byte rowGap;
	/**
	 * Top of the first row as paint uses it; package-visible so callers can place the list when
	 * autoSize is off.
	 */
	int itemY;
	int leftTextAnchor;
	int leftMargin;
	/**
	 * Distance from one row to the next: the panel bar height, or the font height for centred
	 * text, plus rowGap.
	 */
	private int rowHeight;
	/**
	 * Gates fillBackground; clearing it leaves whatever is behind the list on screen.
	 */
	boolean draw = true;
	/**
	 * Makes paint redraw the rows even when needsRepaint is false.
	 */
	boolean forceRedraw;

	/**
	 * Soft-key labels passed to drawSoftKeys; when both are null the soft keys are drawn blank.
	 */
	private String selectHint;
	private String rightHint;

	private int backgroundColor;
	/**
	 * False only when the constructor got a null vector and init has not run since.
	 */
	boolean initialized;

	/**
	 * Set by processInput while the up-arrow button is tapped or held and reset at the start of
	 * every processInput call; paint uses it to pick the pressed arrow frame and, together with
	 * scrolling, the highlighted bar.
	 */
	public boolean showUpArrow = false;

	/**
	 * Same as showUpArrow, for the down-arrow button.
	 */
	public boolean showDownArrow = false;

	/**
	 * True while a row is touched or after a key move; a change to it or to scrolling makes
	 * processInput ask for a repaint.
	 */
	public boolean tabMode = false;

	/**
	 * True while an arrow button is tapped or held; paint draws the highlighted arrow bar only
	 * while this is set.
	 */
	public boolean scrolling = false;

	/**
	 * Top of the first touch button, derived in paint from itemY, the text offset and half the row
	 * gap, and consumed by layoutButtons.
	 */
	public int baseY;

	/**
	 * Height and pitch of each touch button, copied from rowHeight when paint recomputes the
	 * layout.
	 */
	public int itemSpacing;

	/**
	 * Copy of rowGap taken at the same time as itemSpacing.
	 */
	public int itemGap;

	/**
	 * Set by paint after it recomputes button geometry; processInput then calls layoutButtons and
	 * clears it, so the buttons follow the newest layout.
	 */
	public boolean needsRedraw = true;

	/**
	 * Set by initScrollList so the next paint recomputes baseY and itemSpacing for the new button
	 * set.
	 */
	public boolean layoutDirty = true;

	/**
	 * True when the items don't fit in visibleItems rows and no clip is set; then the first and
	 * last rows become arrow rows.
	 */
	public boolean scrollable = false;

	/**
	 * Index of the first item shown below the up-arrow row; kept between 0 and itemCount minus the
	 * page size.
	 */
	public int scrollPos;

	/**
	 * Row count of the page, arrow rows included, taken from MapData by screen orientation.
	 */
	public int visibleItems;

	/**
	 * A null vector leaves the list uninitialized and doesn't touch canvas, so the object can
	 * exist before canvas is set; init must then be called later.
	 */
	public ListMenu(Vector vList) {
		if (vList == null) {
			initialized = false;
		} else {
			init(vList);
		}
	}

	/**
	 * Loads a new item vector and resets colours, selection, gap and scroll state; unlike
	 * replaceItems it also restores the default colours and returns to colour mode.
	 */
	public void init(Vector vList) {
		initialized = true;

		items = vList;
		itemCount = vList.size();

		selectedIndex = 0;
		backgroundColor = 0x28282F;
		normalColor = 0x000000;
		selectedColor = 0xB4B4FF;
		useColors = true;
		itemY = 0;
		showLabels = false;
		rowGap = 4;
		needsRepaint = true;
		// A fresh array means every item starts enabled.
		itemDisabled = new boolean[itemCount];
		notifyIndexChanged();
		canvas.needsRepaint = true;
		tabMode = false;
		scrolling = false;
		// Portrait screens use MapData.layoutW rows and landscape ones MapData.layoutH;
		// enableSmallLayout swaps in layoutX and layoutY.
		int vH = (canvas.screenHeight > canvas.screenWidth) ? MapData.layoutW
				: MapData.layoutH;
		visibleItems = vH;
		// Example: 10 items with 7 visible rows scroll, showing 5 items between the two arrow
		// rows.
		scrollable = (itemCount > visibleItems) && !hasClip;
		scrollPos = 0;
	}

	/**
	 * Rebuilds canvas.dialogItems with one button per drawn row, top to bottom. Example: 10 items
	 * and 7 visible rows give count 5, so the buttons are the up arrow (61), ids 2 to 6, then the
	 * down arrow (62), seven in all, matching the seven rows paint draws. Ids follow the row on
	 * the page, not the item index; processInput adds scrollPos to map them back.
	 */
	public void initScrollList() {
		canvas.dialogItems.clear();
		int count = (itemCount > visibleItems) && !hasClip ? (visibleItems - 2)
				: itemCount;
		if (count < itemCount) {
			Button upIcon = new Button();
			upIcon.actionId = 61;
			upIcon.kind = 61;
			canvas.dialogItems.addItem(upIcon);
		}
		for (int i = 0; i < count; i++) {
			Button b = new Button();
			b.actionId = (byte) (2 + i);
			b.kind = (byte) (2 + i);
			canvas.dialogItems.addItem(b);
		}
		if (count < itemCount) {
			Button downIcon = new Button();
			downIcon.actionId = 62;
			downIcon.kind = 62;
			canvas.dialogItems.addItem(downIcon);
		}
		// The new buttons have no bounds yet; this makes the next paint recompute geometry so
		// processInput can place them.
		layoutDirty = true;
		tabMode = false;
		scrolling = false;
	}

	/**
	 * Gives button i the rectangle of row i: baseY plus i times itemSpacing plus one extra pixel
	 * per row. Example: baseY 20 and itemSpacing 30 put button 2 at y 82. The count is the one
	 * initScrollList used, so itemAt(i) stays in range.
	 */
	public void layoutButtons() {
		int count = (itemCount > visibleItems) && !hasClip ? visibleItems
				: itemCount;
		for (int i = 0; i < count; i++) {
			int y = baseY + itemSpacing * i + i;
			Button b = canvas.dialogItems.itemAt(i);
			b.setBounds(hasClip ? clipX : 0, y, hasClip ? clipWidth
					: canvas.screenWidth, itemSpacing);
		}
	}

	public void paint(Graphics g) {
		// A full-redraw request from the canvas forces the rows to be drawn even if nothing in the
		// list changed.
		if (((GameCanvas2) canvas).needsFullRedraw()) {
			needsRepaint = true;
		}
		// Rows are skipped while the canvas is suspended, but the soft-key code below still runs.
		if ((needsRepaint || forceRedraw) && !canvas.suspended) {
			needsRepaint = false;
			// Font 4 is selected here only to measure fontHeight; font 1 is chosen later for
			// drawing.
			if (useColors) {
				((GameCanvas2) canvas).selectFont(4);
			} else {
				((GameCanvas2) canvas).selectSpriteFont(itemImages);
			}
			int fontHeight = ((GameCanvas2) canvas).getFontHeight();
			int visibleCount = scrollable ? visibleItems : itemCount;
			if (scrollable) {
				int pageSize = scrollable ? visibleCount - 2 : visibleCount;
				// Pulls the page down when the selection has gone past its last item row, clamped
				// so the page never runs past the end. Example: 10 items and 7 rows give pageSize
				// 5; with scrollPos 0 and selection 7, scrollPos becomes 7 and is clamped to 5,
				// showing items 5 to 9. A selection above scrollPos is not handled here.
				if (selectedIndex >= scrollPos + pageSize) {
					scrollPos = selectedIndex;
					if (scrollPos > itemCount - pageSize) {
						scrollPos = itemCount - pageSize;
					}
					// The rows were laid out for the old scrollPos, so another pass is requested.
					needsRepaint = true;
					if ((canvas.getState() == 1)
							&& (canvas.battleView != null)) {
						canvas.battleView.redrawRequested = true;
					}
				}
			}

			if (autoSize) {
				if (useSmallLayout) {
					leftMargin = canvas.headerHeight
							+ canvas.resources.cursorSprites[0].height + 3;
				}
				// rowGap never exceeds the panel bar height; it starts there and is lowered when
				// the screen is too short.
				byte mGap = (byte) canvas.resources.panelRightSprite.height;
				if (mGap > 0) {
					int h = (useSmallLayout ? leftMargin : leftMargin << 1);
					int gap;
					// Space per row after the margins, minus what the row content needs. Example:
					// height 320, leftMargin 40 (h 80), 6 rows and a 24-pixel bar give 240 / 6 -
					// 24 = 16, so rowGap becomes 16; a negative result becomes 0.
					if (!centeredText) {
						gap = ((canvas.screenHeight - h) / visibleCount - canvas.resources.panelRightSprite.height);
					} else {
						gap = ((canvas.screenHeight - h) / visibleCount - fontHeight);
					}
					if (gap < mGap) {
						if (gap < 0) {
							mGap = 0;
						} else {
							mGap = (byte) gap;
						}
					}
				}
				rowGap = mGap;
			}
			if (!centeredText) {
				rowHeight = canvas.resources.panelRightSprite.height
						+ rowGap;
			} else {
				rowHeight = fontHeight + rowGap;
			}

			// Centres the block of rows in the space below leftMargin. Continuing the example,
			// rowHeight 40 makes the block 6 * 40 - 16 = 224 high, extra is 320 - 40 - 224 = 56,
			// and itemY is 40 + 28 = 68.
			if (autoSize) {
				if (!centeredText) {
					itemY = leftMargin;
					int extra = canvas.screenHeight - leftMargin
							- (visibleCount * rowHeight - rowGap);
					itemY += (extra >> 1);
				} else {
					// Centred text splits the remaining height evenly above and below, then drops
					// by one gap.
					itemY = (canvas.screenHeight - visibleCount * rowHeight)
							/ 2 + rowGap;
				}
			}
			int itemY = this.itemY;

			if (hasClip) {
				((GameCanvas2) canvas).clipTo(g, clipX, clipY, clipWidth,
						clipHeight);
			}

			int textX = leftTextAnchor;

			// The background is filled only when a battleView exists, the state is not 1 and the
			// battleView does not already cover the screen; otherwise the list draws over what is
			// there.
			if ((canvas.battleView != null)
					&& (canvas.getState() != 1)
					&& !canvas.battleView.coversScreen()) {
				fillBackground(g);
			}

			if (useColors) {
				((GameCanvas2) canvas).selectFont(1);
			} else {
				((GameCanvas2) canvas).selectSpriteFont(itemImages);
			}
			// Button geometry is recomputed only after a layout change or initScrollList.
			// txtOffset is half the difference between the row content height and the drawing
			// font's height; lifting baseY by it and half a gap centres each touch rectangle on
			// its label.
			if (canvas.gameState.layoutChanged || (layoutDirty)) {
				int txtOffset = ((centeredText ? fontHeight
						: canvas.resources.panelRightSprite.height) - ((GameCanvas2) canvas)
						.getFontHeight()) >> 1;
				baseY = itemY - txtOffset - (rowGap >> 1);
				itemSpacing = rowHeight;
				itemGap = rowGap;
				needsRedraw = true;
				layoutDirty = false;
			}

			// i walks the items and j the rows; they differ by scrollPos and by the up-arrow row.
			int scrollStart = scrollable ? scrollPos : 0;
			int pageSize = scrollable ? visibleCount - 2 : visibleCount;
			int i = scrollStart;
			for (int j = 0; j < visibleCount; j++) {
				// when scrollable, the first and last rows hold the scroll arrows
				boolean isArrow = (!scrollable) || (j != 0) && (j != visibleCount - 1) ? false
						: true;

				// Text sits 2 pixels into the row for centred text and 3 otherwise.
				int tDiff = centeredText ? 2 : (centeredText ? 0 : 3);
				int ty = itemY + rowHeight * j + tDiff;

				// Arrow rows never get the selected colour, even though i still holds an item
				// index there.
				if ((i == selectedIndex) && (!isArrow)) {
					if (useColors) {
						g.setColor(selectedColor);
					} else {
						((GameCanvas2) canvas).selectSpriteFont(selectedImages);
					}
				} else {
					if (useColors) {
						g.setColor(normalColor);
					} else {
						((GameCanvas2) canvas).selectSpriteFont(itemImages);
					}
				}

				if (showLabels) {
					String s = "";
					// Arrow rows have no item, so a fixed two-character placeholder gives the bar
					// a width.
					s = isArrow ? "AA" : items.elementAt(i).toString();
					if (!centeredText) {
						s = s.toUpperCase();
					}
					// Bar width is the wider of the text and the bar sprite, plus four end-cap
					// widths. Example: text 60 wide, sprite 40 and cap 5 give 80.
					int bgWidth = Math.max(
							((GameCanvas2) canvas).getTextWidth(s),
							canvas.resources.panelRightSprite.width)
							+ (canvas.resources.panelLeftSprite.width << 2);
					int bgX;
					// Centres the bar vertically on the text line, one pixel lower.
					int bgY = ty
							- ((canvas.resources.panelRightSprite.height - ((GameCanvas2) canvas)
									.getFontHeight()) >> 1) + 1;

					// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the label is centred on the
					// clip rectangle's middle.
					if (hasClip) {
						bgX = clipX + (clipWidth >> 1)
								- (((GameCanvas2) canvas).getTextWidth(s) >> 1)
								- (canvas.resources.panelLeftSprite.width << 1)
								- 1;
						((GameCanvas2) canvas).drawText(g, s, clipX
								+ (clipWidth >> 1), ty, 17);
					} else {
						// bgX starts half the text width plus two caps left of the screen centre.
						bgX = (canvas.screenWidth >> 1)
								- (((GameCanvas2) canvas).getTextWidth(s) >> 1)
								- (canvas.resources.panelLeftSprite.width << 1)
								- 1;
						if (!centeredText) {
							// plainItem is a normal row that is not the enabled selection;
							// plainArrow is an arrow row not being pressed, meaning not scrolling,
							// or for each end either not its row, nothing to scroll to, or its
							// pressed flag off. Both get the plain bar; the selected item and a
							// pressed arrow get the highlighted sprites.
							boolean plainItem = (!isArrow)
									&& ((i != selectedIndex) || itemDisabled[i]);
							boolean plainArrow = (isArrow)
									&& ((!scrolling)
											|| (((j != 0)
													|| (scrollPos <= 0)
													|| !showUpArrow) && ((j != visibleCount - 1)
													|| (scrollPos >= itemCount - pageSize) || !showDownArrow)));
							if (plainItem || plainArrow) {
								// A plain arrow bar is drawn only when the page can move that way,
								// so the end rows stay empty at the top or bottom of the list.
								if (!isArrow
										|| ((j == 0) && (scrollPos > 0))
										|| ((scrollPos < itemCount - pageSize) && (j == visibleCount - 1))) {
									ScreenRenderer.paintHorizontalBar(g,
											canvas.resources.panelLeftSprite,
											canvas.resources.panelRightSprite,
											canvas.resources.panelTopSprite, bgX,
											bgY, bgWidth,
											canvas.resources.panelLeftSprite.width - 1);
								}
							} else {
								ScreenRenderer.paintHorizontalBar(
										g,
										canvas.resources.panelBottomSprite,
										canvas.resources.panelCornerSprite,
										canvas.resources.panelFillSprite, bgX,
										bgY, bgWidth,
										canvas.resources.panelLeftSprite.width - 1);
							}
						}
						// Arrows sit at the screen's horizontal centre and the bar's vertical
						// middle, using the pressed frame while their flag is set; an arrow row
						// with nowhere to scroll shows no arrow.
						if (isArrow) {
							if ((scrollPos > 0) && (j == 0)) {
								((GameCanvas2) canvas)
										.drawFrame(g,
												canvas.resources.imageSprites,
												(showUpArrow ? canvas.resources.upArrowPressedFrame
														: canvas.resources.upArrowFrame),
												canvas.screenWidth >> 1, bgY
														+ (canvas.resources.panelRightSprite.height >> 1),
												0);
							}
							if ((scrollPos < itemCount - pageSize)
									&& (j == visibleCount - 1)) {
								((GameCanvas2) canvas)
										.drawFrame(g,
												canvas.resources.imageSprites,
												(showDownArrow ? canvas.resources.downArrowPressedFrame
														: canvas.resources.downArrowFrame),
												canvas.screenWidth >> 1, bgY
														+ (canvas.resources.panelRightSprite.height >> 1),
												0);
							}
						} else {
							((GameCanvas2) canvas).drawText(g, s,
									canvas.screenWidth / 2, ty, 17);
						}
					}
					// Disabled items get a shade over their bar, inset 3 pixels on each side.
					if ((itemDisabled[i]) && (!isArrow)) {
						g.setColor(0);
						((GameCanvas2) canvas).fillShade(g, bgX + 3,
								bgY + 3, bgWidth - 6,
								canvas.resources.panelRightSprite.height - 6,
								100);
					}
				} else {
					((GameCanvas2) canvas).drawText(g, items.elementAt(i)
							.toString(), textX, ty, 20);
				}
				// Arrow rows don't use up an item, and the index stops at the last item so
				// elementAt stays in range when the page has more rows than items remain.
				if (!isArrow && (i < itemCount - 1)) {
					i++;
				}
			}
			// Leaves the normal colour or font selected for whatever draws next.
			if (useColors) {
				g.setColor(normalColor);
			} else {
				((GameCanvas2) canvas).selectSpriteFont(itemImages);
			}
		}

		// Soft keys are drawn on every call, whether or not the rows were redrawn; with a
		// battleView the hints show only when it doesn't cover the screen, and the method ends
		// there.
		if (canvas.battleView != null) {
			if (!canvas.battleView.coversScreen()) {
				canvas.drawSoftKeys(g, selectHint, rightHint, false);
			}
			return;
		}
		if (canvas.suspended) {
			return;
		}
		// State 3, or both hints null, gives blank soft keys.
		if (((selectHint == null) && (rightHint == null))
				|| (canvas.getState() == 3)) {
			canvas.drawSoftKeys(g, null, null, false);
		} else {
			canvas.drawSoftKeys(g, selectHint, rightHint, false);
		}
	}

	/**
	 * Clears the whole screen with backgroundColor unless draw is false.
	 */
	private void fillBackground(Graphics g) {
		if (draw) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
		}
	}

	/**
	 * Runs once per input frame: refreshes scroll state, places buttons if paint has new geometry,
	 * handles row and arrow touches, then the up and down keys, fire, left and right, and the soft
	 * keys. Returns needsRepaint so the caller knows to repaint.
	 */
	public boolean processInput() {
		lastSelectedIndex = selectedIndex;
		// Recomputed here because setClip and enableSmallLayout change its inputs without updating
		// it.
		scrollable = (itemCount > visibleItems) && !hasClip;
		int visibleCount = scrollable ? visibleItems : itemCount;
		int scrollStart = scrollable ? scrollPos : 0;
		// Despite its name this is the number of item rows on the page, used as the row-loop
		// bound.
		int scrollEnd = scrollable ? visibleCount - 2 : visibleCount;
		// Buttons are placed only after paint has computed baseY and itemSpacing and set
		// needsRedraw.
		if ((needsRedraw) && (!canvas.dialogItems.isEmpty())) {
			layoutButtons();
			needsRedraw = false;
		}

		// Saved so a change in either mode can force a repaint at the end.
		boolean oldTabMode = tabMode;
		boolean oldScrolling = scrolling;
		showUpArrow = false;
		showDownArrow = false;
		int oldIdx = selectedIndex;
		// Row j's button id is 2 + j and its item is scrollStart + j. Example: scrollPos 3 and a
		// tap on button 4 (j 2) select and activate item 5. A tap activates, a held touch only
		// moves the selection; disabled items and drags are ignored, and the first hit ends the
		// loop.
		for (int i = scrollStart, j = 0; j < scrollEnd; i++, j++) {
			if (!canvas.controller.isInputLocked()) {
				if ((canvas.touch.wasTapped((byte) (2 + j)))
						&& (!canvas.gameState.dragging) && (!itemDisabled[i])) {
					selectedIndex = i;
					tabMode = true;
					scrolling = false;
					activateSelected();
					break;
				}
				if ((canvas.touch.isTouched((byte) (2 + j)))
						&& (!canvas.gameState.dragging) && (!itemDisabled[i])) {
					selectedIndex = i;
					tabMode = true;
					scrolling = false;
					notifyIndexChanged();
					if (oldIdx != selectedIndex) {
						needsRepaint = true;
					}
					break;
				}
				// A release with no hit on the rows checked so far turns both modes off.
				if (canvas.touch.isReleased()) {
					tabMode = false;
					scrolling = false;
				}
			} else {
				tabMode = false;
			}
		}
		if (scrollable) {
			if (!canvas.controller.isInputLocked()) {
				boolean scrollAction = false;
				// The up arrow works only when items lie above the page. A tap moves the selection
				// up and the page one row; a held touch only shows the arrow pressed.
				if (scrollPos > 0) {
					if ((canvas.touch.wasTapped((byte) 61))
							&& (!canvas.gameState.dragging)) {
						moveUp();
						scrollPos -= 1;
						scrolling = true;
						tabMode = false;
						scrollAction = true;
						// In state 1 with a battleView, the battleView and the list are repainted;
						// otherwise the whole canvas is.
						if ((canvas.battleView != null)
								&& (canvas.getState() == 1)) {
							canvas.battleView.redrawRequested = true;
							needsRepaint = true;
						} else {
							canvas.needsRepaint = true;
						}
						showUpArrow = true;
					} else if ((canvas.touch
							.isTouched((byte) 61))
							&& (!canvas.gameState.dragging)) {
						scrolling = true;
						tabMode = false;
						scrollAction = true;
						showUpArrow = true;
					}
				}
				// The down arrow works only while items lie below the page, that is while
				// scrollPos plus the page size is below itemCount.
				if (scrollPos + scrollEnd < itemCount) {
					if ((canvas.touch.wasTapped((byte) 62))
							&& (!canvas.gameState.dragging)) {
						moveDown();
						scrollPos += 1;
						scrolling = true;
						tabMode = false;
						scrollAction = true;
						if ((canvas.battleView != null)
								&& (canvas.getState() == 1)) {
							canvas.battleView.redrawRequested = true;
							needsRepaint = true;
						} else {
							canvas.needsRepaint = true;
						}
						showDownArrow = true;
					} else if ((canvas.touch
							.isTouched((byte) 62))
							&& (!canvas.gameState.dragging)) {
						scrolling = true;
						tabMode = false;
						scrollAction = true;
						showDownArrow = true;
					}
				}
				// No arrow was hit, so the arrows stop showing as pressed.
				if (!scrollAction) {
					scrolling = false;
				}
			} else {
				scrolling = false;
			}
		}
		if ((oldTabMode != tabMode) || (oldScrolling != scrolling)) {
			needsRepaint = true;
		}

		// Down moves the selection unless a battleView in state 1 is in sub-state 1 and key 24 is
		// mapped; then the key is left to the mapping.
		if ((canvas.isDownPressed())
				&& (((canvas.battleView == null)
						|| (canvas.getState() != 1) || (canvas.battleView
						.getSubState() != 1)) || (!((GameCanvas2) canvas)
						.isKeyMapped((byte) 24)))) {
			moveDown();
			tabMode = true;
			// The page moves one row on every down press while items remain below, wherever the
			// selection sits on the page; paint pulls it further if the selection ran past the
			// page.
			if ((scrollable)
					&& (scrollPos + scrollEnd < itemCount)) {
				scrollPos += 1;
				if ((canvas.battleView != null)
						&& (canvas.getState() == 1)) {
					canvas.battleView.redrawRequested = true;
				} else {
					canvas.needsRepaint = true;
				}
			}
			needsRepaint = true;
		}

		// Mirror of the down handling, gated on key 18 instead.
		if ((canvas.isUpPressed())
				&& (((canvas.battleView == null)
						|| (canvas.getState() != 1) || (canvas.battleView
						.getSubState() != 1)) || (!((GameCanvas2) canvas)
						.isKeyMapped((byte) 18)))) {
			moveUp();
			tabMode = true;
			if ((scrollable) && (scrollPos > 0)) {
				scrollPos -= 1;
				if ((canvas.battleView != null)
						&& (canvas.getState() == 1)) {
					canvas.battleView.redrawRequested = true;
				} else {
					canvas.needsRepaint = true;
				}
			}
			needsRepaint = true;
		}
		// Fire activates the selected item. Left or right, when not mapped, run the secondary action.
		if (canvas.isFirePressed()) {
			activateSelected();
		} else if (((canvas.isLeftPressed())
				&& (!((GameCanvas2) canvas)
						.isKeyMapped((byte) 20)))
				|| ((canvas.isRightPressed())
						&& (!((GameCanvas2) canvas)
								.isKeyMapped((byte) 22)))) {
			activateSecondary();
		}

		// The left soft key acts like fire.
		if (canvas.checkLeftKey()) {
			activateSelected();
		}

		// The right soft key and back both run runAction, which goes back for the current state.
		if ((canvas.checkRightKey()) || (canvas.backPressed())) {
			runAction();
			needsRepaint = true;
		}

		return needsRepaint;
	}

	private void moveDown() {
		// With no enabled item the search below could never stop, so the selection is left as it
		// is.
		if (allItemsDisabled()) {
			return;
		}

		boolean moveDownEnabled = false;
		int prevSelectedIndex = selectedIndex;
		// Skips disabled items. It wraps to the first item only when the list does not scroll, and
		// at a disabled last item of a scrolling list it returns to the old selection, or searches
		// upward when that selection is disabled too.
		while ((selectedIndex < itemCount) && (!moveDownEnabled)) {
			// Example in a list that doesn't scroll, with items 0 to 3 and item 2 disabled: from 1
			// the loop visits 2 and stops at 3; from 3 it wraps to 0. In a scrolling list an
			// enabled last item stays selected, so down does nothing there.
			if (selectedIndex == itemCount - 1) {
				if (!scrollable) {
					selectedIndex = 0;
				} else if (itemDisabled[selectedIndex]) {
					selectedIndex = prevSelectedIndex;
					if (itemDisabled[selectedIndex]) {
						moveUp();
					}
					return;
				}
			} else {
				selectedIndex += 1;
			}

			if (!moveDownEnabled) {
				moveDownEnabled = !itemDisabled[selectedIndex];
			}
		}
		// Called whenever the loop ends, even if the index came back to where it started.
		notifyIndexChanged();
	}

	/**
	 * Mirror of moveDown upward: wraps to the last item only when the list doesn't scroll. In a
	 * scrolling list it stays on item 0 when that is enabled and falls back to the old selection,
	 * without notifying, when it isn't; the all-disabled check keeps the loop finite.
	 */
	private void moveUp() {
		if (allItemsDisabled()) {
			return;
		}

		boolean moveUpEnabled = false;
		int prevSelectedIndex = selectedIndex;
		while ((selectedIndex >= 0) && (!moveUpEnabled)) {
			if (selectedIndex == 0) {
				if (!scrollable) {
					selectedIndex = itemCount - 1;
				} else if (itemDisabled[selectedIndex]) {
					selectedIndex = prevSelectedIndex;
					return;
				}
			} else {
				selectedIndex -= 1;
			}

			if (!moveUpEnabled) {
				moveUpEnabled = !itemDisabled[selectedIndex];
			}
		}
		notifyIndexChanged();
	}

	/**
	 * Colours apply only while useColors is true, and init resets them to its defaults.
	 */
	public void setColors(int bgColor, int color, int selectedColor) {
		backgroundColor = bgColor;
		normalColor = color;
		this.selectedColor = selectedColor;
	}

	public void setHints(String selectHint, String rightHint) {
		this.selectHint = selectHint;
		this.rightHint = rightHint;
	}

	/**
	 * Switches paint from colour tinting to swapping sprite fonts; init switches back.
	 */
	public void setImages(Sprite[] images, Sprite[] selectedImages) {
		itemImages = images;
		this.selectedImages = selectedImages;
		useColors = false;
	}

	/**
	 * Returns at once for an empty list or a state other than 1; in state 1 it reads battleView's
	 * sub-state, so battleView must be set there.
	 */
	public void notifyIndexChanged() {
		if (itemCount <= 0) {
			return;
		}
		if (canvas.getState() != 1) {
			return;
		}
		switch (canvas.battleView.getSubState()) {
		}
	}

	/**
	 * Runs the selected row's action by canvas state and, in state 1, by battleView sub-state; an
	 * empty list or an unlisted state does nothing.
	 */
	public void activateSelected() {
		if (itemCount <= 0) {
			return;
		}

		switch (canvas.getState()) {
		case 11:
			handleLevelMenu();
			break;

		case 19:
			handleDifficultyMenu();
			break;

		case 23:
		case 54:
		case 73:
			handleSlotMenu(true);
			break;

		case 12:
			handleSettingsMenu();
			break;

		case 16:
			handleStartMenu();
			break;

		case 36:
			handleSoundMenu();
			break;

		case 1:
			switch (canvas.battleView.getSubState()) {
			case 1:
				selectItem();
				break;

			case 2:
				handleSubmenuDispatch();
				break;

			case 5:
				handleInGameMenu();
				break;

			case 6:
				handleSpeedMenu();
				break;

			case 10:
				handleCharacterMenu();
				break;

			case 3:
				handleGameMenu();
			}

			break;

		case 4:
			handleSaveMenu();
			break;

		case 71:
			handleHelpMenu();
			break;

		case 81:
			handleExitMenu();
			break;

		case 41:
			handleOptionsMenu();
			break;

		case 66:
			handleConfirmMenu();
			break;

		case 42:
			handleModeMenu();
			break;

		case 58:
			handleTeamMenu();
			break;

		case 22:
		case 24:
			// The selected row of canvas.layout decides whether the slot menu acts on a record
			// already in ScreenRenderer.markedRecords, which in handleSlotMenu's row 2 picks
			// removing over adding. That vector must hold UserAccount objects.
			UserAccount selectedRecord = (UserAccount) canvas.layout.rowItems
					.elementAt(canvas.getSelectedIndex());
			if (ScreenRenderer.markedRecords.contains(selectedRecord)) {
				handleSlotMenu(true);
			} else {
				handleSlotMenu(false);
			}
			break;
		}
	}

	/**
	 * Only state 1 with sub-state 1 has a secondary action; the left and right keys reach it.
	 */
	public void activateSecondary() {
		if (itemCount <= 0) {
			return;
		}
		switch (canvas.getState()) {
		case 1:
			switch (canvas.battleView.getSubState()) {
			case 1:
				selectOrToggle();
			}

			break;
		}
	}

	/**
	 * Back action: most states go to a parent state and store the same row in menuReturnIndex and
	 * menuCursor so that menu opens on the entry that led here; some states instead close the
	 * popup, open a confirm or change the battleView sub-state.
	 */
	public void runAction() {
		switch (canvas.getState()) {
		case 42:
			// During initialSetup back is ignored, so setup can only finish through
			// handleModeMenu.
			if (canvas.initialSetup) {
				break;
			}
			canvas.changeState((byte) 36);
			canvas.menuReturnIndex = 3;
			canvas.menuCursor = 3;
			break;

		case 12:
			canvas.changeState((byte) 4);
			canvas.menuReturnIndex = 4;
			canvas.menuCursor = 4;
			break;

		case 16:
			canvas.changeState((byte) 41);
			canvas.menuReturnIndex = 0;
			canvas.menuCursor = 0;
			break;

		case 31:
			canvas.changeState((byte) 4);
			canvas.menuReturnIndex = 2;
			canvas.menuCursor = 2;
			break;

		case 11:
			canvas.changeState((byte) 4);
			canvas.menuReturnIndex = 5;
			canvas.menuCursor = 5;
			break;

		case 36:
			canvas.changeState((byte) 41);
			canvas.menuReturnIndex = 1;
			canvas.menuCursor = 1;
			break;

		case 41:
			canvas.changeState((byte) 37);
			canvas.showConfirm(
					(byte) 75,
					canvas.texts.get(170),
					canvas.texts.get(114),
					canvas.texts.get(159),
					canvas.texts.get(160),
					(byte) 1);
			break;

		case 66:
			canvas.changeState((byte) 16);
			canvas.menuReturnIndex = 1;
			canvas.menuCursor = 1;
			break;

		case 81:
			canvas.changeState((byte) 16);
			canvas.menuReturnIndex = 0;
			canvas.menuCursor = 0;
			break;

		case 58:
			canvas.changeState((byte) 41);
			canvas.menuReturnIndex = 2;
			canvas.menuCursor = 2;
			break;

		case 71:
			canvas.setPopup(null);
			canvas.changeState((byte) 68);
			break;

		case 4:
			canvas.changeState((byte) 39);
			canvas.setPopup(null);
			break;

		case 1:
			switch (canvas.battleView.getSubState()) {
			case 3:
				canvas.battleView.setSubState((byte) 2);
				// The page shown after sub-state 3 depends on gameMode: 1 for mode 0, 2 otherwise.
				if (canvas.gameMode == 0) {
					canvas.battleView.setPage(1);
				} else {
					canvas.battleView.setPage(2);
				}

				break;

			case 5:
				canvas.battleView.setSubState((byte) 2);
				canvas.battleView.setPage(1);
				break;

			case 10:
				// Puts the cursor back on the formation row of the rebuilt options list. That row
				// moves down one place when vibration is supported and one more when gameMode is
				// 1, matching handleGameMenu.
				showTeam();
				if (canvas.gameMode == 1) {
					if (canvas.supportsExtras) {
						selectedIndex = 4;
						return;
					}
					selectedIndex = 3;
					return;
				}
				if (canvas.supportsExtras) {
					selectedIndex = 3;
					return;
				}
				selectedIndex = 2;
				return;

			case 1:
				// Sub-state 1 can be left only when logic.cancelable is set; leaving clears the
				// chosen action with -1 and refreshes the action list.
				if (canvas.battleView.logic.cancelable) {
					canvas.battleView.setSubState((byte) 0);
					canvas.battleView.match.selectAction((byte) -1);
					canvas.battleView.match.refreshActions();
				}
				break;

			case 2:
				canvas.battleView.setSubState((byte) 0);
				break;

			case 6:
				// Back from the speed list rebuilds the options and puts the cursor on the speed
				// row, 3 with supportsExtras and 2 without, the rows from which handleGameMenu
				// opens sub-state 6 when gameMode is 1.
				replaceItems(canvas.buildOptionsItems(true));
				canvas.battleView.setSubState((byte) 3);
				initScrollList();
				needsRepaint = true;
				if (canvas.supportsExtras)
					selectedIndex = 3;
				else {
					selectedIndex = 2;
				}
			}

			break;

		case 19:
		case 22:
		case 23:
		case 24:
		case 54:
		case 73:
			// These states only close the popup and keep the current state.
			canvas.setPopup(null);
			break;
		}
	}

	public void handleOptionsMenu() {
		int index = selectedIndex;
		// With fewer than six items the first entry is absent, so each row maps to the case one
		// higher. Example: with five items row 0 runs case 1 and changes to state 16.
		if (itemCount < 6) {
			index++;
		}
		switch (index) {
		case 0:
			canvas.controller.openMainScreen();
			canvas.lastMenuIndex = -1;
			canvas.pendingCursor = -1;
			break;

		case 1:
			canvas.changeState((byte) 16);
			canvas.menuReturnIndex = -1;
			canvas.menuCursor = -1;
			break;

		case 2:
			canvas.changeState((byte) 36);
			break;

		case 3:
			canvas.changeState((byte) 58);
			break;

		case 4:
			canvas.changeState((byte) 40);
			break;

		case 5:
			canvas.changeState((byte) 37);
			canvas.showConfirm(
					(byte) 75,
					canvas.texts.get(170),
					canvas.texts.get(114),
					canvas.texts.get(159),
					canvas.texts.get(160),
					(byte) 1);
		}
	}

	public void handleExitMenu() {
		// Rows 0 to 2 become both selectedLevel and savedLevel; other rows keep the old level.
		// levelFlow, set by handleStartMenu before it changes to state 81, then picks the next
		// step.
		switch (selectedIndex) {
		case 0:
			canvas.selectedLevel = 0;
			canvas.savedLevel = canvas.selectedLevel;
			break;

		case 1:
			canvas.selectedLevel = 1;
			canvas.savedLevel = canvas.selectedLevel;
			break;

		case 2:
			canvas.selectedLevel = 2;
			canvas.savedLevel = canvas.selectedLevel;
		}

		switch (canvas.levelFlow) {
		case 0:
		case 2:
			canvas.gameMode = 0;
			canvas.continuing = false;
			canvas.controller.resetSession();

			// With no saves the controller transition runs at once; otherwise a progress popup is
			// shown and the state changes to 67.
			if (MapData.getSaveCount() == 0) {
				canvas.controller.setTransition(
						(byte) 0,
						true,
						true);
			} else {
				canvas.showProgress(
						(byte) 56,
						canvas.texts.get(340),
						canvas.texts.get(110),
						null,
						null,
						(byte) 2,
						false);

				canvas.setPopup(null);

				canvas.changeState((byte) 67);
			}

			break;

		case 1:
			canvas.changeState((byte) 45);
		}
	}

	public void handleConfirmMenu() {
		int index = selectedIndex;
		// With a single item only the second action is offered, so row 0 is shifted to case 1.
		if (itemCount < 2) {
			index++;
		}
		switch (index) {
		case 0:
			canvas.previousState = -1;

			canvas.controller.setTransition(
					(byte) -1,
					false,
					true);
			break;

		case 1:
			canvas.showConfirm(
					(byte) 79,
					canvas.texts.get(642),
					canvas.texts.get(163),
					canvas.texts.get(159),
					canvas.texts.get(160),
					(byte) 1);
		}
	}

	public void handleSaveMenu() {
		int index = selectedIndex;
		// Rows 2 and 3 store the row in lastMenuIndex and pendingCursor so the cursor can be
		// restored there.
		switch (index) {
		case 6:
			canvas.server.requestLogout();
			break;

		case 5:
			canvas.changeState((byte) 11);
			break;

		case 4:
			canvas.changeState((byte) 12);
			break;

		case 3:
			canvas.controller.pendingData = null;
			// previousState is captured before changeState so controller.returnState points back
			// to this state.
			canvas.previousState = canvas.getState();

			canvas.controller.returnState = canvas.previousState;

			canvas.showProgress(
					(byte) 56,
					canvas.texts.get(340),
					canvas.texts.get(110),
					null,
					null,
					(byte) 2,
					false);

			canvas.changeState((byte) 33);

			canvas.lastMenuIndex = index;
			canvas.pendingCursor = index;

			break;

		case 2:
			canvas.setBusyState(0);
			canvas.server.requestRankings();

			canvas.lastMenuIndex = index;
			canvas.pendingCursor = index;

			break;

		case 1:
			GameCanvas.resetStatics();

			canvas.showConfirm(
					(byte) 66,
					canvas.texts.get(653),
					canvas.texts.get(163),
					canvas.texts.get(159),
					canvas.texts.get(160),
					(byte) 1);
			break;

		case 0:
			canvas.server.requestGameList();
		}
	}

	public void handleStartMenu() {
		int index = selectedIndex;
		// With fewer than five items the first entry is absent, so rows shift up one case as in
		// handleOptionsMenu.
		if (itemCount < 5) {
			index++;
		}
		switch (index) {
		case 0:
			canvas.gameMode = 0;

			canvas.controller.initialize();
			canvas.starting = true;
			break;

		case 1:
			// Row 1 needs a non-empty loginName; without one a confirm is shown instead of
			// changing state.
			if ((canvas.loginName != null)
					&& (canvas.loginName.length() > 0)) {
				canvas.gameMode = 1;

				canvas.changeState((byte) 2);

				canvas.loggedIn = false;
			} else {
				canvas.showConfirm(
						(byte) 73,
						canvas.texts.get(740),
						canvas.texts.get(739),
						canvas.texts.get(159),
						canvas.texts.get(160),
						(byte) 1);
			}
			break;

		case 2:
			// Rows 2 and 3 set levelFlow before changing to state 81 so handleExitMenu knows which
			// path to take; a saved game of the checked kind leads to state 66 or a confirm
			// instead.
			if (canvas.controller.hasSavedGame((byte) 3)) {
				canvas.changeState((byte) 66);
			} else {
				canvas.levelFlow = 0;

				canvas.changeState((byte) 81);
			}

			break;

		case 3:
			canvas.gameMode = 0;

			canvas.quickStart = true;

			if (canvas.controller.hasSavedGame((byte) 0)) {
				canvas.showConfirm(
						(byte) 59,
						canvas.texts.get(641),
						canvas.texts.get(163),
						canvas.texts.get(159),
						canvas.texts.get(160),
						(byte) 1);
			} else {
				canvas.levelFlow = 1;

				canvas.changeState((byte) 81);
			}

			break;

		case 4:
			canvas.gameMode = 0;
			canvas.quickStart = false;
			if (canvas.controller.hasSavedGame((byte) 0)) {
				canvas.showConfirm(
						(byte) 59,
						canvas.texts.get(641),
						canvas.texts.get(163),
						canvas.texts.get(159),
						canvas.texts.get(160),
						(byte) 1);
			} else {
				canvas.changeState((byte) 45);
			}
		}
	}

	public void handleLevelMenu() {
		switch (selectedIndex) {
		case 0:
			canvas.previousState = canvas.getState();

			canvas.layout.hasExtraStats = false;

			canvas.server.requestProfile(canvas.playerId, false);

			break;

		case 1:
			canvas.setBusyState(0);
			canvas.server.requestList((byte) 54, true, 336);

			canvas.lastMenuIndex = selectedIndex;
			canvas.pendingCursor = selectedIndex;

			break;

		case 2:
			// Row 2 opens state 10 directly when layout.showIcon is set; otherwise it asks the
			// server for the account and remembers the row.
			if (canvas.layout.showIcon) {
				canvas.changeState((byte) 10);
				canvas.needsRepaint = true;
			} else {
				canvas.server.requestAccount();

				canvas.lastMenuIndex = selectedIndex;
				canvas.pendingCursor = selectedIndex;
			}

			break;
		}
	}

	public void handleSettingsMenu() {
		// Rows 0 to 3 set busy state 0 before each server request, and rows 1 to 3 also remember
		// the row in lastMenuIndex and pendingCursor.
		switch (selectedIndex) {
		case 0:
			canvas.setBusyState(0);
			canvas.server.requestFriends();

			break;

		case 1:
			canvas.setBusyState(0);
			canvas.server.requestList((byte) 23, false, 337);

			canvas.lastMenuIndex = selectedIndex;
			canvas.pendingCursor = selectedIndex;

			break;

		case 2:
			canvas.setBusyState(0);
			canvas.server.requestRanking();

			canvas.lastMenuIndex = selectedIndex;
			canvas.pendingCursor = selectedIndex;

			break;

		case 3:
			canvas.setBusyState(0);
			canvas.server.requestAltRanking();

			canvas.lastMenuIndex = selectedIndex;
			canvas.pendingCursor = selectedIndex;

			break;

		case 4:
			canvas.changeState((byte) 60);
			break;

		case 5:
			canvas.changeState((byte) 72);
		}
	}

	public void handleHelpMenu() {
		switch (selectedIndex) {
		case 0:
			canvas.server.requestGuestChallenge();
			break;

		case 1:
			canvas.changeState((byte) 2);
			break;

		case 2:
			canvas.changeState((byte) 7);
		}
	}

	public void handleDifficultyMenu() {
		// The old difficulty and limits are copied to the previous fields before anything changes.
		canvas.previousDifficulty = canvas.difficulty;

		canvas.previousTimeLimit = canvas.timeLimit;

		canvas.previousTurnLimit = canvas.turnLimit;

		// Rows 0 to 5 set difficulty to the row number; other rows keep it but still save, request
		// rankings and close the popup.
		switch (selectedIndex) {
		case 0:
			canvas.difficulty = 0;

			break;

		case 1:
			canvas.difficulty = 1;

			break;

		case 2:
			canvas.difficulty = 2;

			break;

		case 3:
			canvas.difficulty = 3;

			break;

		case 4:
			canvas.difficulty = 4;

			break;

		case 5:
			canvas.difficulty = 5;
		}

		canvas.setBusyState(0);
		canvas.controller.saveVolumes();
		canvas.server.requestRankings();

		canvas.setPopup(null);

		canvas.needsRepaint = true;
	}

	public void handleSlotMenu(boolean sameSlot) {
		switch (selectedIndex) {
		case 0:
			canvas.prepareNewGame();
			// Slot 0 gets state 1 and every other slot state 3 before the default record's name is
			// added to the player names.
			canvas.slotStates()[0] = 1;

			int i = 1;
			for (int len = canvas.slotStates().length; i < len; i++) {
				canvas.slotStates()[i] = 3;
			}

			canvas.previousState = canvas.getState();

			canvas.controller.returnState = canvas.previousState;

			canvas.playerNames().addElement(ScreenRenderer.defaultRecord.name);

			canvas.showProgress(
					(byte) 56,
					canvas.texts.get(340),
					canvas.texts.get(110),
					null,
					null,
					(byte) 2,
					false);

			canvas.changeState((byte) 33);

			break;

		case 1:
			canvas.controller.copyItemsToVisible();

			canvas.setBusyState(canvas.getBusyState());

			canvas.previousState = canvas.getState();

			canvas.layout.hasExtraStats = true;

			canvas.server.requestProfile(ScreenRenderer.defaultRecord.id, true);

			break;

		case 2:
			canvas.previousState = canvas.getState();
			// sameSlot picks removal for a record already marked and addition otherwise.
			if (sameSlot) {
				canvas.server.requestRemoveFriend(ScreenRenderer.defaultRecord.id);
			} else {
				canvas.server.requestAddFriend(ScreenRenderer.defaultRecord.name, false);
			}
		}

		// The popup closes after every row, including rows with no case.
		canvas.setPopup(null);
	}

	public void handleSoundMenu() {
		// Without the vibration row case 1 takes t145's row, and the language row is one up.
		boolean sub = !canvas.supportsExtras && selectedIndex > 1;
		// Example without supportsExtras: row 1 runs case 1 and toggles vibrateOn, row 2 runs case
		// 3 and changes to state 42; case 2 is reached only with supportsExtras.
		switch (selectedIndex + (sub ? 1 : 0)) {
		case 0:
			if (canvas.resources.toggleEnabled()) {
				canvas.resources.setSelection(MapData.menuSelection);
				canvas.controller.selectionDirty = true;
			} else {
				canvas.resources.resetSelection();
			}
			canvas.controller.saveProfile();
			// Items are rebuilt after each toggle so the labels show the new setting.
			items = canvas.buildOptionsItems(false);
			canvas.needsRepaint = true;
			break;

		case 1:
			if (!canvas.supportsExtras) {
				canvas.vibrateOn = !canvas.vibrateOn;
				items = canvas.buildOptionsItems(false);
				canvas.needsRepaint = true;
			} else {
				canvas.toggleVibration();
				items = canvas.buildOptionsItems(false);
				canvas.needsRepaint = true;
			}
			canvas.controller.saveProfile();
			break;

		case 2:
			canvas.vibrateOn = !canvas.vibrateOn;
			items = canvas.buildOptionsItems(false);
			canvas.needsRepaint = true;
			canvas.controller.saveProfile();
			break;

		case 3:
			canvas.changeState((byte) 42);
		}

		needsRepaint = true;
	}

	public void handleGameMenu() {
		Object text = null;
		if (GameCanvas.checkHash17()) {
			return;
		}

		boolean sub = false;
		// sub is false, so the row number picks the case directly. What rows 1 to 3 do shifts with
		// supportsExtras and gameMode, and runAction's sub-state 10 and 6 branches rely on the
		// same order.
		switch (selectedIndex + (sub ? 1 : 0)) {
		case 0:
			canvas.resources.toggleEnabled();

			if (canvas.resources.menuEnabled) {
				canvas.battleView.selectionChanged = true;
				canvas.resources.setSelection(MapData.battleSelection);
			} else {
				canvas.resources.resetSelection();
			}
			canvas.controller.saveProfile();
			items = canvas.buildOptionsItems(true);

			canvas.battleView.redrawRequested = true;
			break;

		case 1:
			if (!canvas.supportsExtras) {
				canvas.vibrateOn = !canvas.vibrateOn;

				canvas.controller.saveProfile();

				items = canvas.buildOptionsItems(true);

				canvas.battleView.redrawRequested = true;
			} else {
				canvas.toggleVibration();

				canvas.controller.saveProfile();

				items = canvas.buildOptionsItems(true);

				canvas.battleView.redrawRequested = true;
			}
			break;

		case 2:
			if (!canvas.supportsExtras) {
				if (canvas.gameMode == 1) {
					canvas.battleView.setSubState((byte) 6);
					items = canvas.buildSpeedItems();
				} else {
					showFormation();
				}
			} else {
				canvas.vibrateOn = !canvas.vibrateOn;
				canvas.controller.saveProfile();
				items = canvas.buildOptionsItems(true);
				canvas.battleView.redrawRequested = true;
			}

			break;

		case 3:
			if (canvas.gameMode == 1) {
				if (canvas.supportsExtras) {
					canvas.battleView.setSubState((byte) 6);
					items = canvas.buildSpeedItems();
				} else {
					showFormation();
				}
			} else {
				showFormation();
			}
			break;

		case 4:
			showFormation();
		}

		// replaceItems recounts whatever vector the case left in items, re-enables every entry and
		// resets scrollPos, but keeps selectedIndex.
		replaceItems(items);
		// Sub-state 6 needs buttons built for the new speed list.
		if (canvas.battleView.getSubState() == 6) {
			initScrollList();
		}

		needsRepaint = true;
	}

	public void handleCharacterMenu() {
		canvas.clearInput();

		// Each row shows tip text 454 plus the row in battleView's font, except row 5, which uses
		// the default font with key tokens expanded; every row enters sub-state 11 and stores the
		// row in menuReturnIndex and menuCursor.
		switch (selectedIndex) {
		case 0:
			((GameCanvas2) canvas).selectSpriteFont(canvas.battleView.fontSprites);

			Object text = canvas.texts.get(454);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.battleView.setSubState((byte) 11);

			canvas.menuReturnIndex = 0;
			canvas.menuCursor = 0;

			break;

		case 1:
			((GameCanvas2) canvas).selectSpriteFont(canvas.battleView.fontSprites);

			text = canvas.texts.get(455);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.battleView.setSubState((byte) 11);

			canvas.menuReturnIndex = 1;
			canvas.menuCursor = 1;

			break;

		case 2:
			((GameCanvas2) canvas).selectSpriteFont(canvas.battleView.fontSprites);

			text = canvas.texts.get(456);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.battleView.setSubState((byte) 11);

			canvas.menuReturnIndex = 2;
			canvas.menuCursor = 2;

			break;

		case 3:
			((GameCanvas2) canvas).selectSpriteFont(canvas.battleView.fontSprites);

			text = canvas.texts.get(457);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.battleView.setSubState((byte) 11);

			canvas.menuReturnIndex = 3;
			canvas.menuCursor = 3;

			break;

		case 4:
			((GameCanvas2) canvas).selectSpriteFont(canvas.battleView.fontSprites);

			text = canvas.texts.get(458);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.battleView.setSubState((byte) 11);

			canvas.menuReturnIndex = 4;
			canvas.menuCursor = 4;

			break;

		case 5:
			((GameCanvas2) canvas).selectSpriteFont(canvas.resources.defaultFont);

			text = canvas.resources.expandKeyTokens(canvas.texts.get(459));

			canvas.showTip((String) text, canvas.listWidth);

			canvas.battleView.setSubState((byte) 11);

			canvas.menuReturnIndex = 5;
			canvas.menuCursor = 5;
		}

		// Read for every row, so selectedIndex must be a valid item index here.
		canvas.pageTitle = items.elementAt(selectedIndex).toString();
	}

	public void handleInGameMenu() {
		// Players holding the turn get five actions and others two. A spectator lacks the first
		// entry, so the index moves up one case.
		if (canvas.battleView.logic.ownsTurn) {
			int index = selectedIndex;
			if (canvas.battleView.match.isSpectator()) {
				index += 1;
			}
			switch (index) {
			case 0:
				canvas.battleView.setSubState((byte) 0);
				String title;
				int textIndex;
				if (canvas.battleView.logic.isNovice()) {
					title = canvas.texts.get(689);

					// The title puts the active slot's image name in place of # in the text;
					// novices get texts 689 and 694 instead of 389 and 367.
					title = StringUtils.replace(title, "#",
							canvas.battleView.logic.getActiveSlot().image.name);
					textIndex = 694;
				} else {
					title = canvas.texts.get(389);

					title = StringUtils.replace(title, "#",
							canvas.battleView.logic.getActiveSlot().image.name);
					textIndex = 367;
				}

				canvas.battleView.showConfirm(
						(byte) 42,
						title,
						canvas.texts.get(textIndex),
						canvas.texts.get(159),
						canvas.texts.get(160),
						(byte) 1);

				break;

			case 1:
				canvas.battleView.setSubState((byte) 0);
				// With an end of turn already queued the player confirms first; otherwise the step
				// is sent at once and waitingForOpponent is cleared.
				if (canvas.battleView.logic.endTurnQueued) {
					canvas.battleView.showConfirm(
							(byte) 62,
							canvas.texts.get(650),
							canvas.texts.get(356),
							canvas.texts.get(159),
							canvas.texts.get(160),
							(byte) 1);
				} else {
					canvas.server.requestSendStep(true);
					canvas.battleView.waitingForOpponent = false;
				}
				break;

			case 2:
				canvas.battleView.setSubState((byte) 0);
				canvas.battleView.showConfirm(
						(byte) 41,
						canvas.texts.get(236),
						canvas.texts.get(248),
						canvas.texts.get(159),
						canvas.texts.get(160),
						(byte) 1);
				break;

			case 3:
				canvas.battleView.setSubState((byte) 0);
				canvas.battleView.showPanel((byte) 0);
				break;

			case 4:
				canvas.battleView.setSubState((byte) 0);
				openSavedGame();
			}
		} else {
			switch (selectedIndex) {
			case 0:
				canvas.battleView.setSubState((byte) 0);
				canvas.battleView.showConfirm(
						(byte) 37,
						canvas.texts.get(237),
						canvas.texts.get(242),
						canvas.texts.get(159),
						canvas.texts.get(160),
						(byte) 1);
				break;

			case 1:
				canvas.battleView.setSubState((byte) 0);
				canvas.battleView.showPanel((byte) 0);
			}
		}

		needsRepaint = true;
	}

	/**
	 * A replay is left; otherwise the game is loaded by battleView id with the kind of its first
	 * command, or -1 when there are no commands.
	 */
	private void openSavedGame() {
		if (canvas.battleView.replayMode) {
			canvas.battleView.match.leaveReplay();
		} else {
			long mapKind = -1L;
			if (canvas.battleView.commands.size() > 0) {
				MapCommand evt = (MapCommand) canvas.battleView.commands
						.elementAt(0);
				mapKind = evt.kind;
			}
			canvas.server.requestLoadGame(
					canvas.battleView.id,
					mapKind,
					true);
		}
	}

	/**
	 * Row 0 sets turnTimeout and turnCounter to 0 and rows 1 to 4 to falling values, both fields
	 * getting the same number; the choice is saved and runAction then rebuilds the options list.
	 */
	public void handleSpeedMenu() {
		switch (selectedIndex) {
		case 0:
			GameScreen.turnTimeout = 0;
			GameScreen.turnCounter = 0;
			break;

		case 1:
			GameScreen.turnTimeout = 60000;
			GameScreen.turnCounter = 60000;
			break;

		case 2:
			GameScreen.turnTimeout = 40000;
			GameScreen.turnCounter = 40000;
			break;

		case 3:
			GameScreen.turnTimeout = 20000;
			GameScreen.turnCounter = 20000;
			break;

		case 4:
			GameScreen.turnTimeout = 10000;
			GameScreen.turnCounter = 10000;
		}

		canvas.controller.saveProfile();

		runAction();
	}

	public void handleTeamMenu() {
		Object text = null;

		if (GameCanvas.checkHash9()) {
			return;
		}
		// Same rows and texts as handleCharacterMenu, but always in the default font and changing
		// the canvas to state 65 instead of a battleView sub-state.
		switch (selectedIndex) {
		case 0:
			((GameCanvas2) canvas).selectSpriteFont(canvas.resources.defaultFont);

			text = canvas.texts.get(454);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.changeState((byte) 65);

			canvas.menuReturnIndex = 0;
			canvas.menuCursor = 0;

			break;

		case 1:
			((GameCanvas2) canvas).selectSpriteFont(canvas.resources.defaultFont);

			text = canvas.texts.get(455);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.changeState((byte) 65);

			canvas.menuReturnIndex = 1;
			canvas.menuCursor = 1;

			break;

		case 2:
			((GameCanvas2) canvas).selectSpriteFont(canvas.resources.defaultFont);

			text = canvas.texts.get(456);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.changeState((byte) 65);

			canvas.menuReturnIndex = 2;
			canvas.menuCursor = 2;

			break;

		case 3:
			((GameCanvas2) canvas).selectSpriteFont(canvas.resources.defaultFont);

			text = canvas.texts.get(457);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.changeState((byte) 65);

			canvas.menuReturnIndex = 3;
			canvas.menuCursor = 3;

			break;

		case 4:
			((GameCanvas2) canvas).selectSpriteFont(canvas.resources.defaultFont);

			text = canvas.texts.get(458);

			canvas.showTip((String) text, canvas.listWidth);

			canvas.changeState((byte) 65);

			canvas.menuReturnIndex = 4;
			canvas.menuCursor = 4;

			break;

		case 5:
			((GameCanvas2) canvas).selectSpriteFont(canvas.resources.defaultFont);

			text = canvas.resources.expandKeyTokens(canvas.texts.get(459));

			canvas.showTip((String) text, canvas.listWidth);

			canvas.changeState((byte) 65);

			canvas.menuReturnIndex = 5;
			canvas.menuCursor = 5;
		}

		canvas.pageTitle = items.elementAt(selectedIndex).toString();
	}

	public void handleModeMenu() {
		// Each row sets fontSize and textSet to the row number; rows beyond 2 keep the old values.
		switch (selectedIndex) {
		case 0:
			canvas.fontSize = 0;
			canvas.textSet = 0;

			break;

		case 1:
			canvas.fontSize = 1;
			canvas.textSet = 1;

			break;

		case 2:
			canvas.fontSize = 2;
			canvas.textSet = 2;
		}

		// The font is reloaded before saving; during initial setup the flag is cleared and state
		// 35 follows, otherwise runAction goes back.
		canvas.resources.loadFont();
		if (canvas.initialSetup) {
			canvas.initialSetup = false;

			canvas.controller.saveProfile();

			canvas.changeState((byte) 35);
		} else {
			canvas.controller.saveProfile();
			runAction();
		}
	}

	public void selectItem() {
		canvas.battleView.setSubState((byte) 0);
		// The selected row indexes match.actionTypes, so the list must be in the same order as
		// that array.
		canvas.battleView.match.selectAction(canvas.battleView.match.actionTypes[selectedIndex]);
		canvas.battleView.redrawRequested = true;
	}

	public void selectOrToggle() {
		boolean process = false;
		byte itemType = canvas.battleView.match.actionTypes[selectedIndex];
		// Type 3 always selects; type 4 only when there is more than one target. After selecting,
		// the target moves back when up is held and forward otherwise.
		if (itemType == 3) {
			selectItem();
			process = true;
		} else if ((itemType == 4)
				&& (canvas.battleView.targets != null)
				&& (canvas.battleView.targets.size() > 1)) {
			selectItem();
			process = true;
		}

		if (process) {
			if (canvas.isUpHeld()) {
				canvas.battleView.previousTarget();
			} else {
				canvas.battleView.nextTarget();
			}
		}
	}

	public void handleSubmenuDispatch() {
		if (canvas.battleView == null) {
			return;
		}
		// statusKind decides which entries are shown, so the same index means a different action
		// in each layout.
		switch (canvas.battleView.statusKind) {
		case 0:
			switch (selectedIndex) {
			case 0:
				resumeGame();
				break;

			case 1:
				startNewGame();
				break;

			case 2:
				showTeam();
				break;

			case 3:
				canvas.battleView.setSubState((byte) 0);

				canvas.battleView.showConfirm(
						(byte) 32,
						canvas.texts.get(238),
						canvas.texts.get(230),
						canvas.texts.get(159),
						canvas.texts.get(160),
						(byte) 1);
				break;

			case 4:
				confirmQuit();
				break;

			case 5:
				confirmRestart();
			}

			break;

		case 1:
			switch (selectedIndex) {
			case 0:
				setPlayMode(true);
				break;

			case 1:
				setPlayMode(false);
				break;

			case 2:
				goBack();
				break;

			case 3:
				startNewGame();
				break;

			case 4:
				openRoster();
				break;

			case 5:
				showTeam();
				break;

			case 6:
				confirmQuit();
				break;

			case 7:
				confirmRestart();
			}

			break;

		case 2:
			switch (selectedIndex) {
			case 0:
				setPlayMode(false);
				break;

			case 1:
				goBack();
				break;

			case 2:
				startNewGame();
				break;

			case 3:
				openRoster();
				break;

			case 4:
				showTeam();
				break;

			case 5:
				confirmQuit();
				break;

			case 6:
				confirmRestart();
			}

			break;

		case 3:
			switch (selectedIndex) {
			case 0:
				// Rejoins with heroMode on: previousState becomes 1 and controller.rejoining is
				// set before the controller is initialized.
				canvas.previousState = 1;

				canvas.heroMode = true;

				canvas.controller.rejoining = true;

				canvas.controller.initialize();
				break;

			case 1:
				goBack();
				break;

			case 2:
				startNewGame();
				break;

			case 3:
				openRoster();
				break;

			case 4:
				showTeam();
				break;

			case 5:
				confirmQuit();
				break;

			case 6:
				confirmRestart();
			}

			break;

		case 4:
			switch (selectedIndex) {
			case 0:
				goBack();
				break;

			case 1:
				startNewGame();
				break;

			case 2:
				openRoster();
				break;

			case 3:
				showTeam();
				break;

			case 4:
				confirmQuit();
				break;

			case 5:
				confirmRestart();
			}

			break;
		}
	}

	private void resumeGame() {
		canvas.battleView.resume();
		canvas.battleView.setSubState((byte) 0);
	}

	private void setPlayMode(boolean heroMode) {
		canvas.heroMode = heroMode;
		canvas.battleView.resume();
		canvas.battleView.setSubState((byte) 0);
	}

	private void goBack() {
		canvas.battleView.setSubState((byte) 0);
		// Leaves the cursor on row 1 before the game list is requested.
		selectedIndex = 1;
		canvas.server.requestGameList();
	}

	private void startNewGame() {
		Object text = null;
		if (GameCanvas.checkHash9()) {
			return;
		}

		// The sub-state changes before initScrollList so the buttons are rebuilt for the current
		// items, which stay as they are.
		canvas.clearInput();

		canvas.battleView.menuChoice = 2;

		canvas.battleView.setSubState((byte) 4);

		initScrollList();
	}

	private void openRoster() {
		reloadRoster();
	}

	private void reloadRoster() {
		// muteInInventory ends true only when the active player is the local player, the command
		// history is empty, and the match does not both contain that player and sit in phase 1; it
		// is passed to buildRosterItems.
		boolean muteInInventory = canvas.battleView.logic.getActivePlayerId() == canvas.playerId;

		if ((muteInInventory) && (canvas.battleView.commandHistory.size() != 0)) {
			muteInInventory = false;
		}
		if ((muteInInventory)
				&& (canvas.battleView.match.hasPlayer(canvas.playerId))
				&& (canvas.battleView.phase == 1)) {
			muteInInventory = false;
		}
		replaceItems(canvas.buildRosterItems(muteInInventory));
		selectedIndex = 0;
		// Row 0 is disabled while the local player holds the turn, isn't a spectator and timerMs
		// is above 0; setItemDisabled then moves the selection off it.
		if ((canvas.battleView.logic.ownsTurn)
				&& (!canvas.battleView.match.isSpectator())
				&& (canvas.battleView.timerMs > 0L)) {
			setItemDisabled(0, true);
		}
		canvas.battleView.setSubState((byte) 5);
		needsRepaint = true;
		initScrollList();
	}

	private void showTeam() {
		// Items are replaced before initScrollList so the buttons match the new count; the
		// selection is kept.
		replaceItems(canvas.buildOptionsItems(true));
		canvas.battleView.setSubState((byte) 3);
		needsRepaint = true;
		initScrollList();
	}

	private void showFormation() {
		// As showTeam, but the selection returns to the first row and sub-state 10 is used.
		replaceItems(canvas.buildFormationItems());
		selectedIndex = 0;
		canvas.battleView.setSubState((byte) 10);
		needsRepaint = true;
		initScrollList();
	}

	private void confirmQuit() {
		Object text = null;

		if (GameCanvas.checkHash9()) {
			return;
		}
		canvas.battleView.setSubState((byte) 0);

		String message;
		// The message depends on gameMode: text 233 for mode 0, 234 otherwise.
		if (canvas.gameMode == 0) {
			message = canvas.texts.get(233);
		} else {
			message = canvas.texts.get(234);
		}

		canvas.battleView.showConfirm(
				(byte) 30,
				message,
				canvas.texts.get(114),
				canvas.texts.get(159),
				canvas.texts.get(160),
				(byte) 1);
	}

	private void confirmRestart() {
		canvas.battleView.setSubState((byte) 0);

		canvas.battleView.showConfirm(
				(byte) 31,
				canvas.texts.get(235),
				canvas.texts.get(114),
				canvas.texts.get(159),
				canvas.texts.get(160),
				(byte) 1);
	}

	public void setSelectedIndex(int idx) {
		// An out-of-range index falls back to 0. Example: with four items, 7 becomes 0; if item 0
		// is disabled, moveDown then finds the next enabled item.
		if ((idx >= 0) && (idx <= itemCount - 1)) {
			selectedIndex = idx;
		} else {
			selectedIndex = 0;
		}
		if (itemDisabled[selectedIndex]) {
			moveDown();
		}
	}

	public int getItemCount() {
		Object text = null;

		// Reports 0 when GameCanvas.checkHash9() returns true, whatever the list holds.
		if (GameCanvas.checkHash9()) {
			return 0;
		}
		return itemCount;
	}

	/**
	 * Confines the list to a rectangle; in state 1 the same bounds go to battleView. scrollable
	 * isn't updated here, so it stays stale until updateScrollable or the next processInput.
	 */
	public void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;

		clipHeight = height;

		clipWidth = width;

		hasClip = true;
		if (canvas.getState() == 1) {
			canvas.battleView.setMenuBounds(x, y,
					width, height);
		}
	}

	public Vector getItems() {
		// Returns the live vector, not a copy.
		return items;
	}

	/**
	 * Swaps in new items, re-enables all of them, recomputes visibleItems with the normal layout
	 * values and resets scrollPos; colours, hints and selectedIndex are kept, so the caller must
	 * set selectedIndex if it may now be out of range.
	 */
	public void replaceItems(Vector newItems) {
		items = newItems;
		itemCount = newItems.size();
		itemDisabled = new boolean[itemCount];
		needsRepaint = true;
		int vH = (canvas.screenHeight > canvas.screenWidth) ? MapData.layoutW
				: MapData.layoutH;
		visibleItems = vH;
		scrollable = (itemCount > visibleItems) && !hasClip;
		scrollPos = 0;
	}

	public void updateScrollable() {
		scrollable = (itemCount > visibleItems) && !hasClip;
	}

	public void setItemDisabled(int idx, boolean disabled) {
		// Out-of-range indexes are ignored. Disabling the last enabled item sets the selection to
		// -1, and disabling the selected item moves it down to the next enabled one; re-enabling
		// never moves the selection.
		if ((idx >= 0)
				&& (idx < itemDisabled.length)) {
			itemDisabled[idx] = disabled;
			if (disabled) {
				if (allItemsDisabled()) {
					selectedIndex = -1;
				} else if (selectedIndex == idx) {
					moveDown();
				}
			}
		}
	}

	/**
	 * An empty list counts as all disabled.
	 */
	private boolean allItemsDisabled() {
		for (int i = 0; i < itemDisabled.length; i++) {
			if (!itemDisabled[i]) {
				return false;
			}
		}
		return true;
	}

	public void enableSmallLayout() {
		useSmallLayout = true;
		// Uses MapData.layoutX or layoutY rows by orientation; scrollable is not recomputed until
		// processInput or updateScrollable runs.
		visibleItems = (canvas.screenHeight > canvas.screenWidth) ? MapData.layoutX
				: MapData.layoutY;
	}

	public void resetLayout() {
		// Restores the page size for the current layout and returns to the top of the list; if
		// item 0 is disabled the selection goes to item 1.
		if (useSmallLayout) {
			visibleItems = (canvas.screenHeight > canvas.screenWidth) ? MapData.layoutX
					: MapData.layoutY;
		} else {
			visibleItems = (canvas.screenHeight > canvas.screenWidth) ? MapData.layoutW
					: MapData.layoutH;
		}
		scrollPos = 0;
		selectedIndex = 0;
		if (itemDisabled[selectedIndex])
			selectedIndex = 1;
	}

	public void buildEntries() { initScrollList(); }


	public void selectTab(int index) { setSelectedIndex(index); }

	// MapScreen's names for these members (one-line aliases).
	public void setItems(Vector v) { init(v); }
	public void updateItems(Vector v) { replaceItems(v); }
	public void layout() { initScrollList(); }
	public void setFonts(Sprite[] images, Sprite[] selectedImages) { setImages(images, selectedImages); }
	public void setBounds(int x, int y, int width, int height) { setClip(x, y, width, height); }
	public void select(int idx) { setSelectedIndex(idx); }
}
