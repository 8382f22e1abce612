/*
 * Shows a horizontally scrolling strip of unit types for the owning MapScreen, with a description
 * line and a scrollable detail panel for the selected type below it. In mode 0 the strip lists
 * types that can be built at the selected tile: the cell's itemKind must allow the type's tier,
 * and types whose buildTime exceeds the active frame's offset get a transformed sprite. In mode 1
 * it lists every type of one category and lets the player cycle through the categories present
 * among the owner's frames. reload rebuilds the items, sorts them and fetches their sprites, then
 * layoutRows sizes the strip and its scroll range. paint draws the strip, the description and the
 * details, and update and handlePointer move the selection, scroll, confirm or exit. The redraw,
 * dirty and pendingRefresh flags pass work between these calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the strip layout (cell pitch, gap, clip rectangle, scroll offset) and the detail-panel
 * drawing cursor as fields, so layout, painting and input all read and write the same numbers.
 */
public class ItemListScreen {
   private MapScreen owner;
   private Sprite titleFont;
   /**
    * These sprites are taken from the shared resource table when the object is created, so
    * MapScreen.app and its resources must already exist before construction.
    */
   private Sprite scrollArrowFont = MapScreen.app.resources.imageSprites[5];
   private Sprite pageFont = MapScreen.app.resources.imageSprites[6];
   private Sprite labelFont = MapScreen.app.resources.imageSprites[13];
   private Sprite nameFont = MapScreen.app.resources.imageSprites[12];
   private Sprite detailFont = MapScreen.app.resources.imageSprites[14];
   private Sprite cellFont = MapScreen.app.resources.imageSprites[9];
   private Sprite valueFont = MapScreen.app.resources.imageSprites[10];
   private Sprite gradeFont = MapScreen.app.resources.imageSprites[11];
   private Sprite headerFont = MapScreen.app.resources.imageSprites[0];
   private Sprite[] icons = null;
   private Sprite background = MapScreen.app.resources.panelHeaderSprite;
   private Sprite iconImage = MapScreen.app.resources.imageSprites[19];
   private Sprite selectImage = MapScreen.app.resources.imageSprites[20];
   /**
    * Both arrays have room for eight entries, and reload indexes them by item position, so a list
    * must hold at most eight types.
    */
   private Sprite[] cells = new Sprite[8];
   private UnitType[] itemBuffer = new UnitType[8];
   /**
    * When set, paint calls paintDetails, which redraws the detail panel only if
    * MapScreen.app.needsRepaint is also true.
    */
   boolean dirty;
   private int visibleRows;
   private int detailX;
   private int detailWidth;
   private int detailTop;
   private int detailHeight;
   /**
    * Holds -1 until a full paint records the selected type's points value; paintSelection draws
    * the selected icon only when it is not -1.
    */
   private int selectedIconId = -1;
   private int iconX = 0;
   private int iconY = 0;
   private int highlightX = 0;
   private int highlightY = 0;
   private int highlightTextX = 0;
   private int highlightTop = 0;
   /**
    * 0 shows the build list for the selected tile, 1 shows the category browser; any other value
    * gets an empty title and no list.
    */
   private byte mode;
   private Vector items = new Vector();
   /**
    * A null or empty array means no filter; otherwise each entry is an index into
    * MapData.unitTypes.
    */
   private byte[] allowedIds;
   /**
    * Filled only in mode 1, with each frame kind present, in the order 3, 2, 1; it is read only on
    * mode 1 paths.
    */
   private byte[] categories;
   private byte category;
   /**
    * Serves as the index for unit sprites, faction icons and typeLists; in mode 1 with a unit on
    * the tile it is the unit's level.
    */
   private byte typeIndex;
   private byte selectedIndex = 0;
   /**
    * Despite the name, this is the horizontal pitch of one cell in the strip, set in reload to 48
    * plus twice the icon width.
    */
   private int rowHeight;
   private int baseRowHeight;
   private int iconWidth;
   /**
    * Extra horizontal space between cells. It is always 0 when the strip scrolls, because
    * scrolling means the cells are already wider than the space available.
    */
   private int rowGap;
   private int listTop;
   private int contentHeight;
   public boolean redraw = true;
   /**
    * Set by a category switch, a tap or a drag; the next paintDetails clamps the detail scroll and
    * schedules one more full repaint.
    */
   private boolean pendingRefresh;
   /**
    * While true, reload keeps the current category, typeIndex and selection instead of deriving
    * them again from the tile.
    */
   private boolean cycled;
   /**
    * Set after a drag-scroll so that the pointer release ending the drag does not also select or
    * confirm a cell.
    */
   private boolean skipNextInput = false;
   /**
    * Horizontal strip scroll in pixels, kept by setScrollOffset between 0 and rowHeight *
    * overflowRows - rowRemainder.
    */
   private int scrollOffset = 0;
   /**
    * Number of items beyond those that fit; zero or less means the strip does not scroll.
    */
   private int overflowRows;
   public int arrowLeft;
   public int arrowRight;
   /**
    * Reset to -1 by updateScroll and computed again on the next full paint, once the strip's y
    * position is known.
    */
   public int arrowY;
   public boolean scrollable = false;
   /**
    * Pixels left over after the whole cells that fit, subtracted from the maximum scroll so the
    * last cell ends at the edge.
    */
   private int rowRemainder;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   /**
    * Index of the cell at the left edge of the strip, derived from scrollOffset on each full paint
    * and used by keyboard scrolling.
    */
   private int topRow;
   public boolean layoutDone = false;
   public boolean pendingHeader = false;
   public boolean tutorialShown = false;
   /**
    * One remembered frame index per category, stored at kind - 1 for kinds 1 to 3; -1 means not
    * yet chosen.
    */
   private byte[] typeSlots;
   private int itemCount;
   private boolean hasDescription = false;
   private int descLeft = 0;
   private int separatorY = 0;
   private int descRightEdge = 0;
   private int descHeight = 0;
   /**
    * True when the selected type's buildTime fits the frame's offset; in mode 0 drawFooter shows
    * the confirm label only while this is true.
    */
   public boolean affordable = true;
   /**
    * Index of the last mode 0 item whose buildTime fits the budget, or -1 when none does; in mode
    * 1 it is the last index.
    */
   private byte lastVisibleIndex;
   /**
    * Vertical drawing cursor for the detail panel; each draw helper moves it down, and drawHeight
    * adds up the total height drawn.
    */
   public int drawY;
   public int drawHeight;
   /**
    * Set when a message dialog over this screen closes; the next paint redraws everything.
    */
   public boolean finished;

   /**
    * Clears the per-category frame memory and does the whole first load and layout through
    * reload(true).
    */
   public ItemListScreen(MapScreen owner, byte mode, byte[] allowedIds) {
      this.typeSlots = new byte[]{-1, -1, -1};
      this.cycled = false;
      this.owner = owner;
      this.mode = mode;
      this.allowedIds = allowedIds;
      this.tutorialShown = false;
      this.reload(true);
   }

