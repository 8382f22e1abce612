/*
 * Paints the menu, list and battle-overlay screens of a GameScreen canvas and sizes the scrolling
 * list area they draw into. Many paint methods follow one path: force one full repaint once
 * canvas.elapsedTime passes 500, paint the framed title bar, set listX, listY, listWidth and
 * listHeight on the canvas and clip to them, draw rows downward from listY minus scrollOffset,
 * then store the total in canvas.listContentHeight for clampScroll and paintScrollBar. Text goes
 * through the shared static buffers GameScreen.logBuffer and GameScreen.textBuffer, cleared with
 * setLength(0) before reuse. canvas.needsRepaint, or battleView.redrawRequested over a battle,
 * gates the costly drawing and is cleared at the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the state the screen painters read besides the canvas: which game or account record is
 * shown, the carousel scroll position, popup geometry, slot row tops and several one-shot scroll
 * flags.
 */
public class ScreenRenderer {

   /**
    * Canvas that every layout value is read from and written to. Methods cast it to GameCanvas2
    * for fonts and text, so the object passed to the constructor must be a GameCanvas2 or those
    * casts throw ClassCastException.
    */
   private GameScreen canvas;
   /**
    * Game shown by paintStatusScreen and paintPortfolioScreen through paintItemDetails and the
    * slot rows. Its fields are read without a null check, so it must be set before either screen
    * paints.
    */
   MapScreen mainList;
   /**
    * When true, the status and portfolio screens highlight a slot row from selectedIndex and show
    * a left and right widget pair. When false, paintStatusScreen forces selectedIndex to -2 and a
    * single centred widget is painted instead.
    */
   boolean inListMode;
   /**
    * When true, paintSlotRowsStyled treats the own-slot button as already placed, so no empty slot
    * gets the button block, and paintPortfolioScreen paints its slot rows with no highlighted row.
    */
   boolean inSpecialMode;
   /**
    * Game shown by paintInventoryScreen; like mainList it is read without a null check, so it must
    * be set before that screen paints.
    */
   MapScreen secondaryList;
   /**
    * paintProfileScreen only tests this for null before drawing the selected account's name.
    * Starting as an empty string rather than null means the name is drawn unless something sets it
    * to null.
    */
   String footerText = "";
   String labelText = "";
   String hintText = "";
   String pendingText = "";
   String titleText = "";
   String subtitleText = "";
   byte pageStep;
   boolean showIcon;
   byte rowCount;
   boolean fullScreen;
   short selectedColumn;
   /**
    * Status row of the profile screen; a null or empty value shows text 181 instead.
    */
   String statusText;
   /**
    * When true, paintGridScreen sets the first box's enabled flag before painting it; when false
    * it leaves that flag as it was rather than clearing it.
    */
   boolean lockFirstField;
   boolean showFooter = false;
   boolean showHeader = false;
   boolean showHint = false;
   /**
    * Amount shown after text 399 at the top of the player list in state 22, on the same line or,
    * when too wide for the list, on a second line below the label.
    */
   int cashAmount;
   /**
    * Score shown in the own-slot block when paintSlotRowsStyled puts the button into an empty
    * active slot, where no account record supplies one.
    */
   int ownScore;
   int scrollX = 0;
   int listTop = 0;
   /**
    * Y, after scrolling, at which paintInventoryScreen last started the slot rows; rewritten on
    * every call of that method.
    */
   int offersTop;
   /**
    * Rows of paintPlayerList. Every element is cast to UserAccount, and a row's index is compared
    * with canvas.selectedIndex to pick the highlight font.
    */
   Vector rowItems = new Vector();
   static UserAccount defaultRecord;
   /**
    * Account shown by paintProfileScreen. It is static, so all renderers share it, and each
    * constructor call replaces it with a fresh UserAccount.
    */
   static UserAccount selectedRecord;
   /**
    * Accounts that get a marker character after their name in the player list and in offer rows.
    * Membership is tested with Vector.contains, so by equals. Static, and replaced with an empty
    * Vector by each constructor call, like selectedRecord.
    */
   static Vector markedRecords;
   /**
    * When set, the profile screen adds a heading (text 630) and a stone, iron and population line
    * under the avatarUrl row.
    */
   boolean hasExtraStats;
   /**
    * One-shot request to paintListing to jump to the last chat line; cleared as soon as it is
    * applied, unlike canvas.scrollToEnd which can stay set.
    */
   public boolean scrollToBottom = false;
   /**
    * List height left after paintPlayerList moved the list down for the state-22 cash line;
    * written only while that state is current or previous.
    */
   public int bottomY;
   public int scrollPosition = 0;
   /**
    * Drawn at 0,0 by paintBackground when the screen is strictly wider than tall; must be set
    * before that runs.
    */
   public Sprite landscapeBackground;
   /**
    * Drawn when the screen is at least as tall as wide, so a square screen uses this image too.
    */
   public Sprite portraitBackground;
   /**
    * Title drawn at the top centre by paintBackground once gameState.idleTimer passes 2000, and by
    * paintDetailScreen in viewMode 1, which then switches to the compact header layout.
    */
   public String headerTitle;
   /**
    * Popup geometry written by setupTooltip: the outer box is centred on screen, the inner box
    * sits inside the side pieces and the top and bottom frame pieces, and popupWide records
    * whether the title or any choice forced the box wider than its default.
    */
   public int popupInnerX;
   public int popupInnerY;
   public int popupInnerWidth;
   public int popupInnerHeight;
   public int popupCenterX;
   public boolean popupWide;
   /**
    * One Cell[][] per carousel page, indexed like the carousel widget's items; it must hold at
    * least as many pages as that widget has items, since each page index up to the item count is
    * read.
    */
   public Vector cardPages = new Vector();
   /**
    * Two values per carousel position, looked up with carouselIndex: previewX gives the number
    * shown after message 0 and previewY the number shown after the page label.
    */
   public int[] previewX, previewY;
   /**
    * Horizontal scroll of the carousel in pixels. Page p is drawn with its left edge at listX + 2
    * + p * slotWidth + carouselOffset, so negative values move the pages left.
    */
   public int carouselOffset;
   /**
    * Full width of the page strip, compared with the absolute scroll to detect when the last page
    * is reached so the first page can be drawn wrapped after it.
    */
   public int carouselWidth;
   /**
    * Horizontal distance between the left edges of neighbouring carousel pages, and the width used
    * in their visibility tests.
    */
   public int slotWidth;
   /**
    * Index into previewX and previewY for the page the carousel currently shows.
    */
   public int carouselIndex;
   /**
    * Height of the strip kept at the screen bottom for the tab button when a screen has more than
    * one tab; paintTitleBar, layoutUpperPanel and the tab button placement all subtract it.
    */
   public int bottomBarHeight;
   /**
    * Count of boost rows paintEquipmentScreen laid out: one per extra round plus one for each
    * round whose combo widget is visible.
    */
   public int visibleRows;
   /**
    * Set by paintEquipmentScreen when the level widget is visible and took an extra row; cleared
    * at the start of each such paint.
    */
   public boolean hasSubRow;
   /**
    * One-shot request to paintGridScreen to clamp scrolling on its next paint even without a list
    * rebuild; consumed there.
    */
   public boolean refreshScroll = false;
   /**
    * Forces paintListing to rebuild the chat text; set on a list rebuild and cleared once the text
    * has been laid out again.
    */
   public boolean rebuildChat = false;
   /**
    * Top y of each slot row from the last slot paint, indexed by slot. It has 8 entries, so a slot
    * array longer than 8 makes the write throw ArrayIndexOutOfBoundsException.
    */
   public int[] rowTops = new int[8];
   public boolean compactMode = false;
   /**
    * Reused buffer for the round headings built by buildRoundLabel, so no new buffer is allocated
    * on each paint.
    */
   StringBuffer headerBuffer = new StringBuffer();
   /**
    * Reused buffer into which paintListing joins all chat entries as one text for
    * canvas.layoutChat.
    */
   StringBuffer nameBuffer = new StringBuffer();
   /**
    * Outer popup size and position; setupTooltip computes them and passes them to the popup's
    * clip.
    */
   int popupOuterWidth;
   int popupOuterHeight;
   int popupOuterX;
   int popupOuterY;
   /**
    * Y of the current quest objective from the last paintSkillList call, where
    * paintChoiceScreenDetails draws its animated arrow.
    */
   private int objectiveY;
   /**
    * How far the current objective's bottom reaches below the visible list, measured once in
    * paintSkillList and handed to the battle logic as remainingPoints.
    */
   int overflowAmount;
   /**
    * Set once paintSkillList has checked whether the current objective needs scrolling; this class
    * only ever sets it to true, so within this class the check runs once.
    */
   boolean scrollComputed = false;
   /**
    * Result of that one-time check: true when the objective overflowed the visible area.
    */
   boolean needsScroll = false;
   public boolean allowSkip;
   public boolean needsRedraw;
   public int pendingCount;
   public boolean redrawRequested;

   /**
    * Binds the renderer to its canvas and resets the shared static selectedRecord and
    * markedRecords, so creating a renderer drops the account and the marks any earlier one held.
    */
   public ScreenRenderer(GameScreen canvas) {
      this.canvas = canvas;
      selectedRecord = new UserAccount();
      markedRecords = new Vector();
   }

   /**
    * Sizes the list for a screen with a widget row below it, then clips drawing to the list.
    * Example: bottomLimit 300, listY 40 and a panel sprite 20 high give listHeight 300 - 40 - 30 =
    * 230, leaving one and a half panel heights for the widgets.
    */
   public void paintLowerPanel(Graphics g) {
      canvas.computeListLayout();
      // Cleared because layoutHeaderBar sets it; each of the four panel layout methods resets it
      // the same way.
      canvas.compactHeader = false;
      canvas.listHeight = canvas.bottomLimit() - canvas.listY - canvas.resources.panelRightSprite.height * 3 / 2;
      ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
   }

   /**
    * Same as paintLowerPanel, but measured from the full screen height less two labelSpriteK
    * heights instead of bottomLimit; landscape status and market screens, the inventory screen and
    * the grid screen use it.
    */
   public void paintUpperPanel(Graphics g) {
      canvas.computeListLayout();
      canvas.compactHeader = false;
      canvas.listHeight = canvas.screenHeight - (canvas.resources.labelSpriteK.height << 1) - canvas.listY - canvas.resources.panelRightSprite.height * 3 / 2;
      ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
   }

   /**
    * Same sizing as paintLowerPanel without setting a clip; the carousel screens call it and then
    * set their own wider clip.
    */
   public void layoutLowerPanel() {
      canvas.computeListLayout();
      canvas.compactHeader = false;
      canvas.listHeight = canvas.bottomLimit() - canvas.listY - canvas.resources.panelRightSprite.height * 3 / 2;
   }

   /**
    * Sizing for list screens with tabs: the list ends above the bottom tab strip (bottomBarHeight)
    * and one labelSpriteK height, with no extra room for a widget row.
    */
   public void layoutUpperPanel() {
      canvas.computeListLayout();
      canvas.compactHeader = false;
      canvas.listHeight = canvas.screenHeight - bottomBarHeight - canvas.resources.labelSpriteK.height - canvas.listY;
   }

   /**
    * Lays out the compact header used in viewMode 1. Returns at once when GameCanvas.checkHash9()
    * is true, leaving the previous layout; otherwise sets compactHeader and starts the list just
    * below one header-font line.
    */
   public void layoutHeaderBar() {
      if (GameCanvas.checkHash9()) {
         return;
      }
      canvas.computeListLayout();
      canvas.compactHeader = true;
      ((GameCanvas2) canvas).setFont(canvas.resources.headerFont);
      // List starts one and a quarter header-font lines down: with a 16-pixel font listY is 16 + 4
      // = 20 and listHeight becomes screenHeight - 21.
      canvas.listY = ((GameCanvas2) canvas).getFontHeight() + (((GameCanvas2) canvas).getFontHeight() >> 2);
      canvas.listHeight = canvas.screenHeight - 1 - canvas.listY;
   }

   /**
    * Forwards both soft-key labels to canvas.drawSoftKeys, always passing false as the last
    * argument whatever the fourth parameter holds.
    */
   public void drawFramedText(Graphics g, String hint1, String hint2, boolean unused) {
      canvas.drawSoftKeys(g, hint1, hint2, false);
   }

   /**
    * Shorthand for drawFramedText; screens pass null for a side that should show no label.
    */
   public void drawFramedTextDefault(Graphics g, String hint1, String hint2) {
      drawFramedText(g, hint1, hint2, false);
   }

