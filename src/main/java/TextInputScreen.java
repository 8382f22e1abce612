/*
 * Opens a platform TextBox for text entry and paints the game screen that shows the entered text
 * in its first list item. `show` opens a box only when the owner's inputOpen flag is clear, and
 * then sets it. `commandAction` stores the text on OK and hands the display back to the owner on
 * either command. `paintScreen` then copies a submitted text into the first ChoiceItem through
 * `takeText`, which clears the submitted flag so each result is taken once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class TextInputScreen implements CommandListener {
    private GameScreen owner;
    private String inputText;
    private boolean submitted;
    private Command okCommand;
    private Command cancelCommand;
    private TextBox textBox;
    public int selection = -1;

    public TextInputScreen(GameScreen owner) {
        this.owner = owner;
    }

    /**
     * Returns at once while owner.inputOpen is set, so repeated calls don't stack boxes; any
     * earlier result is cleared before the box appears.
     */
    public void show(String title, int style, String text, int maxSize, int constraints) {
        if (owner.inputOpen) {
            return;
        }
        owner.inputOpen = true;
        textBox = new TextBox(title, text, maxSize, constraints);
        // Button labels come from text ids 161 and 162.
        okCommand = new Command(owner.textTable.getText(161), Command.OK, 1);
        cancelCommand = new Command(owner.textTable.getText(162), Command.CANCEL, 2);
        textBox.setCommandListener(this);
        textBox.addCommand(cancelCommand);
        textBox.addCommand(okCommand);
        inputText = null;
        submitted = false;
        Display.getDisplay(((GameCanvas2) owner).getMIDlet()).setCurrent(textBox);
    }

    /**
     * Cancel leaves inputText null and submitted false, as show set them, so nothing is copied
     * afterwards.
     */
    public void commandAction(Command command, Displayable unused) {
        if (command == okCommand) {
            inputText = textBox.getString();
            submitted = true;
        }
        Display.getDisplay(((GameCanvas2) owner).getMIDlet()).setCurrent(owner);
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Clears the flag first, so the next paint doesn't copy the same text again.
     */
    public String takeText() {
        submitted = false;
        return inputText;
    }

    /**
     * Drawing is skipped while the owner is in a menu, but a submitted text is still copied at the
     * end.
     */
    public void paintScreen(Graphics g) {
        if (!owner.inMenu) {
            // After more than 500 idle ticks, forces a single repaint; delayedRepaintDone keeps it from
            // firing again.
            if (owner.elapsedTime > 500 && !owner.delayedRepaintDone) {
                owner.needsRepaint = true;
                owner.delayedRepaintDone = true;
            }
            if (owner.needsRepaint) {
                owner.layout.drawTitle(g, owner.textTable.getText(613), false);
            }
            ((GameCanvas2) owner).selectFont(owner.resources.mainFont);
            owner.layout.drawBackground(g);
{
            // Item width is three quarters of the list width, for example 150 for a listWidth of
            // 200.
            int itemW = owner.listWidth * 3 / 4;
            int itemH = 18;
            // Each row is a line of text plus the 18-pixel item and 8 pixels of spacing; the
            // content height is maxIndex rows.
            int rowH = ((GameCanvas2) owner).getLineHeight() + itemH + 8;
            owner.listContentHeight = owner.maxIndex * rowH;
            if (owner.needsListRebuild) {
                owner.clampScroll();
            }
            Vector items = owner.gameState.items;
            // gameState.items must hold at least three entries, or elementAt throws.
            ChoiceItem item0 = (ChoiceItem) items.elementAt(0);
            ChoiceItem item1 = (ChoiceItem) items.elementAt(1);
            ChoiceItem item2 = (ChoiceItem) items.elementAt(2);
            // Starts one line below the list top, shifted up by the scroll offset.
            int itemY = owner.listY - owner.scrollOffset + ((GameCanvas2) owner).getLineHeight();
            if (owner.needsRepaint) {
                ((GameCanvas2) owner).drawString(g, owner.textTable.getText(151), (owner.listX + 2), itemY, 4);
            }
            // The click area covers the label line and the item below it, two lines tall.
            item0.clickHeight = ((GameCanvas2) owner).getLineHeight() << 1;
            item0.clickY = itemY;
            itemY += ((GameCanvas2) owner).getLineHeight();
            item0.posX = owner.listX + 2;
            item0.posY = itemY;
            item0.width = itemW;
            item0.height = itemH;
            item0.enabled = true;
            item0.paint(g);
            ((GameCanvas2) owner).selectFont(owner.resources.mainFont);
            ((GameCanvas2) owner).drawFrame(g, owner.listX, owner.listY, owner.listWidth, owner.listHeight);
            itemY += 26 + ((GameCanvas2) owner).getLineHeight();
            // The shift applies after the subtraction, so the item is centred, for example (240 -
            // 80) >> 1 = 80.
            item1.posX = owner.screenWidth - item1.getWidth() >> 1;
            item1.posY = itemY;
            item1.paint(g);
            ((GameCanvas2) owner).selectFont(owner.resources.mainFont);
            ((GameCanvas2) owner).paintOverlay(g);
            owner.drawDecorations(g);
            owner.layout.drawItem(g, item2, false);
}
            if (!owner.inDialog) {
{
                String defaultLabel = owner.textTable.getText(156);
                owner.layout.drawSoftKeys(g, null, defaultLabel);
}
            }
            // Cleared after drawing, so the title and label are redrawn only on frames that
            // request a repaint.
            owner.needsRepaint = false;
        }
        if (isSubmitted()) {
            ((ChoiceItem) owner.gameState.items.elementAt(0)).text = takeText();
        }
    }

    // ChoiceItem's names for these members; ownerId is the field it tags a session with.
    public int ownerId = -1;

    public boolean hasResult() {
        return isSubmitted();
    }

    public String getResult() {
        return takeText();
    }

    public void open(String title, int style, String text, int maxSize, int constraints) {
        show(title, style, text, maxSize, constraints);
    }
}