   /**
    * Rebuilds the item list, the sprites, the strip layout and the detail region. resetScroll true
    * also sets the shared vertical detail scroll back to 0.
    */
   public void reload(boolean resetScroll) {
      if (resetScroll) {
         MapScreen.app.scrollOffset = 0;
      }

      this.titleFont = MapScreen.app.resources.imageSprites[31];
      this.dirty = true;
      this.redraw = true;
      MapScreen.app.resetScroll();
      // Worked example: with an icon 20 px wide, rowHeight is 48 + 40 = 88, the cell width used in
      // the layoutRows example.
      this.baseRowHeight = 48;
      this.iconWidth = this.iconImage.width;
      this.rowHeight = this.baseRowHeight + this.iconWidth * 2;
      FrameData[] frames = this.owner.frames;
      int frameCount = frames.length;
      if (this.mode == 1) {
         Unit unit = this.owner.logic.getUnitAt(this.owner.selectedTile);
         // On a fresh open, the category and frame come from the unit on the selected tile if
         // there is one, and otherwise from the active frame.
         if (!this.cycled) {
            for(int i = 0; i < 3; ++i) {
               this.typeSlots[i] = -1;
            }

            if (unit != null) {
               this.category = unit.type.category;
               this.typeIndex = (byte)unit.level;
            } else {
               this.category = this.owner.frames[this.owner.activeSlot].kind;
               this.typeIndex = (byte)this.owner.activeSlot;
            }

            // The category must be 1, 2 or 3, because it indexes the three-element typeSlots array
            // at category - 1.
            this.typeSlots[this.category - 1] = this.typeIndex;
         }

         this.loadByType(this.category);
         this.contentHeight = this.itemCount * this.rowHeight;
         int categoryCount = 0;
         boolean hasKind3 = false;
         boolean hasKind2 = false;
         boolean hasKind1 = false;

         // A single pass notes which of the kinds 3, 2 and 1 appear among the frames and counts
         // each kind once, however many frames share it.
         for(int i = 0; i < frameCount; ++i) {
            if (!hasKind3 && frames[i].kind == 3) {
               hasKind3 = true;
               ++categoryCount;
            } else if (!hasKind2 && frames[i].kind == 2) {
               hasKind2 = true;
               ++categoryCount;
            } else if (!hasKind1 && frames[i].kind == 1) {
               hasKind1 = true;
               ++categoryCount;
            }
         }

         this.categories = new byte[categoryCount];

         // Fills the array in the fixed order 3, 2, 1, skipping absent kinds. For example, frames
         // of kinds 1, 3, 1 give {3, 1}.
         for(int i = 0; i < this.categories.length; ++i) {
            if (hasKind3) {
               hasKind3 = false;
               this.categories[i] = 3;
            } else if (hasKind2) {
               hasKind2 = false;
               this.categories[i] = 2;
            } else if (hasKind1) {
               hasKind1 = false;
               this.categories[i] = 1;
            }
         }

         // The first itemCount entries are sorted in the fixed buffer and the Vector is rebuilt in
         // that order, so all later indexes refer to sorted positions.
         this.items.copyInto(this.itemBuffer);
         MapData.sortUnits(this.itemBuffer, this.itemCount);
         this.items.removeAllElements();

         for(int i = 0; i < this.itemCount; ++i) {
            this.items.addElement(this.itemBuffer[i]);
         }

         byte count = (byte)this.itemCount;

         for(byte i = 0; i < count; ++i) {
            UnitType unitType = (UnitType)this.items.elementAt(i);
            this.cells[i] = this.owner.getUnitSprite(unitType.typeId, this.typeIndex);
            // Only on a fresh open does the selection jump to the tile unit's own type; after a
            // category switch the previous selectedIndex is kept.
            if (!this.cycled && unit != null && unitType.typeId == unit.type.typeId) {
               this.selectedIndex = i;
            }
         }
      } else if (this.mode == 0) {
         // In mode 0 typeIndex equals activeSlot, so frames[typeIndex] elsewhere reads the same
         // budget as frames[activeSlot].
         this.category = frames[this.owner.activeSlot].kind;
         this.typeIndex = (byte)this.owner.activeSlot;
         // Mode 0 uses the tile-based filter, so the list depends on what the selected cell allows
         // as well as on the category.
         this.loadByPlace(this.owner.selectedTile, this.category);
         this.items.copyInto(this.itemBuffer);
         MapData.sortUnits(this.itemBuffer, this.itemCount);
         this.items.removeAllElements();

         for(int i = 0; i < this.itemCount; ++i) {
            this.items.addElement(this.itemBuffer[i]);
         }

         for(int i = 0; i < this.itemCount; ++i) {
            UnitType unitType = (UnitType)this.items.elementAt(i);
            this.cells[i] = this.owner.getUnitSprite(unitType.typeId, this.typeIndex);
            // Units above the available budget use a transformed sprite, cached per faction.
            if (unitType.buildTime > this.owner.frames[this.owner.activeSlot].offset) {
               MapScreen.app.typeKey = new Integer(unitType.typeId);
               // The cache holds pairs: a transformed sprite followed by its Integer key. A hit
               // therefore reads the element just before the key; Vector.contains and indexOf
               // compare Integers by value.
               Vector cache = this.owner.typeLists[this.typeIndex];
               if (!cache.contains(MapScreen.app.typeKey)) {
                  Sprite transformed = this.cells[i].createTransformed(160);
                  cache.addElement(transformed);
                  cache.addElement(MapScreen.app.typeKey);
                  this.cells[i] = transformed;
               } else {
                  this.cells[i] = (Sprite)cache.elementAt(cache.indexOf(MapScreen.app.typeKey) - 1);
               }
            }
         }
      }

      // Layout has to follow the item rebuild, because the visible count, the scroll range and the
      // gap all depend on items.size().
      this.layoutRows();
      // On a fresh open or a forced layout, a selection past the last fully visible start scrolls
      // to the end. For example, with 8 items and 3 visible, overflowRows is 5, so an index above
      // 2 jumps to the maximum offset.
      if (!this.cycled || MapScreen.app.forceLayout) {
         if (this.selectedIndex > this.items.size() - this.overflowRows - 1) {
            this.scrollOffset = this.rowHeight * this.overflowRows - this.rowRemainder;
         }
      }

      ((GameCanvas2)MapScreen.app).setSprites(this.owner.buttonSprites);
      this.icons = this.owner.getFactionIcons(this.typeIndex);
      // The detail region spans from just right of the title sprite, plus 1% of the screen width,
      // to the left of sprite 22, less 2% of the screen width.
      int left = 1 + this.titleFont.width + MapScreen.app.screenWidth / 100;
      int right = MapScreen.app.screenWidth - 1 - this.titleFont.width - MapScreen.app.screenWidth / 50 - MapScreen.app.resources.imageSprites[22].width;
      this.detailX = left;
      this.detailWidth = right - left;
      // The top and height are unknown until paint has placed the description line, so they stay 0
      // until then.
      this.detailTop = 0;
      this.detailHeight = 0;
      this.redraw = true;
      this.resetCommands();
   }

   /**
    * Lays the screen out again, for a new screen size. With keep set, the chosen category, frame
    * and selection stay, as after a category switch.
    */
   public void setFocus(boolean keep) {
      // Forcing cycled makes reload keep the current category, frame and selection, and keep=false
      // also resets the detail scroll. The caller's cycled value is restored afterwards.
      boolean wasCycled = this.cycled;
      if (keep) {
         this.cycled = true;
      }

      this.reload(!keep);
      this.cycled = wasCycled;
   }

