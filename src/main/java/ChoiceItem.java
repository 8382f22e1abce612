/*
 * Implements one menu widget that acts as one of four kinds, chosen by the type byte: a wrapping
 * list picker with left and right arrows, a scrollable text field, a labelled panel button, or an
 * on/off switch. paint and handleEvent each dispatch on type to a private painter and handler, and
 * both read key, pointer and font state through the static game reference. Handlers run once per
 * frame and return true when the item acted. State passes between calls: handleScroll sets arrow
 * ids and timers that paintButton reads to pick frames, and paintBox computes the hit rectangle
 * that handleButton tests, so a button must be painted before taps on it can register. The static
 * game must be assigned before the list, spacer or switch constructors run, because they read
 * game.resources.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChoiceItem 
{
	//GUI element type constants
	public static final byte CHOICE = 0; //dynamic group
	public static final byte TEXT_FIELD = 1;
	public static final byte SPACER = 2;
	public static final byte TOGGLE = 3;

	byte type;
	/**
	 * Shared by every instance and cast to GameCanvas for font, string and frame drawing;
	 * stringWidth results depend on whichever font was last set through it.
	 */
	static GameScreen game;
	boolean visible;
	int posX, posY;
	boolean focused;
	byte focusId;
	Vector items;
	/**
	 * Holds one value per item, sized from the list at construction; entries stay 0 until setValue
	 * fills them, and getSelectedValue reads the entry at selectedIndex.
	 */
	private int[] values;
	boolean enabled;
	boolean active;
	private int selectedIndex;
	private Sprite[] normalSkin, focusSkin;
	/**
	 * Widest item string seen so far; updateMaxWidth only ever raises it, so measuring again with
	 * another font keeps the larger of the widths.
	 */
	private int maxTextWidth;
	private int padding = 12;
	private boolean changed;
	public boolean arrowsVisible;
	private Sprite[] arrowImages;
	private int leftArrowAltId, rightArrowAltId, leftArrowId, rightArrowId;
	private int leftArrowDisabledId, rightArrowDisabledId;
	/**
	 * pressTimer and repeatTimer count down in milliseconds by GameScreen.frameDelta. For CHOICE
	 * items toggleImageId is compared against the arrow ids when painting; for TOGGLE items it
	 * holds the switch frame id.
	 */
	private int pressTimer, repeatTimer, toggleImageId;
	boolean layoutDirty;
	/**
	 * -1 means the tap row is unset; handleScroll then falls back to the row from posY to posY
	 * plus the font height, and only uses it to take focus.
	 */
	public int clickHeight = -1;
	public int clickY = -1;
	int menuY, menuX, menuHeight, menuWidth;
	boolean wasPressed = false;
	/**
	 * holdTime adds up how long a pointer repeat has been held; once it passes 800 ms, holdCounter
	 * paces one extra step every 300 ms.
	 */
	public int holdTime = 0;
	public int holdCounter = 0;
	private boolean repeatLeft = false;
	private boolean repeatRight = false;
	public byte alignment;
	int width, height;
	String text;
	private boolean passwordMask, boxed;
	private short maxLength;
	private int inputMode;
	public boolean editing = false;
	public String label;
	int color;
	boolean toggled;
	boolean centered = false;
	public int leftButtonX, rightButtonX, buttonY, labelWidth, labelX;
	private final int gap = 15;
	public boolean wide;
	public boolean initialized;
	/**
	 * rightLimit is the left edge of the band minus one and leftLimit the right edge plus one.
	 * Example: screenWidth 240, narrowWidth 160 gives rightLimit (80>>1)-1 = 39 and leftLimit
	 * (400>>1)+1 = 201; the minus and plus bind before the shift.
	 */
	public int leftLimit, rightLimit;
	public boolean wideMode;
	boolean leftPressed = false, rightPressed = false;
	boolean compact = false;
	int scrollOffset;
	public boolean showPreview;
	public boolean wrapAround = true;

	public ChoiceItem () 
	{
	}

	public ChoiceItem (boolean eanble) {
		enabled = eanble;		
	}

	//Dynamic Set
	public ChoiceItem (Vector items) {
		// setItems must run before values is sized, because the size comes from the same list and
		// setItems also measures maxTextWidth.
		setItems(items);
		values = new int[items.size()];
		enabled = true;
		visible = true;
		active = true;
		arrowsVisible = true;
		holdTime = 
				holdCounter = 0;
		repeatLeft =
				repeatRight = false;
	}

	//Text Field
	public ChoiceItem (String text, boolean passwordMask, boolean boxed, boolean enabled, int inputMode, short maxLength, byte align)
	{
		type = TEXT_FIELD;
		this.text = text;

		this.passwordMask = passwordMask;
		this.boxed = boxed;
		this.maxLength = maxLength;
		this.enabled = enabled;
		this.inputMode = inputMode;
		visible = true;
		active = true;
		layoutDirty = false;
		alignment = align;
		this.scrollOffset = 0;
	}

	public ChoiceItem (String label, boolean enabled) 
	{
		type = SPACER;
		this.label = label;
		// Spacer labels are always shown upper case.
		this.label = this.label.toUpperCase();
		this.leftArrowDisabledId = 0;
		this.rightArrowDisabledId = 0;
		// Reads game.resources, so the static game must already be set.
		this.arrowImages = game.resources.imageSprites;
		this.color = 0x28282F;
		this.enabled = enabled;
		text = null;
		visible = true;
		active = true;
		normalSkin = game.resources.fieldSpritesA;
	}

	//Switcher
	public ChoiceItem (String label, boolean enabled, boolean toggled) 
	{
		type = TOGGLE;
		this.label = label;
		this.enabled = enabled;
		this.toggled = toggled;

		arrowImages = game.resources.imageSprites;

		if (toggled) {
			toggleImageId = game.resources.STATENS_ART2;
		} else {
			toggleImageId = game.resources.STATENS_ART3;
		}

		// Places the label right-aligned, gap pixels left of the switch, and the two captions a
		// quarter switch width either side of centre. Example: screenWidth 240, toggleWidth 80,
		// labelWidth 50 gives labelX 80-15-50 = 15, leftButtonX 100 and rightButtonX 140.
		labelWidth = ((GameCanvas) game).stringWidth(label);
		labelX = ((game.screenWidth - game.toggleWidth) >> 1) - gap - labelWidth;
		leftButtonX = (game.screenWidth >> 1) - (game.toggleWidth >> 2);
		rightButtonX = (game.screenWidth >> 1) + (game.toggleWidth >> 2);
		visible = true;
		active = true;
	}

	public void setItems (Vector items) {
		this.items = items;
		// Resetting wideMode means the limits below always use narrowWidth here; updateBounds
		// recomputes them later with the current wideMode.
		wide = wideMode = false;
		//init params 
		this.rightLimit = (game.screenWidth - ((wideMode) ? game.wideWidth : game.narrowWidth) >> 1) - 1;
		this.leftLimit = (game.screenWidth + ((wideMode) ? game.wideWidth : game.narrowWidth) >> 1) + 1;
		rightArrowId = game.resources.STATENS_ART1;
		leftArrowId = game.resources.STATENS_ART1;
		// Measures with the font currently set on game, so the caller's font at this moment
		// decides maxTextWidth.
		updateMaxWidth();
		leftArrowAltId = game.resources.WORLD_ART0;
		rightArrowAltId = game.resources.WORLD_ART1;

		leftArrowDisabledId = game.resources.WORLD_ART2;
		rightArrowDisabledId = game.resources.WORLD_ART3;
		arrowImages = game.resources.imageSprites;

		changed = false;
		layoutDirty = true;
		((GameCanvas) game).resetAnimation(rightArrowId , 
				0);
		((GameCanvas) game).resetAnimation(leftArrowId ,
				0);
		((GameCanvas) game).resetAnimation(leftArrowAltId , 
				0);
		((GameCanvas) game).resetAnimation(rightArrowAltId , 
				0);
		((GameCanvas) game).resetAnimation(leftArrowDisabledId , 
				0);
		((GameCanvas) game).resetAnimation(rightArrowDisabledId , 
				0);	
	}

	//dynamic GUI
	private void updateMaxWidth ()
	{
		final int size = items.size();

		for (int i = 0; i < size; i ++)
		{ 
			// Each element is measured by its toString, the same text paintButton draws.
			int w = ((GameCanvas) game).stringWidth(items.elementAt (i).toString());
			if (w > maxTextWidth)
				maxTextWidth = w;
		}
	}

	public void paint (Graphics g) 
	{
		if (visible) {
			switch (type) {
			case CHOICE:
				paintButton(g);
				break;
			case TEXT_FIELD:
				paintText(g);
				break;
			case SPACER:
				paintBox(g);
				break;
			case TOGGLE:
				paintToggle(g);
				break;
			}
		}
	}

	private void paintButton (Graphics g)  
	{
		// focused is refreshed here on every paint, and handleScroll reads it, so keyboard input
		// only acts once the item has been painted as focused.
		focused = focusId == game.getSelectedIndex();
		// initialized selects the inline layout with arrow sprites; otherwise the item draws as a
		// centred banner built from frames.
		if (initialized)
		{
			//normal group item
			if (layoutDirty)
				this.posX = (game.screenWidth - getWidth()) / 2;
			int x = posX;
			final int y = posY;

			//centered/wide width bg
			if (!this.centered)
				if (this.normalSkin == game.resources.sharedImageA)
					game.gameState.drawBackground(g, x - 18, posY, maxTextWidth + padding * 2 + 30, ((GameCanvas) game).getFontHeight() + 2);
				else
					game.gameState.drawBackground(g, x - 18, posY, maxTextWidth + padding * 2 + 30, ((GameCanvas) game).getFontHeight() + 3);
			Sprite leftArrowImage = game.resources.imageSprites[5];
			Sprite rightArrowImage = game.resources.imageSprites[6];

			// Centres arrow sprite 6 on the text line and then adds 2. Example: font height 16 and
			// arrow height 10 put the arrows at y+5.
			final int arrowsY = y + (((((GameCanvas) game).getFontHeight() - arrowImages[6].height) >> 1) + 2);

			((GameCanvas) game).setFont(normalSkin);
			if (this.active)
				if (!this.focused || !this.enabled) {
					if (normalSkin != null)
						((GameCanvas) game).setFont(normalSkin);
					if (arrowsVisible)
						leftArrowImage.paint(g, x, arrowsY, 0);

				} else {
					if (focusSkin != null)
						((GameCanvas) game).setFont(focusSkin);
					if (arrowsVisible)
						if (pressTimer > 0 && this.toggleImageId == this.leftArrowId) {
							((GameCanvas) game).drawFrame (g, arrowImages, this.toggleImageId,
									x, arrowsY, 0);
							((GameCanvas) game).updateAnimation(this.toggleImageId, GameScreen.frameDelta);

						} else if (repeatTimer > 0)
						{
							((GameCanvas) game).drawFrame (g, arrowImages, leftArrowAltId,
									x, arrowsY, 0);
							((GameCanvas) game).updateAnimation(leftArrowAltId, GameScreen.frameDelta);
						}else if (pressTimer <= 0){
							((GameCanvas) game).drawFrame (g, arrowImages, leftArrowDisabledId,
									x, arrowsY, 0);
							((GameCanvas) game).updateAnimation(leftArrowDisabledId, GameScreen.frameDelta);
						} else
							leftArrowImage.paint(g, x, arrowsY, 0);
				}
			// After this step the text is centred at x+(maxTextWidth+padding)/2 and the right
			// arrow starts at x+maxTextWidth+padding, matching the width that getWidth reports for
			// CHOICE.
			x += leftArrowImage.width;

			// Item text is drawn only on frames where game requests a repaint.
			if (game.needsRepaint)
				((GameCanvas) game).drawString (g, 
						items.elementAt
						(selectedIndex).toString()
						,
						x + (maxTextWidth  + padding) / 2, y,
						Graphics.HCENTER|Graphics.TOP);

			if (this.active)
				if (!this.focused || !this.enabled ) {
					if (arrowsVisible)
						rightArrowImage.paint(g, x + maxTextWidth + padding, arrowsY, 0);
				} else if (arrowsVisible)
					if (pressTimer > 0 && this.toggleImageId == this.rightArrowId) {
						((GameCanvas) game).drawFrame(g, arrowImages, this.toggleImageId,
								x + maxTextWidth + padding, arrowsY, 0);
						((GameCanvas) game).updateAnimation(this.toggleImageId, GameScreen.frameDelta);
					} else if (repeatTimer > 0)
					{

						((GameCanvas) game).drawFrame(g, arrowImages, rightArrowAltId,
								x + maxTextWidth + padding, arrowsY, 0);
						((GameCanvas) game).updateAnimation(rightArrowAltId, GameScreen.frameDelta);
					}else if (pressTimer <= 0) {
						((GameCanvas) game).drawFrame(g, arrowImages, rightArrowDisabledId,
								x + maxTextWidth + padding, arrowsY, 0);
						((GameCanvas) game).updateAnimation(rightArrowDisabledId, GameScreen.frameDelta);
					} else
						rightArrowImage.paint(g, x + maxTextWidth + padding, arrowsY, 0);

			if (!centered) game.paint(g);
		} else {

			//centered
			if (game.wideMode) {
				this.rightLimit = (game.screenWidth - ((wideMode) ? game.wideWidth : game.narrowWidth) >> 1) - 1;
				this.leftLimit = (game.screenWidth + ((wideMode) ? game.wideWidth : game.narrowWidth) >> 1) + 1;
			}
			if (game.needsRepaint)
			{
				if (!this.focused || !this.enabled) {
					((GameCanvas) game).setFont(normalSkin);
				} else {
					if (focusSkin != null)
						((GameCanvas) game).setFont(focusSkin);
				}

				// Centres the font vertically within the panel sprite height, then lifts it 4 px.
				final int sY = this.posY + ((game.resources.panelRightSprite.height - ((GameCanvas) game).getFontHeight()) >> 1) - 4;

				((GameCanvas) game).drawFrame (g, arrowImages, (wideMode) ? game.resources.CHOICE_BACKGROUND_WIDE : game.resources.CHOICE_BACKGROUND, 
						game.screenWidth >> 1, posY, 0);
				((GameCanvas) game).drawFrame (g, arrowImages, leftArrowId,
						rightLimit,
						posY, 0);

				((GameCanvas) game).drawFrame(g, arrowImages, rightArrowId, 
						leftLimit,
						posY, 2);

				((GameCanvas) game).drawString(g, items.elementAt(selectedIndex).toString(), game.screenWidth >> 1,
						sY, Graphics.HCENTER);		

			}
		}
	}

	/**
	 * Hidden or disabled items read no input and return false; for the other types the handler's
	 * result says whether the item acted this frame.
	 */
	public boolean handleEvent() 
	{
		if (this.enabled && this.visible)
		{
			switch (this.type)
			{
			case CHOICE:
				return handleScroll();
			case TEXT_FIELD:
				return handleText();
			case SPACER:
				return handleButton();
			case TOGGLE:
				return handleToggle();
			}
		}
		return false;
	}

	/**
	 * Copies the finished text input result into this field when the dialog's ownerId matches this
	 * item's focusId.
	 */
	private boolean handleText()
	{	
		if (this.game.textInput.hasResult()
				&& 
				this.game.textInput.ownerId == focusId) 
		{
			this.text = this.game.textInput.getResult(); 
		}

		if (focusId == game.getSelectedIndex())
		{
			if (this.game.textInput.hasResult()
					&& 
					this.game.textInput.ownerId == focusId) 
			{
				this.text = this.game.textInput.getResult(); 
			}


			//single field mode
			if (game.isFirePressed() || game.isSelectPressed())
			{
				openTextInput();
				game.needsRepaint = true;
			}
			// The banner font is set while measuring because paintText draws enabled text in it;
			// the previous font is restored afterwards.
			Sprite[] skin = ((GameCanvas) game).getFont();
			((GameCanvas) game).setFont(game.resources.bannerSprites);
			if (game.isLeftKeyDown()) 
			{	
				// scrollOffset stays at or below 0; left steps it back toward 0 by screenWidth>>6
				// (3 px at 240 wide) and clamps it there.
				if (scrollOffset < 0)
				{
					scrollOffset += game.screenWidth >> 6;

					if (scrollOffset > 0)
						scrollOffset = 0;
					game.needsRepaint = true;
				}
			} 
			else if (game.isRightKeyDown() && text != null) 
			{
				// Scrolls right only while the text is wider than the field and its end, plus 2
				// px, still lies past the right edge.
				if (((GameCanvas) game).stringWidth(text) > width)
					if (posX + scrollOffset + ((GameCanvas) game).stringWidth(text) + 2 > posX + width) {
						scrollOffset -= game.screenWidth >> 6;
						game.needsRepaint = true;
					}
			}
			((GameCanvas) game).setFont(skin);
		}

		//compensate focus change => press
		if (game.screenManager.isPointerReleased() 
				&& game.gameState.dragAbsY < 75
				&& game.gameState.dragAbsX < 75) 
		{
			if (game.screenManager.getPointerX() - posX <= getWidth() 
					&& game.screenManager.getPointerX() - posX >= 0
					&& game.screenManager.getPointerY() - clickY  <= clickHeight 
					&& game.screenManager.getPointerY() - clickY >= 0) 
			{
				//focus first
				game.setSelectedIndex(focusId);
				openTextInput();
				game.needsRepaint = true;
			}
		} else if (game.screenManager.isPointerDown() && game.gameState.dragAbsY < 75) {

			//compensate focus change => press
			if (game.screenManager.getPointerX() - posX <= getWidth() 
					&& game.screenManager.getPointerX() - posX >= 0
					&& game.screenManager.getPointerY() - clickY  <= clickHeight 
					&& game.screenManager.getPointerY() - clickY >= 0) {
				//force focus change
				game.setSelectedIndex(focusId);

				//drag
				Sprite[] skin = ((GameCanvas) game).getFont();
				((GameCanvas) game).setFont(game.resources.bannerSprites);
				// Dragging scrolls only when the gesture is more horizontal than vertical, and
				// only when the text overflows the field.
				if (this.text != null && ((GameCanvas) game).stringWidth(text) > width 
						&& game.gameState.dragAbsY < game.gameState.dragAbsX) 
				{
					if (this.scrollOffset < 0 || posX + scrollOffset + ((GameCanvas) game).stringWidth(text) + 2 > posX + width)
					{
						// Follows the pointer's horizontal delta, clamped to the range from
						// -(textWidth+2-width) to 0. Example: text 200 wide in a 150 wide field
						// allows offsets from -52 to 0.
						scrollOffset += game.screenManager.getPointerX() - game.screenManager.getPrevPointerX();
						if (scrollOffset > 0)
							scrollOffset = 0;
						else if (posX + scrollOffset + ((GameCanvas) game).stringWidth(text) + 2 <= posX + width)
							scrollOffset = -(((GameCanvas) game).stringWidth(text) + 2 - width);
						game.needsRepaint = true;
					}
				}
				((GameCanvas) game).setFont(skin);
			}

		}
		// Always reports true, so a visible enabled text field counts as having handled the event
		// on every frame.
		return true;
	}

	private boolean handleButton()
	{	
		// Keeps last frame's pressed state so that a repaint is requested only when the highlight
		// turns on or off.
		boolean wasPressed = this.wasPressed;
		this.wasPressed = false;
		// menuX, menuY, menuWidth and menuHeight come from paintBox, so taps only hit after the
		// button has been painted once.
		if (game.screenManager.isPointerReleased() && !game.gameState.isDragging()
				&& game.gameState.dragAbsY < 75) 
			if (game.screenManager.getPointerX() - this.menuX <= this.menuWidth 
					&& game.screenManager.getPointerX() - this.menuX >= 0
					&& game.screenManager.getPointerY() - this.menuY  <= this.menuHeight 
					&& game.screenManager.getPointerY() - this.menuY >= 0) 
			{
				//focus first
				game.setSelectedIndex(focusId);

				game.onSelectionPre();
				// A tap focuses the button, calls onSelectionPre and reports the activation,
				// leaving the pressed highlight cleared.
				return true;
			}

		if (focusId == game.getSelectedIndex()
				&& this.active)
			if (game.isFirePressed() || game.isSelectPressed()) 
			{
				// Fire or select on the focused active button also activates it, without calling
				// onSelectionPre.
				return true;
			} 

		//drag
		if (game.screenManager.isPointerDown() && !game.gameState.isDragging() && game.gameState.dragAbsY < 75)
		{
			// Holding the pointer inside the button focuses it and sets the pressed highlight, but
			// does not activate it; activation waits for the release.
			if (game.screenManager.getPointerX() - this.menuX <= this.menuWidth 
					&& game.screenManager.getPointerX() - this.menuX >= 0
					&& game.screenManager.getPointerY() - this.menuY  <= this.menuHeight 
					&& game.screenManager.getPointerY() - this.menuY >= 0) 
			{
				game.setSelectedIndex(focusId);
				game.onSelectionPre();
				this.wasPressed = true;	
			} else 
				this.wasPressed = false;
		} else 
			this.wasPressed = false;
		if (wasPressed != this.wasPressed) game.needsRepaint = true;
		return false;
	}

	private boolean handleScroll()
	{
		// While scrolling is blocked the item neither steps nor updates timers or arrow ids.
		if (InputGuard.isScrollBlocked()) return false;
		changed = false;
		boolean result = false;
		int rightArrowIdPrev = 0;
		int leftArrowIdPrev = 0;
		// In banner mode the WORLD_ART arrow ids are replaced by STATENS_ART1 and the ids are
		// recorded, so that a change during this call can request a repaint at the end.
		if (!initialized)
		{
			if (this.rightArrowId == game.resources.WORLD_ART1) this.rightArrowId = game.resources.STATENS_ART1;
			if (this.leftArrowId == game.resources.WORLD_ART0) this.leftArrowId = game.resources.STATENS_ART1;
			leftArrowIdPrev = leftArrowId;
			rightArrowIdPrev = rightArrowId;
		}
		// Only a focused or centred enabled item takes steps; an unfocused item only cancels a
		// running pressTimer below.
		if ((focused || centered) && enabled)
		{
			leftPressed =
					rightPressed = false;
			// The "left" flags mark the region right of the text and step the selection forward,
			// matching the swapped limit names. For centred items the split is screen centre plus
			// or minus wideWidth/4: at 240 wide with wideWidth 200 the forward region is x >= 170
			// and the back region x < 70.
			final boolean centeredLeftPressed = 
					(game.screenManager.isPointerReleased() || game.screenManager.isPointerDown())
					&& !game.gameState.isDragging() && game.gameState.dragAbsY < 75
					&&  
					((centered && 
							game.screenManager.getX() >= (game.screenWidth >> 1) + (game.wideWidth >> 2)
							||
							(!centered && game.gameState.isPointerMode() && game.screenManager.getPointerX() >= leftLimit)
							))
							&& game.screenManager.getPointerY() <= clickY + clickHeight
							&& game.screenManager.getPointerY() >= clickY;

						final boolean centeredRightPressed = (game.screenManager.isPointerReleased() || game.screenManager.isPointerDown())
								&& !game.gameState.isDragging() && game.gameState.dragAbsY < 75
								&& (
										(centered && game.screenManager.getX() < (game.screenWidth >> 1) - (game.wideWidth >> 2))
										|| 
										(
												!centered && game.gameState.isPointerMode() && game.screenManager.getPointerX() <= rightLimit 
												))
												&& game.screenManager.getPointerY() <= clickY + clickHeight
												&& game.screenManager.getPointerY() >= clickY;

			//auto-repeat while the pointer is held down
			if (holdTime > 800
					&& !centered) {
				if (holdCounter > 300)
				{
					holdCounter = 0;
					leftPressed = game.screenManager.isPointerDown() && centeredLeftPressed;
					rightPressed = game.screenManager.isPointerDown() && centeredRightPressed;

					repeatLeft = leftPressed;
					repeatRight = rightPressed;
				} else 
					holdCounter += GameScreen.frameDelta;
			} else {
				// Before the repeat delay only a release counts as a press, while the repeat flags
				// follow whether the pointer is held inside a region.
				holdCounter = 0;
				leftPressed = game.screenManager.isPointerReleased() && centeredLeftPressed;
				rightPressed = game.screenManager.isPointerReleased() && centeredRightPressed;
				repeatLeft = centeredLeftPressed
						&& game.screenManager.isPointerDown();	
				repeatRight = centeredRightPressed
						&& game.screenManager.isPointerDown();	
			}

			if (this.repeatLeft || this.repeatRight)
				holdTime += GameScreen.frameDelta;
			// Lifting the pointer or moving it off both regions clears both counters, so the next
			// hold waits the full 800 ms again.
			if (!this.repeatLeft && !this.repeatRight)
			{
				holdCounter = 0;
				holdTime = 0;
			}

			// Pressing one side restores the opposite arrow's normal id; a release anywhere
			// restores both.
			if (rightPressed) {
				leftArrowId 
				= game.resources.STATENS_ART1;
			} else if (leftPressed) {
				rightArrowId = game.resources.STATENS_ART1;
			} else if (game.screenManager.isPointerReleased())
				rightArrowId = leftArrowId = game.resources.STATENS_ART1;

			// Steps wrap around the list. Example with 3 items: forward from index 2 goes to 0,
			// and back from index 0 goes to 2.
			if (game.isRightKeyPressed()
					|| leftPressed)
			{
				selectedIndex ++;
				//loop

				if (selectedIndex >= items.size())  selectedIndex = 0;
				changed = true;
				// Keeps the pressed arrow frame showing for 300 ms; paintButton compares
				// toggleImageId with the arrow ids to find the pressed side.
				pressTimer = 300;
				((GameCanvas) game).resetAnimation(this.toggleImageId , 0);
				result = true;
			} else if (game.isLeftKeyPressed() || rightPressed) {
				selectedIndex --; 

				if (selectedIndex < 0) 
					selectedIndex 
					= items.size() - 1;
				this.pressTimer = 300;
				((GameCanvas) game).resetAnimation(this.toggleImageId, 
						0);
				changed = true;
				result = true;
			}  
			// While repeatTimer runs, it counts down instead of pressTimer, and a left or right
			// key press ends it at once; the disabled arrow animations restart when it ends.
			if (repeatTimer > 0)
			{
				repeatTimer -= GameScreen.frameDelta;

				if (game.isRightKeyPressed() || game.isLeftKeyPressed())
					repeatTimer = 0;

				if (repeatTimer <= 0) {
					((GameCanvas) game).resetAnimation(this.leftArrowDisabledId, 
							0);
					((GameCanvas) game).resetAnimation(this.rightArrowDisabledId, 
							0);
				}

			} else {
				// timerPrev makes the disabled arrow animations restart only on the frame where
				// pressTimer crosses from positive to zero or below.
				int timerPrev = pressTimer;
				pressTimer -= GameScreen.frameDelta;
				if (pressTimer <= 0 
						&& timerPrev > 0)
				{
					((GameCanvas) game).resetAnimation(this.leftArrowDisabledId , 
							0);
					((GameCanvas) game).resetAnimation(this.rightArrowDisabledId , 
							0);
				}

			}

		}
		else if (pressTimer > 0)
		{
			((GameCanvas) game).resetAnimation(this.leftArrowDisabledId, 0);
			((GameCanvas) game).resetAnimation(this.rightArrowDisabledId, 0);
			// An item that loses focus while its press animation runs drops it at once.
			pressTimer = 0;
		}

		// Pressed-arrow highlighting works regardless of focus: holding the pointer in the row
		// marks the touched side with ARROW_PRESSED and moves focus to this item.
		if (game.screenManager.isPointerDown() 
				&& !game.screenManager.isPointerReleased())
		{
			if (game.gameState.dragAbsY < 75
					&& !game.gameState.isDragging())
			{

				if (clickHeight >= 0 && clickY >= 0)
				{
					if (game.screenManager.getPointerY() <= clickY + clickHeight 
							&& game.screenManager.getPointerY() - clickY >= 0)
					{
						if ((centered && game.screenManager.getX() <= (game.screenWidth >> 1) - (game.wideWidth >> 2))
								|| (!centered && game.screenManager.getPointerX() <= rightLimit)
								) {
							leftArrowId = game.resources.ARROW_PRESSED;
							rightArrowId = game.resources.STATENS_ART1;
						} else if ((centered && game.screenManager.getX() >= (game.screenWidth >> 1) + (game.wideWidth >> 2))
								|| (!centered && game.screenManager.getPointerX() >= leftLimit)
								) {
							rightArrowId = game.resources.ARROW_PRESSED;
							leftArrowId = game.resources.STATENS_ART1;
						}

						game.setSelectedIndex(focusId);
						focused = true;
					} else {
						rightArrowId = game.resources.STATENS_ART1;
						leftArrowId = game.resources.STATENS_ART1;
					}
				} else {
					if (game.screenManager.getPointerY() <= posY + ((GameCanvas) game).getFontHeight() 
							&& game.screenManager.getPointerY() - posY >= 0)
					{
						game.setSelectedIndex(focusId);
						focused = true;
					}
				}
			} else 
				rightArrowId = leftArrowId = game.resources.STATENS_ART1;
		}

		// leftArrowIdPrev and rightArrowIdPrev are only recorded in banner mode, so this repaint
		// request only applies there.
		if (!this.initialized)
			if (leftArrowIdPrev != this.leftArrowId || rightArrowIdPrev != this.rightArrowId)
				game.needsRepaint = true;

		return result;
	}

	public void toggle () 
	{
		// Unlike handleToggle, this flip does not restart the frame animation or request a
		// repaint.
		toggled = !toggled;

		if (toggled) {
			toggleImageId = game.resources.STATENS_ART2;
		} else {
			toggleImageId = game.resources.STATENS_ART3;
		}
	}

	private boolean handleToggle () 
	{
		// This local shadows the focused field, so the toggle decides focus directly from game's
		// selected index.
		boolean focused = (focusId == game.getSelectedIndex());
		if (enabled
				&
				focused
				&&
				(game.isFirePressed() || game.isSelectPressed())) 
		{
			// Fire or select flips the switch, picks the matching frame and restarts its animation
			// from 0.
			toggled = !toggled;

			if (toggled) {
				toggleImageId = game.resources.STATENS_ART2;
			} else {
				toggleImageId = game.resources.STATENS_ART3;
			}
			((GameCanvas) game).resetAnimation(toggleImageId, 0);
			return true;
		}
		if (game.screenManager.isPointerReleased() && game.gameState.isPointerMode() && !game.gameState.isDragging() && game.gameState.dragAbsY < 75)
		{
			// Only the vertical tap row is checked; a tap anywhere across the screen width inside
			// clickY..clickY+clickHeight flips the switch.
			if (game.screenManager.getPointerY() <= clickY + clickHeight
					&& game.screenManager.getPointerY() >= clickY)
			{
				game.setSelectedIndex(focusId);
				game.onSelectionPre();

				toggled = !toggled;
				if (toggled) {
					toggleImageId = game.resources.STATENS_ART2;
				} else {
					toggleImageId = game.resources.STATENS_ART3;
				}
				((GameCanvas) game).resetAnimation(this.toggleImageId, 
						0);
				game.needsRepaint = true;
				return true;
			} 
		} else if (game.screenManager.isPointerDown() && game.gameState.isPointerMode() && !game.gameState.isDragging() && game.gameState.dragAbsY < 75)
			if (game.screenManager.getPointerY() <= clickY + clickHeight
					&& game.screenManager.getPointerY() >= clickY)
			{
				// Pointer down only moves focus here, with a repaint if focus changes; the flip
				// waits for the release.
				if (game.getSelectedIndex() != focusId)
					game.needsRepaint = true;
				game.setSelectedIndex(focusId);
				game.onSelectionPre();
				return false;
			} 

		return false;
	}

	private void paintText (Graphics g) 
	{
		int x = posX;
		int y = posY;

		final boolean focused = focusId == game.getSelectedIndex();

		// Disabled fields draw in sharedImageA instead of the banner font that handleText measures
		// with.
		if (enabled) 
		{
			((GameCanvas) game).setFont (game.resources.bannerSprites);
		} else ((GameCanvas) game).setFont(game.resources.sharedImageA);

		final int borderThickness = 4;
		//top padding
		height = ((GameCanvas) game).getFontHeight()  + borderThickness;
		y = y + (((GameCanvas) game).getFontHeight() >> 2); 

		// Box colour depends on enabled, focus and active state; disabled fields use the darker
		// pair.
		int cl = 0xFFFFFF;
		{
			if (enabled)
				if (focused && active)
					cl = 0x7ED1FA;
				else cl = 0xFFFFFF;
			else {
				if (focused && active) cl =
						0x484850;
				else cl = 0x28282F;
			}
		}

		// Unboxed fields set a clip to the field rectangle, so scrolled text is cut at its edges;
		// the clip is reset after drawing.
		if (boxed) {
			game.gameState
			.drawBox(g, x, y, width, height, cl);
		} else {
			((GameCanvas) game).setClip(g, x, y, width, height);
			g.setColor(cl);
			g.fillRect(x, y, width, height);
		}

		//centered text
		if (text != null) 
		{
			// Once the input dialog for this item finishes, the text is reformatted by input mode,
			// trimmed, and scrolled back to its start, and the editing flags are cleared so this
			// runs once per edit.
			if (game.textInputDone && editing && game.textInput.ownerId == focusId)
			{
				scrollOffset = 0;
				if (inputMode == 2
						|| inputMode == 3
						)
					text = game.formatName(text);
				else 
				{
					text = game.formatText(text, false, true, false);
				}

				text = text.trim();
				game.textInputDone = false;
				editing = false;
			}

			// GameScreen.logBuffer is a shared static buffer, emptied and refilled on every paint.
			final StringBuffer logBuffer = GameScreen.logBuffer;
			logBuffer.setLength(0);
			logBuffer.append(text);

			if (passwordMask && text.length() > 0)
			{
				logBuffer.setLength(0);
				// Writes one asterisk per character of the text. Example: "abc" becomes "***".
				for (int i = 0; i < text.length() - 1; i++) logBuffer.append("*");
				logBuffer.append("*");
			}

			game.drawTextBox (g, x + scrollOffset, y + 2, width, height, 
					logBuffer.toString(), 
					0, false);

			((GameCanvas) game).setFont(game.resources.sharedImageA);
		}

		((GameCanvas) game).resetClip (g);
	}

	private void paintBox (Graphics g)  
	{
		Sprite bodyR = arrowImages[18];

		Sprite right = game.resources.panelRightSprite;
		Sprite left = game.resources.panelLeftSprite;
		Sprite top = game.resources.panelTopSprite;
		Sprite body = game.resources.panelCornerSprite;
		Sprite border = game.resources.panelBottomSprite;
		Sprite backdrop = game.resources.panelFillSprite;

		// This initial y is never read; y is not used later in this method.
		int y = right.height >> 1;

		final int hw = ((GameCanvas) game).getFontHeight() >> 1;
		final int h = left.width;

		final boolean focused = focusId == game.getSelectedIndex();

		((GameCanvas) game).setFont(normalSkin);

		final int textWidth = ((GameCanvas) game).stringWidth(label);

		((GameCanvas) game).setFont(normalSkin);

		// Panel width is four border widths plus the wider of the label and the panel sprite.
		// Example: border 8, label 100, sprite 60 gives w = 132.
		final int w = (left.width << 2) + Math.max(((GameCanvas) game).stringWidth(label), right.width);

		// The panel starts two border widths left of posX and is centred vertically on the text
		// row, plus 1 px.
		int upperLeftX = posX - (left.width << 1);
		int upperLeftY;

		if (compact) upperLeftY = posY - ((right.height - ((GameCanvas) game).getFontHeight()) >> 1) + 1;
		else upperLeftY = posY - ((right.height - ((GameCanvas) game).getFontHeight()) >> 1) + 1;

		upperLeftX = posX - (left.width << 1);
		// With exactHitArea the tap area matches the panel height; otherwise it is twice as tall
		// and centred on the panel.
		if (game.exactHitArea) {
			menuY = upperLeftY;
			menuHeight = right.height;
		} else {
			menuY = upperLeftY - (right.height >> 1);
			menuHeight = right.height << 1;
		}
		// The hit area adds two border widths on each side of the panel. Example: border 8 and w
		// 132 give menuX = posX-32 and menuWidth 164.
		menuX = upperLeftX - (left.width << 1);
		menuWidth = w + (left.width << 2);

		// Focused enabled buttons use the border, corner and fill sprites; all other states use
		// the left, right and top sprites.
		if (active)
			if (focused && enabled)
			{	
				PanelPainter.drawPanel(g, border, body, backdrop,
						upperLeftX, upperLeftY, 
						w,
						//-1 tile offsets border & bg by 1px
						left.width - 1);
			} else {
				//NORMAL
				PanelPainter.drawPanel(g, left, right, top,
						upperLeftX, upperLeftY, 
						w,
						//-1 tile offsets border & bg by 1px
						left.width - 1);
			}
		else 
		{

			PanelPainter.drawPanel (g, left, right, top,
					upperLeftX,
					upperLeftY, w,
					left.width - 1);
		}

		((GameCanvas) game).drawString (g, label, 
				posX + ((w - (left.width << 2)) >> 1), posY,
				Graphics.HCENTER);

		// Disabled or inactive buttons get a shade inset 3 px on each side over the panel.
		if (!enabled || !active) {
			g.setColor(0x000);
			//inactive layer
			((GameCanvas) game).fillShade(g, upperLeftX + 3, upperLeftY + 3, w - 6, 
					right.height - 6,
					100);
		}
		((GameCanvas) game).setFont(game.resources.sharedImageA);
	}

	private void paintToggle (Graphics g)  
	{
		// Captions use sharedImageB only when the switch is focused, enabled and active.
		final boolean focused = focusId == game.getSelectedIndex();

		if (focused
				&& enabled && active) {
			((GameCanvas) game).setFont(game.resources.sharedImageB);
		} else ((GameCanvas) game).setFont(game.resources.sharedImageA);

		// In wide mode the label and caption positions are recomputed each paint with the same
		// formulas used by the constructor.
		if (game.wideMode)
		{
			labelX = ((game.screenWidth - game.toggleWidth) >> 1) - gap - labelWidth;
			leftButtonX = (game.screenWidth >> 1) - (game.toggleWidth >> 2);
			rightButtonX = (game.screenWidth >> 1) + (game.toggleWidth >> 2);
		}

		if (label.length() > 0) 
		{
			final int itemY = ((GameCanvas) game).getFontHeight() + 16;
		}
		if (game.needsRepaint)
		{
			// Centres the font in the switch height, then lifts it 3 px; the label and caption
			// share this baseline.
			buttonY = posY + ((game.toggleHeight - ((GameCanvas) game).getFontHeight()) >> 1) - 3;
			((GameCanvas) game).drawString(g, label, labelX, buttonY, Graphics.LEFT);

			((GameCanvas) game).drawFrame (g, arrowImages, 
					toggleImageId
					, 
					game.screenWidth >> 1, posY + 0, 0);

			((GameCanvas) game).setFont(
					(toggled) ?
							game.resources.sharedImageA
							:game.resources.battleSpritesA);

			// Only one caption is drawn: text 159 at the left position when on, or text 160 at the
			// right position when off, each in its own font.
			if (toggled) ((GameCanvas) game).drawString (g, game.textTable.get(159), 
					leftButtonX,
					buttonY + 0, 
					Graphics.HCENTER);
			else 
				((GameCanvas) game).drawString(g, game.textTable.get(160), rightButtonX, 
						buttonY + 0, 
						Graphics.HCENTER);
		}
	}

	public void updateLayout()
	{
		// Only CHOICE and TOGGLE items have a layout to recompute; text fields and spacers keep
		// theirs.
		switch (type)
		{
		case CHOICE:
			updateBounds();
			break;
		case TEXT_FIELD:
			break;
		case SPACER:
			break;
		case TOGGLE:
			updateLabelPosition();
			break;
		}
	}

	private void updateLabelPosition()
	{
		labelX = ((game.screenWidth - game.toggleWidth) >> 1) - gap - labelWidth;
		leftButtonX = (game.screenWidth >> 1) - (game.toggleWidth >> 2);
		rightButtonX = (game.screenWidth >> 1) + (game.toggleWidth >> 2);
	}

	private void updateBounds()
	{
		this.rightLimit = (game.screenWidth - ((wideMode) ? game.wideWidth : game.narrowWidth) >> 1) - 1;
		this.leftLimit = (game.screenWidth + ((wideMode) ? game.wideWidth : game.narrowWidth) >> 1) + 1;
	}

	/**
	 * ownerId ties the dialog result to this item, so handleText and paintText pick it up only for
	 * the matching focusId.
	 */
	public void openTextInput () {
		int mode = inputMode;
		// Password fields open with mode 65536 in place of inputMode.
		if (passwordMask) mode = 65536;

		game.textInput.ownerId = focusId;
		game.textInputActive = true;
		editing = true;

		// The dialog opens prefilled with the current text and limited to maxLength.
		game.textInput.open("", 0, text,
				maxLength, mode
				);

	}

	public Object getSelectedItem ()
	{
		return items.elementAt (selectedIndex);
	}

	public int getWidth ()
	{
		if (this.type == CHOICE) {
			// Two arrow widths plus the text area, the same span paintButton draws. Example: arrow
			// 10, maxTextWidth 80, padding 12 gives 112.
			return 2 * game.resources.imageSprites[5].width + maxTextWidth + padding;
		} else if (this.type == TEXT_FIELD) {
			return width;
		} else if(type == SPACER) 
		{
			// For spacers this call also leaves the chosen font set on game, and the result
			// excludes the border widths that paintBox adds.
			if (compact)
				((GameCanvas) game).setFont(game.resources.sharedImageA);
			else 
				((GameCanvas) game).setFont(game.resources.fieldSpritesA);

			return 
					Math.max(((GameCanvas) game).stringWidth(label),
							game.resources.panelRightSprite.width);
		}
		// TOGGLE width is the label's width in whatever font is currently set.
		return (((GameCanvas) game).stringWidth (label));
	}

	public int getSelectedValue ()
	{
		return values[selectedIndex];
	}

	public int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public void setSelectedIndex (int index)
	{
		// Requests are ignored while selection is blocked or when the index is outside the list.
		if (InputGuard.isSelectionBlocked()) return;
		if (index >= 0 && index < items.size()) this.selectedIndex = index;
	}

	public void selectItem (String text)
	{
		if (InputGuard.isSelectionBlocked()) return;
		if (items != null) {

			final int size = items.size();
			for (int i = 0; i < size; i ++) 
			{
				// Selects the first item whose string equals the text; no match leaves the
				// selection as it was.
				if (items.elementAt (i).toString().equals(text))
				{
					selectedIndex = i;
					return;
				}
			}
		}
	}

	public void selectByValue (int value)
	{
		// Selects the first index holding the value; unlike the other selection setters this
		// ignores InputGuard, and no match leaves the selection unchanged.
		for (int i = 0; i < values.length; i ++)
			if (value == values[i])
			{
				selectedIndex = i;
				break;
			}
	}

	public Sprite[] getSkin ()
	{
		return this.normalSkin;
	}

	public void setSkin (Sprite[] skin)
	{
		this.normalSkin = skin;
		// Only CHOICE items remeasure, and maxTextWidth never shrinks, so the width fits the
		// widest font applied so far.
		if (type == CHOICE) {
			((GameCanvas) game).setFont(skin);
			updateMaxWidth();
		}
	}

	public void setValue (int item, int value)
	{
		// Indexes outside the values array are silently ignored.
		if (item < values.length && item >= 0)
			values[item] = value;
	}

	public void setFocusSkin (Sprite[] skin)
	{
		// Remeasures with the focus font so the arrows leave room for the wider of the normal and
		// focus texts.
		focusSkin = skin;
		((GameCanvas) game).setFont(skin);
		updateMaxWidth();
	}


	// ScreenRenderer's name for getSkin.
	public Sprite[] getFont() { return getSkin(); }
}
