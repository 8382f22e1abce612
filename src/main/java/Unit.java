/*
 * Holds one battle unit's state: its type, hit points mirrored in a text label, per-turn status
 * counters, moves, and experience with the tier derived from it, plus float-text timing for heal
 * and damage feedback. Game rules query the counters through predicates such as canAct and isBusy,
 * while drawSprite, drawLabel, drawBadge, drawOverlay and drawFloatText paint it from shared state
 * on the static game screen and its battle view. The static game field must be set before a unit
 * is built with assign true or painted. The one-line members at the end forward to these methods
 * under other names.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {

    /**
     * Replaced on evolution; every capability check reads it.
     */
    UnitType type;
    /**
     * Compared with the player slot's width to tell the player's units apart, and used to index
     * per-level sprite sets and caches.
     */
    short level;
    /**
     * Every setter keeps displayHp and label in step with it.
     */
    private short hp;
    /**
     * Status counters; a status is active while its counter is above zero.
     */
    byte slowTurns;
    byte freezeTurns;
    byte stunTurns;
    byte silenceTurns;
    byte blindTurns;
    boolean highlighted;
    /**
     * Above zero the unit counts as shielded; setShield also switches its frame.
     */
    byte shield;
    /**
     * Actions left; canAct needs it above zero and onTurnStart consumes one.
     */
    byte moves;
    short experience;
    private byte frameIndex;
    private GridPosition position;
    boolean visible;
    int displayHp;
    /**
     * Set when a heal is shown; while set, the out-of-moves marker is not drawn.
     */
    boolean hurt;
    private boolean showingFloat;
    private byte chain;
    private short floatAmount;
    /**
     * Frame numbers chosen by frameIndex; currentFrame returns -1 while this is null.
     */
    int[] frames;
    boolean selected;
    boolean showLabel;
    /**
     * 1 to 3, recomputed from experience by updateTier; higher tiers raise max HP and add a
     * pointer marker.
     */
    private byte tier = 1;
    private StringBuffer label;
    /**
     * Transformed sprite for flagged positions, fetched once and then reused.
     */
    private Sprite cachedSprite = null;
    int damageBadge;
    /**
     * Counts down by GameScreen.frameDelta in each drawFloatText call; the float ends at 0 or
     * below.
     */
    private int floatTimer;
    static GameScreen game;

    /**
     * Delegates with assign true, so the game's resources attach command layers.
     */
    public Unit(short typeId, short level, GridPosition position) {
        this(typeId, level, position, true);
    }

    /**
     * Starts at 10 HP, the tier-1 maximum, with no statuses; starting moves come from the type's
     * bonusLevel. findById's result is used at once, so typeId must name a known type.
     */
    public Unit(short typeId, short level, GridPosition position, boolean assign) {
        this.type = UnitType.findById(typeId);
        this.level = level;
        this.hp = 10;
        this.displayHp = 10;
        setPosition(position);
        this.slowTurns = 0;
        this.freezeTurns = 0;
        this.stunTurns = 0;
        this.silenceTurns = 0;
        this.blindTurns = 0;
        this.highlighted = false;
        this.shield = 0;
        this.moves = this.type.bonusLevel;
        this.experience = 0;
        this.frameIndex = 0;
        this.visible = true;
        this.chain = 0;
        this.showLabel = true;
        this.label = new StringBuffer();
        this.label.append(this.hp);
        if (assign) {
            game.resources.assignCommandLayers(this);
        }
    }

    /**
     * Copies game state with a fresh position copy and a rebuilt label; frames, selection, float
     * state, cached sprite and command layers are not copied, displayHp stays 0 and tier stays 1.
     */
    public Unit(Unit source) {
        this.type = source.type;
        this.level = source.level;
        this.hp = source.hp;
        setPosition(source.position.copy());
        this.slowTurns = source.slowTurns;
        this.freezeTurns = source.freezeTurns;
        this.stunTurns = source.stunTurns;
        this.silenceTurns = source.silenceTurns;
        this.blindTurns = source.blindTurns;
        this.highlighted = source.highlighted;
        this.shield = source.shield;
        this.moves = source.moves;
        this.experience = source.experience;
        this.frameIndex = source.frameIndex;
        this.visible = source.visible;
        this.chain = source.chain;
        this.showLabel = source.showLabel;
        this.label = new StringBuffer();
        this.label.append(this.hp);
    }

    /**
     * Returns -1 when no frame can be drawn; with animations off it always gives the first frame.
     */
    public int currentFrame() {
        if (this.frames == null || this.frameIndex >= this.frames.length || this.frameIndex < 0) {
            return -1;
        }
        if (!game.animationsEnabled) {
            return this.frames[0];
        }
        return this.frames[this.frameIndex];
    }

    public short getHp() {
        return this.hp;
    }

    /**
     * Sets HP without the max-HP cap that addHp applies.
     */
    public void setHp(short value) {
        this.hp = value;
        this.displayHp = value;
        this.label.setLength(0);
        this.label.append(value);
    }

    public byte getShield() {
        return this.shield;
    }

    /**
     * A positive amount also switches to frame index 3; zero leaves the frame as is.
     */
    public void setShield(byte amount) {
        this.shield = amount;
        if (amount > 0) {
            setFrameIndex((byte) 3);
        }
    }

    public byte getFrameIndex() {
        return this.frameIndex;
    }

    public void setFrameIndex(byte index) {
        this.frameIndex = index;
        updateFrame();
    }

    /**
     * Loads the current frame into canvas slot 0 only when a valid frame exists.
     */
    public void updateFrame() {
        if (currentFrame() >= 0) {
            ((GameCanvas2) game).loadFrame(currentFrame(), 0);
        }
    }

    /**
     * Consumes a move if any remain, refreshes the view, and for the player's own units recounts
     * the badge from countAirThreats.
     */
    public void onTurnStart() {
        if (this.moves > 0) {
            this.moves--;
        }
        game.battleView.refresh();
        if (this.level == game.battleView.logic.findSlot(game.playerId).width) {
            this.damageBadge = game.battleView.logic.countAirThreats(this);
        }
    }

    public void addMove() {
        this.moves++;
    }

    /**
     * Heals repairTime × factor, capped at max HP; repairTime 2 and factor 3 heal up to 6. When
     * anything was healed and effects are not suppressed, the amount is added to any float already
     * showing, the effect plays and the float timer restarts.
     */
    public short healByFactor(short factor) {
        short healed = addHp((short) (this.type.repairTime * factor));
        if (healed > 0 && !game.battleView.suppressEffects) {
            this.hurt = true;
            showFloat((short) (healed + this.floatAmount));
            game.battleView.playHealEffect();
            this.floatTimer = game.battleView.floatDuration;
        }
        return healed;
    }

    /**
     * Returns the HP actually gained after the cap; a negative amount lowers HP with no lower
     * bound. Example: hp 9, max 10, amount 3 leaves hp 10 and returns 1.
     */
    public short addHp(short amount) {
        short oldHp = this.hp;
        this.hp = (short) (this.hp + amount);
        if (this.hp > getMaxHp()) {
            this.hp = getMaxHp();
        }
        this.displayHp = this.hp;
        short added = (short) (this.hp - oldHp);
        this.label.setLength(0);
        this.label.append(this.hp);
        return added;
    }

    /**
     * Damage that would take HP to 0 or below leaves it at 1.
     */
    public void takeDamage(byte amount) {
        this.hp = (short) (this.hp - amount);
        if (this.hp <= 0) {
            this.hp = 1;
        }
        this.displayHp = this.hp;
        this.label.setLength(0);
        this.label.append(this.hp);
    }

    /**
     * Needs at least one move and neither slow nor stun.
     */
    public boolean canAct() {
        if (isBusy() || isSlowed() || this.moves <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Slowed or stunned units count as busy; drawSprite shows the HUD marker for them.
     */
    public boolean isBusy() {
        Object ignored = null;
        if (GameCanvas.checkHash17()) {
            return false;
        }
        if (isSlowed() || isStunned()) {
            return true;
        }
        return false;
    }

    public boolean isSlowed() {
        if (this.slowTurns > 0) {
            return true;
        }
        return false;
    }

    public boolean isStunned() {
        if (this.stunTurns > 0) {
            return true;
        }
        return false;
    }

    public boolean isFrozen() {
        if (this.freezeTurns > 0) {
            return true;
        }
        return false;
    }

    public boolean isBlinded() {
        if (this.blindTurns > 0) {
            return true;
        }
        return false;
    }

    public boolean isSilenced() {
        Object ignored = null;
        if (GameCanvas.checkHash9()) {
            return false;
        }
        if (this.silenceTurns > 0) {
            return true;
        }
        return false;
    }

    public boolean isShielded() {
        if (this.shield > 0) {
            return true;
        }
        return false;
    }

    public boolean isDestroyed() {
        if (this.hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Only flying types with no current shield qualify.
     */
    public boolean canTakeShield() {
        if (this.type.flying && this.shield == 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs both a positive moveType and targetType and no blind already running.
     */
    public boolean canBeBlinded() {
        if (this.type.moveType > 0 && this.type.targetType > 0 && this.blindTurns == 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs both positive armor and ammo and no silence already running.
     */
    public boolean canBeSilenced() {
        if (this.type.armor > 0 && this.type.ammo > 0 && this.silenceTurns == 0) {
            return true;
        }
        return false;
    }

    public boolean hasAbilityE() {
        if (this.type.attackRange > 0) {
            return true;
        }
        return false;
    }

    public boolean hasSpecial() {
        if (this.type.group != -1) {
            return true;
        }
        return false;
    }

    public short getExperience() {
        Object ignored = null;
        if (GameCanvas.checkHash9()) {
            return 0;
        }
        return this.experience;
    }

    public void setExperience(short value) {
        this.experience = value;
        updateTier();
    }

    /**
     * Swaps to the type named by the current type's requirement, pushes the old frames onto the
     * resource layer stack, reassigns command layers, sets newLevel and clears moves. In game mode
     * 1, unless stats are locked, it counts a player or enemy evolution judged by the level before
     * the change.
     */
    public void evolveTo(short newLevel) {
        if (game.gameMode == 1 && !game.battleView.statsLocked) {
            if (this.level == game.battleView.logic.findSlot(MapScreen.app.playerId).width) {
                game.battleView.playerEvolutions++;
            } else {
                game.battleView.enemyEvolutions++;
            }
        }
        UnitType evolved = UnitType.findById(this.type.requirement);
        game.resources.layerStack.addElement(this.frames);
        this.type = evolved;
        game.resources.assignCommandLayers(this);
        this.level = newLevel;
        this.moves = 0;
    }

    public boolean hasXp() {
        if (this.type.foodCost > 0) {
            return true;
        }
        return false;
    }

    public byte getTier() {
        return this.tier;
    }

    /**
     * Experience is gained only below tier 3 and only when amount is at least the source's HP; the
     * gain is source HP × source buildTime / 10 in integer math, so HP 8 and buildTime 15 give 12.
     * Tier is recomputed even when nothing is gained.
     */
    public void gainXpFrom(short amount, Unit source) {
        if (getTier() < 3 && amount >= source.getHp()) {
            int gain = (source.getHp() * source.type.buildTime) / 10;
            this.experience += gain;
        }
        updateTier();
    }

    /**
     * Three type ids take their threshold from another entry of MapData.unitTypes; all others use
     * their own buildTime. Above twice the threshold gives tier 3, above it tier 2, else tier 1:
     * with threshold 20, experience 41 gives 3, 40 gives 2, 20 gives 1. A zero threshold keeps
     * tier 1.
     */
    private void updateTier() {
        short buildTime;
        if (this.type.typeId == MapData.unitTypes[18].typeId) {
            buildTime = MapData.unitTypes[0].buildTime;
        } else if (this.type.typeId == MapData.unitTypes[2].typeId) {
            buildTime = MapData.unitTypes[8].buildTime;
        } else if (this.type.typeId == MapData.unitTypes[10].typeId) {
            buildTime = MapData.unitTypes[16].buildTime;
        } else {
            buildTime = this.type.buildTime;
        }
        if (this.experience > 0 && buildTime > 0) {
            if (this.experience > buildTime << 1) {
                this.tier = 3;
                return;
            } else if (this.experience > buildTime) {
                this.tier = 2;
                return;
            }
        }
        this.tier = 1;
    }

    /**
     * Zero-based tier; any unexpected tier maps to 0.
     */
    public short getRankIndex() {
        switch (getTier()) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 10 at tier 1, 11 at tier 2, 12 at tier 3.
     */
    public short getMaxHp() {
        int max = 10;
        switch (getTier()) {
            case 2:
                max = 11;
                break;
            case 3:
                max = 12;
                break;
        }
        return (short) max;
    }

    /**
     * Draws the body: on flagged positions one transformed sprite shared per type and level
     * through a cache vector, elsewhere the current frame, drawn with mode 2 at the cell's right
     * edge when selected and animated. Unless the overlay is hidden it then adds a HUD marker for
     * busy units, or for units out of moves that are neither shielded nor hurt.
     */
    public void drawSprite(Graphics graphics, int cellX, int cellWidth, int cellY, int cellHeight, int x, int y) {
        if (game != null && this.visible) {
            if (getPosition().flagged) {
                if (this.cachedSprite == null) {
                    game.spriteKey = new Integer(this.type.typeId);
                    // Cache holds each transformed sprite followed by its type id key
                    Vector vector = game.battleView.typeLists[this.level];
                    // Integer compares by value, so every unit of the same type finds the entry
                    // the first one stored.
                    if (!vector.contains(game.spriteKey)) {
                        this.cachedSprite = game.battleView.getSprite(this.type.typeId, this.level).createTransformed(160);
                        vector.addElement(this.cachedSprite);
                        vector.addElement(game.spriteKey);
                    } else {
                        this.cachedSprite = (Sprite) vector.elementAt(vector.indexOf(game.spriteKey) - 1);
                    }
                }
                this.cachedSprite.paint(graphics, x + 4, y + 4, 0);
            } else {
                Sprite[] sprites = game.battleView.getSpriteSet(this.level);
                int frame = currentFrame();
                if (game.animationsEnabled && this.selected) {
                    ((GameCanvas2) game).drawFrame(graphics, sprites, frame, (x + cellWidth) - 4, y + 4, 2);
                } else {
                    ((GameCanvas2) game).drawFrame(graphics, sprites, frame, x + 4, y + 4, 0);
                }
            }
            if (game.battleView.hideOverlay) {
                return;
            }
            if (isBusy()) {
                // When this unit's tile is the selected one in selection state 0, the selected
                // marker replaces the normal one.
                if (game.battleView.selectedTile != null && game.battleView.selectedTile.x == this.position.x && game.battleView.selectedTile.y == this.position.y && game.battleView.selectionState == 0) {
                    // Half the size difference centres the selected marker over the normal one.
                    int offsetX = (game.battleView.getHudSprite().width - game.battleView.getSelectedHudSprite().width) >> 1;
                    int offsetY = (game.battleView.getHudSprite().height - game.battleView.getSelectedHudSprite().height) >> 1;
                    game.battleView.getSelectedHudSprite().paint(graphics, x + offsetX, y + offsetY, 0);
                    return;
                }
                game.battleView.getHudSprite().paint(graphics, x, y, 0);
            } else if (this.moves <= 0 && !isShielded() && !this.hurt) {
                if (game.battleView.selectedTile != null && game.battleView.selectedTile.x == this.position.x && game.battleView.selectedTile.y == this.position.y && game.battleView.selectionState == 0) {
                    int offsetX = (game.battleView.getHudSprite().width - game.battleView.getSelectedHudSprite().width) >> 1;
                    int offsetY = (game.battleView.getHudSprite().height - game.battleView.getSelectedHudSprite().height) >> 1;
                    game.battleView.getSelectedHudSprite().paint(graphics, x + offsetX, y + offsetY, 0);
                } else {
                    game.battleView.getHudSprite().paint(graphics, x, y, 0);
                }
            }
        }
    }

    /**
     * Animates the heal or damage number. A positive amount gets a '+' and the heal colour, a
     * negative one the damage colour, zero the heal colour with no sign; the colour returns to
     * default afterwards.
     */
    public void drawFloatText(Graphics graphics, int height, int width, int x, int y) {
        if (this.visible && this.showingFloat) {
            // Suppressed actions end the float immediately.
            if (game.battleView.suppressActions) {
                this.floatTimer = 0;
            }
            if (this.floatTimer <= 0) {
                setFloating(false);
                // During resolution hurt stays set, keeping the out-of-moves marker hidden.
                if (!game.battleView.logic.resolving) {
                    this.hurt = false;
                    return;
                }
                return;
            }
            this.floatTimer -= GameScreen.frameDelta;
            // Text sits three quarters of the way across the cell.
            int textX = x + 4 + ((width * 3) >> 2);
            // Example: a timer of 1000 gives a rise of (1600 - 1000) / 200 = 3 pixels above textY.
            int textY = y + 4;
            GameScreen.logBuffer.setLength(0);
            // Text rises as the timer runs down
            int rise = (1600 - this.floatTimer) / 200;
            ((GameCanvas2) game).setColor(game.battleView.healColor);
            if (this.floatAmount > 0) {
                GameScreen.logBuffer.append('+');
            } else if (this.floatAmount < 0) {
                ((GameCanvas2) game).setColor(game.battleView.damageColor);
            }
            GameScreen.logBuffer.append(this.floatAmount);
            ((GameCanvas2) game).drawText(graphics, GameScreen.logBuffer, textX, textY - rise, 1);
            ((GameCanvas2) game).setColor(game.battleView.defaultColor);
        }
    }

    /**
     * Draws the HP text at mid-height near the left; for flagged or selected units it is
     * right-aligned so it ends 5 px left of x + width.
     */
    public void drawLabel(Graphics graphics, int height, int width, int x, int y) {
        if (game == null || !this.visible) {
            return;
        }
        int labelX = x + 1 + 4;
        int labelY = y + (height >> 1);
        if (game.battleView.hideOverlay) {
            return;
        }
        if (getPosition().flagged || this.selected) {
            labelX = ((labelX + width) - ((GameCanvas2) game).textWidth(this.label)) - 2;
            labelX -= 8;
        }
        if (this.showLabel) {
            ((GameCanvas2) game).drawText(graphics, this.label, labelX, labelY, 16);
        }
    }

    public void drawBadge(Graphics graphics, int height, int width, int x, int y) {
        // Shows a positive damageBadge starting at the cell's middle, lifted above the bottom by
        // the font height plus 6 px, in the badge colour.
        if (this.damageBadge > 0 && game != null && !game.battleView.hideOverlay) {
            ((GameCanvas2) game).setColor(game.battleView.badgeColor);
            int badgeX = x + (width >> 1);
            int badgeY = (y + height - ((GameCanvas2) game).fontHeight()) - 2 - 4;
            ((GameCanvas2) game).drawNumber(graphics, this.damageBadge, 0, badgeX, badgeY, 1);
            ((GameCanvas2) game).setColor(game.battleView.defaultColor);
        }
    }

    /**
     * Adds markers over the sprite: a double pointer at tier 3, a single one at tier 2, a
     * highlight frame, and one shared status frame when silence, blind or freeze is active.
     */
    public void drawOverlay(Graphics graphics, int x, int y) {
        if (this.visible && game != null) {
            if (this.tier > 2) {
                game.battleView.paintPointerDouble(graphics, x + 4, y + 4);
            } else if (this.tier > 1) {
                game.battleView.paintPointer(graphics, x + 4, y + 4);
            }
            if (this.highlighted) {
                ((GameCanvas2) game).drawFrame(graphics, game.battleView.mapSprites, game.resources.mapSlot, x + 4, y + 4, 0);
            }
            if (isSilenced() || isBlinded() || isFrozen()) {
                GameCanvas2 canvas = (GameCanvas2) game;
                Sprite[] sprites = game.battleView.mapSprites;
                canvas.drawFrame(graphics, sprites, ResourceManager.statusFrame, x + 4, y + 4, 0);
            }
        }
    }

    /**
     * Turning the float off also zeroes the amount, shows the label again and clears selection.
     */
    public void setFloating(boolean floating) {
        Object ignored = null;
        if (GameCanvas.checkHash17()) {
            return;
        }
        this.showingFloat = floating;
        if (!this.showingFloat) {
            this.floatAmount = 0;
            this.showLabel = true;
            this.selected = false;
        }
    }

    /**
     * Replaces the shown amount; healByFactor passes a running sum to accumulate.
     */
    public void showFloat(short amount) {
        Object ignored = null;
        if (GameCanvas.checkHash17()) {
            return;
        }
        this.floatAmount = amount;
        this.showingFloat = true;
    }

    public void setFloatTimer(int timer) {
        this.floatTimer = timer;
    }

    public GridPosition getPosition() {
        return this.position;
    }

    public void setPosition(GridPosition position) {
        this.position = position;
    }

    /**
     * Each one-line member below forwards unchanged to the method it calls, so the two names share
     * one behaviour.
     */
    public GridPosition position() { return getPosition(); }
    public void setStatus(byte status) { setFrameIndex(status); }
    public byte getStatus() { return getFrameIndex(); }
    public byte getCaptureTurns() { return getShield(); }
    public void setCaptureTurns(byte turns) { setShield(turns); }
    public boolean canCapture() { return canTakeShield(); }
    public boolean canUseSpecial() { return hasSpecial(); }
    public boolean canSilence() { return canBeSilenced(); }
    public boolean canBind() { return canBeBlinded(); }
    public boolean canBless() { return hasAbilityE(); }
    public boolean hasClimbed() { return isFrozen(); }
    public boolean isDisabled() { return isStunned(); }
    public boolean isImmobile() { return isSlowed(); }
    public boolean isImmune() { return isShielded(); }
    public void undoTurn() { addMove(); }
    public short restoreHp(short amount) { return addHp(amount); }
    /**
     * The value becomes the new level in evolveTo, which also changes the type.
     */
    public void setOwner(short owner) { evolveTo(owner); }
    public void onHit(short amount, Unit source) { gainXpFrom(amount, source); }
    public void showDamage(short amount) { showFloat(amount); }
    public boolean hasSilenced() { return isSilenced(); }
    public boolean hasBound() { return isBlinded(); }
    public boolean canFollowUp() { return hasXp(); }
    public short heal(short factor) { return healByFactor(factor); }

    // MapScreen's names for these members (one-line aliases).
    public void drawBelow(Graphics graphics, int cellX, int cellWidth, int cellY, int cellHeight, int x, int y) { drawSprite(graphics, cellX, cellWidth, cellY, cellHeight, x, y); }
    public void drawBase(Graphics graphics, int height, int width, int x, int y) { drawLabel(graphics, height, width, x, y); }
    public void draw(Graphics graphics, int x, int y) { drawOverlay(graphics, x, y); }
    public void drawHealthBar(Graphics graphics, int height, int width, int x, int y) { drawBadge(graphics, height, width, x, y); }
    public void drawEffects(Graphics graphics, int height, int width, int x, int y) { drawFloatText(graphics, height, width, x, y); }
    public void setActionState(byte state) { setFrameIndex(state); }
    public void setActed(boolean acted) { setFloating(acted); }
    /**
     * Reports the shield, not silence.
     */
    public boolean isSilenced2() { return isShielded(); }
}