   /**
    * Draws either the whole screen or only the selection highlight, depending on the redraw flags.
    * The detail panel and footer are drawn on every call.
    */
   public void paint(Graphics graphics) {
      int y;
      if (((GameCanvas2)MapScreen.app).isRedrawRequested()) {
         this.redraw = true;
      }

      // finished, a canvas redraw request, or more than 500 elapsed ticks all escalate this frame
      // to a full redraw that includes the details.
      if (this.finished) {
         this.finished = false;
         this.redraw = true;
         this.dirty = true;
      }

      // After more than 500 idle ticks, forces one full repaint; delayedRepaintDone limits this to once.
      if (MapScreen.app.elapsedTime > 500 && !MapScreen.app.delayedRepaintDone) {
         MapScreen.app.needsRepaint = true;
         this.redraw = true;
         this.dirty = true;
         MapScreen.app.delayedRepaintDone = true;
      }

      short titleWidth;
      // Incremental frame: only the selection highlight and the scroll arrows are repainted over
      // what the last full paint left.
      if (!this.redraw && !MapScreen.app.forceRedraw) {
         titleWidth = this.titleFont.width;
         y = MapScreen.app.resources.labelSpriteH.height + MapScreen.app.screenHeight / 20;
         if (this.mode == 0) {
            y += ((GameCanvas2)MapScreen.app).getFontHeight();
         }

         y += this.owner.tileHeight >> 2;
         this.paintSelection(graphics);
      } else {
         // Full frame: the background is repainted and needsRepaint is set, so paintDetails later
         // in this call redraws the detail panel too.
         this.fillBackground(graphics);
         MapScreen.app.needsRepaint = true;
         y = MapScreen.app.resources.imageSprites[29].height;
         titleWidth = this.titleFont.width;
         if (this.mode == 0) {
            int textX = this.titleFont.width << 1;
            ((GameCanvas2)MapScreen.app).setSprites(this.owner.buttonSprites);
            // On screens narrower than 300 px, or in portrait, the budget line (text 106 followed
            // by the active frame's offset) goes under the title here; wide landscape screens draw
            // it in the title bar further down.
            if (MapScreen.app.screenWidth < 300 || MapScreen.app.screenWidth <= MapScreen.app.screenHeight) {
               GameScreen.logBuffer.setLength(0);
               GameScreen.logBuffer.append(MapScreen.app.textTable.getText(106));
               GameScreen.logBuffer.append(": ");
               GameScreen.logBuffer.append(this.owner.frames[this.owner.activeSlot].offset);
               ((GameCanvas2)MapScreen.app).drawText(graphics, GameScreen.logBuffer, textX, y, 16);
               y += ((GameCanvas2)MapScreen.app).getFontHeight();
               y += 4;
            }
         }

         y += this.owner.tileHeight >> 3;
         if (this.itemCount < this.visibleRows) {
            this.visibleRows = this.itemCount;
         }

         // Sets affordable from the selected item and records the last item whose buildTime is
         // within frames[typeIndex].offset.
         if (this.mode == 0) {
            this.lastVisibleIndex = -1;

            for(int i = 0; i < this.itemCount; ++i) {
               if (((UnitType)this.items.elementAt(i)).buildTime > this.owner.frames[this.typeIndex].offset) {
                  if (i == this.selectedIndex) {
                     this.affordable = false;
                  }
               } else {
                  if (i == this.selectedIndex) {
                     this.affordable = true;
                  }

                  this.lastVisibleIndex = (byte)i;
               }
            }
         } else {
            this.lastVisibleIndex = (byte)(this.itemCount - 1);
         }

         // When the strip scrolls, its left edge moves right by two arrow widths so the arrows do
         // not overlap the cells.
         int listLeft = this.scrollable ? MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width << 1) : MapScreen.app.resources.labelSpriteG.width;
         int cellLeft = this.iconWidth + listLeft;
         // The clip is the strip rectangle, with margins mirrored on both sides. For example, a
         // 240 px screen with a 10 px edge sprite and 8 px arrows gives x 26 and width 240 - 52 =
         // 188; the height is the icon height plus 9, starting 3 px above y.
         this.setClip(this.scrollable ? MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width << 1) : MapScreen.app.resources.labelSpriteG.width, y - 3, this.scrollable ? MapScreen.app.screenWidth - (MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width << 1) << 1) : MapScreen.app.screenWidth - (MapScreen.app.resources.labelSpriteG.width << 1), this.iconImage.height + 6 + 3);
         ((GameCanvas2)MapScreen.app).drawPanel(graphics, this.clipX, this.clipY, this.clipWidth, this.clipHeight);
         // Integer division gives the index of the cell whose span contains the left edge; rowGap
         // is 0 whenever scrolling is possible.
         this.topRow = this.scrollOffset / this.rowHeight;

         for(int i = 0; i < this.itemCount; ++i) {
            // Worked example: cellLeft 30, pitch 88, gap 12, i = 2 and no scroll give 30 + 200 + 6
            // = 236.
            int cellX = cellLeft + (this.rowHeight + this.rowGap) * i + (this.rowGap >> 1) - this.scrollOffset;
            // The selected cell is skipped here; its position and icon id are saved so
            // paintSelection can draw it with its frame on top.
            if (this.selectedIndex != i) {
               this.cells[i].paint(graphics, cellX, y, 0);
            } else {
               this.selectedIconId = ((UnitType)this.items.elementAt(i)).points;
               this.iconX = cellX;
               this.iconY = y;
            }
         }

         // The highlight starts half an icon width to the left of where the selected cell's sprite
         // is drawn, and highlightTextX is 48 px (baseRowHeight) further right.
         this.highlightX = listLeft + (this.rowHeight + this.rowGap) * this.selectedIndex + (this.rowGap >> 1) + (this.iconImage.width >> 1) - this.scrollOffset;
         this.highlightTextX = this.baseRowHeight + this.highlightX;
         this.highlightTop = y;
         this.highlightY = y;
         // Computed only once per updateScroll, centring the arrow sprite vertically on the icon
         // row.
         if (this.arrowY < 0) {
            this.arrowY = this.highlightY + (this.iconImage.height - this.scrollArrowFont.height >> 1);
         }

         ((GameCanvas2)MapScreen.app).paintOverlay(graphics);
         int lineY;
         if (MapScreen.app.screenWidth <= MapScreen.app.screenHeight) {
            // The separator line sits a quarter of the icon height below the strip.
            lineY = y + (this.iconImage.height + this.iconImage.height / 4);
         } else {
            lineY = y + (this.iconImage.height + this.iconImage.height / 4);
         }

         int descX = 0;
         graphics.setColor(0);
         graphics.drawLine(0, lineY, MapScreen.app.screenWidth, lineY);
         this.separatorY = lineY + 1;
         // A second line one font height lower closes the band that holds the description text.
         graphics.drawLine(0, this.separatorY + ((GameCanvas2)MapScreen.app).getFontHeight(), MapScreen.app.screenWidth, this.separatorY + ((GameCanvas2)MapScreen.app).getFontHeight());
         if (this.selectedIndex < this.itemCount && this.selectedIndex >= 0) {
            UnitType unitType = (UnitType)this.items.elementAt(this.selectedIndex);
            // The description combines the type's own text and the label name for its tier, drawn
            // truncated to fit between the title margins.
            String description = unitType.description + ": " + MapData.labelNames[unitType.tier];
            descX = this.titleFont.width << 1;
            lineY = lineY + 2;
            short edgeWidth = MapScreen.app.resources.labelSpriteG.width;
            int descWidth = MapScreen.app.screenWidth - (this.titleFont.width << 2);
            this.hasDescription = MapScreen.app.drawTruncated(description, descX, lineY - 3, descWidth, ((GameCanvas2)MapScreen.app).getFontHeight() + 2);
            // When drawTruncated returns true, the text's rectangle is kept so incremental frames
            // can repaint that area.
            if (this.hasDescription) {
               this.descLeft = descX;
               this.descRightEdge = MapScreen.app.screenWidth - edgeWidth * 4;
               this.descHeight = ((GameCanvas2)MapScreen.app).getFontHeight();
            }

            // The detail panel starts one font line below the description and runs down to the top
            // of labelSpriteI at the bottom of the screen.
            this.detailTop = lineY + ((GameCanvas2)MapScreen.app).getFontHeight();
            this.detailHeight = MapScreen.app.screenHeight - MapScreen.app.resources.labelSpriteI.height - this.detailTop;
         }

         String title = "";
         if (this.mode == 0) {
            title = MapScreen.app.textTable.getText(109);
         } else if (this.mode == 1) {
            title = MapScreen.app.textTable.getText(356);
         }

         MapScreen.app.layout.paintBarText(graphics, title);
         if (this.mode == 0 && MapScreen.app.screenWidth >= 300 && MapScreen.app.screenWidth > MapScreen.app.screenHeight) {
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(MapScreen.app.textTable.getText(106));
            GameScreen.logBuffer.append(": ");
            GameScreen.logBuffer.append(this.owner.frames[this.owner.activeSlot].offset);
            // Vertically places the budget text inside a 22 px band at the bottom of labelSpriteJ.
            // descX is still 0 when nothing is selected.
            int textY = MapScreen.app.resources.labelSpriteJ.height - 22;
            int offset = (22 - ((GameCanvas2)MapScreen.app).measureBuffer(GameScreen.logBuffer) >> 1) - (((GameCanvas2)MapScreen.app).getFontHeight() - ((GameCanvas2)MapScreen.app).measureBuffer(GameScreen.logBuffer));
            textY += offset;
            textY = textY + 2;
            ((GameCanvas2)MapScreen.app).drawText(graphics, GameScreen.logBuffer, descX, textY, 16);
         }

         this.paintSelection(graphics);
      }

      // Runs only on frames that are not full redraws, when a description exists, and repaints the
      // remembered description area and the overlay.
      if (this.hasDescription && !this.redraw) {
         ((GameCanvas2)MapScreen.app).drawPanel(graphics, this.descLeft, this.separatorY, this.descRightEdge, this.descHeight);
         this.fillBackground(graphics);
         ((GameCanvas2)MapScreen.app).paintOverlay(graphics);
      }

      // dirty is not cleared here; paintDetails itself decides whether anything is redrawn, based
      // on needsRepaint.
      if (this.dirty) {
         this.paintDetails(graphics);
      } else {
         ((GameCanvas2)MapScreen.app).paintOverlay(graphics);
      }

      this.drawFooter(graphics);
      // redraw is cleared only after the strip, the details and the footer have used it for this
      // frame.
      if (this.redraw || MapScreen.app.forceRedraw) {
         this.redraw = false;
      }

      // The first paint after resetCommands, or any forced layout, sets pendingHeader so that the
      // next handlePointer sizes the touch areas from the rectangles computed in this paint.
      if (MapScreen.app.forceLayout || !this.layoutDone) {
         this.layoutDone = true;
         this.pendingHeader = true;
      }

   }

   /**
    * Draws the scroll arrows and the selected cell. The right arrow shows while the scroll is
    * below its maximum, and the left arrow while it is above 0.
    */
   private void paintSelection(Graphics graphics) {
      if (this.selectedIndex < this.itemCount) {
         if (this.scrollable) {
            if (this.scrollOffset < this.rowHeight * this.overflowRows - this.rowRemainder) {
               ((GameCanvas2)MapScreen.app).drawIconCell(graphics, MapScreen.app.resources.imageSprites, MapScreen.app.resources.panelSlotAl, this.arrowRight, this.arrowY, 2);
            }

            if (this.scrollOffset > 0) {
               ((GameCanvas2)MapScreen.app).drawIconCell(graphics, MapScreen.app.resources.imageSprites, MapScreen.app.resources.panelSlotAl, this.arrowLeft, this.arrowY, 0);
            }
         }

         int top = this.clipY;
         int height = this.clipHeight;
         int left;
         int width;
         // The rectangle to refresh around the highlight is clipped to the strip: it starts at
         // clipX when the highlight sticks out to the left, ends at the clip's right edge when the
         // label would pass it, and otherwise spans the highlight frame through the select image.
         if (this.highlightX < this.clipX) {
            left = this.clipX;
            width = this.highlightTextX - this.clipX + this.iconImage.width;
         } else if (this.iconX + this.baseRowHeight + this.iconImage.width > this.clipX + this.clipWidth) {
            left = this.highlightX;
            width = this.clipX + this.clipWidth - this.highlightX;
         } else {
            left = this.highlightX;
            width = this.highlightTextX + this.selectImage.width - this.highlightX;
         }

         ((GameCanvas2)MapScreen.app).drawPanel(graphics, left, top, width, height);
         // On incremental frames the backdrop is also repainted from the top of the screen down
         // through the strip, above the refreshed column.
         if (!this.redraw) {
            this.drawPanel(graphics, left, 0, width, height + top);
         }

         // The icon is drawn from the faction icon set by points id after one animation step, then
         // the frame and select images go over it.
         if (this.selectedIconId != -1) {
            ((GameCanvas2)MapScreen.app).stepAnimation(this.selectedIconId, ((GameCanvas2)MapScreen.app).getCenterX());
            ((GameCanvas2)MapScreen.app).drawIconCell(graphics, this.icons, this.selectedIconId, this.iconX, this.iconY, 0);
            this.iconImage.paint(graphics, this.highlightX, this.highlightY, 0);
            this.selectImage.paint(graphics, this.highlightTextX, this.highlightTop, 0);
         }
      }

   }

   /**
    * Draws every attribute of the selected type into the detail region, moving drawY down and
    * adding to drawHeight. The total is handed to the shared list code for vertical scrolling.
    */
   private void paintDetails(Graphics graphics) {
      if (MapScreen.app.needsRepaint) {
         ((GameCanvas2)MapScreen.app).drawPanel(graphics, this.detailX, this.detailTop, this.detailWidth, this.detailHeight);
         MapScreen.app.markRegionDirty(this.detailX, this.detailTop, this.detailWidth, this.detailHeight);
         int x = this.detailX;
         // Content starts at detailTop shifted up by the shared vertical scroll, so scrolling
         // moves the fields rather than the region.
         this.drawY = this.detailTop - MapScreen.app.scrollOffset;
         this.drawHeight = 0;
         StringBuffer buffer = new StringBuffer();
         if (this.selectedIndex < this.itemCount && this.selectedIndex >= 0) {
            UnitType unitType = (UnitType)this.items.elementAt(this.selectedIndex);
            ((GameCanvas2)MapScreen.app).setSprites(this.owner.buttonSprites);
            String label = MapScreen.app.textTable.getText(195);
            // A buildTime of 0 is shown as text 181 instead of a number.
            if (unitType.buildTime == 0) {
               buffer.append(MapScreen.app.textTable.getText(181));
            } else {
               GameCanvas2.appendNumber(buffer, unitType.buildTime);
            }

            this.drawField(graphics, label, buffer, x);
            buffer.setLength(0);
            label = MapScreen.app.textTable.getText(199);
            GameCanvas2.appendNumber(buffer, unitType.minRange);
            // Range shows min alone when maxRange is 1 or less, and "min-max" otherwise, for
            // example "1-3".
            if (unitType.maxRange > 1) {
               buffer.append("-");
               GameCanvas2.appendNumber(buffer, unitType.maxRange);
            }

            this.drawField(graphics, label, buffer, x);
            buffer.setLength(0);
            label = MapScreen.app.textTable.getText(197);
            int value = unitType.goldCost;
            this.drawCenteredLabel(graphics, label, UnitType.maxGoldValue(), value, x);
            this.drawResistances(graphics, unitType, x);
            label = MapScreen.app.textTable.getText(200);
            value = unitType.attack;
            this.drawCenteredLabel(graphics, label, UnitType.maxAttackValue(), value, x);
            buffer.setLength(0);
            label = MapScreen.app.textTable.getText(203);
            if (unitType.flying) {
               buffer.append(MapScreen.app.textTable.getText(159));
            } else {
               buffer.append(MapScreen.app.textTable.getText(160));
            }

            this.drawField(graphics, label, buffer, x);
            buffer.setLength(0);
            label = MapScreen.app.textTable.getText(204);
            if (unitType.mounted) {
               buffer.append(MapScreen.app.textTable.getText(159));
            } else {
               buffer.append(MapScreen.app.textTable.getText(160));
            }

            this.drawField(graphics, label, buffer, x);
            buffer.setLength(0);
            label = MapScreen.app.textTable.getText(196);
            GameCanvas2.appendNumber(buffer, unitType.repairTime);
            this.drawField(graphics, label, buffer, x);
            buffer.setLength(0);
            label = MapScreen.app.textTable.getText(210);
            GameCanvas2.appendNumber(buffer, unitType.bonusLevel);
            this.drawField(graphics, label, buffer, x);
            buffer.setLength(0);
            label = MapScreen.app.textTable.getText(198);
            GameCanvas2.appendNumber(buffer, unitType.stoneCost);
            this.drawField(graphics, label, buffer, x);
            // Label 205 is printed only beside the first of the armor, moveType and attackRange
            // texts that applies; later ones get an empty label, so they read as a continuation.
            label = MapScreen.app.textTable.getText(205);
            if (unitType.armor > 0) {
               buffer.setLength(0);
               buffer.append(MapScreen.app.textTable.getText(206));
               this.drawField(graphics, label, buffer, x);
               label = "";
            }

            if (unitType.moveType > 0) {
               buffer.setLength(0);
               buffer.append(MapScreen.app.textTable.getText(207));
               this.drawField(graphics, label, buffer, x);
               label = "";
            }

            if (unitType.attackRange > 0) {
               buffer.setLength(0);
               buffer.append(MapScreen.app.textTable.getText(208));
               this.drawField(graphics, label, buffer, x);
            }

            // The same label-once rule applies to the upkeep, woodCost and foodCost texts under
            // label 202.
            label = MapScreen.app.textTable.getText(202);
            if (unitType.upkeep > 0) {
               buffer.setLength(0);
               buffer.append(MapScreen.app.textTable.getText(95));
               this.drawField(graphics, label, buffer, x);
               label = "";
            }

            if (unitType.woodCost > 0) {
               buffer.setLength(0);
               buffer.append(MapScreen.app.textTable.getText(211));
               this.drawField(graphics, label, buffer, x);
               label = "";
            }

            if (unitType.foodCost > 0) {
               buffer.setLength(0);
               buffer.append(MapScreen.app.textTable.getText(209));
               this.drawField(graphics, label, buffer, x);
            }

            this.drawRatingTable(graphics, unitType, x);
            // The description entry is added only when the type's index is within
            // MapData.entryCodes, wrapped to listWidth below one blank line.
            byte entryIndex = UnitType.indexOf(unitType.typeId);
            int[] entryCodes = MapData.entryCodes;
            if (entryIndex >= 0 && entryIndex < entryCodes.length) {
               this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
               this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight();
               MapScreen.app.layoutText(MapData.describeEntry(entryIndex), MapScreen.app.listWidth);
               MapScreen.app.descLayout.paint(graphics, x, this.drawY, 4);
               this.drawY += MapScreen.app.descLayout.lineCount() * MapScreen.app.descLayout.getLineHeight();
               this.drawHeight += MapScreen.app.descLayout.lineCount() * MapScreen.app.descLayout.getLineHeight();
            }
         }

         // Adds a bottom margin of the button-versus-label sprite height difference plus one font
         // line before publishing the content height.
         this.drawHeight += MapScreen.app.resources.buttonSpriteF.height - MapScreen.app.resources.labelSpriteI.height;
         this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight();
         MapScreen.app.listContentHeight = this.drawHeight;
         MapScreen.app.fixedLayout = true;
         MapScreen.app.paintList(graphics);
         ((GameCanvas2)MapScreen.app).paintOverlay(graphics);
         // After a selection or category change, the detail scroll is clamped to the new content
         // height and another full repaint is scheduled, so the next frame uses the clamped value.
         if (this.pendingRefresh || MapScreen.app.forceLayout) {
            MapScreen.app.clampScroll();
            this.dirty = true;
            this.redraw = true;
            this.pendingRefresh = false;
         }
      } else {
         ((GameCanvas2)MapScreen.app).paintOverlay(graphics);
      }

   }

   /**
    * Draws a label and its value. When both together are wider than listWidth, the value is
    * wrapped onto lines below the label. Otherwise it goes on the same line, right-aligned with
    * anchor 8 or placed at valueX.
    */
   private void drawWrappedField(Graphics graphics, String label, StringBuffer value, int x, int valueX, int anchor) {
      ((GameCanvas2)MapScreen.app).drawString(graphics, label, x, this.drawY, 16);
      if (((GameCanvas2)MapScreen.app).stringWidth(label) + ((GameCanvas2)MapScreen.app).bufferWidth(value) > MapScreen.app.listWidth) {
         this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
         this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight();
         MapScreen.app.layoutText(value.toString(), MapScreen.app.listWidth);
         MapScreen.app.descLayout.paint(graphics, x, this.drawY, 4);
         // An empty wrap result still moves drawY by one line, but adds nothing to drawHeight.
         if (MapScreen.app.descLayout.lineCount() == 0) {
            this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
         } else {
            this.drawY += MapScreen.app.descLayout.lineCount() * MapScreen.app.descLayout.getLineHeight();
            this.drawHeight += MapScreen.app.descLayout.lineCount() * MapScreen.app.descLayout.getLineHeight();
         }
      } else {
         if (anchor == 8) {
            ((GameCanvas2)MapScreen.app).drawText(graphics, value, MapScreen.app.listWidth + MapScreen.app.listX, this.drawY, anchor);
         } else {
            // Keeps at least 15 px between the label and the value. For example, a 110 px label
            // pushes a 120 px valueX to 125.
            if (((GameCanvas2)MapScreen.app).stringWidth(label) + 15 > valueX) {
               valueX = ((GameCanvas2)MapScreen.app).stringWidth(label) + 15;
            }

            // A value that would pass the list's right edge is cut to the space left and drawn
            // through descLayout, which moves drawY down one extra line.
            if (valueX + ((GameCanvas2)MapScreen.app).bufferWidth(value) > MapScreen.app.listX + MapScreen.app.listWidth) {
               MapScreen.app.truncateBuffer(value, MapScreen.app.listX + MapScreen.app.listWidth - valueX);
               MapScreen.app.descLayout.paint(graphics, valueX, this.drawY, 4);
               this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
            } else {
               ((GameCanvas2)MapScreen.app).drawText(graphics, value, valueX, this.drawY, anchor);
            }
         }

         this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
         this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight();
      }
   }

   private void drawField(Graphics graphics, String label, StringBuffer value, int x) {
      int valueX;
      int anchor;
      // Screens at least 240 px wide start values at mid-screen with anchor 16. Narrower screens
      // use anchor 8, which matches Graphics.RIGHT, and align the value to the list's right edge.
      if (MapScreen.app.screenWidth >= 240) {
         valueX = MapScreen.app.screenWidth / 2;
         anchor = 16;
      } else {
         valueX = MapScreen.app.listX;
         anchor = 8;
      }

      this.drawWrappedField(graphics, label, value, x, valueX, anchor);
   }

   /**
    * Draws a label with a segmented bar and a drawBar value at mid-screen; the label moves onto
    * its own line when it reaches the screen centre.
    */
   private void drawCenteredLabel(Graphics graphics, String label, int maxValue, int value, int x) {
      ((GameCanvas2)MapScreen.app).drawString(graphics, label, x, this.drawY, 4);
      int center = MapScreen.app.screenWidth / 2;
      if (center <= x + ((GameCanvas2)MapScreen.app).stringWidth(label)) {
         this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
         this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight();
      }

      // Centres a 10 px bar on the text line. With a 16 px font the offset is 3, and the indicator
      // receives barY - 2, that is drawY + 1.
      int barY = this.drawY + (((GameCanvas2)MapScreen.app).getFontHeight() - 10 >> 1);
      this.drawPageIndicator(graphics, barY - 2, value, MapScreen.app.screenWidth / 3);
      ((GameCanvas2)MapScreen.app).drawBar(graphics, value, 0, center, this.drawY, 16);
      this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
      this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight();
   }

   /**
    * Draws a heading and three column headers, then nine rows, one per stage from 1 to 9; nothing
    * is drawn when GameCanvas.checkHash17() is true.
    */
   private void drawRatingTable(Graphics graphics, UnitType unitType, int x) {
      if (!GameCanvas.checkHash17()) {
         this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
         this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight();
         ((GameCanvas2)MapScreen.app).drawString(graphics, MapScreen.app.textTable.getText(409), x, this.drawY, 4);
         String firstHeader = MapScreen.app.textTable.getText(178);
         String secondHeader = MapScreen.app.textTable.getText(179);
         String thirdHeader = MapScreen.app.textTable.getText(180);
         // The first column sits 72 px (baseRowHeight * 3 / 2) plus the first header's width from
         // x. Each later column is twice the second header's width further on.
         int firstX = x + this.baseRowHeight * 3 / 2 + ((GameCanvas2)MapScreen.app).stringWidth(firstHeader);
         int secondX = firstX + ((GameCanvas2)MapScreen.app).stringWidth(secondHeader) * 2;
         int thirdX = secondX + ((GameCanvas2)MapScreen.app).stringWidth(secondHeader) * 2;
         // If the third column would run past the list's right edge, it is pulled back to fit and
         // the second column is centred between the first and the third.
         if (thirdX > x + MapScreen.app.listX + MapScreen.app.listWidth - ((GameCanvas2)MapScreen.app).stringWidth(thirdHeader)) {
            thirdX = x + MapScreen.app.listX + MapScreen.app.listWidth - ((GameCanvas2)MapScreen.app).stringWidth(thirdHeader);
            secondX = firstX + (thirdX - firstX) / 2;
         }

         ((GameCanvas2)MapScreen.app).drawString(graphics, firstHeader, firstX, this.drawY, 1);
         ((GameCanvas2)MapScreen.app).drawString(graphics, secondHeader, secondX, this.drawY, 1);
         ((GameCanvas2)MapScreen.app).drawString(graphics, thirdHeader, thirdX, this.drawY, 1);
         this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight();
         this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight();
         this.drawRatingCell(graphics, (byte)1, unitType.tier, x, firstX, secondX, thirdX, false);
         // Even-numbered stages are indented by half of baseRowHeight (24 px), staggering the
         // terrain sprites. Only the last row is drawn without the overlap adjustment.
         this.drawRatingCell(graphics, (byte)2, unitType.tier, x + this.baseRowHeight / 2, firstX, secondX, thirdX, false);
         this.drawRatingCell(graphics, (byte)3, unitType.tier, x, firstX, secondX, thirdX, false);
         this.drawRatingCell(graphics, (byte)4, unitType.tier, x + this.baseRowHeight / 2, firstX, secondX, thirdX, false);
         this.drawRatingCell(graphics, (byte)5, unitType.tier, x, firstX, secondX, thirdX, false);
         this.drawRatingCell(graphics, (byte)6, unitType.tier, x + this.baseRowHeight / 2, firstX, secondX, thirdX, false);
         this.drawRatingCell(graphics, (byte)7, unitType.tier, x, firstX, secondX, thirdX, false);
         this.drawRatingCell(graphics, (byte)8, unitType.tier, x + this.baseRowHeight / 2, firstX, secondX, thirdX, false);
         this.drawRatingCell(graphics, (byte)9, unitType.tier, x, firstX, secondX, thirdX, true);
      }
   }

   /**
    * Draws one stage row: a terrain sprite, then three values from MapData.unitGrid[tier][stage]
    * centred vertically on it. The x and y values get an explicit + when positive.
    */
   private void drawRatingCell(Graphics graphics, byte stage, byte tier, int x, int firstX, int secondX, int thirdX, boolean last) {
      int terrainIndex = MapData.stageTypes[stage].getIndex();
      Sprite terrain = this.owner.getTerrainSprites()[terrainIndex];
      terrain.paint(graphics, x, this.drawY, 0);
      Record record = MapData.unitGrid[tier][stage];
      // Example: with a 24 px sprite and a 16 px font, drawY first moves down 4 px, then 20 px
      // after the text, 24 in total.
      this.drawY += (terrain.height - ((GameCanvas2)MapScreen.app).getFontHeight()) / 2;
      String text;
      // A record width of 99 is shown as text 181 in all three columns instead of the numbers.
      if (record.width == 99) {
         text = MapScreen.app.textTable.getText(181);
         ((GameCanvas2)MapScreen.app).drawString(graphics, text, firstX, this.drawY, 1);
         ((GameCanvas2)MapScreen.app).drawString(graphics, text, secondX, this.drawY, 1);
         ((GameCanvas2)MapScreen.app).drawString(graphics, text, thirdX, this.drawY, 1);
      } else {
         if (record.x > 0) {
            text = "+" + record.x;
         } else {
            text = "" + record.x;
         }

         ((GameCanvas2)MapScreen.app).drawString(graphics, text, firstX, this.drawY, 1);
         if (record.y > 0) {
            text = "+" + record.y;
         } else {
            text = "" + record.y;
         }

         ((GameCanvas2)MapScreen.app).drawString(graphics, text, secondX, this.drawY, 1);
         text = "" + record.width;
         ((GameCanvas2)MapScreen.app).drawString(graphics, text, thirdX, this.drawY, 1);
      }

      this.drawY += ((GameCanvas2)MapScreen.app).getFontHeight() + (terrain.height - ((GameCanvas2)MapScreen.app).getFontHeight()) / 2;
      this.drawHeight += ((GameCanvas2)MapScreen.app).getFontHeight() + (terrain.height - ((GameCanvas2)MapScreen.app).getFontHeight());
      // Every row except the last is pulled back up by a quarter tile height less 2 px, so
      // consecutive rows overlap.
      if (!last) {
         this.drawY -= this.owner.tileHeight / 4 - 2;
         this.drawHeight -= this.owner.tileHeight / 4 - 2;
      }

   }

   /**
    * Draws a heading with an empty value, then one bar for each of labelNames and values entries 1
    * to 4, indented 5 px.
    */
   private void drawResistances(Graphics graphics, UnitType unitType, int x) {
      StringBuffer buffer = new StringBuffer();
      this.drawField(graphics, MapScreen.app.textTable.getText(201), buffer, x);
      String label = MapData.labelNames[1];
      short value = unitType.values[1];
      this.drawCenteredLabel(graphics, label, UnitType.maxDefenseValue(), value, x + 5);
      label = MapData.labelNames[2];
      value = unitType.values[2];
      this.drawCenteredLabel(graphics, label, UnitType.maxDefenseValue(), value, x + 5);
      label = MapData.labelNames[3];
      value = unitType.values[3];
      this.drawCenteredLabel(graphics, label, UnitType.maxDefenseValue(), value, x + 5);
      label = MapData.labelNames[4];
      value = unitType.values[4];
      this.drawCenteredLabel(graphics, label, UnitType.maxDefenseValue(), value, x + 5);
   }

   /**
    * Decides whether the strip scrolls, then spreads any spare width between the cells as rowGap.
    */
   private void layoutRows() {
      int availableWidth = MapScreen.app.screenWidth - (MapScreen.app.resources.labelSpriteG.width << 1);
      // The first try uses the full width without arrows. If the items do not fit, the width is
      // measured again without the arrow margins and the scroll state is computed from that
      // narrower width.
      if (!this.updateScroll(availableWidth)) {
         availableWidth = MapScreen.app.screenWidth - (MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width << 1) << 1);
         this.updateScroll(availableWidth);
      }

      int totalWidth = this.items.size() * this.rowHeight;
      // Spare width is spread as a gap between rows, capped at 20 px when there are fewer than six
      // items. 200 px for two 88 px rows gives a 12 px gap. An empty list gets no gap.
      if (availableWidth > totalWidth && this.items.size() > 0) {
         this.rowGap = (availableWidth - totalWidth) / this.items.size();
         if (this.rowGap > 20 && this.items.size() < 6) {
            this.rowGap = 20;
         }
      } else {
         this.rowGap = 0;
      }

      // A strip that does not scroll is centred. For example, 200 px available with two 88 px
      // cells and a 12 px gap gives (200 - 188) / 2 = 6.
      this.listTop = 0;
      if (!this.scrollable) {
         this.listTop = availableWidth - (this.items.size() * (this.rowHeight + this.rowGap) - this.rowGap);
         this.listTop >>= 1;
      }

   }

   /**
    * Sets the visible count, the remainder and the overflow for the given width, and returns true
    * when every item fits.
    */
   public boolean updateScroll(int availableWidth) {
      this.visibleRows = availableWidth / this.rowHeight;
      this.scrollable = false;
      // Example: 200 px and 88 px cells give 2 visible cells and a 24 px remainder. With 5 items
      // the overflow is 3, so the maximum scroll is 88 * 3 - 24 = 240.
      this.rowRemainder = availableWidth - this.visibleRows * this.rowHeight;
      this.overflowRows = this.items.size() - this.visibleRows;
      if (this.overflowRows <= 0) {
         this.scrollOffset = 0;
      } else {
         this.scrollable = true;
         // The arrows sit half an arrow width inside the strip's margins, mirrored on each side of
         // the screen.
         this.arrowLeft = MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width >> 1);
         this.arrowRight = MapScreen.app.screenWidth - this.arrowLeft;
         this.arrowY = -1;
         ((GameCanvas2)MapScreen.app).setStyle(MapScreen.app.resources.panelSlotAl, 1025, 5);
      }

      return !this.scrollable;
   }

   private void fillBackground(Graphics graphics) {
      this.drawPanel(graphics, 0, 0, MapScreen.app.screenWidth, MapScreen.app.screenHeight);
   }

   /**
    * Repaints a rectangle in layers: the owner's backdrop, then the map view, then this screen's
    * tiled background clipped to the rectangle. It does nothing when GameCanvas.checkHash9() is
    * true.
    */
   private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      if (!GameCanvas.checkHash9()) {
         this.owner.paintBackdrop(graphics);
         this.owner.mapView.paint(graphics);
         ScreenRenderer.tileFill(graphics, this.background, x, y, width, height);
      }
   }

   /**
    * One input step. Up and down move the selection. Fire or the left soft key confirms in mode 0
    * or cycles categories in mode 1. Back or the right soft key exits. Otherwise adjustPoints(16)
    * may request a repaint.
    */
   public void update() {
      // The first update after construction selects MapData.stateActive once, if the menu list
      // lacks MapData.listFour and menus are enabled.
      if (!MapScreen.app.resources.menuList.hasState(MapData.listFour) && !this.tutorialShown && MapScreen.app.resources.menuEnabled) {
         MapScreen.app.resources.setSelection(MapData.stateActive);
         this.tutorialShown = true;
      }

      if (MapScreen.app.isUpHeld()) {
         // The strip scrolls one cell left before the selection moves when the selection is at or
         // beside the top row.
         if (this.scrollable && this.selectedIndex <= this.topRow + 1) {
            this.setScrollOffset(this.scrollOffset - (this.rowHeight + this.rowGap));
         }

         if (this.selectedIndex > 0) {
            --this.selectedIndex;
         }

         if (this.scrollable) {
            // The highlight is computed again from the new selection, and the scroll is nudged
            // just enough to bring it fully inside the clip.
            this.highlightX = MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width << 1) + (this.rowHeight + this.rowGap) * this.selectedIndex + (this.rowGap >> 1) + (this.iconImage.width >> 1) - this.scrollOffset;
            this.highlightTextX = this.baseRowHeight + this.highlightX;
            if (this.highlightX + this.rowHeight > this.clipX + this.clipWidth) {
               this.scrollOffset += this.highlightX + this.rowHeight - (this.clipX + this.clipWidth);
            } else if (this.highlightX < this.clipX) {
               this.scrollOffset -= this.clipX - this.highlightX;
            }
         }

         this.dirty = true;
         this.redraw = true;
         // Each selection move marks the screen and the details for a full redraw and resets the
         // shared detail scroll to the top.
         MapScreen.app.resetScroll();
      } else if (MapScreen.app.isDownHeld()) {
         // Moving down mirrors moving up: scroll right when the selection is near the last visible
         // cell, then clamp the index to the list.
         if (this.scrollable && this.selectedIndex >= this.topRow + this.visibleRows - 1) {
            this.setScrollOffset(this.scrollOffset + (this.rowHeight + this.rowGap));
         }

         if (this.selectedIndex < this.itemCount - 1) {
            ++this.selectedIndex;
         }

         if (this.scrollable) {
            this.highlightX = MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width << 1) + (this.rowHeight + this.rowGap) * this.selectedIndex + (this.rowGap >> 1) + (this.iconImage.width >> 1) - this.scrollOffset;
            this.highlightTextX = this.baseRowHeight + this.highlightX;
            if (this.highlightX + this.rowHeight > this.clipX + this.clipWidth) {
               this.scrollOffset += this.highlightX + this.rowHeight - (this.clipX + this.clipWidth);
            } else if (this.highlightX < this.clipX) {
               this.scrollOffset -= this.clipX - this.highlightX;
            }
         }

         this.dirty = true;
         this.redraw = true;
         MapScreen.app.resetScroll();
      } else if (!MapScreen.app.isFirePressed() && !MapScreen.app.checkLeftKey()) {
         if (!MapScreen.app.backPressed() && !MapScreen.app.checkRightKey()) {
            // With no selection, confirm or exit key pressed, adjustPoints(16) may still ask for a
            // repaint.
            if (MapScreen.app.gameState.adjustPoints(16)) {
               this.redraw = true;
               this.dirty = true;
            }
         } else {
            // Back or the right soft key exits in both modes, returning before the arrow animation
            // and pointer handling.
            if (this.mode == 0) {
               this.owner.onExit();
               return;
            }

            if (this.mode == 1) {
               this.owner.onExit();
               return;
            }
         }
      } else if (this.mode == 0) {
         this.confirmSelection();
      } else if (this.mode == 1 && this.categories.length > 1) {
         this.switchCategory();
      }

      // The arrow animation advances only while arrows are shown.
      if (this.scrollable) {
         ((GameCanvas2)MapScreen.app).stepAnimation(MapScreen.app.resources.panelSlotAl, GameScreen.frameDelta);
      }

      // Pointer input is handled on every update that did not exit, after the keys, so a tap can
      // change a selection just made by a key.
      this.handlePointer();
   }

   /**
    * Builds the selected type at the selected tile, unless the budget or online permissions forbid
    * it, in which case a message is shown instead.
    */
   private void confirmSelection() {
      if (this.selectedIndex >= 0 && this.selectedIndex < this.itemCount) {
         UnitType unitType = (UnitType)this.items.elementAt(this.selectedIndex);
         this.redraw = true;
         this.dirty = true;
         // An over-budget type is refused unless turnPhase is 0 and allowOverride is set; the
         // message goes through showMessage with id 53.
         if (unitType.buildTime > this.owner.frames[this.typeIndex].offset && (MapScreen.app.turnPhase != 0 || !MapScreen.app.allowOverride)) {
            this.owner.showMessage((byte)53, MapScreen.app.textTable.getText(86), MapScreen.app.textTable.getText(356), (String)null, (String)null, (byte)0);
         } else {
            if (this.owner.online && !MapData.currentItem().canUse(this.owner, unitType.typeId)) {
               this.owner.showMessage((byte)53, MapScreen.app.textTable.getText(517), MapScreen.app.textTable.getText(356), (String)null, (String)null, (byte)0);
               return;
            }

            // The unit is built locally and a type 1 MapCommand is queued and applied. The
            // selection is then reset and the screen exited, and flushActions runs only after all
            // of these local updates.
            this.owner.logic.buildUnit(unitType.typeId, this.owner.selectedTile);
            MapCommand command = new MapCommand((byte)1, this.owner.selectedTile, unitType.typeId, this.owner.activeSlot);
            this.owner.logic.queueAction(command);
            this.owner.handleMove(command);
            this.selectedIndex = 0;
            this.owner.onExit();
            this.owner.showTileHint();
            Unit unit = this.owner.logic.getUnitAt(this.owner.selectedTile);
            this.owner.logic.refreshUnitHighlight(unit);
            this.owner.targetMoved = false;
            MapScreen.app.resources.selectIndex(unitType.getIcon());
            this.owner.logic.flushActions();
         }
      }

   }

   /**
    * Collects the types of one category, in MapData.unitTypes order, and applies the allowedIds
    * filter when one is given.
    */
   private void loadByType(byte wantedCategory) {
      this.items.removeAllElements();

      for(int i = 0; i < MapData.unitTypes.length; ++i) {
         UnitType unitType = MapData.unitTypes[i];
         // Mode 1 also lists types with a buildTime of 0, which the mode 0 loaders leave out.
         if ((unitType.buildTime > 0 || this.mode == 1) && unitType.category == wantedCategory) {
            if (this.allowedIds != null && this.allowedIds.length > 0) {
               if (this.isAllowed((byte)i)) {
                  this.items.addElement(unitType);
               }
            } else {
               this.items.addElement(unitType);
            }
         }
      }

      this.itemCount = this.items.size();
   }

   /**
    * A linear scan of allowedIds; duplicate entries make no difference.
    */
   private boolean isAllowed(byte id) {
      for(int i = 0; i < this.allowedIds.length; ++i) {
         if (this.allowedIds[i] == id) {
            return true;
         }
      }

      return false;
   }

   /**
    * Collects buildable types of one category that the selected cell allows. A missing cell leaves
    * the list empty with itemCount 0.
    */
   private void loadByPlace(GridPosition position, byte wantedCategory) {
      this.items.removeAllElements();
      Cell cell = this.owner.logic.getCellAt(position);
      if (cell != null) {
         ItemKind itemKind = cell.itemKind;

         for(int i = 0; i < MapData.unitTypes.length; ++i) {
            UnitType unitType = MapData.unitTypes[i];
            boolean allowed = false;
            if (this.allowedIds != null && this.allowedIds.length > 0) {
               if (this.isAllowed((byte)i)) {
                  allowed = true;
               }
            } else {
               allowed = true;
            }

            if (allowed && unitType.buildTime > 0 && unitType.category == wantedCategory) {
               // The tier is boxed so itemKind.effects can be searched; Byte.equals compares by
               // value.
               Byte tier = new Byte(unitType.tier);
               if (itemKind.effects.contains(tier)) {
                  this.items.addElement(unitType);
               }
            }
         }
      }

      this.itemCount = this.items.size();
   }

   /**
    * Moves to the next category and the frame remembered for it, then reloads with cycled set.
    * cycled stays true, so later reloads keep this choice; the kept detail scroll is clamped on
    * the next detail paint.
    */
   private void switchCategory() {
      this.category = this.nextCategory();
      this.typeIndex = this.findTypeIndex(this.category);
      this.cycled = true;
      this.reload(false);
      this.pendingRefresh = true;
   }

   /**
    * Returns the category after the current one, wrapping to the first. For example, in {3, 1} the
    * category after 1 is 3. The current category has to be present in categories.
    */
   private byte nextCategory() {
      byte nextIndex = -1;

      for(int i = 0; i < this.categories.length; ++i) {
         if (this.categories[i] == this.category) {
            nextIndex = (byte)(i + 1);
            break;
         }
      }

      byte next;
      if (nextIndex >= this.categories.length) {
         next = this.categories[0];
      } else {
         next = this.categories[nextIndex];
      }

      return next;
   }

   /**
    * On the first visit to a kind, it remembers the first frame of that kind and returns it on
    * later visits; it stays -1 if no frame matches.
    */
   private byte findTypeIndex(byte kind) {
      if (this.typeSlots[kind - 1] == -1) {
         int frameCount = this.owner.frames.length;

         for(byte i = 0; i < frameCount; ++i) {
            if (this.owner.frames[i].kind == kind) {
               this.typeSlots[kind - 1] = i;
               break;
            }
         }
      }

      return this.typeSlots[kind - 1];
   }

   /**
    * The footer is not drawn while the owner has a message open. In mode 0 the left label appears
    * only when the selection is affordable, and in mode 1 only when there are several categories.
    */
   public void drawFooter(Graphics graphics) {
      String leftLabel = null;
      if (!this.owner.messageOpen) {
         String rightLabel;
         if (this.mode == 0) {
            if (this.affordable) {
               leftLabel = MapScreen.app.textTable.getText(155);
            }

            rightLabel = MapScreen.app.textTable.getText(162);
         } else {
            if (this.categories.length > 1) {
               leftLabel = MapScreen.app.textTable.getText(407);
            }

            rightLabel = MapScreen.app.textTable.getText(156);
         }

         MapScreen.app.showFooter(graphics, leftLabel, rightLabel, false);
      }
   }

   /**
    * Maps an x position, already shifted by the scroll, to a cell index. y is not used, and 0 is
    * returned when GameCanvas.checkHash17() is true.
    */
   private byte rowAt(int x, int y) {
      if (GameCanvas.checkHash17()) {
         return 0;
      } else {
         int left;
         if (this.scrollable) {
            left = MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width << 1);
         } else {
            left = MapScreen.app.resources.labelSpriteG.width;
         }

         // Example: left 26 and pitch 100 put x = 260 in cell 2. Indexes past the end are clamped
         // to the last item.
         byte row = (byte)((x - left) / (this.rowHeight + this.rowGap));
         if (row >= this.items.size()) {
            row = (byte)(this.items.size() - 1);
         }

         return row;
      }
   }

   /**
    * Sets the selection and asks for a strip redraw and a detail refresh; it does not set dirty
    * itself.
    */
   private void selectRow(byte row) {
      this.redraw = true;
      this.selectedIndex = row;
      this.pendingRefresh = true;
   }

   // Draws a framed bar with one filled segment per point of value.
   private void drawPageIndicator(Graphics graphics, int y, int value, int width) {
      // Example: a width of 80 gives 16 steps, each 3 px wide plus a 2 px gap, a 78 px bar. The
      // bar ends 7 px inside the list's right edge, and each point of value fills one segment.
      int top = y + (((GameCanvas2)MapScreen.app).getFontHeight() - 10 >> 1);
      byte segmentStep = 16;
      int segmentWidth = width / segmentStep - 2;
      int barWidth = segmentStep * (segmentWidth + 2) - 2;
      int left = MapScreen.app.listX + MapScreen.app.listWidth - barWidth - 1;
      graphics.setColor(0);
      left -= 6;
      graphics.fillRect(left - 1, top - 1, barWidth + 2, 12);
      graphics.setColor(228579);
      graphics.drawRoundRect(left - 2, top - 2, barWidth + 3, 13, 2, 2);
      int segmentX = left;

      for(int i = 1; i <= value; ++i) {
         ((GameCanvas2)MapScreen.app).drawBox(graphics, segmentX, top, segmentWidth, 10, 5616383, 146614);
         segmentX += segmentWidth + 2;
      }

   }

   public void setClip(int x, int y, int width, int height) {
      this.clipX = x;
      this.clipY = y;
      this.clipWidth = width;
      this.clipHeight = height;
   }

   /**
    * Clears extraGroup and adds one button each to infoGroup and extraGroup. infoGroup is not
    * cleared here, and refreshOverlay sizes only the first entry of each group. Clearing
    * layoutDone makes the next paint schedule that sizing.
    */
   public void resetCommands() {
      MapScreen.app.extraGroup.clear();
      Button infoButton = new Button();
      infoButton.kind = 12;
      MapScreen.app.infoGroup.add(infoButton);
      Button overlayButton = new Button();
      overlayButton.kind = 13;
      MapScreen.app.extraGroup.add(overlayButton);
      this.layoutDone = false;
   }

   /**
    * The info button covers the detail region, and the extra button covers the band from below
    * labelSpriteH down to the separator above the description.
    */
   public void refreshOverlay() {
      if (MapScreen.app.infoGroup != null && MapScreen.app.infoGroup.size() > 0) {
         MapScreen.app.infoGroup.get(0).setBounds(this.detailX, this.detailTop, this.detailWidth, this.detailHeight);
      }

      if (MapScreen.app.extraGroup != null && MapScreen.app.extraGroup.size() > 0) {
         MapScreen.app.extraGroup.get(0).setBounds(0, MapScreen.app.resources.labelSpriteH.height, MapScreen.app.screenWidth, this.separatorY - MapScreen.app.resources.labelSpriteH.height);
      }

   }

   /**
    * While an action is queued, pointer input is ignored and the flag is cleared once the screen
    * manager reports repeating.
    */
   public void handlePointer() {
      if (!GameCanvas.actionQueued) {
         int x = MapScreen.app.screenManager.getX();
         int y = MapScreen.app.screenManager.getY();
         if (MapScreen.app.screenManager.wasReleased((byte)13)) {
            if (this.scrollable) {
               // Clamps a release outside the strip to the nearest clip edge, so a touch beside
               // the arrows picks the edge cell.
               if (x > this.clipX + this.clipWidth) {
                  x -= x - (this.clipX + this.clipWidth);
               } else if (x < this.clipX) {
                  x += this.clipX - x;
               }
            }

            byte row = this.rowAt(x + this.scrollOffset, y);
            if (this.skipNextInput) {
               this.skipNextInput = false;
            } else {
               // Tapping another cell selects it; tapping the selected cell confirms it in mode 0
               // or switches category in mode 1.
               if (row != this.selectedIndex) {
                  this.selectRow(row);
               } else if (this.mode == 0) {
                  this.confirmSelection();
               } else if (this.categories.length > 1) {
                  this.switchCategory();
               }

               if (this.scrollable) {
                  this.highlightX = MapScreen.app.resources.labelSpriteG.width + (this.scrollArrowFont.width << 1) + (this.rowHeight + this.rowGap) * this.selectedIndex + (this.rowGap >> 1) + (this.iconImage.width >> 1) - this.scrollOffset;
                  this.highlightTextX = this.baseRowHeight + this.highlightX;
                  if (this.highlightX + this.rowHeight > this.clipX + this.clipWidth) {
                     this.scrollOffset += this.highlightX + this.rowHeight - (this.clipX + this.clipWidth);
                  } else if (this.highlightX < this.clipX) {
                     this.scrollOffset -= this.clipX - this.highlightX;
                  }
               }
            }
         } else if (MapScreen.app.screenManager.pressKey((byte)13)) {
            int previousOffset = this.scrollOffset;
            // A drag longer than 55 px scrolls the strip by the pointer movement, from the
            // previous x to the current one, and makes the next release be ignored.
            if (GameCanvas.dragDistance > 55) {
               this.setScrollOffset(this.scrollOffset + MapScreen.app.screenManager.getPrevX() - x);
               this.skipNextInput = true;
               if (previousOffset != this.scrollOffset) {
                  this.redraw = true;
               }

               this.pendingRefresh = true;
            }
         }
      } else if (MapScreen.app.screenManager.isRepeating()) {
         GameCanvas.actionQueued = false;
      }

      // Sizes the touch areas after the paint that set pendingHeader, using the rectangles that
      // paint computed.
      if (this.pendingHeader) {
         this.refreshOverlay();
         this.pendingHeader = false;
      }

   }

   /**
    * Ignored while an action is queued or when nothing overflows. Otherwise the offset is clamped
    * between 0 and rowHeight * overflowRows - rowRemainder.
    */
   public void setScrollOffset(int offset) {
      if (!GameCanvas.actionQueued && this.overflowRows > 0) {
         this.scrollOffset = offset;
         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
         } else if (this.scrollOffset > this.rowHeight * this.overflowRows - this.rowRemainder) {
            this.scrollOffset = this.rowHeight * this.overflowRows - this.rowRemainder;
         }
      }

   }
}