   /**
    * Clears the screen to black, draws the background image for the orientation, and once
    * gameState.idleTimer exceeds 2000 adds headerTitle at the top centre in the header font.
    */
   public void paintBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
      // Landscape only when strictly wider than tall; equal sides take the portrait image.
      if (canvas.screenHeight < canvas.screenWidth) {
         landscapeBackground.draw(g, 0, 0, 0);
      } else {
         portraitBackground.draw(g, 0, 0, 0);
      }
      if (canvas.gameState.idleTimer > 2000) {
         ((GameCanvas2) canvas).setFont(canvas.resources.headerFont);
         ((GameCanvas2) canvas).drawString(g, headerTitle, canvas.screenWidth >> 1, 0, 1);
      }
   }

   /**
    * Draws the sprite-built frame around the screen content, then the title in a header frame.
    * With useBottomBar the frame is shortened by bottomBarHeight and a solid strip fills that
    * space below it; without it the whole height is framed.
    */
   public void paintTitleBar(Graphics g, String title, boolean useBottomBar) {
      // An odd screen height is raised by one for the frame arithmetic and restored further down;
      // this happens only without the bottom bar.
      boolean needsAdjust = false;
      if (!useBottomBar) {
         needsAdjust = (canvas.screenHeight & 1) == 1;
         if (needsAdjust) {
            canvas.screenHeight++;
         }
      }
      // Pushes the frame bottom past the screen by the height's remainder mod 4. Without the
      // bottom bar the height is even here, so the remainder is 0 or 2 and barBottom is always a
      // multiple of 4: 322 gives 322 + 2 = 324, and 320 stays 320.
      int barOffset;
      if (useBottomBar) {
         barOffset = (canvas.screenHeight - bottomBarHeight) % 4;
      } else {
         barOffset = canvas.screenHeight % 4;
      }
      int barBottom = canvas.screenHeight + barOffset;
      // Width taken on each side by the header's side piece plus the frame's side piece; the tiled
      // interior starts after it.
      int sideWidth = canvas.resources.labelSpriteG.width + canvas.resources.labelSpriteI.width;
      // Height above the interior: the frame's top piece plus the header's top edge piece.
      int topHeight = canvas.resources.labelSpriteC.height + canvas.resources.labelSpriteJ.height;
      int barWidth = canvas.screenWidth - sideWidth * 2;
      int barHeight;
      if (useBottomBar) {
         // Interior height between the top pieces and the bottom frame and edge pieces, less the
         // bottom strip when one is drawn.
         barHeight = barBottom - topHeight - canvas.resources.labelSpriteE.height - canvas.resources.labelSpriteK.height - bottomBarHeight;
      } else {
         barHeight = barBottom - topHeight - canvas.resources.labelSpriteE.height - canvas.resources.labelSpriteK.height;
      }
      // Fills the interior with the F tile; tileFill rounds up to whole tiles, so the last column
      // and row may spill past the interior and are covered by the frame pieces drawn after.
      tileFill(g, canvas.resources.labelSpriteF, sideWidth, topHeight, barWidth, barHeight);
      short barInset = canvas.resources.labelSpriteI.width;
      // Left side column at x equal to the width of labelSpriteI, just inside the header's side
      // edge.
      paintVerticalBar(g, canvas.resources.labelSpriteG, canvas.resources.labelSpriteG, canvas.resources.labelSpriteG, barInset, topHeight, barHeight, 0);
      int barEdgeX = canvas.screenWidth - canvas.resources.labelSpriteI.width;
      // Right side column drawn with flip 2 at the right edge, mirroring the left one;
      // paintVerticalBar passes that flip to every piece.
      paintVerticalBar(g, canvas.resources.labelSpriteG, canvas.resources.labelSpriteG, canvas.resources.labelSpriteG, barEdgeX, topHeight, barHeight, 0, 2);
      short barInset2 = canvas.resources.labelSpriteI.width;
      short barInsetH = canvas.resources.labelSpriteJ.height;
      int barWidth2 = canvas.screenWidth - barInset2 * 2;
      // Top frame piece across the width between the two header side edges, with all three parts
      // drawn with flip 2.
      paintHorizontalBar(g, canvas.resources.labelSpriteC, canvas.resources.labelSpriteD, canvas.resources.labelSpriteC, barInset2, barInsetH, barWidth2, 0, 0, 0, 2);
      short bottomInset = canvas.resources.labelSpriteI.width;
      int bottomBarY;
      if (useBottomBar) {
         // The bottom frame row sits above the bottom edge piece, and also above the tab strip
         // when useBottomBar is set.
         bottomBarY = barBottom - canvas.resources.labelSpriteH.height - canvas.resources.labelSpriteK.height - bottomBarHeight;
      } else {
         bottomBarY = barBottom - canvas.resources.labelSpriteH.height - canvas.resources.labelSpriteK.height;
      }
      int bottomBarWidth = canvas.screenWidth - bottomInset * 2;
      paintHorizontalBar(g, canvas.resources.labelSpriteH, canvas.resources.labelSpriteE, canvas.resources.labelSpriteH, bottomInset, bottomBarY, bottomBarWidth, 0, 0, 0, 2);
      // Restores the real height before the header and strip are drawn, since both read
      // screenHeight.
      if (needsAdjust) {
         canvas.screenHeight--;
      }
      // Tabbed layout: the header frame spans only down to the tab strip, then the strip is filled
      // with one colour and its left, right and bottom edges are outlined in a second colour.
      if (useBottomBar) {
         paintHeaderText(g, title, 0, canvas.screenHeight - bottomBarHeight);
         g.setColor(728395);
         g.fillRect(0, canvas.screenHeight - bottomBarHeight - 1, canvas.screenWidth, bottomBarHeight);
         g.setColor(331301);
         g.drawLine(0, canvas.screenHeight - bottomBarHeight - 1, 0, canvas.screenHeight - 1);
         g.drawLine(canvas.screenWidth - 1, canvas.screenHeight - bottomBarHeight - 1, canvas.screenWidth - 1, canvas.screenHeight - 1);
         g.drawLine(0, canvas.screenHeight - 1, canvas.screenWidth, canvas.screenHeight - 1);
         return;
      }
      // Without tabs the header frame spans the full screen height.
      paintBarText(g, title);
   }

   /**
    * Empty hook that paintHeaderText calls after the frame and before the title text.
    */
   public void paintExtras(Graphics g) {
   }

   /**
    * Header frame over the whole screen height with the given title; the battle overlays call it
    * after drawing their backdrop.
    */
   public void paintBarText(Graphics g, String title) {
      paintHeaderText(g, title, 0, canvas.screenHeight);
   }

   public void paintHeaderText(Graphics g, String text, int top, int barHeight) {
      paintHorizontalBar(g, canvas.resources.labelSpriteJ, canvas.resources.labelSpriteL, canvas.resources.labelSpriteJ, 0, top, canvas.screenWidth, 0, 0, 0, 2);
      paintVerticalBar(g, canvas.resources.labelSpriteI, canvas.resources.labelSpriteI, canvas.resources.labelSpriteI, 0, top + canvas.resources.labelSpriteJ.height, barHeight - canvas.resources.labelSpriteJ.height, 0);
      paintVerticalBar(g, canvas.resources.labelSpriteI, canvas.resources.labelSpriteI, canvas.resources.labelSpriteI, canvas.screenWidth, top + canvas.resources.labelSpriteJ.height, barHeight - canvas.resources.labelSpriteJ.height, 0, 2);
      paintHorizontalBar(g, canvas.resources.labelSpriteM, canvas.resources.labelSpriteK, canvas.resources.labelSpriteM, 0, top + barHeight - canvas.resources.labelSpriteK.height, canvas.screenWidth, 0, 0, 0, 2);
      paintExtras(g);
      ((GameCanvas2) canvas).setFont(canvas.resources.titleFont);
      // Centres the title in a 22-pixel band at the bottom of the L piece. Subtraction binds
      // tighter than >>, so the last term is (22 - fontHeight) / 2. Example: top 0, L height 30
      // and a 14-pixel font give 8 + 4 = 12, then 11 after the decrement.
      int textY = top + (canvas.resources.labelSpriteL.height - 22) + (22 - ((GameCanvas2) canvas).getFontHeight() >> 1);
      textY--;
      // A null title draws no text but still restores the normal font below.
      if (text != null) {
         text = text.toUpperCase();
      }

      if (text != null) {
         ((GameCanvas2) canvas).drawString(g, text.toUpperCase(), canvas.screenWidth / 2, textY, 1);
      }
      ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
   }

   /**
    * Covers the area with whole tiles from its top-left corner, rounding both counts up, so the
    * right and bottom edges may be overdrawn by less than a tile. Example: width 100 with a
    * 32-pixel tile needs 3 columns plus one for the 4-pixel rest, 4 columns reaching x + 128. A
    * tile with zero width or height would divide by zero.
    */
   public static void tileFill(Graphics g, Sprite tile, int areaX, int areaY, int width, int height) {
      int cols = width / tile.width;
      if (width % tile.width > 0) {
         cols++;
      }
      int rows = height / tile.height;
      if (height % tile.height > 0) {
         rows++;
      }
      int dx = areaX;
      for (int col = 0; col < cols; col++) {
         int dy = areaY;
         for (int row = 0; row < rows; row++) {
            tile.draw(g, dx, dy, 0);
            dy += tile.height;
         }
         dx += tile.width;
      }
   }

   /**
    * Horizontal bar with no flip on any piece.
    */
   public static void paintHorizontalBar(Graphics g, Sprite left, Sprite mid, Sprite right, int x, int y, int barWidth, int endInset) {
      paintHorizontalBar(g, left, mid, right, x, y, barWidth, endInset, 0);
   }

   /**
    * Horizontal bar with the same flip value for all three pieces.
    */
   public static void paintHorizontalBar(Graphics g, Sprite left, Sprite mid, Sprite right, int x, int y, int barWidth, int endInset, int flip) {
      paintHorizontalBar(g, left, mid, right, x, y, barWidth, endInset, flip, flip, flip);
   }

   /**
    * Draws a bar of a left piece, repeated middle pieces and a right piece across barWidth.
    * Example with x 0, width 100, left 10, middle 20, no inset or flip: middles at 10, 30, 50 and
    * 70, a final middle at endX 80 so the run meets the right end, and the right piece at 100
    * minus its width.
    */
   public static void paintHorizontalBar(Graphics g, Sprite left, Sprite mid, Sprite right, int x, int y, int barWidth, int endInset, int leftFlip, int midFlip, int rightFlip) {
      left.draw(g, x, y, leftFlip);
      int startX = x + left.width;
      // With a middle flip of 2 the repeated run starts one middle width later.
      if (midFlip == 2) {
         startX += mid.width;
      }
      // Start of the final middle piece, flush with the right end less endInset; it may overlap
      // the last repeated one.
      int endX = x + barWidth - mid.width - endInset;
      // Caps the loop at one more piece than fits the width, in addition to the startX < endX test
      // that normally stops it.
      int count = barWidth / mid.width + 1;
      int i = 0;
      while (i < count && startX < endX) {
         mid.draw(g, startX, y, midFlip);
         startX += mid.width;
         i++;
      }
      // Drawn in every case, so a bar narrower than its pieces still gets a middle piece at endX
      // even when the loop drew none.
      mid.draw(g, endX, y, midFlip);
      // A right flip of 2 moves the right piece by its own width, to x + barWidth.
      int rightX = x + barWidth - right.width;
      if (rightFlip == 2) {
         rightX += right.width;
      }
      right.draw(g, rightX, y, rightFlip);
   }

   /**
    * Vertical bar with no flip.
    */
   public static void paintVerticalBar(Graphics g, Sprite top, Sprite mid, Sprite bottom, int x, int y, int barHeight, int endInset) {
      paintVerticalBar(g, top, mid, bottom, x, y, barHeight, endInset, 0);
   }

   /**
    * Vertical counterpart of paintHorizontalBar: top piece, middles every mid.height, a last
    * middle flush at endY and the bottom piece at the end. Example: y 0, height 100, top 10,
    * middle 16: middles at 10, 26, 42, 58 and 74, a last one at 84, bottom at 100 minus its
    * height.
    */
   public static void paintVerticalBar(Graphics g, Sprite top, Sprite mid, Sprite bottom, int x, int y, int barHeight, int endInset, int flip) {
      top.draw(g, x, y, flip);
      int startY = y + top.height;
      int endY = y + barHeight - mid.height - endInset;
      int count = barHeight / mid.height + 1;
      int i = 0;
      while (i < count && startY < endY) {
         mid.draw(g, x, startY, flip);
         startY += mid.height;
         i++;
      }
      mid.draw(g, x, endY, flip);
      bottom.draw(g, x, y + barHeight - bottom.height, flip);
   }

   /**
    * Places a widget on the left of the widget row under the list and paints it. Landscape screens
    * 380 or more wide set its top one panel height above two labelSpriteK heights from the bottom;
    * narrower landscape screens set it half a panel higher; portrait measures from bottomLimit.
    */
   private void placeHeaderWidget(Graphics g, ChoiceItem widget) {
      int widgetWidth = widget.getWidth();
      int widgetY;
      if (canvas.screenWidth > canvas.screenHeight) {
         if (canvas.screenWidth >= 380) {
            widgetY = canvas.screenHeight - (canvas.resources.labelSpriteK.height << 1) - canvas.resources.panelRightSprite.height;
         } else {
            widgetY = canvas.screenHeight - (canvas.resources.labelSpriteK.height << 1) - canvas.resources.panelRightSprite.height - (canvas.resources.panelRightSprite.height >> 1);
         }
      } else {
         widgetY = canvas.bottomLimit() - canvas.resources.panelRightSprite.height;
      }

      // Landscape uses the quarter-width line as the widget's left edge; portrait centres the
      // widget on it. Example portrait 320 wide, widget 60: x = 80 - 30 = 50.
      int widgetX;
      if (canvas.screenWidth > canvas.screenHeight) {
         widgetX = canvas.screenWidth >> 2;
      } else {
         widgetX = (canvas.screenWidth >> 2) - (widgetWidth >> 1);
      }

      widget.posX = widgetX;
      widget.posY = widgetY;
      widget.paint(g);
   }

   /**
    * Right-hand twin of placeHeaderWidget, with the same vertical rule.
    */
   private void placeSideWidget(Graphics g, ChoiceItem widget) {
      int widgetWidth = widget.getWidth();
      int widgetY;
      if (canvas.screenWidth > canvas.screenHeight) {
         if (canvas.screenWidth >= 380) {
            widgetY = canvas.screenHeight - (canvas.resources.labelSpriteK.height << 1) - canvas.resources.panelRightSprite.height;
         } else {
            widgetY = canvas.screenHeight - (canvas.resources.labelSpriteK.height << 1) - canvas.resources.panelRightSprite.height - (canvas.resources.panelRightSprite.height >> 1);
         }
      } else {
         widgetY = canvas.bottomLimit() - canvas.resources.panelRightSprite.height;
      }

      // Landscape ends the widget at the three-quarter line; portrait centres it there. Example:
      // portrait 240 wide with a 60-pixel widget gives x = 180 - 30 = 150; landscape 400 wide
      // gives x = 400 - 100 - 60 = 240.
      int widgetX;
      if (canvas.screenWidth > canvas.screenHeight) {
         widgetX = canvas.screenWidth - (canvas.screenWidth >> 2) - widgetWidth;
      } else {
         widgetX = canvas.screenWidth * 3 / 4 - (widgetWidth >> 1);
      }

      widget.posX = widgetX;
      widget.posY = widgetY;
      widget.paint(g);
   }

   /**
    * Centred widget placed by the full-screen-height rule of paintWidgetAt.
    */
   public void paintWidget(Graphics g, ChoiceItem widget) {
      paintWidgetAt(g, widget, false);
   }

   /**
    * Centres the widget horizontally, drops any clip so it can draw below the list, and sets its
    * top either one panel height above bottomLimit or one panel height above two labelSpriteK
    * heights from the screen bottom.
    */
   public void paintWidgetAt(Graphics g, ChoiceItem widget, boolean useBottomLimit) {
      int widgetY;
      if (useBottomLimit) {
         widgetY = canvas.bottomLimit() - canvas.resources.panelRightSprite.height;
      } else {
         widgetY = canvas.screenHeight - (canvas.resources.labelSpriteK.height << 1) - canvas.resources.panelRightSprite.height;
      }

      widget.posX = canvas.screenWidth / 2 - widget.getWidth() / 2;
      ((GameCanvas2) canvas).resetClip(g);
      widget.posY = widgetY;
      widget.paint(g);
   }

   /**
    * Places a widget with its top at y, centred on the middle (0), the quarter line (1) or the
    * three-quarter line (2); any other align value leaves x at 0.
    */
   public void paintWidgetAligned(Graphics g, byte align, ChoiceItem widget, int y) {
      int x = 0;
      switch (align) {
         case 0:
            x = (canvas.screenWidth >> 1) - (widget.getWidth() >> 1);
            break;
         case 1:
            x = (canvas.screenWidth >> 2) - (widget.getWidth() >> 1);
            break;
         case 2:
            x = canvas.screenWidth - (canvas.screenWidth >> 2) - (widget.getWidth() >> 1);
            break;
         default:
            break;
      }

      widget.posX = x;
      widget.posY = y;
      widget.paint(g);
   }

   /**
    * Paints the tab button, item 0 of gameState.items, in the bottom strip when there is more than
    * one tab and that item has type 0, then clears needsRepaint in every case.
    */
   public void paintSelectedWidget(Graphics g) {
      Vector items = canvas.gameState.items;
      ((GameCanvas2) canvas).resetClip(g);
      if (canvas.tabCount > 1 && items.size() > 0) {
         ChoiceItem widget = (ChoiceItem) items.elementAt(0);
         if (widget.type == 0) {
            // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2, the centred
            // left edge.
            widget.posX = canvas.screenWidth - widget.getWidth() >> 1;
            // The button sits 8 pixels into the strip; its touch area starts 8 above it and is 16
            // taller than the panel sprite, so it reaches 8 below.
            int widgetY = canvas.screenHeight - bottomBarHeight - canvas.resources.labelSpriteK.height + 8;
            widget.posY = widgetY;
            widget.clickY = widgetY - 8;
            widget.clickHeight = canvas.resources.panelRightSprite.height + 16;
            widget.paint(g);
         }
      }

      canvas.needsRepaint = false;
   }

   /**
    * Paints the scrollable account list from rowItems: an online icon, an optional numbered
    * prefix, the name with marker suffixes and the score at the right, then optional resource
    * lines. Text is drawn only while needsRepaint is set, but row heights are always summed so
    * listContentHeight stays right.
    */
   public void paintPlayerList(Graphics g, String title, boolean useBottomLimit, boolean showZodiac, boolean showFaction, String hint1, String hint2, boolean dialogOpen) {
      // Nothing here runs while canvas.inMenu is set.
      if (!canvas.inMenu) {
         // Without tabs or sub-tabs the default layout is used; with them the list stops above the
         // tab strip.
         if (canvas.tabCount <= 1 && canvas.subTabCount <= 1) {
            canvas.computeListLayout();
         } else {
            layoutUpperPanel();
         }

         // Once, after elapsedTime passes 500, a full repaint is forced; delayedRepaintDone keeps
         // it from happening again.
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         // The frame takes its tabbed form whenever there is more than one tab or sub-tab,
         // matching the layout chosen above.
         if (canvas.needsRepaint) {
            paintTitleBar(g, title, canvas.tabCount > 1 || canvas.subTabCount > 1);
         }

         // In state 22, current or previous, the top line shows text 399 and cashAmount. If label
         // and number together are wider than the list, the number moves to a second line and
         // needsExtraLine records that for the list offset below.
         boolean needsExtraLine = false;
         if (canvas.getState() == 22 || canvas.previousState == 22) {
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(399)).append(": ");
            GameCanvas2.appendNumber(GameScreen.logBuffer, cashAmount);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               needsExtraLine = true;
               GameScreen.logBuffer.setLength(0);
               GameScreen.logBuffer.append(canvas.textTable.getText(399)).append(": ");
               if (canvas.needsRepaint) {
                  ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.screenWidth / 2, canvas.listY, 1);
                  ((GameCanvas2) canvas).drawNumber(g, cashAmount, 0, canvas.screenWidth / 2, canvas.listY + ((GameCanvas2) canvas).getFontHeight(), 1);
               }
            } else if (canvas.needsRepaint) {
               ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.screenWidth / 2, canvas.listY, 1);
            }
         }

         // Moves the list start down and shrinks the list by one line, or by two when the cash
         // line wrapped, so rows begin below it.
         if (canvas.getState() == 22 || canvas.previousState == 22) {
            if (needsExtraLine) {
               canvas.listY += ((GameCanvas2) canvas).getFontHeight();
            }
            canvas.listY += ((GameCanvas2) canvas).getFontHeight();
            if (needsExtraLine) {
               canvas.listHeight -= ((GameCanvas2) canvas).getFontHeight();
            }
            canvas.listHeight -= ((GameCanvas2) canvas).getFontHeight();
            // bottomY keeps the shrunken height for later reads.
            bottomY = canvas.listHeight;
         }

         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         int x = canvas.listX;
         // Rows start above listY by the scroll offset; rows outside the visible area are skipped
         // by the range checks below but still counted.
         int rowY = canvas.listY - canvas.scrollOffset;
         int count = rowItems.size();
         for (int row = 0; row < count; row++) {
            UserAccount record = (UserAccount) rowItems.elementAt(row);
            // The selected row is drawn in the highlight font and its top saved in
            // gameState.lineHeight. In state 55 the selected row gets no font change and keeps the
            // font left from before.
            if (canvas.selectedIndex == row) {
               if (canvas.getState() != 55) {
                  ((GameCanvas2) canvas).setFont(canvas.resources.highlightFont);
                  canvas.gameState.lineHeight = rowY;
               } else if (canvas.getState() != 55) {
                  ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
               }
            } else {
               ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            }

            // The active icon is used for every row in states 24 and 73, current or previous;
            // otherwise only for accounts marked online.
            if (canvas.needsRepaint && (canvas.getState() == 24 || canvas.previousState == 24 || canvas.getState() == 73 || canvas.previousState == 73 || record.online)) {
               canvas.resources.activeIcons[0].draw(g, canvas.listX, rowY + ((GameCanvas2) canvas).getFont()[0].offsetY - canvas.resources.activeIcons[0].offsetY, 0);
            } else if (canvas.needsRepaint) {
               canvas.resources.inactiveIcons[0].draw(g, canvas.listX, rowY + ((GameCanvas2) canvas).getFont()[0].offsetY - canvas.resources.inactiveIcons[0].offsetY, 0);
            }

            // Measures the optional "rank. " prefix and the " score" text into textWidth; the
            // buffer is then rebuilt for drawing.
            GameScreen.textBuffer.setLength(0);
            if (showZodiac) {
               GameCanvas2.appendNumber(GameScreen.textBuffer, record.rankPoints);
               GameScreen.textBuffer.append('.');
               GameScreen.textBuffer.append(' ');
            }

            int textWidth = 0 + ((GameCanvas2) canvas).bufferWidth(GameScreen.textBuffer);
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(' ');
            GameCanvas2.appendNumber(GameScreen.textBuffer, record.score);
            textWidth += ((GameCanvas2) canvas).bufferWidth(GameScreen.textBuffer);
            // logBuffer holds the plain name and textBuffer the suffix of marker characters: one
            // for banned accounts, another for accounts in markedRecords.
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(record.name);
            GameScreen.textBuffer.setLength(0);
            if (record.banned) {
               GameScreen.textBuffer.append(' ');
               GameScreen.textBuffer.append('\u20ac');
            }

            if (markedRecords.contains(record)) {
               GameScreen.textBuffer.append(' ');
               GameScreen.textBuffer.append('\u00a3');
            }

            // A row is drawn only when its top lies between one line above the list and the list
            // bottom, so partly visible rows are kept and far-off ones cost no drawing.
            if (canvas.needsRepaint && rowY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && rowY <= canvas.listY + canvas.listHeight) {
               // Saves the suffix, then rebuilds textBuffer as prefix plus name so the name can be
               // shortened without cutting the suffix.
               String suffix = GameScreen.textBuffer.toString();
               GameScreen.textBuffer.setLength(0);
               if (showZodiac) {
                  GameCanvas2.appendNumber(GameScreen.textBuffer, record.rankPoints);
                  GameScreen.textBuffer.append('.');
                  GameScreen.textBuffer.append(' ');
               }

               GameScreen.textBuffer.append((Object) GameScreen.logBuffer);
               // Text starts two icon widths right of the row's x; the score is drawn against the
               // list's right edge.
               int clipStart = canvas.resources.activeIcons[0].width * 2 + x;
               int clipEnd = canvas.listX + canvas.listWidth;
               GameScreen.logBuffer.setLength(0);
               GameScreen.logBuffer.append(' ');
               GameCanvas2.appendNumber(GameScreen.logBuffer, record.score);
               // Shortens prefix plus name, keeping the suffix, to the room left after the score
               // and one "G" width of spacing.
               canvas.gameState.truncateBufferToWidth(GameScreen.textBuffer, clipEnd - clipStart - ((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) - ((GameCanvas2) canvas).stringWidth("G"), suffix);
               ((GameCanvas2) canvas).drawBuffer(g, GameScreen.textBuffer, clipStart, rowY, 4);
               ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, clipEnd, rowY, 8);
            }

            rowY += ((GameCanvas2) canvas).getFontHeight();
            // showZodiac adds a line of gold, food and wood with labels taken from
            // GameScreen.messages.
            if (showZodiac) {
               if (canvas.needsRepaint && rowY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && rowY <= canvas.listY + canvas.listHeight) {
                  GameScreen.logBuffer.setLength(0);
                  String goldColon = (String) GameScreen.messages.elementAt(GameData.goldLabel);
                  GameScreen.logBuffer.append(goldColon);
                  GameCanvas2.appendNumber(GameScreen.logBuffer, record.gold);
                  GameScreen.logBuffer.append(' ');
                  String foodColon = (String) GameScreen.messages.elementAt(GameData.foodLabel);
                  GameScreen.logBuffer.append(foodColon);
                  GameCanvas2.appendNumber(GameScreen.logBuffer, record.food);
                  GameScreen.logBuffer.append(' ');
                  String woodColon = (String) GameScreen.messages.elementAt(GameData.woodLabel);
                  GameScreen.logBuffer.append(woodColon);
                  GameCanvas2.appendNumber(GameScreen.logBuffer, record.wood);
                  ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.resources.activeIcons[0].width * 2 + x, rowY, 4);
               }

               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            // showFaction adds a line of stone (text 294), iron (text 296) and population (text
            // 295), each label followed by a colon.
            if (showFaction) {
               if (canvas.needsRepaint && rowY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && rowY <= canvas.listY + canvas.listHeight) {
                  GameScreen.logBuffer.setLength(0);
                  String stoneColon = canvas.textTable.getText(294) + ":";
                  GameScreen.logBuffer.append(stoneColon);
                  GameCanvas2.appendNumber(GameScreen.logBuffer, record.stone);
                  GameScreen.logBuffer.append(' ');
                  String ironColon = canvas.textTable.getText(296) + ":";
                  GameScreen.logBuffer.append(ironColon);
                  GameCanvas2.appendNumber(GameScreen.logBuffer, record.iron);
                  GameScreen.logBuffer.append(' ');
                  String popColon = canvas.textTable.getText(295) + ":";
                  GameScreen.logBuffer.append(popColon);
                  GameCanvas2.appendNumber(GameScreen.logBuffer, record.population);
                  ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.resources.activeIcons[0].width * 2, rowY, 4);
               }

               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            // 8-pixel gap between accounts.
            rowY += 8;
         }

         // Total height of all rows from the list top, independent of scrolling: rowY began at
         // listY - scrollOffset, so adding scrollOffset back cancels it.
         canvas.listContentHeight = rowY - canvas.listY + canvas.scrollOffset + 1;
         // Without tabs, adds the buttonSpriteF height less the labelSpriteK height plus 8, so the
         // last row can scroll above the button sprite.
         if (canvas.tabCount <= 1 && canvas.subTabCount <= 1) {
            canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
         }

         // The scroll is clamped only when the list was rebuilt.
         if (canvas.needsListRebuild) {
            canvas.clampScroll();
         }

         canvas.paintScrollBar(g);
         ((GameCanvas2) canvas).resetClip(g);
         // State 55 shows only soft-key label 5 at the right; other states show the given labels
         // when at least one is non-null and no dialog or active menu is up.
         if (canvas.getState() == 55) {
            if (!canvas.inDialog) {
               drawFramedTextDefault(g, null, GameData.softKeyLabels[5]);
            }
         } else if ((hint1 != null || hint2 != null) && !canvas.inDialog && canvas.getActiveMenu() == null) {
            canvas.drawSoftKeys(g, hint1, hint2, false);
         }

         // With more than one tab the flag is left set, so the next call paints the full list
         // again.
         if (canvas.tabCount <= 1) {
            canvas.needsRepaint = false;
         }
      }
   }

   /**
    * Paints the details and slots of mainList: the block from paintItemDetails, a slot heading
    * (text 382), slot rows, then the widget row and soft keys. Returns at once when
    * GameCanvas.checkHash9() is true.
    */
   public void paintStatusScreen(Graphics g) {
      if (GameCanvas.checkHash9()) {
         return;
      }

      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, canvas.textTable.getText(272), false);
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         // Landscape ends the list above two labelSpriteK heights; portrait ends it relative to
         // bottomLimit.
         if (canvas.screenWidth > canvas.screenHeight) {
            paintUpperPanel(g);
         } else {
            paintLowerPanel(g);
         }

         if (canvas.needsListRebuild) {
            canvas.clampScroll();
         }

         // Details start at the scrolled list top; the returned y is where the slot heading goes.
         int rowY = paintItemDetails(g, canvas.listY - canvas.scrollOffset, mainList);
         int rowX = canvas.listX;
         rowY += 8;
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(382) + ":", rowX, rowY, 4);
         }

         rowY += ((GameCanvas2) canvas).getFontHeight();
         // pageIndex keeps the y at which slot rows begin.
         canvas.gameState.pageIndex = rowY;
         // Outside list mode no slot row is selected; -2 matches no slot index.
         if (!inListMode) {
            canvas.selectedIndex = -2;
         }

         // battleOpen is true when the slot rows begin below the visible list.
         if (rowY > canvas.listY + canvas.listHeight) {
            canvas.gameState.battleOpen = true;
         } else {
            canvas.gameState.battleOpen = false;
         }

         int endY = paintSlotRows(g, mainList.frames, rowX, rowY, mainList.maxSlots, canvas.selectedIndex, mainList.tutorialActive);
         // List mode paints items 0 and 1 on the left and right of the widget row, so items must
         // hold at least two entries whenever it is non-empty.
         if (inListMode) {
            ((GameCanvas2) canvas).resetClip(g);
            Vector items = canvas.gameState.items;
            if (items.size() > 0) {
               ChoiceItem headerWidget = (ChoiceItem) items.elementAt(0);
               ChoiceItem sideWidget = (ChoiceItem) items.elementAt(1);
               placeHeaderWidget(g, headerWidget);
               placeSideWidget(g, sideWidget);
            }
         } else {
            ((GameCanvas2) canvas).resetClip(g);
            paintWidget(g, (ChoiceItem) canvas.gameState.items.elementAt(0));
         }

         // In list mode text 323 is shown only when selectedIndex is at least 1 and inside the
         // slot array, the game has more than one slot, that slot's colorMode is 1 and the slot
         // rows start inside the visible list; otherwise no left label. Outside list mode text 268
         // is shown.
         String footerHint = null;
         if (inListMode) {
            FrameData[] slots = mainList.frames;
            int slotCount = slots.length;
            if (canvas.selectedIndex < slots.length && canvas.selectedIndex > 0) {
               FrameData slot = slots[canvas.selectedIndex];
               if (slotCount > 1 && slot.colorMode == 1 && !canvas.gameState.battleOpen) {
                  footerHint = canvas.textTable.getText(323);
               }
            }
         } else {
            footerHint = canvas.textTable.getText(268);
         }

         if (!canvas.inDialog) {
            canvas.drawSoftKeys(g, footerHint, canvas.textTable.getText(156), false);
         }

         // Content height ends at the last slot row, with no extra allowance for a bottom button.
         canvas.listContentHeight = endY - canvas.listY + canvas.scrollOffset;
         canvas.paintScrollBar(g);
         canvas.needsRepaint = false;
      }
   }

   /**
    * Draws the game's details block from startY and returns the y below it. Each row pairs a label
    * at the left with a value; when label and value together are at least listWidth wide, the
    * value moves to its own line at the centre, otherwise it sits at the right edge. Rows:
    * description, side, timer, host, options, units, tutorial, note, then flags.
    */
   private int paintItemDetails(Graphics g, int startY, MapScreen list) {
      int leftX = canvas.listX;
      int rightX = canvas.listX + canvas.listWidth;
      if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, list.description, canvas.screenWidth / 2, startY, 1);
      }

      startY += ((GameCanvas2) canvas).getFontHeight();
      if (canvas.needsRepaint) {
         String faction = (String) GameScreen.messages.elementAt(GameData.factionLabel);
         ((GameCanvas2) canvas).drawString(g, faction, leftX, startY, 4);
      }

      // The width test uses label plus value with no gap, so the value wraps only when both
      // together reach listWidth.
      String factionValue = list.sideName;
      GameScreen.logBuffer.setLength(0);
      String faction = (String) GameScreen.messages.elementAt(GameData.factionLabel);
      GameScreen.logBuffer.append(faction);
      GameScreen.logBuffer.append(factionValue);
      if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) >= canvas.listWidth) {
         startY += ((GameCanvas2) canvas).getFontHeight();
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, factionValue, canvas.screenWidth / 2, startY, 1);
         }
      } else if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, factionValue, rightX, startY, 8);
      }

      startY += ((GameCanvas2) canvas).getFontHeight();
      String levelValue;
      // hasTimer shows as the yes or no message on the level row.
      if (list.hasTimer) {
         levelValue = (String) GameScreen.messages.elementAt(GameData.yesLabel);
      } else {
         levelValue = (String) GameScreen.messages.elementAt(GameData.noLabel);
      }

      if (canvas.needsRepaint) {
         String levelLabel = (String) GameScreen.messages.elementAt(GameData.levelLabel);
         ((GameCanvas2) canvas).drawString(g, levelLabel, leftX, startY, 4);
      }

      GameScreen.logBuffer.setLength(0);
      GameScreen.logBuffer.append(levelValue);
      String levelLabel = (String) GameScreen.messages.elementAt(GameData.levelLabel);
      GameScreen.logBuffer.append(levelLabel);
      if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) >= canvas.listWidth) {
         startY += ((GameCanvas2) canvas).getFontHeight();
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, levelValue, canvas.screenWidth / 2, startY, 1);
         }
      } else if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, levelValue, rightX, startY, 8);
      }

      startY += ((GameCanvas2) canvas).getFontHeight();
      String turnValue;
      // isHost() picks the yes or no shown on the turn row.
      if (list.isHost()) {
         turnValue = (String) GameScreen.messages.elementAt(GameData.yesLabel);
      } else {
         turnValue = (String) GameScreen.messages.elementAt(GameData.noLabel);
      }

      GameScreen.logBuffer.setLength(0);
      GameScreen.logBuffer.append(turnValue);
      String turnLabel = (String) GameScreen.messages.elementAt(GameData.turnLabel);
      GameScreen.logBuffer.append(turnLabel);
      if (canvas.needsRepaint) {
         String turnLabelText = (String) GameScreen.messages.elementAt(GameData.turnLabel);
         ((GameCanvas2) canvas).drawString(g, turnLabelText, leftX, startY, 4);
      }

      if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) >= canvas.listWidth) {
         startY += ((GameCanvas2) canvas).getFontHeight();
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, turnValue, canvas.screenWidth / 2, startY, 1);
         }
      } else if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, turnValue, rightX, startY, 8);
      }

      startY += ((GameCanvas2) canvas).getFontHeight();
      GameScreen.logBuffer.setLength(0);
      // Option names come from GameScreen.messages as a String[]; appendOptions writes the chosen
      // ones into logBuffer for the units row.
      String[] optionNames = (String[]) GameScreen.messages.elementAt(GameData.optionNames);
      GameData.appendOptions(GameScreen.logBuffer, list.options, optionNames, false);
      if (canvas.needsRepaint) {
         String unitsLabel = (String) GameScreen.messages.elementAt(GameData.unitsLabel);
         ((GameCanvas2) canvas).drawString(g, unitsLabel, leftX, startY, 4);
      }

      String unitsLabel = (String) GameScreen.messages.elementAt(GameData.unitsLabel);
      if (((GameCanvas2) canvas).stringWidth(unitsLabel) + ((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) >= canvas.listWidth) {
         startY += ((GameCanvas2) canvas).getFontHeight();
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.screenWidth / 2, startY, 1);
         }
      } else if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, rightX, startY, 8);
      }

      startY += ((GameCanvas2) canvas).getFontHeight();
      // Army row shows countActiveUnits, a slash and countFreeSlots, such as 3/4.
      byte armyCount = list.logic.countActiveUnits();
      GameScreen.logBuffer.setLength(0);
      GameScreen.logBuffer.append(armyCount);
      GameScreen.logBuffer.append('/');
      GameScreen.logBuffer.append(list.logic.countFreeSlots());
      if (canvas.needsRepaint) {
         String armyLabel = (String) GameScreen.messages.elementAt(GameData.armyLabel);
         ((GameCanvas2) canvas).drawString(g, armyLabel, leftX, startY, 4);
      }

      String armyLabel = (String) GameScreen.messages.elementAt(GameData.armyLabel);
      if (((GameCanvas2) canvas).stringWidth(armyLabel) + ((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) >= canvas.listWidth) {
         startY += ((GameCanvas2) canvas).getFontHeight();
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.screenWidth / 2, startY, 1);
         }
      } else if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, rightX, startY, 8);
      }

      // The tutorial row appears only for a tutorial game and always reads yes.
      if (list.tutorialActive) {
         startY += ((GameCanvas2) canvas).getFontHeight();
         String yesValue = (String) GameScreen.messages.elementAt(GameData.yesLabel);
         if (canvas.needsRepaint) {
            String tutorialLabel = (String) GameScreen.messages.elementAt(GameData.tutorialLabel);
            ((GameCanvas2) canvas).drawString(g, tutorialLabel, leftX, startY, 4);
         }

         String tutorialLabel = (String) GameScreen.messages.elementAt(GameData.tutorialLabel);
         if (((GameCanvas2) canvas).stringWidth(tutorialLabel) + ((GameCanvas2) canvas).stringWidth(yesValue) >= canvas.listWidth) {
            startY += ((GameCanvas2) canvas).getFontHeight();
            if (canvas.needsRepaint) {
               ((GameCanvas2) canvas).drawString(g, yesValue, canvas.screenWidth / 2, startY, 1);
            }
         } else if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, yesValue, rightX, startY, 8);
         }
      }

      startY += ((GameCanvas2) canvas).getFontHeight();
      // The note row is drawn only while repainting and when the tag is non-empty; the advance
      // just above happens either way, leaving a blank line when there is no note.
      if (canvas.needsRepaint) {
         String comment = list.tag;
         if (comment != null && comment.length() > 0) {
            String noteLabel = (String) GameScreen.messages.elementAt(GameData.noteLabel);
            ((GameCanvas2) canvas).drawString(g, noteLabel, leftX, startY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(noteLabel);
            GameScreen.logBuffer.append(comment);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) >= canvas.listWidth) {
               startY += ((GameCanvas2) canvas).getFontHeight();
               ((GameCanvas2) canvas).drawString(g, comment, canvas.screenWidth / 2, startY, 1);
            } else {
               ((GameCanvas2) canvas).drawString(g, comment, rightX, startY, 8);
            }
         }
      }

      // Extra 8-pixel gap before the flags heading.
      startY += ((GameCanvas2) canvas).getFontHeight() + 8;
      if (canvas.needsRepaint) {
         String flagsLabel = (String) GameScreen.messages.elementAt(GameData.flagsLabel);
         ((GameCanvas2) canvas).drawString(g, flagsLabel, leftX, startY, 4);
      }

      // Flag rows start one line below the heading.
      return paintFlagRow(g, leftX, startY + ((GameCanvas2) canvas).getFontHeight(), list.data);
   }

   /**
    * Lists every entry of GameData.flagTypes with its name and yes or no at the three-quarter
    * line, one line each, and returns the y below the last. A null or empty flags array marks
    * every flag yes; otherwise a flag is yes when its type appears anywhere in flags. Example:
    * three types and a 14-pixel font return y + 42.
    */
   private int paintFlagRow(Graphics g, int x, int y, byte[] flags) {
      for (int i = 0; i < GameData.flagTypes.length; i++) {
         if (canvas.needsRepaint) {
            String label = ((String[]) GameScreen.messages.elementAt(GameData.flagNames))[i];
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(label);
            GameScreen.logBuffer.append(':');
            ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, x + (canvas.resources.activeIcons[0].width << 1), y, 4);
         }

         boolean hasFlag = false;
         if (flags != null && flags.length != 0) {
            for (int j = 0; j < flags.length; j++) {
               if (GameData.flagTypes[i] == flags[j]) {
                  hasFlag = true;
                  break;
               }
            }
         } else {
            hasFlag = true;
         }
         if (hasFlag) {
            if (canvas.needsRepaint) {
               String yes = (String) GameScreen.messages.elementAt(GameData.yesLabel);
               ((GameCanvas2) canvas).drawString(g, yes, canvas.screenWidth * 3 / 4, y, 8);
            }
         } else if (canvas.needsRepaint) {
            String no = (String) GameScreen.messages.elementAt(GameData.noLabel);
            ((GameCanvas2) canvas).drawString(g, no, canvas.screenWidth * 3 / 4, y, 8);
         }

         y += ((GameCanvas2) canvas).getFontHeight();
      }

      return y;
   }

   /**
    * Paints the profile of selectedRecord: name, troops, ships, score, rank, resources, wins,
    * losses, status and avatarUrl rows, optional extra stats, then the friends and messages name
    * lists. In state 1 it is drawn over the battle view and follows battleView.redrawRequested;
    * otherwise it follows needsRepaint.
    */
   public void paintProfileScreen(Graphics g) {
      // The one-time forced repaint goes to the battle view's flag in state 1 and to needsRepaint
      // otherwise.
      if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
         if (canvas.getState() == 1) {
            canvas.battleView.redrawRequested = true;
         } else {
            canvas.needsRepaint = true;
         }
         canvas.delayedRepaintDone = true;
      }

      if (!canvas.inMenu) {
         // In state 1 the map path is taken only with a non-null battleView whose redraw is set,
         // unless needsRepaint already forces the paint.
         if (canvas.stateOf() == 1 && canvas.battleView != null && canvas.battleView.redrawRequested || canvas.needsRepaint) {
            // Over a battle: map and backdrop, then the background tile over the whole screen,
            // then the header with the battle hint, all in the battle button font.
            if (canvas.getState() == 1) {
               ((GameCanvas2) canvas).setFont(canvas.battleView.buttonSprites);
               canvas.battleView.mapView.paint(g);
               canvas.battleView.paintBackdrop(g);
               tileFill(g, canvas.resources.backgroundTile, 0, 0, canvas.screenWidth, canvas.screenHeight);
               paintBarText(g, canvas.battleView.hint);
            } else {
               paintTitleBar(g, canvas.textTable.getText(300), false);
               ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            }

            // prepareList sets up the list area the rows below are drawn in.
            canvas.prepareList(g);
            int x = canvas.listX;
            int rightX = canvas.listWidth + canvas.listX;
            int rowY = canvas.listY - canvas.scrollOffset;
            // Labels are fetched from textTable with a colon added; entry 9 (text 287) has none.
            String[] labels = new String[12];
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(289));
            GameScreen.logBuffer.append(":");
            labels[0] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(290));
            GameScreen.logBuffer.append(":");
            labels[1] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(291));
            GameScreen.logBuffer.append(":");
            labels[2] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(292));
            GameScreen.logBuffer.append(":");
            labels[3] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(293));
            GameScreen.logBuffer.append(":");
            labels[4] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(297));
            GameScreen.logBuffer.append(":");
            labels[5] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(305));
            GameScreen.logBuffer.append(":");
            labels[6] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(303));
            GameScreen.logBuffer.append(":");
            labels[7] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(298));
            GameScreen.logBuffer.append(":");
            labels[8] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(287));
            labels[9] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(299));
            GameScreen.logBuffer.append(":");
            labels[10] = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(canvas.textTable.getText(115));
            GameScreen.logBuffer.append(":");
            labels[11] = GameScreen.logBuffer.toString();
            ((GameCanvas2) canvas).drawString(g, labels[9], x, rowY, 4);
            // Name row: label 9 at the left, name at the right; the name is drawn only when
            // footerText is non-null.
            if (footerText != null) {
               GameScreen.logBuffer.setLength(0);
               GameScreen.logBuffer.append(labels[9]).append(" ").append(selectedRecord.name);
               // Same wrap rule for every row: if label, a space and the value together exceed
               // listWidth, the value drops one line and stays at the right, so the row takes two
               // lines.
               if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
                  rowY += ((GameCanvas2) canvas).getFontHeight();
               }

               ((GameCanvas2) canvas).drawString(g, selectedRecord.name, rightX, rowY, 8);
            }

            // 8-pixel gap under the name row.
            rowY += 8;
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[1], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[1]).append(" ").append(selectedRecord.troops);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawNumber(g, selectedRecord.troops, 0, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            // Ships are formatted by GameData.formatShips once, then measured and drawn.
            String shipStr = GameData.formatShips(canvas, selectedRecord.ships);
            ((GameCanvas2) canvas).drawString(g, labels[6], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[6]).append(" ").append(shipStr);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawString(g, shipStr, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[0], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[0]).append(" ").append(selectedRecord.score);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawNumber(g, selectedRecord.score, 0, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[11], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[11]).append(" ").append(selectedRecord.rank);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawNumber(g, selectedRecord.rank, 0, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[2], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[2]).append(" ").append(selectedRecord.gold);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawNumber(g, selectedRecord.gold, 0, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[3], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[3]).append(" ").append(selectedRecord.wood);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawNumber(g, selectedRecord.wood, 0, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[4], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[4]).append(" ").append(selectedRecord.food);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawNumber(g, selectedRecord.food, 0, rightX, rowY, 8);
            // Extra 8-pixel gap between the resource rows and the wins row.
            rowY += ((GameCanvas2) canvas).getFontHeight() + 8;
            ((GameCanvas2) canvas).drawString(g, labels[5], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[5]).append(" ").append(selectedRecord.wins);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawNumber(g, selectedRecord.wins, 0, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[8], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[8]).append(" ").append(selectedRecord.losses);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawNumber(g, selectedRecord.losses, 0, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[7], x, rowY, 4);
            // A null or empty status shows text 181 instead.
            String statusValue = statusText;
            if (statusValue == null || statusValue.length() == 0) {
               statusValue = canvas.textTable.getText(181);
            }

            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[7]).append(" ").append(statusValue);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawString(g, statusValue, rightX, rowY, 8);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, labels[10], x, rowY, 4);
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(labels[10]).append(" ").append(selectedRecord.avatarUrl);
            if (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) > canvas.listWidth) {
               rowY += ((GameCanvas2) canvas).getFontHeight();
            }

            // The avatarUrl value is drawn only when non-null; the row's label and wrap test are
            // kept either way.
            if (selectedRecord.avatarUrl != null) {
               ((GameCanvas2) canvas).drawString(g, selectedRecord.avatarUrl, rightX, rowY, 8);
            }

            // Extra stats add a heading line and a stone, iron and population line at two icon
            // widths in, and rowY is left on that last line.
            if (hasExtraStats) {
               int headY = rowY + ((GameCanvas2) canvas).getFontHeight();
               GameScreen.logBuffer.setLength(0);
               GameScreen.logBuffer.append(canvas.textTable.getText(630)).append(":");
               ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, x, headY, 4);
               rowY = headY + ((GameCanvas2) canvas).getFontHeight();
               GameScreen.logBuffer.setLength(0);
               GameScreen.logBuffer.append(canvas.textTable.getText(294)).append(":").append(selectedRecord.stone).append(" ");
               GameScreen.logBuffer.append(canvas.textTable.getText(296)).append(":").append(selectedRecord.iron).append(" ");
               GameScreen.logBuffer.append(canvas.textTable.getText(295)).append(":").append(selectedRecord.population);
               ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.resources.activeIcons[0].width * 2, rowY, 4);
            }

            rowY += ((GameCanvas2) canvas).getFontHeight() + 8;
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(301) + ":", x, rowY, 4);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            // Friend and message names are indented by 1/32 of the screen width; each list is
            // skipped when null, and its elements are cast to UserAccount for their names.
            int friendsX = x + (canvas.screenWidth >> 5);
            if (selectedRecord.friends != null) {
               int count = selectedRecord.friends.size();
               for (int i = 0; i < count; i++) {
                  UserAccount friend = (UserAccount) selectedRecord.friends.elementAt(i);
                  ((GameCanvas2) canvas).drawString(g, friend.name, friendsX, rowY, 4);
                  rowY += ((GameCanvas2) canvas).getFontHeight();
               }
            }

            rowY += 8;
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(302) + ":", x, rowY, 4);
            rowY += ((GameCanvas2) canvas).getFontHeight();
            int messagesX = x + canvas.screenWidth / 32;
            if (selectedRecord.messages != null) {
               int count = selectedRecord.messages.size();
               for (int i = 0; i < count; i++) {
                  UserAccount msg = (UserAccount) selectedRecord.messages.elementAt(i);
                  ((GameCanvas2) canvas).drawString(g, msg.name, messagesX, rowY, 4);
                  rowY += ((GameCanvas2) canvas).getFontHeight();
               }
            }

            rowY += 8;
            // Content height runs from the list top to just below the last name plus the button
            // allowance, independent of scrolling.
            canvas.listContentHeight = rowY + canvas.scrollOffset - canvas.listY;
            canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
            if (canvas.needsListRebuild) {
               canvas.clampScroll();
            }

            canvas.paintScrollBar(g);
         }

         ((GameCanvas2) canvas).resetClip(g);
         if (!canvas.inDialog) {
            String rightHint = canvas.textTable.getText(156);
            canvas.drawSoftKeys(g, null, rightHint, false);
         }

         // In state 1 the battle view's flag is cleared here, since this screen did its drawing.
         if (canvas.getState() == 1) {
            canvas.battleView.redrawRequested = false;
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Paints a loading or reconnect page with an animated image above the bottom edge. Returns at
    * once when GameCanvas.checkHash9() is true.
    */
   public void paintLoadingScreen(Graphics g) {
      if (GameCanvas.checkHash9()) {
         return;
      }

      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, (String) GameScreen.messages.elementAt(0), false);
            ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            canvas.prepareList(g);
            int x = canvas.listX;
            int rowY = canvas.listY - canvas.scrollOffset;
            // When sessionId is -1 only the loading message is shown; any other value shows the
            // reconnect hint, an info line with the player name and, when menuState is above 1,
            // the connection-lost message.
            if (GameCanvas.sessionId == -1L) {
               rowY += 8;
               String loadingLabel = (String) GameScreen.messages.elementAt(GameData.loadingLabel);
               ((GameCanvas2) canvas).drawString(g, loadingLabel, canvas.screenWidth >> 1, rowY, 1);
            } else {
               String reconnectHint = (String) GameScreen.messages.elementAt(GameData.reconnectLabel);
               ((GameCanvas2) canvas).drawString(g, reconnectHint, canvas.screenWidth >> 1, rowY, 1);
               rowY += ((GameCanvas2) canvas).getFontHeight() * 2;
               String infoLabel = (String) GameScreen.messages.elementAt(GameData.infoLabel);
               ((GameCanvas2) canvas).drawString(g, infoLabel, x, rowY, 4);
               rowY += ((GameCanvas2) canvas).getFontHeight();
               if (GameCanvas.playerName != null) {
                  ((GameCanvas2) canvas).drawString(g, GameCanvas.playerName, canvas.resources.activeIcons[0].width * 2 + x, rowY, 4);
               }

               String rightLabel = (String) GameScreen.messages.elementAt(GameData.rightInfoLabel);
               ((GameCanvas2) canvas).drawString(g, rightLabel, canvas.listX + canvas.listWidth, rowY, 8);
               if (GameCanvas.menuState > 1) {
                  rowY += ((GameCanvas2) canvas).getFontHeight() * 2;
                  String lostMsg = (String) GameScreen.messages.elementAt(GameData.connectionLostLabel);
                  ((GameCanvas2) canvas).drawString(g, lostMsg, canvas.screenWidth >> 1, rowY, 1);
               }
            }

            canvas.listContentHeight = rowY + canvas.scrollOffset - canvas.listY;
            canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
            if (canvas.needsListRebuild) {
               canvas.clampScroll();
            }

            canvas.paintScrollBar(g);
         }

         // The animation frame WarMenuScreen.unitSlotM is centred horizontally and stands on the
         // bottom labelSpriteK band. It is drawn on every call, not only on repaint, and advances
         // by frameDelta only while no dialog is open.
         int anim = WarMenuScreen.unitSlotM;
         short barHeight = canvas.resources.labelSpriteK.height;
         int imgX = (canvas.screenWidth - canvas.resources.measureSprite(canvas.resources.imageSprites, anim)) / 2;
         int imgY = canvas.screenHeight - barHeight - canvas.resources.measureSpriteHeight(canvas.resources.imageSprites, anim, false);
         ((GameCanvas2) canvas).drawFrame(g, canvas.resources.imageSprites, anim, imgX, imgY, 0);
         if (!canvas.inDialog) {
            ((GameCanvas2) canvas).advanceAnimation(anim, GameScreen.frameDelta);
         }

         if (!canvas.inDialog) {
            ((GameCanvas2) canvas).resetClip(g);
            // The left label (text 271) appears only when sessionId is not -1; the right one (text
            // 162) always.
            String leftHint = GameCanvas.sessionId != -1L ? canvas.textTable.getText(271) : null;
            String rightHint = canvas.textTable.getText(162);
            canvas.drawSoftKeys(g, leftHint, rightHint, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Shows the text page through paintTimedScreen with anchor 1 and a right label only; returns at
    * once when GameCanvas.checkHash17() is true.
    */
   public void paintConfirmScreen(Graphics g) {
      if (GameCanvas.checkHash17()) {
         return;
      }

      if (!canvas.inMenu) {
         paintTimedScreen(g, 1);
         if (!canvas.inDialog) {
            String rightHint = GameData.softKeyLabels[5];
            canvas.drawSoftKeys(g, null, rightHint, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Same page with anchor 4 and a left label only; returns at once when GameCanvas.checkHash17()
    * is true.
    */
   public void paintPromptScreen(Graphics g) {
      if (GameCanvas.checkHash17()) {
         return;
      }

      if (!canvas.inMenu) {
         paintTimedScreen(g, 4);
         if (!canvas.inDialog) {
            String leftHint = GameData.softKeyLabels[6];
            ((GameCanvas2) canvas).resetClip(g);
            canvas.drawSoftKeys(g, leftHint, null, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Paints canvas.games as two-line entries: icon, shortened description with tags and lock and
    * ranked icons, then a status line chosen by sideType. The list is drawn only while
    * needsRepaint is set; the soft keys are drawn on every call outside a menu.
    */
   public void paintGameList(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, canvas.textTable.getText(124), false);
            ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            canvas.computeListLayout();
            ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
            int rowY = canvas.listY - canvas.scrollOffset;
            // Each element is cast to MapScreen, and entry i is compared with selectedIndex for
            // the highlight.
            int count = canvas.games.size();
            for (int i = 0; i < count; i++) {
               if (canvas.selectedIndex == i) {
                  ((GameCanvas2) canvas).setFont(canvas.resources.highlightFont);
                  canvas.gameState.lineHeight = rowY;
               } else {
                  ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
               }

               MapScreen game = (MapScreen) canvas.games.elementAt(i);
               byte activeUnits = game.logic.countActiveUnits();
               boolean restricted = game.tutorialActive || game.hasTimer;
               // Restricted games (tutorial or half mode) count as full only when the active units
               // reach maxSlots exactly. Other games are full as soon as more than one unit is
               // active. With maxSlots 4, a restricted game with 3 units is not full and one with
               // 4 is; an unrestricted game with 2 units is full.
               boolean full = !restricted && activeUnits > 1 || restricted && activeUnits == game.maxSlots;
               // Inactive icons by default. sideType 0 uses active icons when the game is full and
               // hasPlayer(playerId) holds; sideType 1 when isActiveSide(playerId) holds or the
               // active slot's account is online.
               Sprite[] icons = canvas.resources.inactiveIcons;
               if (game.sideType == 0) {
                  if (full && game.logic.hasPlayer(canvas.playerId)) {
                     icons = canvas.resources.activeIcons;
                  }
               } else if (game.sideType == 1) {
                  FrameData activeSlot = game.logic.getActiveSlot();
                  if (game.logic.isActiveSide(canvas.playerId) || activeSlot != null && activeSlot.image != null && activeSlot.image.online) {
                     icons = canvas.resources.activeIcons;
                  }
               }

               icons[game.iconIndex].draw(g, canvas.listX, rowY + canvas.resources.normalFont[0].offsetY - icons[game.iconIndex].offsetY, 0);
               // The player's slot format, or 0 when the player has no slot in this game.
               FrameData playerSlot = game.logic.findSlot(canvas.playerId);
               byte playerState = playerSlot != null ? playerSlot.format : 0;
               // Games of sideType 2, or whose player slot format is neither 0 nor 1, use the
               // disabled font unless selected.
               if ((game.sideType == 2 || playerState != 0 && playerState != 1) && canvas.selectedIndex != i) {
                  ((GameCanvas2) canvas).setFont(canvas.resources.disabledFont);
               }

               // Name room is the list width less two icon widths, then one lock-frame width less
               // for each of the lock and ranked icons, and 3 more if either shows. Example: list
               // 200, icon 10, lock frame 12 on a locked ranked game: 180 - 12 - 12 - 3 = 153.
               int nameWidth = canvas.listWidth - canvas.resources.inactiveIcons[0].width * 2;
               String tutorialTag = "";
               if (game.tutorialActive) {
                  tutorialTag = (String) GameScreen.messages.elementAt(0);
               }

               String halfTag = "";
               if (game.hasTimer) {
                  halfTag = " \u00bd";
               }

               GameScreen.textBuffer.setLength(0);
               // Suffix kept when shortening: message 0 for tutorial games, then the timer marker
               // for games with a timer.
               GameScreen.textBuffer.append(tutorialTag).append(halfTag);
               int textX = canvas.listX + canvas.resources.activeIcons[0].width * 2;
               int iconWidth = canvas.resources.measureSprite(canvas.resources.imageSprites, canvas.resources.lockIconFrame);
               if (game.locked) {
                  nameWidth -= iconWidth;
               }

               if (game.ranked) {
                  nameWidth -= iconWidth;
               }

               if (game.ranked || game.locked) {
                  nameWidth -= 3;
               }

               String suffix = GameScreen.textBuffer.toString();
               GameScreen.logBuffer.setLength(0);
               GameScreen.logBuffer.append(game.description);
               // Shortens the description to the room left while keeping the suffix.
               canvas.gameState.truncateBufferToWidth(GameScreen.logBuffer, nameWidth, suffix);
               if (rowY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && rowY <= canvas.listY + canvas.listHeight) {
                  ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.resources.activeIcons[0].width * 2, rowY, 4);
               }

               // Lock and ranked icons follow the drawn text 2 pixels after it and 1 pixel apart.
               int iconX = textX + (((GameCanvas2) canvas).bufferWidth(GameScreen.logBuffer) + 2);
               if (game.locked) {
                  ((GameCanvas2) canvas).drawFrame(g, canvas.resources.imageSprites, canvas.resources.lockIconFrame, iconX, rowY, 0);
                  iconX += iconWidth + 1;
               }

               if (game.ranked) {
                  ((GameCanvas2) canvas).drawFrame(g, canvas.resources.imageSprites, canvas.resources.rankedIconFrame, iconX, rowY, 0);
               }

               // The status line sits one font line below the name line.
               int infoY = rowY + ((GameCanvas2) canvas).getFontHeight();
               if (game.sideType == 1) {
                  // Room for the turn text leaves space for a "00:00" time at the right.
                  int maxWidth = canvas.listWidth - canvas.resources.inactiveIcons[0].width * 2 - canvas.listX - 4 - ((GameCanvas2) canvas).stringWidth("00:00");
                  GameScreen.logBuffer.setLength(0);
                  // Shows the your-turn message, or the waiting message followed by the active
                  // slot's account name, which must exist; only the waiting text is shortened.
                  if (game.logic.getActiveUnitId() == canvas.playerId) {
                     String yourTurn = (String) GameScreen.messages.elementAt(GameData.yourTurnLabel);
                     GameScreen.logBuffer.append(yourTurn);
                  } else {
                     String waitingFor = (String) GameScreen.messages.elementAt(GameData.waitingForLabel);
                     GameScreen.logBuffer.append(waitingFor);
                     GameScreen.logBuffer.append(game.logic.getActiveSlot().image.name);
                     canvas.gameState.truncateBufferToWidth(GameScreen.logBuffer, maxWidth, null);
                  }

                  if (infoY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && infoY <= canvas.listY + canvas.listHeight) {
                     ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.resources.activeIcons[0].width * 2, infoY, 4);
                  }

                  String timeLabel = (String) GameScreen.messages.elementAt(GameData.timeLabel);
                  GameScreen.logBuffer.setLength(0);
                  GameScreen.logBuffer.append(timeLabel);
                  // The time label is always drawn; the duration follows only when timerMs is
                  // positive.
                  if (game.timerMs > 0L) {
                     MapData.formatDuration(GameScreen.logBuffer, game.timerMs, false);
                  }

                  if (infoY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && infoY <= canvas.listY + canvas.listHeight) {
                     ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.listWidth, infoY, 8);
                  }
               } else if (game.sideType == 2) {
                  // sideType 2 shows the slot-state label for the player's slot format, so that
                  // format must be a valid index into GameData.slotStateLabels.
                  if (infoY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && infoY <= canvas.listY + canvas.listHeight) {
                     ((GameCanvas2) canvas).drawString(g, GameData.slotStateLabels[playerState], canvas.listX + canvas.resources.activeIcons[0].width * 2, infoY, 4);
                  }
               } else {
                  // Other games show a join status and active/free counts such as 2/4. A member
                  // sees ready or waiting depending on full; anyone else sees joined when holding
                  // a format-0 slot, else open.
                  GameScreen.logBuffer.setLength(0);
                  if (game.logic.hasPlayer(canvas.playerId)) {
                     if (full) {
                        String readyToStart = (String) GameScreen.messages.elementAt(GameData.readyToStartLabel);
                        GameScreen.logBuffer.append(readyToStart);
                     } else {
                        String waitingPlayers = (String) GameScreen.messages.elementAt(GameData.waitingPlayersLabel);
                        GameScreen.logBuffer.append(waitingPlayers);
                     }
                  } else {
                     FrameData ownSlot = game.logic.findSlot(canvas.playerId);
                     if (ownSlot != null && ownSlot.format == 0) {
                        String joined = (String) GameScreen.messages.elementAt(GameData.joinedLabel);
                        GameScreen.logBuffer.append(joined);
                     } else {
                        String open = (String) GameScreen.messages.elementAt(GameData.openLabel);
                        GameScreen.logBuffer.append(open);
                     }
                  }

                  GameScreen.logBuffer.append(' ');
                  GameCanvas2.appendNumber(GameScreen.logBuffer, activeUnits);
                  GameScreen.logBuffer.append('/');
                  GameCanvas2.appendNumber(GameScreen.logBuffer, game.logic.countFreeSlots());
                  if (infoY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && infoY <= canvas.listY + canvas.listHeight) {
                     ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.resources.activeIcons[0].width * 2, infoY, 4);
                  }
               }

               // Restores the normal font after the disabled font, unless this row is the selected
               // one.
               if (canvas.selectedIndex != i) {
                  ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
               }

               // Next entry starts one line below the status line plus an 8-pixel gap.
               rowY = infoY + (((GameCanvas2) canvas).getFontHeight() + 8);
            }

            // Content height ignores the scroll and adds the button allowance.
            canvas.listContentHeight = rowY - canvas.listY + canvas.scrollOffset;
            canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
            if (canvas.needsListRebuild) {
               canvas.clampScroll();
            }

            canvas.paintScrollBar(g);
         }

         if (!canvas.inDialog) {
            String leftHint = canvas.textTable.getText(226);
            String rightHint = canvas.textTable.getText(156);
            ((GameCanvas2) canvas).resetClip(g);
            canvas.drawSoftKeys(g, leftHint, rightHint, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Slot rows with ownId -1, so no occupied slot matches by id, and the given row highlighted in
    * the normal and highlight fonts.
    */
   private int paintSlotRows(Graphics g, FrameData[] slots, int x, int y, short slotLimit, byte highlighted, boolean showTeam) {
      return paintSlotRowsStyled(g, slots, x, y, -1, null, slotLimit, highlighted, canvas.resources.normalFont, canvas.resources.highlightFont, showTeam);
   }

   /**
    * Slot rows where the slot whose account id equals ownId gets the button block; no row is
    * highlighted.
    */
   private int paintSlotRowsWithButton(Graphics g, FrameData[] slots, int x, int y, int ownId, ChoiceItem button, boolean showTeam) {
      return paintSlotRowsStyled(g, slots, x, y, ownId, button, (short) -1, (byte) -1, canvas.resources.normalFont, canvas.resources.highlightFont, showTeam);
   }

   /**
    * Same as paintSlotRowsWithButton, with slotLimit passed through.
    */
   private int paintSlotRowsWithButtonLimit(Graphics g, FrameData[] slots, int x, int y, int ownId, ChoiceItem button, short slotLimit, boolean showTeam) {
      return paintSlotRowsStyled(g, slots, x, y, ownId, button, slotLimit, (byte) -1, canvas.resources.normalFont, canvas.resources.highlightFont, showTeam);
   }

   /**
    * Paints one block per slot from y and returns the y below the last, recording each block's top
    * in rowTops. An occupied slot shows an online or offline icon and either the own-slot block
    * (account id equals ownId) or paintOfferDetail. An empty slot gets the own-slot block with
    * ownScore when ownId is -1, it is canvas.activeSlot, its colorMode is 0 and no button was
    * placed yet; otherwise paintEmptySlot.
    */
   private int paintSlotRowsStyled(Graphics g, FrameData[] slots, int x, int y, int ownId, ChoiceItem button, short slotLimit, byte highlighted, Sprite[] font, Sprite[] highlightFont, boolean showTeam) {
      int textX = x + (canvas.resources.activeIcons[0].width << 1);
      int rowY = y;
      // In list or special mode the button counts as placed from the start, so no empty slot gets
      // it.
      boolean buttonPlaced = inSpecialMode || inListMode;
      for (int i = 0; i < slots.length; i++) {
         // A highlighted value of -1, or -2 from paintStatusScreen, matches no slot, leaving every
         // row in the normal font.
         if (i == highlighted) {
            ((GameCanvas2) canvas).setFont(highlightFont);
         } else {
            ((GameCanvas2) canvas).setFont(font);
         }

         rowTops[i] = rowY;
         FrameData slot = slots[i];
         if (slot.image == null) {
            if (ownId == -1 && i == canvas.activeSlot && slot.colorMode == 0 && !buttonPlaced) {
               // Icons are indexed by slot, so the icon arrays need at least as many entries as
               // there are slots.
               canvas.resources.activeIcons[i].draw(g, x, rowY + ((GameCanvas2) canvas).getFont()[0].offsetY - canvas.resources.activeIcons[0].offsetY, 0);
               rowY = paintOwnSlot(g, textX, rowY, ownScore, button, showTeam, slot.depth, i);
               buttonPlaced = true;
            } else {
               canvas.resources.inactiveIcons[i].draw(g, x, rowY + ((GameCanvas2) canvas).getFont()[0].offsetY - canvas.resources.activeIcons[0].offsetY, 0);
               rowY = paintEmptySlot(g, slot, textX, rowY, showTeam);
            }
         } else {
            if (slot.image.online) {
               canvas.resources.activeIcons[i].draw(g, x, rowY + ((GameCanvas2) canvas).getFont()[0].offsetY - canvas.resources.activeIcons[0].offsetY, 0);
            } else {
               canvas.resources.inactiveIcons[i].draw(g, x, rowY + ((GameCanvas2) canvas).getFont()[0].offsetY - canvas.resources.activeIcons[0].offsetY, 0);
            }

            if (ownId != slot.image.id) {
               rowY = paintOfferDetail(g, slot, textX, rowY, showTeam);
            } else {
               rowY = paintOwnSlot(g, textX, rowY, slot.image.score, button, showTeam, slot.depth, i);
            }
         }
      }

      ((GameCanvas2) canvas).setFont(font);
      return rowY;
   }

   /**
    * Draws an empty slot and returns the y for the next one. colorMode 0 shows text 177 and, with
    * showTeam, a team line of text 635 and the depth; colorMode 3 shows text 254; other modes draw
    * nothing. The return always adds two lines and 8: with a 14-pixel font y + 36, or y + 50 after
    * a team line.
    */
   public int paintEmptySlot(Graphics g, FrameData slot, int x, int y, boolean showTeam) {
      if (slot.colorMode == 0) {
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(177), x, y, 4);
         }

         if (showTeam) {
            y += ((GameCanvas2) canvas).getFontHeight();
            String teamText = canvas.textTable.getText(635) + " " + slot.depth;
            if (canvas.needsRepaint) {
               ((GameCanvas2) canvas).drawString(g, teamText, x, y, 4);
            }
         }
      } else if (slot.colorMode == 3 && canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(254), x, y, 4);
      }

      return y + (((GameCanvas2) canvas).getFontHeight() * 2 + 8);
   }

   /**
    * Draws an occupied slot: name with tags and the score at the right, an optional state line,
    * the race name and an optional team line, then returns y after an 8-pixel gap. Slots without
    * an account go to paintEmptySlot.
    */
   public int paintOfferDetail(Graphics g, FrameData slot, int x, int y, boolean showTeam) {
      if (slot.image == null) {
         return paintEmptySlot(g, slot, x, y, showTeam);
      }

      // A negative id from findIdByCode falls back to text 370 for the race.
      int raceText = MapData.findIdByCode(slot.kind);
      String raceName;
      if (raceText >= 0) {
         raceName = canvas.textTable.getText(raceText);
      } else {
         raceName = canvas.textTable.getText(370);
      }

      String name = slot.image.name;
      String ownTag = null;
      // The player's own slot gets text 369 in brackets, kept when shortening; in viewMode 1 other
      // accounts get a marker character after the name when banned, or another when in
      // markedRecords.
      if (canvas.playerId == slot.image.id) {
         ownTag = " (" + canvas.textTable.getText(369) + ")";
      } else if (canvas.viewMode == 1) {
         if (slot.image.banned) {
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(name).append(" ").append('\u20ac');
            name = GameScreen.logBuffer.toString();
         } else if (markedRecords.contains(slot.image)) {
            name = name + " \u00a3";
         }
      }

      String scoreText = "";
      // In viewMode 1 the score is followed by the slot's height as a signed change when non-zero:
      // score 1200 with height -15 gives 1200 (-15), with 20 gives 1200 (+20). Other view modes
      // show no score.
      if (canvas.viewMode == 1) {
         scoreText = scoreText + slot.image.score;
         if (slot.height != 0) {
            String withChange = scoreText + " (";
            if (slot.height > 0) {
               withChange = withChange + "+";
            }

            scoreText = withChange + slot.height + ")";
         }
      }

      // Name room is the list width less two icon widths, listX, 4 pixels and the score's width.
      int maxWidth = canvas.listWidth - canvas.resources.inactiveIcons[0].width * 2 - canvas.listX - 4 - ((GameCanvas2) canvas).stringWidth(scoreText);
      String shownName = canvas.gameState.truncateToWidth(name, maxWidth, ownTag);
      if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, shownName, x, y, 4);
         ((GameCanvas2) canvas).drawString(g, scoreText, canvas.listX + canvas.listWidth, y, 8);
      }

      // FrameData states 2, 3 and 4 add a status line above the race line.
      if (slot.format == 2 || slot.format == 4 || slot.format == 3) {
         g.setColor(0);
         y += ((GameCanvas2) canvas).getFontHeight();
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, canvas.resources.getLabel(slot.format), x, y, 4);
         }
      }

      // The race line goes one line below the last line drawn.
      int raceY = y + ((GameCanvas2) canvas).getFontHeight();
      if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, raceName, x, raceY, 4);
      }

      if (showTeam) {
         raceY += ((GameCanvas2) canvas).getFontHeight();
         String teamText = canvas.textTable.getText(635) + " " + slot.depth;
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, teamText, x, raceY, 4);
         }
      }

      // The next slot starts one line below the last line plus 8.
      return raceY + (((GameCanvas2) canvas).getFontHeight() + 8);
   }

   /**
    * Draws the player's slot block: a line of text 369, a dash and the score, an optional team
    * line, the button and a rank badge under it, then pads to whole rows. It sets the button's
    * position and touch area, so button must not be null.
    */
   private int paintOwnSlot(Graphics g, int x, int y, int score, ChoiceItem button, boolean showTeam, byte team, int badgeStyle) {
      if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(369) + " - " + score, x, y, 4);
      }

      int startY = y;
      if (showTeam) {
         y += ((GameCanvas2) canvas).getFontHeight();
         String teamText = canvas.textTable.getText(635) + " " + team;
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, teamText, x, y, 4);
         }
      }

      // The button's top is 16 below the last text line; its touch area starts right under that
      // line, 16 above the button, and ends at the button's bottom.
      int buttonY = y + ((GameCanvas2) canvas).getFontHeight();
      buttonY += 8;
      button.clickY = buttonY - 8;
      button.clickHeight = canvas.resources.panelRightSprite.height + 16;
      buttonY += 8;
      button.posY = buttonY;
      // The badge sits 8 pixels below the panel-height button.
      int badgeY = buttonY + (canvas.resources.panelRightSprite.height + 8);
      // In state 59, battleOpen is set when the button's first line is not fully inside the
      // visible list.
      if (canvas.getState() == 59) {
         canvas.gameState.battleOpen = false;
         if (button.posY + ((GameCanvas2) canvas).getFontHeight() > canvas.listY + canvas.listHeight || button.posY < canvas.listY) {
            canvas.gameState.battleOpen = true;
         }
      }

      // Badge variant comes from the button's selected value, and its style is the slot index
      // passed in.
      int endY = paintRankBadge(g, badgeY, button.getSelectedValue(), badgeStyle);
      button.paint(g);
      endY += 8;
      // Pad the block to a whole number of ordinary slot rows.
      int rowHeight = (showTeam ? ((GameCanvas2) canvas).getFontHeight() : 0) + (((GameCanvas2) canvas).getFontHeight() * 2 + 8);
      // Example: a 14-pixel font without team line gives rows of 36. A block using 70 pixels is 1
      // whole row, so pageRows is 2 and 2 pixels are added to reach 72; a block of exactly 72
      // still gets a full extra row of 36.
      int used = endY - startY;
      int rows = used / rowHeight;
      canvas.gameState.pageRows = rows + 1;
      int result = endY + ((rows + 1) * rowHeight - used);
      ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
      return result;
   }

   /**
    * Outside state 3, shows a message box (text 287 with text 311 in upper case) over the whole
    * screen, with a right label while no dialog is open.
    */
   public void paintMessageScreen(Graphics g) {
      if (canvas.getState() != 3) {
         ((GameCanvas2) canvas).setClip(g, 0, 0, canvas.screenWidth, canvas.screenHeight);
         canvas.drawMessageBox(g, canvas.textTable.getText(287), canvas.textTable.getText(311).toUpperCase());
         if (!canvas.inDialog) {
            drawFramedText(g, null, canvas.textTable.getText(156), false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Message box with text 147 and text 648 in upper case, drawn only while no dialog is open.
    */
   public void paintAlertScreen(Graphics g) {
      if (!canvas.inDialog) {
         canvas.drawMessageBox(g, canvas.textTable.getText(147), canvas.textTable.getText(648).toUpperCase());
         drawFramedText(g, null, canvas.textTable.getText(156), false);
      }
   }

   /**
    * Message box with texts 287, 150 and 725, only while no dialog is open; returns at once when
    * GameCanvas.checkHash9() is true.
    */
   public void paintDialogScreen(Graphics g) {
      if (GameCanvas.checkHash9()) {
         return;
      }

      if (!canvas.inDialog) {
         canvas.drawDetailedMessageBox(g, canvas.textTable.getText(287), canvas.textTable.getText(150), canvas.textTable.getText(725));
         drawFramedText(g, null, canvas.textTable.getText(156), false);
      }
   }

   /**
    * Paints secondaryList's details and slot rows like paintStatusScreen, always with the
    * upper-panel layout. Unlike paintStatusScreen, the title, details and scroll bar are painted
    * even while canvas.inMenu is set; only the slot rows and widgets wait, and needsRepaint is
    * cleared only when it is not set.
    */
   public void paintInventoryScreen(Graphics g) {
      if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
         canvas.needsRepaint = true;
         canvas.delayedRepaintDone = true;
      }

      if (canvas.needsRepaint) {
         paintTitleBar(g, (String) GameScreen.messages.elementAt(0), false);
      }

      ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
      paintUpperPanel(g);
      if (canvas.needsListRebuild) {
         canvas.clampScroll();
      }

      int rowX = canvas.listX;
      int rowY = paintItemDetails(g, canvas.listY - canvas.scrollOffset, secondaryList);
      rowY += 8;
      if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(382) + ":", rowX, rowY, 4);
      }

      rowY += ((GameCanvas2) canvas).getFontHeight();
      // offersTop keeps the y where slot rows begin; battleOpen is set when that lies below the
      // visible list.
      offersTop = rowY;
      if (rowY > canvas.listY + canvas.listHeight) {
         canvas.gameState.battleOpen = true;
      } else {
         canvas.gameState.battleOpen = false;
      }

      if (!canvas.inMenu) {
         Vector items = canvas.gameState.items;
         ChoiceItem headerWidget = (ChoiceItem) items.elementAt(0);
         // Item 0 is the button used for the own-slot block, reached through an empty active slot
         // since ownId is -1; item 1 goes in the centred widget row.
         rowY = paintSlotRowsWithButtonLimit(g, secondaryList.frames, rowX, rowY, -1, headerWidget, secondaryList.maxSlots, secondaryList.tutorialActive);
         paintWidget(g, (ChoiceItem) items.elementAt(1));
      }

      canvas.listContentHeight = rowY - canvas.listY + canvas.scrollOffset;
      canvas.paintScrollBar(g);
      ((GameCanvas2) canvas).resetClip(g);
      if (!canvas.inDialog) {
         // Left label is text 163 when the canvas's selected index is 1, else text 273.
         canvas.drawSoftKeys(g, canvas.getSelectedIndex() == 1 ? canvas.textTable.getText(163) : canvas.textTable.getText(273), canvas.textTable.getText(156), false);
      }

      if (!canvas.inMenu) {
         canvas.needsRepaint = false;
      }
   }

   /**
    * Paints mainList for the portfolio: optional intro text, details, slot heading and slot rows,
    * then a centred widget. The title is text 131 or 249 depending on canvas.layout.inSpecialMode.
    */
   public void paintPortfolioScreen(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, canvas.layout.inSpecialMode ? canvas.textTable.getText(131) : canvas.textTable.getText(249), false);
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         // Outside list mode the list stops above the widget row; in list mode it uses the default
         // layout.
         if (!inListMode) {
            paintUpperPanel(g);
         } else {
            canvas.computeListLayout();
         }

         int x = canvas.listX;
         int rowY = canvas.listY - canvas.scrollOffset;
         // canvas.layout's special mode puts the lines of textLayoutB and an 8-pixel gap before
         // the details.
         if (canvas.layout.inSpecialMode) {
            if (canvas.needsRepaint) {
               canvas.textLayoutB.draw(g, canvas.listX, rowY, 4);
            }

            rowY += canvas.textLayoutB.getLineCount() * ((GameCanvas2) canvas).getFontHeight();
            rowY += 8;
         }

         rowY = paintItemDetails(g, rowY, mainList);
         rowY += 8;
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(382) + ":", x, rowY, 4);
         }

         int nextY = rowY + ((GameCanvas2) canvas).getFontHeight();
         // Normal mode paints the player's own slot with item 0 as its button. Otherwise slots are
         // plain and the slot after selectedIndex is highlighted (selectedIndex 0 lights slot 1),
         // or none in special mode.
         if (!inSpecialMode && !inListMode) {
            ChoiceItem headerWidget = (ChoiceItem) canvas.gameState.items.elementAt(0);
            nextY = paintSlotRowsWithButton(g, mainList.frames, x, nextY, canvas.playerId, headerWidget, mainList.tutorialActive);
         } else {
            byte highlighted = (byte) (canvas.selectedIndex + 1);
            if (inSpecialMode) {
               highlighted = -1;
            }

            nextY = paintSlotRows(g, mainList.frames, x, nextY, mainList.maxSlots, highlighted, mainList.tutorialActive);
         }

         canvas.listContentHeight = nextY - canvas.listY + canvas.scrollOffset;
         // Outside list mode item 1 goes in the widget row; in list mode the content height gets
         // the button allowance instead.
         if (!inListMode) {
            paintWidget(g, (ChoiceItem) canvas.gameState.items.elementAt(1));
         } else {
            canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
         }

         if (canvas.needsListRebuild) {
            canvas.clampScroll();
         }

         canvas.paintScrollBar(g);
         ((GameCanvas2) canvas).resetClip(g);
         if (!canvas.inDialog) {
            String leftHint;
            // Left label: text 366 in list mode, else text 155 when the selected index is 1, else
            // text 273.
            if (inListMode) {
               leftHint = canvas.textTable.getText(366);
            } else if (canvas.getSelectedIndex() == 1) {
               leftHint = canvas.textTable.getText(155);
            } else {
               leftHint = canvas.textTable.getText(273);
            }

            canvas.drawSoftKeys(g, leftHint, canvas.textTable.getText(156), false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Paints two labelled text boxes and a text line, then two widgets in the row under the list.
    * needsRepaint is forced on each call, so everything here redraws every frame.
    */
   public void paintMarketScreen(Graphics g) {
      if (!canvas.inMenu) {
         canvas.needsRepaint = true;
         Vector items;
         // In state 84, or in state 3 entered from 84, the widgets come from
         // gameState.pendingEvents instead of items; either vector needs at least five entries,
         // since items 0, 1, 3 and 4 are read.
         if (canvas.getState() != 84 && (canvas.previousState != 84 || canvas.getState() != 3)) {
            items = canvas.gameState.items;
         } else {
            items = canvas.gameState.pendingEvents;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, canvas.textTable.getText(165), false);
         }

         if (canvas.screenWidth > canvas.screenHeight) {
            paintUpperPanel(g);
         } else {
            paintLowerPanel(g);
         }

         int rowY = canvas.listY - canvas.scrollOffset;
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         ChoiceItem widget0 = (ChoiceItem) items.elementAt(0);
         ChoiceItem widget1 = (ChoiceItem) items.elementAt(1);
         // Boxes span the list width less 2, are one font line high and are indented 2 pixels.
         int boxWidth = canvas.listWidth - 2;
         int boxHeight = ((GameCanvas2) canvas).getFontHeight();
         int rowX = canvas.listX + 2;
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(287), rowX, rowY, 4);
         }

         // Each box's touch area covers its label line and the box line below.
         widget0.clickHeight = ((GameCanvas2) canvas).getFontHeight() << 1;
         widget0.clickY = rowY;
         rowY += ((GameCanvas2) canvas).getFontHeight();
         widget0.posX = rowX;
         widget0.posY = rowY;
         widget0.width = boxWidth;
         widget0.height = boxHeight;
         widget0.paint(g);
         rowY += boxHeight + 8;
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(147), rowX, rowY, 4);
         }

         widget1.clickHeight = ((GameCanvas2) canvas).getFontHeight() << 1;
         widget1.clickY = rowY;
         rowY += ((GameCanvas2) canvas).getFontHeight();
         widget1.posX = rowX;
         widget1.posY = rowY;
         widget1.width = boxWidth;
         widget1.height = boxHeight;
         widget1.paint(g);
         rowY += boxHeight + 8;
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         // The line under the boxes uses the highlight font in state 2 when the selected index is
         // 2.
         if (canvas.getState() == 2 && canvas.getSelectedIndex() == 2) {
            ((GameCanvas2) canvas).setFont(canvas.resources.highlightFont);
         } else {
            ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         }

         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(701), canvas.screenWidth / 20, rowY, 4);
         }

         ((GameCanvas2) canvas).resetClip(g);
         rowY += ((GameCanvas2) canvas).getFontHeight();
         rowY += 8;
         canvas.listContentHeight = rowY - canvas.listY + canvas.scrollOffset;
         if (canvas.needsListRebuild) {
            canvas.clampScroll();
         }

         canvas.paintScrollBar(g);
         // Items 3 and 4 go left and right in the widget row.
         ChoiceItem leftWidget = (ChoiceItem) items.elementAt(3);
         ChoiceItem rightWidget = (ChoiceItem) items.elementAt(4);
         placeHeaderWidget(g, leftWidget);
         placeSideWidget(g, rightWidget);
         if (!canvas.inDialog) {
            drawFramedText(g, null, canvas.textTable.getText(156), false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Places a combo-height widget 8 pixels below y and returns its bottom. The touch area starts
    * at the old y and is 16 taller than the widget. Example: y 100 and comboHeight 20 put the
    * widget at 108, the touch area from 100 to 136, and return 128.
    */
   public int placeWidgetRow(Graphics g, ChoiceItem widget, int y) {
      y += 8;
      widget.clickY = y - 8;
      widget.clickHeight = canvas.comboHeight + 16;
      widget.posY = y;
      widget.label.length();
      int nextY = y + canvas.comboHeight;
      widget.paint(g);
      return nextY;
   }

   /**
    * Same as placeWidgetRow with the panel sprite's height as the widget height.
    */
   public int placeWidgetFull(Graphics g, ChoiceItem widget, int y) {
      y += 8;
      widget.clickY = y - 8;
      widget.clickHeight = canvas.resources.panelRightSprite.height + 16;
      widget.posY = y;
      int nextY = y + canvas.resources.panelRightSprite.height;
      widget.paint(g);
      return nextY;
   }

   /**
    * Paints two offer widgets, each with a heading above and a rank badge below, then a third
    * widget row; gameState.items must hold at least three entries.
    */
   public void paintTradeScreen(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, canvas.textTable.getText(393), false);
         }

         canvas.prepareList(g);
         int rowY = canvas.listY - canvas.scrollOffset;
         Vector items = canvas.gameState.items;
         ChoiceItem offerWidget1 = (ChoiceItem) items.elementAt(0);
         ChoiceItem offerWidget2 = (ChoiceItem) items.elementAt(1);
         ChoiceItem offerWidget3 = (ChoiceItem) items.elementAt(2);
         ((GameCanvas2) canvas).setFont(offerWidget1.getFont());
         String label1 = canvas.textTable.getText(246) + " 1";
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, label1, canvas.screenWidth >> 1, rowY, 1);
         }

         rowY = placeWidgetFull(g, offerWidget1, rowY + ((GameCanvas2) canvas).getFontHeight());
         rowY += 8;
         rowY = paintRankBadge(g, rowY, offerWidget1.getSelectedValue(), 0);
         rowY += 8;
         String label2;
         // In versus mode the second heading is text 247; otherwise text 246 followed by 2.
         if (canvas.versusMode) {
            label2 = canvas.textTable.getText(247);
         } else {
            label2 = canvas.textTable.getText(246) + " 2";
         }

         ((GameCanvas2) canvas).setFont(offerWidget2.getFont());
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, label2, canvas.screenWidth >> 1, rowY, 1);
         }

         rowY = placeWidgetFull(g, offerWidget2, rowY + ((GameCanvas2) canvas).getFontHeight());
         rowY += 8;
         // Badge style 1 for the second offer, style 0 for the first.
         rowY = paintRankBadge(g, rowY, offerWidget2.getSelectedValue(), 1);
         rowY += 8;
         canvas.textTable.getText(182);
         ((GameCanvas2) canvas).setFont(offerWidget3.getFont());
         rowY = placeWidgetRow(g, offerWidget3, rowY);
         rowY += 8;
         canvas.listContentHeight = rowY - canvas.listY + canvas.scrollOffset;
         canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
         if (canvas.needsListRebuild) {
            canvas.clampScroll();
         }

         canvas.paintScrollBar(g);
         ((GameCanvas2) canvas).resetClip(g);
         if (!canvas.inDialog) {
            canvas.drawSoftKeys(g, GameData.softKeyLabels[16], GameData.softKeyLabels[5], false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Paints the equipment form top to bottom: purse box, deploy heading with two widgets, optional
    * level row, slot row or its replacement text, advanced toggles or replacement text, deploy
    * limit with badge, then one boost and combo pair per extra round. gameState.items needs 9
    * fixed widgets plus two per extra round.
    */
   public void paintEquipmentScreen(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, (String) GameScreen.messages.elementAt(0), false);
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         canvas.prepareList(g);
         int boxWidth = canvas.listWidth - 4;
         int rowX = canvas.listX + 2;
         int rowY = canvas.listY - canvas.scrollOffset;
         // One pair per round after the first: roundCount 3 gives 2 pairs.
         byte boostCount = (byte) (canvas.roundCount - 1);
         Vector items = canvas.gameState.items;
         // Fixed widget indices: 0 purse, 1 deploy, 2 weapon, 3 level, 4 slot, 5 to 7 toggles, 8
         // deploy limit; pairs follow from index 9.
         ChoiceItem currencyWidget = (ChoiceItem) items.elementAt(0);
         ChoiceItem weaponWidget = (ChoiceItem) items.elementAt(2);
         ChoiceItem slotWidget = (ChoiceItem) items.elementAt(4);
         ChoiceItem levelWidget = (ChoiceItem) items.elementAt(3);
         ChoiceItem ammoWidget = (ChoiceItem) items.elementAt(1);
         ChoiceItem deployLimitWidget = (ChoiceItem) items.elementAt(8);
         ChoiceItem toggleWidget1 = (ChoiceItem) items.elementAt(5);
         ChoiceItem toggleWidget2 = (ChoiceItem) items.elementAt(6);
         ChoiceItem toggleWidget3 = (ChoiceItem) items.elementAt(7);
         if (canvas.needsRepaint) {
            String purseLabel = (String) GameScreen.messages.elementAt(GameData.purseLabel);
            ((GameCanvas2) canvas).drawString(g, purseLabel, rowX, rowY, 4);
         }

         // Touch area covers the label and the box below it.
         currencyWidget.clickHeight = ((GameCanvas2) canvas).getFontHeight() << 1;
         currencyWidget.clickY = rowY;
         rowY += ((GameCanvas2) canvas).getFontHeight();
         currencyWidget.posX = rowX;
         currencyWidget.posY = rowY;
         currencyWidget.width = boxWidth;
         currencyWidget.height = 18;
         currencyWidget.paint(g);
         // The advance uses one font line for the 18-pixel box, plus 8.
         rowY += ((GameCanvas2) canvas).getFontHeight() + 8;
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         if (canvas.needsRepaint) {
            String deployLabel = (String) GameScreen.messages.elementAt(GameData.deployLabel);
            ((GameCanvas2) canvas).drawString(g, deployLabel, canvas.screenWidth >> 1, rowY, 1);
         }

         rowY = placeWidgetFull(g, ammoWidget, rowY + ((GameCanvas2) canvas).getFontHeight());
         rowY += 8;
         rowY = placeWidgetRow(g, weaponWidget, rowY);
         rowY += 8;
         // The level row shows only when its widget is visible; hasSubRow records that.
         hasSubRow = false;
         if (levelWidget.visible) {
            hasSubRow = true;
            rowY = placeWidgetRow(g, levelWidget, rowY);
            rowY += 8;
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         // A toggled weapon widget replaces the slot widget with text 706; on a list rebuild the
         // hidden widget's layout is still updated.
         if (!weaponWidget.toggled) {
            rowY = placeWidgetRow(g, slotWidget, rowY);
            rowY += 8;
         } else {
            if (canvas.needsRepaint) {
               ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(706), canvas.screenWidth >> 1, rowY, 1);
            }

            if (canvas.needsListRebuild) {
               slotWidget.updateLayout();
            }

            rowY += ((GameCanvas2) canvas).getFontHeight() + 8;
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         // Without the toggle, an advanced heading and three toggle rows follow; with it, text 700
         // replaces them and the hidden toggles' layouts are updated on a rebuild.
         if (!weaponWidget.toggled) {
            rowY += 8;
            if (canvas.needsRepaint) {
               String advancedLabel = (String) GameScreen.messages.elementAt(GameData.advancedLabel);
               ((GameCanvas2) canvas).drawString(g, advancedLabel, canvas.screenWidth >> 1, rowY, 1);
            }

            rowY = placeWidgetRow(g, toggleWidget1, rowY + ((GameCanvas2) canvas).getFontHeight());
            rowY += 8;
            rowY = placeWidgetRow(g, toggleWidget2, rowY);
            rowY += 8;
            rowY = placeWidgetRow(g, toggleWidget3, rowY);
            rowY += 8;
            rowY += 8;
         } else {
            if (canvas.needsRepaint) {
               ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(700), canvas.screenWidth >> 1, rowY, 1);
            }

            if (canvas.needsListRebuild) {
               toggleWidget3.updateLayout();
               toggleWidget1.updateLayout();
               toggleWidget2.updateLayout();
            }

            rowY += ((GameCanvas2) canvas).getFontHeight() + 8;
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         if (canvas.needsRepaint) {
            String limitLabel = (String) GameScreen.messages.elementAt(GameData.limitLabel);
            ((GameCanvas2) canvas).drawString(g, limitLabel, canvas.screenWidth >> 1, rowY, 1);
         }

         rowY += ((GameCanvas2) canvas).getFontHeight();
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         // First round heading (text 173), with a cost when the level widget is toggled.
         buildRoundLabel((byte) 0, levelWidget.toggled);
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawBuffer(g, headerBuffer, canvas.screenWidth >> 1, rowY, 1);
         }

         rowY += ((GameCanvas2) canvas).getFontHeight();
         rowY += 8;
         // The deploy limit widget's touch area starts 8 above it and is 16 taller than the panel
         // sprite.
         deployLimitWidget.clickY = rowY - 8;
         deployLimitWidget.clickHeight = canvas.resources.panelRightSprite.height + 16;
         deployLimitWidget.posY = rowY;
         rowY += canvas.resources.panelRightSprite.height + 8;
         deployLimitWidget.paint(g);
         rowY = paintRankBadge(g, rowY, deployLimitWidget.getSelectedValue(), 0);
         // Pair index starts at 9 and moves by two per round.
         byte widgetIndex = 9;
         int comboWidth = canvas.screenWidth >> 1;
         int comboX = canvas.screenWidth >> 2;
         // visibleRows starts at the pair count and grows by one per visible combo.
         visibleRows = boostCount;
         for (byte round = 0; round < boostCount; round++) {
            ChoiceItem boostWidget = (ChoiceItem) items.elementAt(widgetIndex);
            ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            // round + 1 is passed so pairs are labelled from the second round on: the first pair
            // reads #2 and uses roundCosts[1].
            buildRoundLabel((byte) (round + 1), levelWidget.toggled);
            if (canvas.needsRepaint) {
               ((GameCanvas2) canvas).drawBuffer(g, headerBuffer, canvas.screenWidth >> 1, rowY + 2, 1);
            }

            rowY += ((GameCanvas2) canvas).getFontHeight();
            rowY += 8;
            boostWidget.clickY = rowY - 8;
            boostWidget.clickHeight = canvas.resources.panelRightSprite.height + 16;
            boostWidget.posY = rowY;
            rowY += canvas.resources.panelRightSprite.height + 8;
            boostWidget.paint(g);
            byte comboIndex = (byte) (widgetIndex + 1);
            ChoiceItem comboWidget = (ChoiceItem) items.elementAt(comboIndex);
            rowY += 8;
            comboWidget.clickY = rowY - 8;
            comboWidget.clickHeight = canvas.resources.panelRightSprite.height + 16;
            comboWidget.posY = rowY;
            comboWidget.posX = comboX;
            comboWidget.width = comboWidth;
            comboWidget.height = 18;
            // On a rebuild the combo's limits are set to the centred popup width plus one pixel
            // each side: a 240 screen with a 200 popup gives 19 and 221.
            if (canvas.needsListRebuild) {
               comboWidget.leftLimit = (canvas.screenWidth - canvas.popupWidth >> 1) - 1;
               comboWidget.rightLimit = (canvas.screenWidth + canvas.popupWidth >> 1) + 1;
            }

            comboWidget.paint(g);
            // Only a visible combo takes a row of its own.
            if (comboWidget.visible) {
               visibleRows++;
               rowY += canvas.resources.panelRightSprite.height + 8;
               ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
               ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            }

            widgetIndex = (byte) (comboIndex + 1);
         }

         // Content height plus the button allowance.
         canvas.listContentHeight = rowY - canvas.listY + canvas.scrollOffset;
         canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
         if (canvas.needsListRebuild) {
            canvas.clampScroll();
         }

         canvas.paintScrollBar(g);
         ((GameCanvas2) canvas).resetClip(g);
         if (!canvas.inDialog) {
            String rightHint = canvas.textTable.getText(156);
            String leftHint = canvas.textTable.getText(270);
            canvas.drawSoftKeys(g, leftHint, rightHint, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Draws a badge centred on the screen at y: the style's base frame, the badge frame, and for
    * variant 1, 2 or 3 a rank overlay 9 pixels lower, loading sprites on first use. Other variants
    * get no overlay. Returns y + badgeHeight whether or not it drew.
    */
   public int paintRankBadge(Graphics g, int y, int variant, int style) {
      if (canvas.needsRepaint) {
         if (canvas.resources.badgeFrames[style] == null) {
            canvas.resources.loadBadgeFrames(style);
         }

         canvas.resources.badgeFrames[style][0].draw(g, canvas.screenWidth >> 1, y + 9, 0);
         ((GameCanvas2) canvas).drawFrame(g, canvas.resources.imageSprites, canvas.resources.badgeFrame, canvas.screenWidth >> 1, y, 0);
         if (variant == 1) {
            if (canvas.resources.firstRankSprites[style] == null) {
               canvas.resources.loadRankSprites(variant, style);
            }

            ((GameCanvas2) canvas).drawFrame(g, canvas.resources.firstRankSprites[style], canvas.resources.firstRankFrame, canvas.screenWidth >> 1, y + 9, 0);
         } else if (variant == 2) {
            if (canvas.resources.secondRankSprites[style] == null) {
               canvas.resources.loadRankSprites(variant, style);
            }

            ((GameCanvas2) canvas).drawFrame(g, canvas.resources.secondRankSprites[style], canvas.resources.secondRankFrame, canvas.screenWidth >> 1, y + 9, 0);
         } else if (variant == 3) {
            if (canvas.resources.thirdRankSprites[style] == null) {
               canvas.resources.loadRankSprites(variant, style);
            }

            ((GameCanvas2) canvas).drawFrame(g, canvas.resources.thirdRankSprites[style], canvas.resources.thirdRankFrame, canvas.screenWidth >> 1, y + 9, 0);
         }
      }

      return y + canvas.badgeHeight;
   }

   /**
    * Builds a round heading in headerBuffer: text 173 for round 0, otherwise text 403, a space, #
    * and round + 1; then a colon and, with includeCost, a bracketed text 635 and
    * GameData.roundCosts[round].
    */
   private void buildRoundLabel(byte round, boolean includeCost) {
      headerBuffer.setLength(0);
      if (round == 0) {
         headerBuffer.append(canvas.textTable.getText(173));
      } else {
         headerBuffer.append(canvas.textTable.getText(403));
         headerBuffer.append(' ');
         headerBuffer.append('#');
         headerBuffer.append(round + 1);
      }

      headerBuffer.append(':');
      if (includeCost) {
         headerBuffer.append(' ');
         headerBuffer.append('(');
         headerBuffer.append(canvas.textTable.getText(635));
         headerBuffer.append(' ');
         headerBuffer.append(GameData.roundCosts[round]);
         headerBuffer.append(')');
      }
   }

   /**
    * Text page with anchor 4 and both soft-key labels.
    */
   public void paintWaitScreen(Graphics g) {
      if (!canvas.inMenu) {
         paintTimedScreen(g, 4);
         if (!canvas.inDialog) {
            String leftHint = GameData.softKeyLabels[6];
            String rightHint = GameData.softKeyLabels[5];
            ((GameCanvas2) canvas).resetClip(g);
            canvas.drawSoftKeys(g, leftHint, rightHint, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Paints the game setup form: four labelled boxes, an extended section in states 10 and 63 with
    * team and player count, a map row and a level row, then a bottom widget. The ordinary form
    * reads items 0 to 7; the extended form reads items 0 to 10.
    */
   public void paintGridScreen(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         Vector items;
         // In state 63, and in state 3, the widgets come from pendingEvents.
         if (canvas.getState() != 63 && canvas.getState() != 3) {
            items = canvas.gameState.items;
         } else {
            items = canvas.gameState.pendingEvents;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, (String) GameScreen.messages.elementAt(0), false);
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         paintUpperPanel(g);
         int boxWidth = canvas.listWidth - 2;
         int rowHeight = ((GameCanvas2) canvas).getFontHeight();
         // Estimated content height before painting: each ordinary field takes a label, a box and
         // 8, and two fields take the taller combo rows. Example: fieldCount 8, font 14,
         // comboHeight 20 give 6 x 36 + 2 x 50 = 316. The measured height replaces it at the end.
         int gap = ((GameCanvas2) canvas).getFontHeight() + rowHeight + 8;
         if (canvas.getState() != 63 && canvas.getState() != 3) {
            int selectedHeight = ((GameCanvas2) canvas).getFontHeight() + canvas.comboHeight + 16;
            canvas.listContentHeight = (canvas.fieldCount - 2) * gap + 2 * selectedHeight;
         } else {
            canvas.listContentHeight = canvas.savedContentHeight;
         }

         ChoiceItem widget0 = (ChoiceItem) items.elementAt(0);
         ChoiceItem widget1 = (ChoiceItem) items.elementAt(1);
         ChoiceItem widget2 = (ChoiceItem) items.elementAt(2);
         ChoiceItem widget3 = (ChoiceItem) items.elementAt(3);
         ChoiceItem widget4 = (ChoiceItem) items.elementAt(4);
         ChoiceItem widget5 = (ChoiceItem) items.elementAt(5);
         ChoiceItem teamWidget = null;
         ChoiceItem playerCountWidget = null;
         ChoiceItem levelModeWidget = null;
         ChoiceItem mapWidget;
         // Extended form: items 6 to 9 are team, player count, map and level mode; otherwise item
         // 6 is the map widget.
         if (canvas.getState() != 10 && canvas.getState() != 63 && canvas.previousState != 63) {
            mapWidget = (ChoiceItem) items.elementAt(6);
         } else {
            teamWidget = (ChoiceItem) items.elementAt(6);
            playerCountWidget = (ChoiceItem) items.elementAt(7);
            levelModeWidget = (ChoiceItem) items.elementAt(9);
            mapWidget = (ChoiceItem) items.elementAt(8);
         }

         int rowX = canvas.listX + 2;
         int rowY = canvas.listY - canvas.scrollOffset;
         if (canvas.needsRepaint) {
            String gameTypeLabel = (String) GameScreen.messages.elementAt(1);
            ((GameCanvas2) canvas).drawString(g, gameTypeLabel, rowX, rowY, 4);
         }

         widget0.clickHeight = ((GameCanvas2) canvas).getFontHeight() << 1;
         widget0.clickY = rowY;
         rowY += ((GameCanvas2) canvas).getFontHeight();
         widget0.posX = rowX;
         widget0.posY = rowY;
         widget0.width = boxWidth;
         widget0.height = rowHeight;
         // lockFirstField can only turn the first box on.
         if (lockFirstField) {
            widget0.enabled = true;
         }

         widget0.paint(g);
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         rowY += rowHeight + 8;
         if (canvas.needsRepaint) {
            String maxPointsLabel = (String) GameScreen.messages.elementAt(2);
            ((GameCanvas2) canvas).drawString(g, maxPointsLabel, rowX, rowY, 4);
         }

         widget1.clickHeight = ((GameCanvas2) canvas).getFontHeight() << 1;
         widget1.clickY = rowY;
         rowY += ((GameCanvas2) canvas).getFontHeight();
         widget1.posX = rowX;
         widget1.posY = rowY;
         widget1.width = boxWidth;
         widget1.height = rowHeight;
         // Boxes after the first paint only while repainting; the first paints on every call.
         if (canvas.needsRepaint) {
            widget1.paint(g);
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         rowY += rowHeight + 8;
         if (canvas.needsRepaint) {
            String minPlayersLabel = (String) GameScreen.messages.elementAt(3);
            ((GameCanvas2) canvas).drawString(g, minPlayersLabel, rowX, rowY, 4);
         }

         widget2.clickHeight = ((GameCanvas2) canvas).getFontHeight() << 1;
         widget2.clickY = rowY;
         rowY += ((GameCanvas2) canvas).getFontHeight();
         widget2.posX = rowX;
         widget2.posY = rowY;
         widget2.width = boxWidth;
         widget2.height = rowHeight;
         if (canvas.needsRepaint) {
            widget2.paint(g);
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         rowY += rowHeight + 8;
         if (canvas.needsRepaint) {
            String maps = (String) GameScreen.messages.elementAt(4);
            ((GameCanvas2) canvas).drawString(g, maps, rowX, rowY, 4);
         }

         widget3.clickHeight = ((GameCanvas2) canvas).getFontHeight() << 1;
         widget3.clickY = rowY;
         rowY += ((GameCanvas2) canvas).getFontHeight();
         widget3.posX = rowX;
         widget3.posY = rowY;
         widget3.width = boxWidth;
         widget3.height = rowHeight;
         if (canvas.needsRepaint) {
            widget3.paint(g);
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         // Item 5 is the lobby row in both forms.
         ChoiceItem lobbyWidget = widget5;
         if (canvas.getState() == 10 || canvas.getState() == 63 || canvas.previousState == 63) {
            rowY += ((GameCanvas2) canvas).getFontHeight() + 8;
            ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            if (canvas.needsRepaint) {
               ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(704), canvas.screenWidth >> 1, rowY, 1);
            }
            rowY += ((GameCanvas2) canvas).getFontHeight();
         }

         ((GameCanvas2) canvas).setFont(lobbyWidget.focusId == canvas.getSelectedIndex() ? canvas.resources.highlightFont : canvas.resources.normalFont);
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         // The ordinary form leaves an extra box-height gap here; the extended form already added
         // its heading.
         if (canvas.getState() != 10 && canvas.getState() != 63 && canvas.previousState != 63) {
            rowY += rowHeight + 8;
         }

         if (canvas.needsRepaint) {
            String serverNameLabel = (String) GameScreen.messages.elementAt(6);
            ((GameCanvas2) canvas).drawString(g, serverNameLabel, rowX, rowY, 4);
         }

         rowY = placeWidgetRow(g, lobbyWidget, rowY + ((GameCanvas2) canvas).getFontHeight());
         rowY += 8;
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         if (canvas.getState() == 10 || canvas.getState() == 63 || canvas.previousState == 63) {
            // Team and player-count rows appear when item 5 is toggled; otherwise their layouts
            // are updated on a rebuild.
            if (widget5.toggled) {
               ((GameCanvas2) canvas).setFont(teamWidget.focusId == canvas.getSelectedIndex() ? canvas.resources.highlightFont : canvas.resources.normalFont);
               if (canvas.needsRepaint) {
                  String modeLabel = (String) GameScreen.messages.elementAt(7);
                  ((GameCanvas2) canvas).drawString(g, modeLabel, rowX, rowY, 4);
               }

               rowY = placeWidgetRow(g, teamWidget, rowY + ((GameCanvas2) canvas).getFontHeight());
               rowY += 8;
               ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
               if (canvas.needsRepaint) {
                  String hostCountLabel = (String) GameScreen.messages.elementAt(8);
                  ((GameCanvas2) canvas).drawString(g, hostCountLabel, rowX, rowY, 4);
               }

               rowY = placeWidgetFull(g, playerCountWidget, rowY + ((GameCanvas2) canvas).getFontHeight());
               rowY += 8;
            } else if (canvas.needsListRebuild) {
               teamWidget.updateLayout();
               playerCountWidget.updateLayout();
            }
         }

         if (canvas.getState() == 10 || canvas.getState() == 63 || canvas.previousState == 63) {
            ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            if (canvas.needsRepaint) {
               ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(705), canvas.screenWidth >> 1, rowY, 1);
            }
            rowY += ((GameCanvas2) canvas).getFontHeight();
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         if (canvas.needsRepaint) {
            // The map row label is message 7 in the ordinary form and 9 in the extended one.
            String gameModeLabel = (String) GameScreen.messages.elementAt(canvas.getState() != 10 && canvas.getState() != 63 && canvas.previousState != 63 ? 7 : 9);
            ((GameCanvas2) canvas).drawString(g, gameModeLabel, rowX, rowY, 4);
         }

         rowY = placeWidgetFull(g, mapWidget, rowY + ((GameCanvas2) canvas).getFontHeight());
         rowY += 8;
         if (canvas.getState() == 10 || canvas.getState() == 63 || canvas.previousState == 63) {
            ((GameCanvas2) canvas).setFont(levelModeWidget.focusId == canvas.getSelectedIndex() ? canvas.resources.highlightFont : canvas.resources.normalFont);
            if (canvas.needsRepaint) {
               String levelModeLabel = (String) GameScreen.messages.elementAt(10);
               ((GameCanvas2) canvas).drawString(g, levelModeLabel, rowX, rowY, 4);
            }

            rowY = placeWidgetRow(g, levelModeWidget, rowY + ((GameCanvas2) canvas).getFontHeight());
            rowY += 8;
         }

         canvas.listContentHeight = rowY - canvas.listY + canvas.scrollOffset;
         canvas.listContentHeight += 8;
         // refreshScroll is consumed here together with the rebuild case.
         if (canvas.needsListRebuild || refreshScroll) {
            refreshScroll = false;
            canvas.clampScroll();
         }

         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         ((GameCanvas2) canvas).resetClip(g);
         canvas.paintScrollBar(g);
         // The bottom widget is item 7 in the ordinary form and item 10 in the extended one.
         paintWidget(g, (ChoiceItem) items.elementAt(canvas.stateOf() != 10 && canvas.stateOf() != 63 && canvas.previousState != 63 ? 7 : 10));
         if (!canvas.inDialog) {
            drawFramedTextDefault(g, null, GameData.softKeyLabels[5]);
         }
      }
   }

   /**
    * Recomputes the default list area on the canvas.
    */
   private void refreshCanvas() {
      canvas.computeListLayout();
   }

   /**
    * Paints the chat message list in the default list area with the normal font.
    */
   public void paintCaption(Graphics g, String caption) {
      refreshCanvas();
      paintListing(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight, canvas.resources.normalFont, canvas.resources.normalFont, caption);
   }

   /**
    * Draws chat entries in the given box. Entries come from reportsQueue for a tutorial battle
    * with pendingKindA 1, from reportsHistory otherwise. The text is rebuilt only when needed,
    * then drawn from the top less scrollOffset. With no entries, content height equals list
    * height, so nothing scrolls.
    */
   public void paintListing(Graphics g, int x, int y, int width, int height, Sprite[] font, Sprite[] altFont, String text) {
      if (canvas.needsRepaint) {
         ((GameCanvas2) canvas).setFont(font);
         canvas.setTextArea(x, y, width, height);
         Vector entries;
         if (canvas.stateOf() == 1 && canvas.battleView != null && canvas.battleView.tutorialActive && canvas.battleView.pendingKindA == 1) {
            entries = GameData.collectMessages(canvas.reportsQueue);
         } else {
            entries = GameData.collectMessages(canvas.reportsHistory);
         }

         if (entries.size() > 0) {
            if (canvas.needsListRebuild) {
               rebuildChat = true;
            }

            if (rebuildChat) {
               // Copies the entries into an array so they can be sorted.
               ServerEntry[] servers = new ServerEntry[entries.size()];
               int count = entries.size();
               for (int i = 0; i < count; i++) {
                  servers[i] = (ServerEntry) entries.elementAt(i);
               }

               GameData.sortMessages(servers, true);
               nameBuffer.setLength(0);
               canvas.chatLayout.setLineCount(servers.length);
               // Builds one text from the last sorted entry to the first: prefix, username and >
               // form a span from 0 on line i, then a space, the message and a $ character.
               for (int i = servers.length - 1; i >= 0; i--) {
                  ServerEntry server = servers[i];
                  int prefixLength = 0 + GameData.appendMessagePrefix(nameBuffer, server).length();
                  nameBuffer.append(server.username);
                  int nameEnd = prefixLength + server.username.length();
                  nameBuffer.append('>');
                  nameEnd++;
                  canvas.chatLayout.setSpan(i, 0, nameEnd);
                  nameBuffer.append(' ');
                  nameBuffer.append(server.secret);
                  nameBuffer.append("$");
               }

               // layoutChat wraps the joined text to the box width.
               canvas.layoutChat(nameBuffer, width);
               rebuildChat = false;
            }

            ((GameCanvas2) canvas).setClip(g, x, y, width, height);
            // Content height is the wrapped line count times the line height, plus 8 and the
            // button allowance.
            canvas.listContentHeight = 8 + canvas.chatLayout.getLineCount() * canvas.chatLayout.getLineHeight();
            canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
            // A rebuild clamps the scroll, then jumps to the end so the last lines show.
            if (canvas.needsListRebuild) {
               canvas.clampScroll();
               canvas.scrollOffset = canvas.listContentHeight - canvas.listHeight;
            }

            // canvas.scrollToEnd stays set until there are more than two lines, so it keeps
            // applying while the chat is that short; scrollToBottom is used once.
            if (canvas.scrollToEnd || scrollToBottom) {
               if (canvas.chatLayout.getLineCount() > 2) {
                  canvas.scrollToEnd = false;
               }

               canvas.scrollOffset = canvas.listContentHeight - canvas.listHeight;
               scrollToBottom = false;
            }

            int rowY = y - canvas.scrollOffset;
            canvas.chatLayout.draw(g, x, rowY, 4);
            canvas.paintScrollBar(g);
         } else {
            canvas.listContentHeight = canvas.listHeight;
         }
      }

      ((GameCanvas2) canvas).resetClip(g);
   }

   /**
    * Chat screen: title text 123, the chat list, and a right label of text 741 when chatInput is
    * non-empty, else text 156; chatInput must not be null.
    */
   public void paintChatScreen(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         if (canvas.needsRepaint) {
            paintTitleBar(g, canvas.textTable.getText(123), false);
         }

         paintCaption(g, canvas.chatInput);
         if (!canvas.inDialog) {
            String rightHint = canvas.chatInput.length() > 0 ? canvas.textTable.getText(741) : canvas.textTable.getText(156);
            canvas.drawSoftKeys(g, canvas.textTable.getText(226), rightHint, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Paints a lobby: a header row of three widgets, then two- or three-line entries for each game
    * in canvas.games. Selection indexes 0 to 2 are the header widgets, so game i is selected at
    * index i + 3.
    */
   public void paintLobbyScreen(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
            canvas.needsRepaint = true;
            canvas.delayedRepaintDone = true;
         }

         Vector items = canvas.gameState.items;
         if (canvas.needsRepaint) {
            paintTitleBar(g, (String) GameScreen.messages.elementAt(0), canvas.tabCount > 1 || canvas.subTabCount > 1);
            ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
            if (canvas.tabCount <= 1 && canvas.subTabCount <= 1) {
               canvas.computeListLayout();
            } else {
               layoutUpperPanel();
            }
         }

         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
         int rowY = canvas.listY - canvas.scrollOffset;
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         int headerHeight;
         // The header row is two lines plus 8 in landscape, three in portrait; widgets sit a third
         // of the way down it.
         if (canvas.screenHeight < canvas.screenWidth) {
            headerHeight = ((GameCanvas2) canvas).getFontHeight() * 2 + 8;
         } else {
            headerHeight = ((GameCanvas2) canvas).getFontHeight() * 3 + 8;
         }

         paintWidgetAligned(g, (byte) 1, (ChoiceItem) items.elementAt(0), rowY + headerHeight / 3);
         paintWidgetAligned(g, (byte) 0, (ChoiceItem) items.elementAt(1), rowY + headerHeight / 3);
         paintWidgetAligned(g, (byte) 2, (ChoiceItem) items.elementAt(2), rowY + headerHeight / 3);
         // Selecting any header widget saves the header row's top as the selected line.
         if (canvas.getSelectedIndex() == 2 || canvas.getSelectedIndex() == 1 || canvas.getSelectedIndex() == 0) {
            canvas.gameState.lineHeight = rowY;
         }

         int y = rowY + headerHeight;
         if (canvas.needsRepaint) {
            int count = canvas.games.size();
            for (int i = 0; i < count; i++) {
               if (canvas.selectedIndex == i + 3) {
                  ((GameCanvas2) canvas).setFont(canvas.resources.highlightFont);
                  canvas.gameState.lineHeight = y;
               } else {
                  ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
               }

               MapScreen game = (MapScreen) canvas.games.elementAt(i);
               Sprite[] icons = canvas.resources.inactiveIcons;
               // isHighlighted() picks the active icon set.
               if (game.isHighlighted()) {
                  icons = canvas.resources.activeIcons;
               }

               icons[game.iconIndex].draw(g, canvas.listX, y + ((GameCanvas2) canvas).getFont()[0].offsetY - canvas.resources.activeIcons[game.iconIndex].offsetY, 0);
               boolean banned = false;
               FrameData[] slots = game.frames;
               int slotCount = 0;
               if (slots != null) {
                  slotCount = slots.length;
               }

               // The banned tag and the score both read players[0].image, the host's: a game whose
               // slot 0 was left open shows neither.
               if (slots != null && slotCount > 0 && slots[0].image != null && slots[0].image.banned) {
                  banned = true;
               }

               // Name room leaves space for the score label and one "0" width.
               int nameWidth = canvas.listWidth - canvas.resources.inactiveIcons[0].width * 2;
               String tag = "";
               if (!game.tutorialActive) {
                  if (banned) {
                     tag = (String) GameScreen.messages.elementAt(GameData.bannedLabel);
                  }
               } else {
                  tag = (String) GameScreen.messages.elementAt(GameData.tutorialTag);
               }

               String halfTag = "";
               if (game.hasTimer) {
                  halfTag = " \u00bd";
               }

               // Suffix kept when shortening: a space and bracket, the short option names, a
               // closing bracket, then the banned or tutorial tag and the timer marker.
               GameScreen.logBuffer.setLength(0);
               GameScreen.textBuffer.setLength(0);
               GameScreen.logBuffer.append(' ');
               GameScreen.logBuffer.append('(');
               GameData.appendOptions(GameScreen.textBuffer, game.options, GameData.optionShortNames, true);
               GameScreen.logBuffer.append((Object) GameScreen.textBuffer);
               GameScreen.logBuffer.append(')');
               GameScreen.logBuffer.append(tag).append(halfTag);
               String suffix = GameScreen.logBuffer.toString();
               String scoreLabel = (String) GameScreen.messages.elementAt(GameData.scoreLabel);
               int maxWidth = nameWidth - (((GameCanvas2) canvas).stringWidth(scoreLabel) + ((GameCanvas2) canvas).stringWidth("0"));
               GameScreen.logBuffer.setLength(0);
               GameScreen.logBuffer.append(game.description);
               canvas.gameState.truncateBufferToWidth(GameScreen.logBuffer, maxWidth, suffix);
               if (y >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && y <= canvas.listY + canvas.listHeight) {
                  ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.resources.activeIcons[0].width * 2, y, 4);
                  GameScreen.logBuffer.setLength(0);
                  // The score is shown only when slot 0 has an account.
                  if (game.frames[0].image != null) {
                     GameScreen.logBuffer.append(game.frames[0].image.score);
                     ((GameCanvas2) canvas).drawNumber(g, game.frames[0].image.score, 1, canvas.listX + canvas.listWidth, y, 8);
                  }
               }

               // Info line: the side name, shortened to leave room for "000m ago", and the
               // last-activity time at the right.
               int infoY = y + ((GameCanvas2) canvas).getFontHeight();
               if (infoY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && infoY <= canvas.listY + canvas.listHeight) {
                  GameScreen.logBuffer.setLength(0);
                  GameScreen.logBuffer.append(game.sideName);
                  int sideWidth = canvas.listWidth - canvas.resources.activeIcons[0].width * 2 - ((GameCanvas2) canvas).stringWidth("000m ago");
                  canvas.gameState.truncateBufferToWidth(GameScreen.logBuffer, sideWidth, null);
                  ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.resources.activeIcons[0].width * 2, infoY, 4);
                  GameScreen.logBuffer.setLength(0);
                  MapData.appendSpan(canvas, game.lastActivity, canvas.textTable.getText(687));
                  MapData.formatRemaining(game.lastActivity);
                  ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.listX + canvas.listWidth, infoY, 8);
               }

               // Portrait gives the ready count its own line; landscape puts it at the centre of
               // the info line.
               int readyX;
               if (canvas.screenHeight >= canvas.screenWidth) {
                  infoY += ((GameCanvas2) canvas).getFontHeight();
                  readyX = canvas.listX + canvas.resources.activeIcons[0].width * 2;
               } else {
                  readyX = canvas.screenWidth >> 1;
               }

               String readyLabel = (String) GameScreen.messages.elementAt(GameData.readyLabel);
               byte readyCount = game.logic.countActiveSlots();
               if (infoY >= canvas.listY - ((GameCanvas2) canvas).getFontHeight() && infoY <= canvas.listY + canvas.listHeight) {
                  GameScreen.logBuffer.setLength(0);
                  GameScreen.logBuffer.append(readyLabel);
                  GameCanvas2.appendNumber(GameScreen.logBuffer, readyCount);
                  GameScreen.logBuffer.append('/');
                  GameCanvas2.appendNumber(GameScreen.logBuffer, game.logic.countFreeSlots());
                  ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, readyX, infoY, 4);
               }

               // The next game starts one line below plus 8.
               y = infoY + (((GameCanvas2) canvas).getFontHeight() + 8);
            }

            // Extra 8 at the end, plus the button allowance when there is at most one tab.
            canvas.listContentHeight = y - canvas.listY + canvas.scrollOffset + 8;
            if (canvas.tabCount <= 1) {
               canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
            }

            if (canvas.needsListRebuild) {
               canvas.clampScroll();
            }

            canvas.paintScrollBar(g);
         }

         ((GameCanvas2) canvas).resetClip(g);
         // With tabs, item 3 goes centred in the bottom strip with a touch area 8 above and 8
         // below.
         if (canvas.tabCount > 1) {
            ChoiceItem button = (ChoiceItem) items.elementAt(3);
            button.posX = canvas.screenWidth - button.getWidth() >> 1;
            int buttonY = canvas.screenHeight - bottomBarHeight - canvas.resources.labelSpriteK.height + 8;
            button.posY = buttonY;
            button.clickY = buttonY - 8;
            button.clickHeight = canvas.resources.panelRightSprite.height + 16;
            button.paint(g);
         }

         if (!canvas.inDialog && canvas.getActiveMenu() == null) {
            String leftHint = canvas.textTable.getText(226);
            String rightHint = canvas.textTable.getText(156);
            ((GameCanvas2) canvas).resetClip(g);
            canvas.drawSoftKeys(g, leftHint, rightHint, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Sizes and centres a popup list for a title and its choices, storing the geometry in the popup
    * fields and on popup, then requests a repaint. Width is the default of two labelSpriteJ
    * widths, or the title plus two side pieces if wider, widened again when any choice plus 4 does
    * not fit inside.
    */
   public void setupTooltip(ListMenu popup, String title) {
      popupWide = false;
      ((GameCanvas2) canvas).setFont(canvas.resources.popupTitleFont);
      if (((GameCanvas2) canvas).stringWidth(title) + (canvas.resources.labelSpriteI.width << 1) > canvas.resources.labelSpriteJ.width << 1) {
         popupOuterWidth = ((GameCanvas2) canvas).stringWidth(title) + (canvas.resources.labelSpriteI.width << 1);
         popupWide = true;
      } else {
         popupOuterWidth = canvas.resources.labelSpriteJ.width << 1;
      }

      ((GameCanvas2) canvas).setFont(canvas.resources.popupFont);
      popup.setColors(4737104, 16777215, 4259839);
      popup.showLabels = true;
      // Row gap is one and a half font lines: a 12-pixel font gives 18.
      popup.rowGap = (byte) (((GameCanvas2) canvas).getFontHeight() + (((GameCanvas2) canvas).getFontHeight() >> 1));
      // Height: rows of font plus gap, less one trailing gap, plus 2, plus the top and bottom
      // pieces and one more gap. Example: 4 choices, font 12, gap 18, pieces 10 each: 120 + 2 - 18
      // + 38 = 142.
      popupOuterHeight = (((GameCanvas2) canvas).getFontHeight() + popup.rowGap) * popup.getItems().size() + 2 - popup.rowGap;
      popupOuterHeight += canvas.resources.labelSpriteJ.height + canvas.resources.labelSpriteK.height + popup.rowGap;
      popup.setFonts(canvas.resources.popupFont, canvas.resources.popupHighlightFont);
      // Centred vertically: (screenHeight - height) / 2, since subtraction binds tighter than >>.
      popupOuterY = canvas.screenHeight - popupOuterHeight >> 1;
      popupInnerWidth = popupOuterWidth - (canvas.resources.labelSpriteI.width << 1);
      popupInnerY = popupOuterY + canvas.resources.labelSpriteJ.height;
      popupInnerHeight = popupOuterHeight - (canvas.resources.labelSpriteJ.height + canvas.resources.labelSpriteK.height);
      Vector choices = popup.getItems();
      int count = choices.size();
      for (int i = 0; i < count; i++) {
         int width = ((GameCanvas2) canvas).stringWidth(choices.elementAt(i).toString());
         // A choice that does not fit the inner width less 4 widens both boxes and marks the popup
         // wide.
         if (width + 4 > popupInnerWidth) {
            popupInnerWidth = width + 4;
            popupOuterWidth = popupInnerWidth + (canvas.resources.labelSpriteI.width << 1);
            popupWide = true;
         }
      }

      // Horizontal position is set after all widening, so the popup stays centred.
      popupOuterX = canvas.screenWidth - popupOuterWidth >> 1;
      popupInnerX = popupOuterX + canvas.resources.labelSpriteI.width;
      popupCenterX = popupOuterX + (popupOuterWidth >> 1);
      // The first item sits half a gap below the inner top.
      popup.itemY = popupInnerY + (popup.rowGap >> 1);
      popup.setClip(popupOuterX, popupOuterY, popupOuterWidth, popupOuterHeight);
      popup.forceRedraw = true;
      popup.centeredText = true;
      popup.updateScrollable();
      canvas.needsRepaint = true;
   }

   /**
    * Paints the page title and canvas.textLayoutB in the default list area with the given anchor,
    * then the scroll bar and overlay. Paints only while needsRepaint is set; its callers here
    * clear the flag afterwards.
    */
   public void paintTimedScreen(Graphics g, int anchor) {
      if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
         canvas.needsRepaint = true;
         canvas.delayedRepaintDone = true;
      }

      if (canvas.needsRepaint) {
         paintTitleBar(g, canvas.pageTitle, false);
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         if (canvas.textLayoutB != null) {
            canvas.computeListLayout();
            // Content height is the layout's line count times its line height, plus the button
            // allowance.
            canvas.listContentHeight = canvas.textLayoutB.getLineCount() * canvas.textLayoutB.getLineHeight();
            canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
            if (canvas.needsListRebuild) {
               canvas.clampScroll();
            }

            ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
            int rowY = canvas.listY - canvas.scrollOffset;
            canvas.textLayoutB.draw(g, canvas.listX, rowY, anchor);
         }

         canvas.paintScrollBar(g);
         canvas.paintOverlay(g);
      }
   }

   /**
    * Text page with a right label only.
    */
   public void paintEmptyScreen(Graphics g) {
      if (!canvas.inMenu) {
         paintTimedScreen(g, 4);
         if (!canvas.inDialog) {
            String rightHint = GameData.softKeyLabels[5];
            ((GameCanvas2) canvas).resetClip(g);
            canvas.drawSoftKeys(g, null, rightHint, false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Paints a sideways-scrolling strip of card pages under the carousel widget, page arrows, two
    * info lines from previewX and previewY, and a page counter at the bottom. The clip keeps pages
    * between the frame's side edges, and a page is drawn only when it overlaps that span.
    */
   public void paintCarouselScreen(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.needsRepaint) {
            paintTitleBar(g, canvas.textTable.getText(171), false);
         }

         layoutLowerPanel();
         ChoiceItem carouselWidget = (ChoiceItem) canvas.gameState.items.elementAt(0);
         int rowX = canvas.listX + 2;
         // Pages start one line plus 8 below the carousel widget.
         int rowY = carouselWidget.posY + ((GameCanvas2) canvas).getFontHeight() + 8;
         ((GameCanvas2) canvas).setClip(g, canvas.resources.labelSpriteI.width, 0, canvas.screenWidth - (canvas.resources.labelSpriteI.width << 1), canvas.screenHeight);
         int pageCount = carouselWidget.items.size();
         for (int page = 0; page < pageCount; page++) {
            Cell[][] cells = (Cell[][]) cardPages.elementAt(page);
            int pageX = rowX + page * slotWidth + carouselOffset;
            // Visible when the page overlaps the span between the two frame edges.
            if (pageX <= canvas.screenWidth - canvas.resources.labelSpriteI.width && pageX + slotWidth >= canvas.resources.labelSpriteI.width) {
               canvas.drawCardPage(g, pageX, rowY, canvas.screenWidth - rowX * 2, canvas.screenHeight - rowY - canvas.resources.imageSprites[0].height - ((GameCanvas2) canvas).getFontHeight() * 2, cells, true, page);
            }

            // Draw the wrapped-around neighbour page while the carousel scrolls past an end.
            if (carouselOffset > 0 && carouselOffset <= slotWidth) {
               // When scrolled right by up to one slot, the last page appears at the left:
               // slotWidth 200 and offset 50 put it at -150.
               int wrapX = -(slotWidth - carouselOffset);
               Cell[][] wrapCells = (Cell[][]) cardPages.elementAt(pageCount - 1);
               if (wrapX <= canvas.screenWidth - canvas.resources.labelSpriteI.width && wrapX + slotWidth >= canvas.resources.labelSpriteI.width) {
                  canvas.drawCardPage(g, wrapX, rowY, canvas.screenWidth - rowX * 2, canvas.screenHeight - rowY - canvas.resources.imageSprites[0].height - ((GameCanvas2) canvas).getFontHeight() * 2, wrapCells, true, pageCount - 1);
               }
            } else if (Math.abs(carouselOffset) > carouselWidth - slotWidth && Math.abs(carouselOffset) <= carouselWidth) {
               // When scrolled left into the last slot, the first page appears after the strip:
               // width 600, slot 200 and offset -450 exceed 400 and put it at 150.
               int wrapX = carouselWidth - Math.abs(carouselOffset);
               Cell[][] wrapCells = (Cell[][]) cardPages.elementAt(0);
               if (wrapX <= canvas.screenWidth - canvas.resources.labelSpriteI.width && wrapX + slotWidth >= canvas.resources.labelSpriteI.width) {
                  canvas.drawCardPage(g, wrapX, rowY, canvas.screenWidth - rowX * 2, canvas.screenHeight - rowY - canvas.resources.imageSprites[0].height - ((GameCanvas2) canvas).getFontHeight() * 2, wrapCells, true, 0);
               }
            }
         }

         // previewY and previewX are both indexed by carouselIndex, which must be a valid
         // index into both arrays.
         int pageValue = previewY[carouselIndex];
         int pageTotal = previewX[carouselIndex];
         carouselWidget.paint(g);
         ((GameCanvas2) canvas).resetClip(g);
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         paintPageArrows(g, carouselWidget);
         // Info lines sit two font lines above the bottom image row.
         int hintY = canvas.screenHeight - canvas.resources.imageSprites[0].height - ((GameCanvas2) canvas).getFontHeight() * 2;
         if (canvas.needsRepaint) {
            GameScreen.logBuffer.setLength(0);
            String totalLabel = (String) GameScreen.messages.elementAt(0);
            GameScreen.logBuffer.append(totalLabel);
            GameScreen.logBuffer.append(pageTotal);
            ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.screenWidth / 2, hintY, 1);
         }

         hintY += ((GameCanvas2) canvas).getFontHeight();
         if (canvas.needsRepaint) {
            GameScreen.logBuffer.setLength(0);
            String pageLabel = (String) GameScreen.messages.elementAt(GameData.pageLabel);
            GameScreen.logBuffer.append(pageLabel);
            GameScreen.logBuffer.append(pageValue);
            ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.screenWidth / 2, hintY, 1);
         }

         if (canvas.needsRepaint) {
            GameScreen.logBuffer.setLength(0);
            // Counter of the selected index plus one over the item count, such as 2/5.
            GameScreen.logBuffer.append(carouselWidget.getSelectedIndex() + 1);
            GameScreen.logBuffer.append('/');
            GameScreen.logBuffer.append(carouselWidget.items.size());
            ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer, canvas.screenWidth / 2, canvas.screenHeight - canvas.resources.imageSprites[33].height, 33);
         }

         if (!canvas.inDialog) {
            canvas.drawSoftKeys(g, canvas.textTable.getText(273), canvas.textTable.getText(156), false);
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Like paintCarouselScreen for card sets, with locking: page p is unlocked when p is at most
    * GameData.unlockedCount(). With unlockedCount 2, pages 0 to 2 are unlocked and pages from 3
    * are drawn locked.
    */
   public void paintPagedCarousel(Graphics g) {
      if (!canvas.inMenu) {
         if (canvas.needsRepaint) {
            paintTitleBar(g, canvas.textTable.getText(513), false);
         }

         layoutLowerPanel();
         ChoiceItem carouselWidget = (ChoiceItem) canvas.gameState.items.elementAt(0);
         int rowX = canvas.listX + 2;
         int rowY = carouselWidget.posY + ((GameCanvas2) canvas).getFontHeight() + 8;
         boolean unlocked = true;
         ((GameCanvas2) canvas).setClip(g, canvas.resources.labelSpriteI.width, 0, canvas.screenWidth - (canvas.resources.labelSpriteI.width << 1), canvas.screenHeight);
         int pageCount = carouselWidget.items.size();
         for (int page = 0; page < pageCount; page++) {
            unlocked = true;
            Cell[][] cells = (Cell[][]) cardPages.elementAt(page);
            if (page > GameData.unlockedCount()) {
               unlocked = false;
            }

            int pageX = rowX + page * slotWidth + carouselOffset;
            if (pageX <= canvas.screenWidth - canvas.resources.labelSpriteI.width && pageX + slotWidth >= canvas.resources.labelSpriteI.width) {
               canvas.drawCardPage(g, pageX, rowY, canvas.screenWidth - rowX * 2, canvas.screenHeight - rowY - canvas.resources.imageSprites[0].height - ((GameCanvas2) canvas).getFontHeight() * 2, cells, unlocked, page);
            }

            // Wrapped pages use the same unlock test; the first page counts as unlocked whenever
            // unlockedCount is not negative.
            if (carouselOffset > 0 && carouselOffset <= slotWidth) {
               int wrapX = -(slotWidth - carouselOffset);
               Cell[][] wrapCells = (Cell[][]) cardPages.elementAt(pageCount - 1);
               if (wrapX <= canvas.screenWidth - canvas.resources.labelSpriteI.width && wrapX + slotWidth >= canvas.resources.labelSpriteI.width) {
                  canvas.drawCardPage(g, wrapX, rowY, canvas.screenWidth - rowX * 2, canvas.screenHeight - rowY - canvas.resources.imageSprites[0].height - ((GameCanvas2) canvas).getFontHeight() * 2, wrapCells, pageCount - 1 <= GameData.unlockedCount(), pageCount - 1);
               }
            } else if (Math.abs(carouselOffset) > carouselWidth - slotWidth && Math.abs(carouselOffset) <= carouselWidth) {
               int wrapX = carouselWidth - Math.abs(carouselOffset);
               Cell[][] wrapCells = (Cell[][]) cardPages.elementAt(0);
               if (wrapX <= canvas.screenWidth - canvas.resources.labelSpriteI.width && wrapX + slotWidth >= canvas.resources.labelSpriteI.width) {
                  canvas.drawCardPage(g, wrapX, rowY, canvas.screenWidth - rowX * 2, canvas.screenHeight - rowY - canvas.resources.imageSprites[0].height - ((GameCanvas2) canvas).getFontHeight() * 2, wrapCells, GameData.unlockedCount() >= 0, 0);
               }
            }
         }

         carouselWidget.paint(g);
         ((GameCanvas2) canvas).resetClip(g);
         ((GameCanvas2) canvas).setFont(canvas.resources.normalFont);
         paintPageArrows(g, carouselWidget);
         // The counter's total is the number of card sets, not the widget's item count.
         int setCount = GameData.cardSets.length;
         GameScreen.logBuffer.setLength(0);
         if (canvas.needsRepaint) {
            ((GameCanvas2) canvas).drawString(g, GameScreen.logBuffer.append(carouselWidget.getSelectedIndex() + 1).append("/").append(setCount).toString(), canvas.screenWidth >> 1, canvas.screenHeight - canvas.resources.imageSprites[33].height, 33);
         }

         if (!canvas.inDialog) {
            // The left label appears only when the selected set is unlocked.
            if (carouselWidget.getSelectedIndex() <= GameData.unlockedCount()) {
               canvas.drawSoftKeys(g, canvas.textTable.getText(273), canvas.textTable.getText(156), false);
            } else {
               canvas.drawSoftKeys(g, null, canvas.textTable.getText(156), false);
            }
         }

         canvas.needsRepaint = false;
      }
   }

   /**
    * Draws the left and right arrow frames halfway down the screen, inset by listX from each side,
    * and advances both animations on every call.
    */
   private void paintPageArrows(Graphics g, ChoiceItem widget) {
      Sprite rightArrow = canvas.resources.imageSprites[5];
      int arrowY = (canvas.screenHeight >> 1) - (rightArrow.height >> 1);
      int leftArrowX = canvas.listX;
      ((GameCanvas2) canvas).drawFrame(g, canvas.resources.imageSprites, canvas.resources.leftArrowFrame, leftArrowX, arrowY, 0);
      int rightArrowX = canvas.screenWidth - canvas.listX - rightArrow.width;
      ((GameCanvas2) canvas).drawFrame(g, canvas.resources.imageSprites, canvas.resources.rightArrowFrame, rightArrowX, arrowY, 0);
      ((GameCanvas2) canvas).advanceAnimation(canvas.resources.rightArrowFrame, GameScreen.frameDelta);
      ((GameCanvas2) canvas).advanceAnimation(canvas.resources.leftArrowFrame, GameScreen.frameDelta);
   }

   /**
    * Paints a text announcement over the battle view: map, backdrop, background tile, header with
    * popupTitle, the text layout and, for messageType 3, the objectives list. Drawing happens only
    * while battleView.redrawRequested is set; the labels are drawn on every call.
    */
   public void paintAnnouncement(Graphics g) {
      if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
         canvas.battleView.redrawRequested = true;
         canvas.delayedRepaintDone = true;
      }

      if (canvas.battleView.redrawRequested) {
         canvas.battleView.mapView.paint(g);
         canvas.battleView.paintBackdrop(g);
         tileFill(g, canvas.resources.backgroundTile, 0, 0, canvas.screenWidth, canvas.screenHeight);
         paintBarText(g, canvas.battleView.popupTitle);
         ((GameCanvas2) canvas).setFont(canvas.battleView.buttonSprites);
         canvas.prepareList(g);
         int rowY = canvas.listY - canvas.scrollOffset;
         canvas.textLayoutB.draw(g, canvas.listX, rowY, 4);
         rowY += canvas.textLayoutB.getLineCount() * canvas.textLayoutB.getLineHeight();
         if (canvas.battleView.messageType == 3) {
            rowY = paintSkillList(g, canvas.listX, rowY, true);
         }

         canvas.listContentHeight = rowY - canvas.listY + canvas.scrollOffset;
         canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
         if (canvas.needsListRebuild) {
            canvas.clampScroll();
            canvas.battleView.redrawRequested = true;
         }

         canvas.paintScrollBar(g);
         ((GameCanvas2) canvas).resetClip(g);
      }

      // Left label 6 by default. messageType 0 or 1 adds label 5 at the right; 2 adds label 22; 3
      // switches to labels 32 and 22 only when the quest failed; other types show the left label
      // alone.
      String rightHint = null;
      String leftHint = GameData.softKeyLabels[6];
      if (canvas.battleView.messageType != 1 && canvas.battleView.messageType != 0) {
         if (canvas.battleView.messageType == 3) {
            if (GameData.getQuest().failed) {
               leftHint = GameData.softKeyLabels[32];
               rightHint = GameData.softKeyLabels[22];
            }
         } else if (canvas.battleView.messageType == 2) {
            rightHint = GameData.softKeyLabels[22];
         }
      } else {
         rightHint = GameData.softKeyLabels[5];
      }

      if (!canvas.inDialog) {
         canvas.drawSoftKeys(g, leftHint, rightHint, false);
      }

      canvas.battleView.redrawRequested = false;
   }

   /**
    * Paints canvas.textLayoutB under the page title over the battle view while redrawRequested is
    * set, with label 5 at the right.
    */
   public void paintIntroScreen(Graphics g) {
      if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
         canvas.battleView.redrawRequested = true;
         canvas.delayedRepaintDone = true;
      }

      if (canvas.battleView.redrawRequested) {
         canvas.battleView.mapView.paint(g);
         canvas.battleView.paintBackdrop(g);
         tileFill(g, canvas.resources.backgroundTile, 0, 0, canvas.screenWidth, canvas.screenHeight);
         paintBarText(g, canvas.pageTitle);
         if (canvas.textLayoutB != null) {
            canvas.computeListLayout();
            canvas.listContentHeight = canvas.textLayoutB.getLineCount() * canvas.textLayoutB.getLineHeight();
            canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
            if (canvas.needsListRebuild) {
               canvas.clampScroll();
            }

            ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
            int rowY = canvas.listY - canvas.scrollOffset;
            canvas.textLayoutB.draw(g, canvas.listX, rowY, 4);
         }

         canvas.paintScrollBar(g);
      }

      String rightHint = GameData.softKeyLabels[5];
      ((GameCanvas2) canvas).resetClip(g);
      canvas.drawSoftKeys(g, null, rightHint, false);
      canvas.battleView.redrawRequested = false;
   }

   /**
    * Paints the battle details over the battle view and, for an online battle with showDetails, an
    * animated arrow beside the current objective at objectiveY. Then picks labels by battle state
    * and passes true as the last soft-key argument.
    */
   public void paintChoiceScreenDetails(Graphics g, boolean showDetails) {
      if (canvas.elapsedTime > 500 && !canvas.delayedRepaintDone) {
         canvas.battleView.redrawRequested = true;
         canvas.delayedRepaintDone = true;
      }

      if (canvas.battleView.redrawRequested) {
         ((GameCanvas2) canvas).setFont(canvas.battleView.buttonSprites);
         canvas.battleView.mapView.paint(g);
         canvas.battleView.paintBackdrop(g);
         tileFill(g, canvas.resources.backgroundTile, 0, 0, canvas.screenWidth, canvas.screenHeight);
         paintBarText(g, canvas.battleView.hint);
         paintDetailScreen(g, null, canvas.battleView.buttonSprites, canvas.battleView.buttonSpritesHi);
      }

      if (canvas.battleView.online && showDetails) {
         ((GameCanvas2) canvas).getFontHeight();
         ((GameCanvas2) canvas).drawFrame(g, canvas.resources.imageSprites, canvas.resources.rightArrowFrame, canvas.resources.labelSpriteI.width + canvas.resources.imageSprites[5].width, objectiveY + 4 + (((GameCanvas2) canvas).getFontHeight() - canvas.resources.imageSprites[6].height >> 1), 0);
         ((GameCanvas2) canvas).advanceAnimation(canvas.resources.rightArrowFrame, GameScreen.frameDelta);
         ((GameCanvas2) canvas).resetClip(g);
      }

      // Online: menuChoice 2 or 3 show labels 26 and 5; other choices show label 6 and, only for
      // choice 0, label 5. Offline: choices 5 and 6 show 6 and 5; others show 5 at the right and,
      // at the left, 37 for a novice or 20 otherwise, only when ownsTurn is set, timerMs is 0 or
      // less and the active player is not this player.
      if (!canvas.inDialog) {
         String leftHint = null;
         String rightHint = null;
         if (canvas.battleView.online) {
            if (canvas.battleView.menuChoice == 2) {
               leftHint = GameData.softKeyLabels[26];
               rightHint = GameData.softKeyLabels[5];
            } else if (canvas.battleView.menuChoice == 3) {
               leftHint = GameData.softKeyLabels[26];
               rightHint = GameData.softKeyLabels[5];
            } else {
               leftHint = GameData.softKeyLabels[6];
               if (canvas.battleView.menuChoice == 0) {
                  rightHint = GameData.softKeyLabels[5];
               }
            }
         } else if (canvas.battleView.menuChoice != 5 && canvas.battleView.menuChoice != 6) {
            if (canvas.battleView.menuChoice == 4) {
               if (canvas.battleView.logic.ownsTurn && canvas.battleView.timerMs <= 0L && canvas.playerId != canvas.battleView.logic.getActivePlayerId()) {
                  if (canvas.battleView.logic.isNovice()) {
                     leftHint = GameData.softKeyLabels[37];
                  } else {
                     leftHint = GameData.softKeyLabels[20];
                  }
               }

               rightHint = GameData.softKeyLabels[5];
            } else {
               if (canvas.battleView.logic.ownsTurn && canvas.battleView.timerMs <= 0L && canvas.playerId != canvas.battleView.logic.getActivePlayerId()) {
                  if (canvas.battleView.logic.isNovice()) {
                     leftHint = GameData.softKeyLabels[37];
                  } else {
                     leftHint = GameData.softKeyLabels[20];
                  }
               }

               rightHint = GameData.softKeyLabels[5];
            }
         } else {
            leftHint = GameData.softKeyLabels[6];
            rightHint = GameData.softKeyLabels[5];
         }

         ((GameCanvas2) canvas).resetClip(g);
         canvas.drawSoftKeys(g, leftHint, rightHint, true);
      }

      canvas.battleView.redrawRequested = false;
   }

   /**
    * Draws the battle details list and stores its height on the canvas. Parts: a description in
    * viewMode 1, a stats block for the player's format-1 slot outside sideType 2 or else chatText,
    * viewMode 1 result counts, then the slot rows for offline battles.
    */
   public void paintDetailScreen(Graphics g, String chatText, Sprite[] font, Sprite[] selectedFont) {
      // viewMode 1 with a headerTitle uses the compact header layout and draws the title at the
      // top; otherwise prepareList sets the area.
      if (canvas.viewMode == 1 && headerTitle != null) {
         layoutHeaderBar();
         ((GameCanvas2) canvas).setFont(canvas.resources.headerFont);
         ((GameCanvas2) canvas).drawString(g, headerTitle, canvas.screenWidth >> 1, 0, 1);
         ((GameCanvas2) canvas).setClip(g, canvas.listX, canvas.listY, canvas.listWidth, canvas.listHeight);
      } else {
         canvas.prepareList(g);
      }

      int y = canvas.listY - canvas.scrollOffset;
      int x = canvas.listX + 2;
      ((GameCanvas2) canvas).setFont(font);
      if (canvas.viewMode == 1) {
         ((GameCanvas2) canvas).drawString(g, canvas.battleView.description, canvas.screenWidth >> 1, y, 1);
         y += ((GameCanvas2) canvas).getFontHeight();
      }

      StringBuffer buffer = GameScreen.logBuffer;
      // The player must have a slot in the active map, because the index from findSlotIndex is
      // used directly.
      FrameData selectedSlot = canvas.battleView.frames[canvas.battleView.logic.findSlotIndex(canvas.playerId)];
      int rightX = canvas.listX + canvas.listWidth - 2;
      // Stats block: side name if any, rounds, owned cities from countCities, income per city and
      // their product, so 4 cities at 25 show 100.
      if (selectedSlot.format == 1 && canvas.battleView.sideType != 2) {
         byte ownedUnits = canvas.battleView.logic.countCities(selectedSlot);
         String sideLabel = canvas.textTable.getText(275);
         String turnsLabel = canvas.textTable.getText(313);
         String unitsLabel = canvas.textTable.getText(191);
         String priceLabel = canvas.textTable.getText(192);
         String totalLabel = canvas.textTable.getText(193);
         if (canvas.battleView.sideName != null) {
            buffer.setLength(0);
            ((GameCanvas2) canvas).drawBuffer(g, buffer.append(sideLabel).append(':'), x, y, 4);
            ((GameCanvas2) canvas).drawString(g, canvas.battleView.sideName, rightX, y, 8);
            y += ((GameCanvas2) canvas).getFontHeight();
         }

         buffer.setLength(0);
         ((GameCanvas2) canvas).drawBuffer(g, buffer.append(turnsLabel).append(':'), x, y, 4);
         ((GameCanvas2) canvas).drawNumber(g, canvas.battleView.roundCount, 1, rightX, y, 8);
         y += ((GameCanvas2) canvas).getFontHeight();
         buffer.setLength(0);
         ((GameCanvas2) canvas).drawBuffer(g, buffer.append(unitsLabel).append(':'), x, y, 4);
         ((GameCanvas2) canvas).drawNumber(g, ownedUnits, 1, rightX, y, 8);
         y += ((GameCanvas2) canvas).getFontHeight();
         buffer.setLength(0);
         ((GameCanvas2) canvas).drawBuffer(g, buffer.append(priceLabel), x, y, 4);
         ((GameCanvas2) canvas).drawNumber(g, canvas.battleView.cityIncome, 1, rightX, y, 8);
         y += ((GameCanvas2) canvas).getFontHeight();
         buffer.setLength(0);
         ((GameCanvas2) canvas).drawBuffer(g, buffer.append(totalLabel), x, y, 4);
         ((GameCanvas2) canvas).drawNumber(g, ownedUnits * canvas.battleView.cityIncome, 1, rightX, y, 8);
         y += ((GameCanvas2) canvas).getFontHeight();
         // viewMode 1 adds the timer yes or no row, a tutorial row when active, and the tag row
         // when set.
         if (canvas.viewMode == 1) {
            buffer.setLength(0);
            ((GameCanvas2) canvas).drawBuffer(g, buffer.append(canvas.textTable.getText(621)).append(':'), x, y, 4);
            ((GameCanvas2) canvas).drawString(g, canvas.battleView.hasTimer ? canvas.textTable.getText(159) : canvas.textTable.getText(160), rightX, y, 8);
            y += ((GameCanvas2) canvas).getFontHeight();
            if (canvas.battleView.tutorialActive) {
               buffer.setLength(0);
               ((GameCanvas2) canvas).drawBuffer(g, buffer.append(canvas.textTable.getText(634)).append(':'), x, y, 4);
               ((GameCanvas2) canvas).drawString(g, canvas.battleView.tutorialActive ? canvas.textTable.getText(159) : canvas.textTable.getText(160), rightX, y, 8);
               y += ((GameCanvas2) canvas).getFontHeight();
            }

            if (canvas.battleView.tag != null) {
               buffer.setLength(0);
               ((GameCanvas2) canvas).drawBuffer(g, buffer.append(canvas.textTable.getText(685)).append(':'), x, y, 4);
               ((GameCanvas2) canvas).drawString(g, canvas.battleView.tag, rightX, y, 8);
               y += ((GameCanvas2) canvas).getFontHeight();
            }
         }

         // Online battles show the quest reward, wrapping when label and value reach listWidth -
         // 15.
         if (canvas.battleView.online) {
            String rewardLabel = canvas.textTable.getText(183);
            String reward = canvas.textTable.getText(GameData.getQuest().reward);
            buffer.setLength(0);
            ((GameCanvas2) canvas).drawBuffer(g, buffer.append(rewardLabel).append(':'), x, y, 4);
            if (((GameCanvas2) canvas).stringWidth(rewardLabel + reward) >= canvas.listWidth - 15) {
               y += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawString(g, reward, rightX, y, 8);
            y += ((GameCanvas2) canvas).getFontHeight();
         }

         // Turn limit row for online battles, or versus mode in viewMode 0.
         if (canvas.battleView.online || canvas.viewMode == 0 && canvas.versusMode) {
            String timeLabel = canvas.textTable.getText(676);
            String timeValue = canvas.resources.getSpecialText(canvas.battleView.maxTurns);
            buffer.setLength(0);
            ((GameCanvas2) canvas).drawBuffer(g, buffer.append(timeLabel).append(':'), x, y, 4);
            if (((GameCanvas2) canvas).stringWidth(timeLabel + timeValue) >= canvas.listWidth - 15) {
               y += ((GameCanvas2) canvas).getFontHeight();
            }

            ((GameCanvas2) canvas).drawString(g, timeValue, rightX, y, 8);
            y += ((GameCanvas2) canvas).getFontHeight();
         }

         // The objectives list follows the stats block.
         y = paintSkillList(g, x, y, false);
      } else if (chatText != null) {
         // chatText is drawn only when there is no stats block, using textLayoutB rather than the
         // string itself.
         y += ((GameCanvas2) canvas).getFontHeight();
         canvas.textLayoutB.draw(g, x, y, 4);
         y += canvas.textLayoutB.getLineCount() * canvas.textLayoutB.getLineHeight();
      }

      // viewMode 1 adds a results section: the side row when the stats block was skipped, own and
      // enemy losses, draws and forfeits, and rounds for sideType 2.
      if (canvas.viewMode == 1) {
         y += 8;
         buffer.setLength(0);
         ((GameCanvas2) canvas).drawBuffer(g, buffer.append(canvas.textTable.getText(631)).append(':'), x, y, 4);
         int valueX = canvas.listX + canvas.listWidth - 2;
         if (selectedSlot.format != 1 || canvas.battleView.sideType == 2) {
            y += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(275), x + (canvas.resources.inactiveIcons[0].width << 1), y, 4);
            ((GameCanvas2) canvas).drawString(g, canvas.battleView.sideName, valueX, y, 8);
         }

         y += ((GameCanvas2) canvas).getFontHeight();
         ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(298), x + (canvas.resources.inactiveIcons[0].width << 1), y, 4);
         ((GameCanvas2) canvas).drawNumber(g, canvas.battleView.ownLosses, 1, valueX, y, 8);
         y += ((GameCanvas2) canvas).getFontHeight();
         ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(297), x + (canvas.resources.inactiveIcons[0].width << 1), y, 4);
         ((GameCanvas2) canvas).drawNumber(g, canvas.battleView.enemyLosses, 1, valueX, y, 8);
         y += ((GameCanvas2) canvas).getFontHeight();
         ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(632), x + (canvas.resources.inactiveIcons[0].width << 1), y, 4);
         ((GameCanvas2) canvas).drawNumber(g, canvas.battleView.draws, 1, valueX, y, 8);
         y += ((GameCanvas2) canvas).getFontHeight();
         ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(633), x + (canvas.resources.inactiveIcons[0].width << 1), y, 4);
         ((GameCanvas2) canvas).drawNumber(g, canvas.battleView.forfeits, 1, valueX, y, 8);
         if (canvas.battleView != null && canvas.battleView.sideType == 2) {
            y += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(662), x + (canvas.resources.inactiveIcons[0].width << 1), y, 4);
            ((GameCanvas2) canvas).drawNumber(g, canvas.battleView.roundCount, 1, valueX, y, 8);
         }

         y += 8;
      }

      // Offline battles list every slot under text 224 for sideType 2 or text 382 otherwise.
      if (!canvas.battleView.online) {
         y += ((GameCanvas2) canvas).getFontHeight();
         buffer.setLength(0);
         if (canvas.battleView.sideType == 2) {
            ((GameCanvas2) canvas).drawString(g, buffer.append(canvas.textTable.getText(224)).append(":").toString(), x, y, 4);
         } else {
            ((GameCanvas2) canvas).drawString(g, buffer.append(canvas.textTable.getText(382)).append(":").toString(), x, y, 4);
         }

         y += ((GameCanvas2) canvas).getFontHeight();
         FrameData[] offers = canvas.battleView.frames;
         int offerCount = offers.length;
         // In viewMode 1 outside sideType 2, the logic is given the y where slot rows start.
         if (canvas.viewMode == 1 && canvas.battleView.sideType != 2) {
            canvas.battleView.logic.touchOrigin = y;
         }

         // battleOpen is set when the slot rows start below the visible list.
         if (y > canvas.listY + canvas.listHeight) {
            canvas.gameState.battleOpen = true;
         } else {
            canvas.gameState.battleOpen = false;
         }

         for (int i = 0; i < offerCount; i++) {
            Sprite icon;
            // viewMode 1 shows online or offline icons; other view modes always use the active
            // one.
            if (canvas.viewMode == 1) {
               if (offers[i].image != null && offers[i].image.online) {
                  icon = canvas.resources.activeIcons[i];
               } else {
                  icon = canvas.resources.inactiveIcons[i];
               }
            } else {
               icon = canvas.resources.activeIcons[i];
            }

            icon.draw(g, x, y + font[0].offsetY - canvas.resources.inactiveIcons[i].offsetY, 0);
            // Font: the selected font for the selected slot in viewMode 1 outside state 64; the
            // battle view's own font for its iconIndex slot under the same conditions; the given
            // font otherwise.
            if (canvas.viewMode == 1 && canvas.getState() != 64 && canvas.previousState != 64 && canvas.getSelectedIndex() == i) {
               ((GameCanvas2) canvas).setFont(selectedFont);
            } else if (canvas.battleView.iconIndex == i && canvas.viewMode == 1 && canvas.stateOf() != 64 && canvas.previousState != 64) {
               ((GameCanvas2) canvas).setFont(canvas.battleView.fontSprites);
            } else {
               ((GameCanvas2) canvas).setFont(font);
            }

            rowTops[i] = y;
            y = canvas.screenRenderer.paintOfferDetail(g, offers[i], x + canvas.resources.inactiveIcons[0].width * 2, y, canvas.battleView.tutorialActive);
         }

         // sideType 2 without a timer ends with text 622.
         if (!canvas.battleView.hasTimer && canvas.battleView.sideType == 2) {
            ((GameCanvas2) canvas).setFont(font);
            y += ((GameCanvas2) canvas).getFontHeight();
            ((GameCanvas2) canvas).drawString(g, canvas.textTable.getText(622), x, y, 4);
            y += ((GameCanvas2) canvas).getFontHeight() + 8;
         }
      }

      canvas.listContentHeight = y - canvas.listY + canvas.scrollOffset;
      canvas.listContentHeight += canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height + 8;
      if (canvas.needsListRebuild) {
         canvas.clampScroll();
         canvas.battleView.redrawRequested = true;
      }

      canvas.paintScrollBar(g);
   }

   /**
    * Draws the objectives heading (text 379) and each layout of battleView.textLayouts indented by
    * two icon widths, returning the y below the last. For online battles whose layout count
    * matches the current item's size, completed objectives get iconLeft and, when showPendingIcons
    * is set, the others get iconRight.
    */
   private int paintSkillList(Graphics g, int x, int y, boolean showPendingIcons) {
      y += ((GameCanvas2) canvas).getFontHeight();
      GameScreen.logBuffer.setLength(0);
      ((GameCanvas2) canvas).drawBuffer(g, GameScreen.logBuffer.append(canvas.textTable.getText(379)).append(':'), x, y, 4);
      y += ((GameCanvas2) canvas).getFontHeight();
      int count = canvas.battleView.textLayouts.size();
      for (int i = 0; i < count; i++) {
         TextLayout layout = (TextLayout) canvas.battleView.textLayouts.elementAt(i);
         if (canvas.battleView.online && canvas.battleView.textLayouts.size() == MapData.currentItem().size()) {
            if (GameData.getQuest().currentIndex() == i) {
               objectiveY = y;
               if (!scrollComputed) {
                  // Scroll once so that the current objective becomes visible.
                  int visibleHeight = canvas.listHeight - (canvas.resources.buttonSpriteF.height - canvas.resources.labelSpriteK.height);
                  if (y + layout.getLineCount() * layout.getLineHeight() > canvas.listY + visibleHeight) {
                     // Example: an objective at y 300 with two 14-pixel lines, listY 40 and a
                     // visible height of 200 ends at 328, which passes 240 by 88, the
                     // overflowAmount.
                     overflowAmount = y + layout.getLineCount() * layout.getLineHeight() - (canvas.listY + visibleHeight);
                     // The logic receives ticksLeft 500 and the overflow as remainingPoints.
                     canvas.battleView.logic.ticksLeft = 500;
                     canvas.battleView.logic.remainingPoints = overflowAmount;
                     needsScroll = true;
                  } else {
                     needsScroll = false;
                  }

                  scrollComputed = true;
               }
            }

            Sprite icon = null;
            if (GameData.getQuest().completed[i]) {
               icon = canvas.battleView.iconLeft;
            } else if (showPendingIcons) {
               icon = canvas.battleView.iconRight;
            }

            if (icon != null) {
               // The icon is centred on the first text line, 2 pixels lower.
               icon.draw(g, x, y + (((GameCanvas2) canvas).getFontHeight() - icon.height >> 1) + 2, 0);
            }
         }

         layout.draw(g, x + (canvas.resources.inactiveIcons[0].width << 1), y, 4);
         y += layout.getLineCount() * layout.getLineHeight();
      }

      return y;
   }

   /**
    * Paints textLayoutB over the battle view with label 6 at the left; content height equals list
    * height, so it does not scroll.
    */
   public void paintSummaryScreen(Graphics g) {
      if (canvas.battleView.redrawRequested) {
         canvas.battleView.mapView.paint(g);
         canvas.battleView.paintBackdrop(g);
         tileFill(g, canvas.resources.backgroundTile, 0, 0, canvas.screenWidth, canvas.screenHeight);
         paintBarText(g, canvas.battleView.hint);
         ((GameCanvas2) canvas).setFont(canvas.battleView.buttonSprites);
         canvas.prepareList(g);
         int rowY = canvas.listY - canvas.scrollOffset;
         canvas.textLayoutB.draw(g, canvas.listX, rowY, 4);
         canvas.listContentHeight = canvas.listHeight;
      }

      ((GameCanvas2) canvas).resetClip(g);
      String leftHint = GameData.softKeyLabels[6];
      canvas.drawSoftKeys(g, leftHint, null, false);
      canvas.battleView.redrawRequested = false;
   }

   /**
    * Paints the battle command menu; the backdrop and header are redrawn only while
    * redrawRequested is set, and needsFullRepaint forces the menu to repaint. The right label is
    * text 375 when screenState is 2, else text 156.
    */
   public void paintResultScreen(Graphics g) {
      if (((GameCanvas2) canvas).needsFullRepaint()) {
         canvas.battleView.commandMenu.needsRepaint = true;
      }

      if (canvas.battleView.commandMenu.needsRepaint) {
         if (canvas.battleView.redrawRequested) {
            canvas.battleView.mapView.paint(g);
            canvas.battleView.paintBackdrop(g);
            tileFill(g, canvas.resources.backgroundTile, 0, 0, canvas.screenWidth, canvas.screenHeight);
         }

         canvas.battleView.commandMenu.paint(g);
         ((GameCanvas2) canvas).resetClip(g);
         if (canvas.battleView.redrawRequested) {
            paintBarText(g, canvas.battleView.hint);
         }
      }

      if (!canvas.inDialog) {
         String rightHint;
         if (canvas.battleView.screenState == 2) {
            rightHint = canvas.textTable.getText(375);
         } else {
            rightHint = canvas.textTable.getText(156);
         }

         canvas.drawSoftKeys(g, null, rightHint, false);
      }

      canvas.battleView.redrawRequested = false;
   }

   // WarMenuScreen's names for the ResourceLoader statics
   public static Sprite[] loadFrameSet(int id) { return ResourceLoader.loadFrameSet(id); }
   /**
    * Each alias returns the ResourceLoader method's result unchanged.
    */
   public static Sprite[] loadFrames(int id, byte[] palette) { return ResourceLoader.loadFrames(id, palette); }
   public static javax.microedition.lcdui.Image getImage(int id) { return ResourceLoader.getImage(id); }
   public static byte[] readBytes(int id) { return ResourceLoader.readBytes(id); }
   public static TextTable openResource(int id) { return ResourceLoader.openReader(id); }
   public static boolean decodeFlag(java.io.DataInputStream in) { return ResourceLoader.decodeFlag(in); }

   /**
    * This and the next four forward to existing screen painters under other names.
    */
   public void paintBackdrop(Graphics g) { paintBackground(g); }
   public void paintNoteScreen(Graphics g) { paintPromptScreen(g); }
   public void paintPlayerRoster(Graphics g) { paintLobbyScreen(g); }
   public void paintStatsScreen(Graphics g) { paintChatScreen(g); }
   public void paintWidgetScreen(Graphics g) { paintCarouselScreen(g); }

   // MapScreen's names for these members (one-line aliases).
   public static void stretchSprite(Graphics g, Sprite tile, int x, int y, int width, int height) { tileFill(g, tile, x, y, width, height); }
   /**
    * Aliases for the choice-details screen and paintListing.
    */
   public void paintChoiceScreen(Graphics g, boolean showDetails) { paintChoiceScreenDetails(g, showDetails); }
   public void paintHeaderLine(Graphics g, int x, int y, int width, int height, Sprite[] font, Sprite[] altFont, String text) { paintListing(g, x, y, width, height, font, altFont, text); }

   // TextInputScreen's and ChoiceItem's names for these members (one-line aliases).
   public void drawTitle(Graphics g, String title, boolean useBottomBar) { paintTitleBar(g, title, useBottomBar); }
   /**
    * Forwards to paintLowerPanel, which sizes the list and sets the clip rather than drawing
    * anything.
    */
   public void drawBackground(Graphics g) { paintLowerPanel(g); }
   public void drawItem(Graphics g, ChoiceItem widget, boolean useBottomLimit) { paintWidgetAt(g, widget, useBottomLimit); }
   /**
    * Both labels reach canvas.drawSoftKeys with false as the last argument.
    */
   public void drawSoftKeys(Graphics g, String hint1, String hint2) { drawFramedTextDefault(g, hint1, hint2); }
   /**
    * Horizontal bar with no flip on any piece.
    */
   public static void drawPanel(Graphics g, Sprite left, Sprite mid, Sprite right, int x, int y, int barWidth, int endInset) { paintHorizontalBar(g, left, mid, right, x, y, barWidth, endInset); }

}
