/*
 * Runs the map screen's turn loop frame by frame and holds the board rules that loop needs.
 * updateFrame places the cursor and shows the opening text on its first call, then either hands
 * the frame to a screen-state handler or runs the map state: input, the timed combat and climb
 * animations in advanceMoveTimer, replay playback and cursor movement. A player's choice flows
 * from showSelectedTile through buildActionMenu and applyCommandCode into performAction, which
 * queues MapCommand objects in pendingActions; commitAction records them in game.commandHistory,
 * passes each to game.processCommand and sends them on. The same command kinds are applied by
 * executeCommand, taken back by undoLast and reversed by revertCommand to rebuild the board before
 * a replay. The remaining methods answer board questions over game.tiles, where each cell holds a
 * ground and an upper-layer unit: areas on the offset-row grid, move and attack ranges, fog
 * highlights, combat rolls and pixel-to-tile conversion.
 */
import java.util.Vector;

/**
 * One controller serves one MapScreen; all instances share only the static startupFrames counter.
 */
public class TurnController {
    /**
     * attackerAttack and defenderAttack hold the two units' type.typeId values from the last
     * attackAt; advanceMoveTimer zeroes them when the kind 6 timer runs out, and updateNavigation
     * offers a follow-up move only while defenderAttack is non-zero.
     */
    public short attackerAttack;
    public short defenderAttack;
    /**
     * Terrain kind numbers (cell.kind.kind) of the attacker's and the defender's cells, set by
     * attackAt for the combat display.
     */
    public short attackerTerrain;
    public short defenderTerrain;
    /**
     * Owner slot indexes (unit.level) of the two combatants, set by attackAt.
     */
    public short attackerId;
    public short defenderId;
    /**
     * Set by resolveCombat to the attacker's HP left after the exchange, or 0 when the attacker
     * died; attackerDamage holds the HP it actually lost.
     */
    public short attackerHpBefore;
    public short attackerDamage;
    /**
     * Same pair for the defender: HP left after resolveCombat (0 when it died) and the HP actually
     * lost.
     */
    public short defenderHpBefore;
    public short defenderDamage;
    /**
     * Unit the current action works on; set when a menu code is applied or a unit is selected, and
     * cleared by resetSelection.
     */
    public Unit activeUnit = null;
    /**
     * Position of activeUnit when performAction started; revertMove sends the unit back here and
     * cancelAction uses it to decide whether a move must be undone.
     */
    public GridPosition originTile;
    /**
     * False while a move or climb started by performAction is animating; resetSelection sets it
     * back to true.
     */
    public boolean idle = true;
    /**
     * True while a follow-up move after combat is on offer; computeMoves then uses type.foodCost
     * as the budget, and cancelAction restores the move targets instead of clearing the selection.
     */
    public boolean attackPrepared = false;
    /**
     * Action code currently chosen from actionCodes, 0 when nothing is chosen; codes 100 to 102
     * are stored as 6 so performAction handles them as one case.
     */
    public byte actionMode = 0;
    /**
     * Command kind of the uncommitted step just taken: 3 after moveAt, 4 after attackAt, 7 after
     * climbAt, 9 after landAt, 0 when none; 9 also turns on getDefenseBonus.
     */
    public byte pendingType = 0;
    /**
     * Attacker and target tiles of the most recent combat, read by getFlankBonus so that a later
     * attack on the same tile earns a bonus.
     */
    public GridPosition lastFromTile;
    public GridPosition lastToTile;
    /**
     * Ground cells where a unit was destroyed, added without duplicates by damageUnit; emptied
     * when commands are reverted for a replay.
     */
    public Vector destroyedCells = new Vector<>();
    /**
     * Commands built by the current action and not yet committed; commitAction records and
     * processes them in order, while resetSelection and executeCommand empty the list.
     */
    public Vector pendingActions = new Vector<>();
    /**
     * Positions whose cell ownership changed through tickCapture.
     */
    public Vector capturedCells = new Vector<>();
    /**
     * True when the last prepareCombat found a flank bonus above zero.
     */
    public boolean flanked;
    /**
     * Set for one frame when a timed animation was skipped, so updateIdleState does not run in
     * that frame; cleared at the end of each map-state frame.
     */
    public boolean skipAutoMove = false;
    /**
     * Codes of the open action menu, 14 entries: the first actionCount entries are the offered
     * codes, and -1 marks a cancel entry or an unused slot.
     */
    public byte[] actionCodes = new byte[14];
    public byte actionCount;
    /**
     * Set when the player skips a timed animation so the unit does not continue on its own;
     * showSelectedTile clears it.
     */
    public boolean moveBlocked;
    /**
     * True when the last built menu offered a bind, silence or bless code.
     */
    public boolean specialActionFlag = false;
    /**
     * Set when the player cuts the kind 6 timer short with a confirm key.
     */
    public boolean enemyFled = false;
    /**
     * Frames since startup, shared by all instances; it counts up to 13 and updateIdleState
     * ignores input until it gets there.
     */
    public static int startupFrames = 0;
    /**
     * True while the active side has a step that undoLast can take back; a left soft key press on
     * the map then asks through dialog 57 whether to undo it.
     */
    public boolean actionDirty;
    public MapScreen game;
    /**
     * Cells covered by the pending bind, silence or bless; the mark*Area methods fill it and set
     * targetFlag on each cell.
     */
    public Vector effectCells = new Vector<>();
    /**
     * Colour constant from WarMenuScreen chosen by the last mark*Area call for drawing
     * effectCells.
     */
    public int highlightMode;
    /**
     * True only while repairAll runs.
     */
    public boolean resolving;
    /**
     * Cells next to mobile enemy ground units, rebuilt by refreshReachable; their cells get
     * reachable set, which isBlocked uses to stop move expansion there.
     */
    public Vector reachableCells = new Vector<>();
    /**
     * Makes the next updateFrame run its one-time cursor placement and opening text; finishLoad
     * sets it again after a load.
     */
    public boolean firstFrame = true;
    /**
     * Whether the local player has a slot with format 1; set on the first frame and cleared by
     * setActive(false) or by dialog 65.
     */
    public boolean ownsTurn;
    public boolean extraLock;
    public int lastIndex = -1;
    public boolean cancelFlag = false;
    /**
     * Pointer Y offset subtracted before the slot rows are hit-tested in handleMoveState.
     */
    public int touchOrigin;
    /**
     * True after a short tap on a slot row in handleMoveState; a change from one frame to the next
     * forces a redraw.
     */
    public boolean tapArmed = false;
    /**
     * Set in updateIdleState when the popup menu consumed input this frame.
     */
    public boolean waitingForTarget = false;
    /**
     * Whether cancelling may revert the pending move; buildFollowUpMenu without a cancel entry
     * clears it, and cancelSelection then commits the move instead.
     */
    public boolean cancelable;
    /**
     * The two units of the last attackAt or executeAction.
     */
    public Unit attackerUnit;
    public Unit defenderUnit;
    /**
     * Cursor tile that handleSelectionInput puts back when the selection is empty; endTurn clears
     * it.
     */
    public GridPosition savedTile;
    /**
     * Last whole-seconds value shown for moveDelay, so the countdown text is rebuilt only when it
     * changes.
     */
    public int secondsLeft = 0;
    /**
     * Frames since readiness was last reset, climbing back to 2 one frame at a time; the unit info
     * shortcut in handleTileInput needs it above 1.
     */
    public int readyCounter = 2;
    /**
     * Set once the player confirms dialog 72, so the prompt for slot count 2 is not shown again;
     * answering dialog 62 clears it.
     */
    public boolean endTurnQueued = false;
    /**
     * Time a direction key has been held, summed from GameScreen.frameDelta.
     */
    public int holdTicks = 0;
    /**
     * True once a held direction passed the 500 threshold; the cursor then steps each time
     * holdTicks passes 100.
     */
    public boolean repeatMode = false;
    /**
     * Read by isLocked and written by setLocked only.
     */
    public boolean lockFlag = false;
    public boolean hwMapRequested = false;
    public int maxActions = 10;
    public boolean warned;
    /**
     * Time left in the online scroll animation of handleMoveState.
     */
    public int ticksLeft;
    /**
     * Scroll distance still to apply in that animation.
     */
    int remainingPoints;
    /**
     * Slots with format 1, rebuilt by collectPlayerSlots; created with room for 6.
     */
    Vector selectableSlots = new Vector<>(6);
    /**
     * Copy of game.moveLog being played back while replay mode is on.
     */
    Vector replayActions = new Vector<>();
    /**
     * Reused position for the upper-layer lookups in revertCommand.
     */
    GridPosition scratchTile = new GridPosition();

    /**
     * Only stores the screen; all board data is read from game.tiles and the slot data in
     * game.frames.
     */
    public TurnController(MapScreen game) {
        this.game = game;
    }

    /**
     * Runs once per frame. After the first-frame setup, pending notices and timers, states 4, 7,
     * 9, 8 and 11 go to their own handlers, other map states run input, timed actions, replay and
     * cursor handling and return, and states 2, 3, 5, 6 and 10 pass input to game.commandMenu.
     */
    public void updateFrame() {
        // Slot of the local player, or null when the player has no slot in this game; several
        // checks below guard against null.
        FrameData humanSlot = findSlot(MapScreen.app.playerId);
        if (firstFrame) {
            // Cursor placement falls back from a building owned by the active slot, to one of its
            // units, to the tile under the screen centre; the four edge values are zeroed only in
            // that last case.
            if (game.online) {
                game.showDefeat();
                game.selectedTile = findCityPosition(game.activeSlot, true);
                if (game.selectedTile == null) {
                    game.selectedTile = findUnitPosition(game.activeSlot);
                }
                if (game.selectedTile == null) {
                    GridPosition center = tileAt(MapScreen.app.screenWidth >> 1, MapScreen.app.screenHeight >> 1);
                    if (isValidTile(center)) {
                        game.selectedTile = center;
                        game.edgeLeft = 0;
                        game.edgeUp = 0;
                        game.edgeRight = 0;
                        game.edgeDown = 0;
                    }
                }
                game.showTileHint();
            } else if (game.multiplayer) {
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(game.sideName);
                GameScreen.textBuffer.append(' ');
                GameScreen.textBuffer.append('-');
                GameScreen.textBuffer.append(' ');
                GameScreen.textBuffer.append(MapScreen.app.textTable.getText(312));
                GameScreen.textBuffer.append(' ');
                GameScreen.textBuffer.append(game.currentTurn);
                GameScreen.textBuffer.append(' ');
                GameScreen.textBuffer.append('-');
                GameScreen.textBuffer.append(' ');
                GameScreen.textBuffer.append(MapScreen.app.textTable.getText(192));
                GameScreen.textBuffer.append(' ');
                GameScreen.textBuffer.append(game.cityIncome);
                game.showBuffer(GameScreen.textBuffer);
            } else {
                // ownsTurn is true only when the local slot exists and its format is 1.
                ownsTurn = humanSlot != null && humanSlot.format == 1;
                // gameMode 0 opens screen state 4 with menu choice 6 on the very first run and 5
                // after that; firstRun is cleared so the first-run choice appears once.
                if (MapScreen.app.gameMode == 0) {
                    if (MapScreen.app.firstRun) {
                        game.menuChoice = 6;
                        MapScreen.app.firstRun = false;
                    } else {
                        game.menuChoice = 5;
                    }
                    game.setState((byte) 4);
                }
                game.selectedTile = findCityPosition(game.activeSlot, true);
                if (game.selectedTile == null) {
                    game.selectedTile = findUnitPosition(game.activeSlot);
                }
                if (game.selectedTile == null) {
                    GridPosition center = tileAt(MapScreen.app.screenWidth >> 1, MapScreen.app.screenHeight >> 1);
                    if (isValidTile(center)) {
                        game.selectedTile = center;
                        game.edgeLeft = 0;
                        game.edgeUp = 0;
                        game.edgeRight = 0;
                        game.edgeDown = 0;
                    }
                }
                game.showTileHint();
                updateStatus();
            }
            firstFrame = false;
        }
        // A queued online notice waits until no action timer is running and no follow-up move is
        // on offer.
        if (game.online && game.pendingNotice && game.actionTimer <= 0 && !attackPrepared) {
            game.showMessage((byte) 52, game.pendingText, MapScreen.app.textTable.getText(356), null, null, (byte) 0);
            game.pendingNotice = false;
        }
        // Stops at 13; updateIdleState ignores input until then.
        if (startupFrames < 13) {
            startupFrames++;
        }
        // readyCounter climbs back to 2 one frame at a time after a reset, e.g. 0, then 1, then 2
        // on the second frame.
        if (readyCounter <= 1) {
            readyCounter++;
        }
        // While dialog 69 is pending the game timer does not advance.
        if (!isPendingCutscene()) {
            game.updateTimer();
        }
        if (game.exitRequested) {
            game.subScreen = null;
            game.exitRequested = false;
        }
        // In gameMode 1 with a local slot the banner message is shown once in round 1 when no
        // message is open, and the hint once when the game is not paused.
        if (MapScreen.app.gameMode == 1 && !game.multiplayer && ownsTurn) {
            if (game.roundCount == 1 && game.pendingBanner && !game.messageOpen) {
                game.showMessage((byte) 51, game.getBannerText(), MapScreen.app.textTable.getText(356), null, null, (byte) 0);
                game.pendingBanner = false;
            }
            if (game.pendingHint && !GameScreen.paused) {
                game.showMessage((byte) 53, game.getHintText(), MapScreen.app.textTable.getText(356), null, null, (byte) 0);
                game.pendingHint = false;
            }
        }
        // States 2, 3, 5, 6 and 10 skip this block and fall through to the command menu below.
        if (game.screenState != 2 && game.screenState != 3 && game.screenState != 5 && game.screenState != 6
                && game.screenState != 10) {
            if (game.screenState == 4) {
                handleMoveState();
                return;
            }
            if (game.screenState == 7) {
                handleCancelState();
                return;
            }
            if (game.screenState == 9) {
                handleMenuState();
                return;
            }
            if (game.screenState == 8) {
                handleWaitState();
                return;
            }
            if (game.screenState == 11) {
                handleEndState();
                return;
            }
            // In gameMode 1 the local slot's count drives prompts: once the game is over (phase 2)
            // any non-zero count is cleared; otherwise count 2 shows dialog 72 until endTurnQueued
            // is set, and count 4 shows dialog 63 once per game through ratingShown.
            if (MapScreen.app.gameMode == 1 && !game.messageOpen) {
                if (humanSlot != null && humanSlot.count != 0 && game.phase == 2) {
                    humanSlot.count = 0;
                } else {
                    if (humanSlot != null && humanSlot.count == 2 && !endTurnQueued) {
                        game.showMessage((byte) 72, MapScreen.app.textTable.getText(728), MapScreen.app.textTable.getText(356), null, null, (byte) 0);
                        return;
                    }
                    if (humanSlot != null && humanSlot.count == 4 && !game.ratingShown) {
                        game.ratingShown = true;
                        game.showMessage((byte) 63, MapScreen.app.textTable.getText(651), MapScreen.app.textTable.getText(356), null, null, (byte) 0);
                        humanSlot.count = 0;
                        return;
                    }
                }
            }
            if (!isPendingCutscene()) {
                game.handleInput();
            }
            // autoMove decides whether updateIdleState runs this frame or only the camera is
            // updated; blocked input starts it at 0.
            int autoMove = game.inputBlocked ? 0 : 1;
            // Once savedFaction differs from -1 it follows the active slot's kind on every frame.
            if (game.savedFaction != -1) {
                game.savedFaction = getActiveSlot().kind;
            }
            // A queued save clears the move log and the pending orders and ends the frame.
            if (game.saveQueued) {
                game.moveLog.removeAllElements();
                MapScreen.app.orders.clearOrders();
                game.saveQueued = false;
                return;
            }
            // While dialog 69 is pending only that message's keys are handled.
            if (isPendingCutscene()) {
                handleTaskState();
                return;
            }
            // The countdown drops by frameDelta each frame, and the text changes only when the
            // whole-seconds value does: moveDelay 2500 shows 3, and 1999 shows 2. At zero the
            // status text is cleared, the session ends and readyCounter restarts.
            if (game.moveDelay > 0) {
                int seconds = game.moveDelay / 1000 + 1;
                game.moveDelay -= GameScreen.frameDelta;
                if (game.moveDelay <= 0) {
                    game.moveDelay = 0;
                    game.setStatusText((String) null);
                    game.endSession();
                    readyCounter = 0;
                } else if (seconds != secondsLeft) {
                    secondsLeft = seconds;
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(MapData.timeNames[3]);
                    GameScreen.textBuffer.append(' ');
                    GameScreen.textBuffer.append(secondsLeft);
                    game.showBuffer(GameScreen.textBuffer);
                }
            } else {
                // Outside multiplayer the status line explains the wait: a non-playing viewer in
                // gameMode 1, another side's turn, a pending phase banner, or a side whose image
                // isMilitary in gameMode 0.
                if (!game.multiplayer) {
                    if (!ownsTurn && MapScreen.app.gameMode == 1 && !game.replayMode && !game.messageOpen) {
                        game.mode = 1;
                        game.setStatusText(MapScreen.app.homeScreen);
                    } else if (!isPlayerTurn() && !game.replayMode) {
                        if (!game.messageOpen) {
                            game.mode = 1;
                            GameScreen.textBuffer.setLength(0);
                            // With no time left on the timer the waiting text depends on whether
                            // the active slot is below MapData.noviceLevel; otherwise it names the
                            // game, the round and the active side.
                            if (game.timerMs <= 0L) {
                                if (isNovice()) {
                                    GameScreen.textBuffer.append(MapData.timeNames[9]);
                                } else {
                                    GameScreen.textBuffer.append(MapData.timeNames[4]);
                                }
                            } else {
                                GameScreen.textBuffer.append(game.description);
                                GameScreen.textBuffer.append(' ');
                                GameScreen.textBuffer.append('-');
                                GameScreen.textBuffer.append(' ');
                                GameScreen.textBuffer.append(MapData.timeNames[6]);
                                GameScreen.textBuffer.append(' ');
                                GameScreen.textBuffer.append(game.roundCount);
                                GameScreen.textBuffer.append(' ');
                                GameScreen.textBuffer.append('-');
                                GameScreen.textBuffer.append(' ');
                                GameScreen.textBuffer.append(MapData.timeNames[5]);
                                GameScreen.textBuffer.append(':');
                                GameScreen.textBuffer.append(' ');
                                GameScreen.textBuffer.append(getActiveSlot().image.name);
                            }
                            game.showBuffer(GameScreen.textBuffer);
                        }
                    } else if (game.pendingBanner2) {
                        // The second banner is shown once, then the phase change is reported and
                        // the local units' damage badges are refreshed.
                        game.showNotice(MapScreen.app.textTable.getText(396));
                        game.pendingBanner2 = false;
                        MapScreen.app.onPhaseChange();
                        updateStatus();
                    } else if (MapScreen.app.gameMode == 0 && isActiveSideMilitary()) {
                        // For a side whose image isMilitary in gameMode 0 the hint line shows two
                        // time texts joined by an ellipsis.
                        GameScreen.textBuffer.setLength(0);
                        GameScreen.textBuffer.append(MapData.timeNames[7]);
                        GameScreen.textBuffer.append('.');
                        GameScreen.textBuffer.append('.');
                        GameScreen.textBuffer.append('.');
                        GameScreen.textBuffer.append(' ');
                        GameScreen.textBuffer.append(MapData.timeNames[8]);
                        game.showHintBuffer(GameScreen.textBuffer);
                    }
                }
                // Until the game is over: a side whose image isMilitary plays its queued moves or
                // updates its alliance logic, replay mode steps through replayActions, and
                // otherwise the local timers advance.
                if (game.phase != 2) {
                    if (isActiveSideMilitary()) {
                        game.pendingRefresh = false;
                        // Messages off, or a fire or left soft press, sets suppressActions so the
                        // remaining animations of that side are skipped.
                        if (!MapScreen.app.messagesEnabled || MapScreen.app.firePressed() || MapScreen.app.leftSoftPressed()) {
                            game.suppressActions = true;
                        }
                        // Queued moves and a running action timer are played first; the alliance
                        // logic only runs when neither is pending.
                        if (game.savedQueue != null && game.savedQueue.size() > 0 || game.actionTimer > 0) {
                            game.playPending();
                        } else {
                            game.frames[game.activeSlot].image.alliance.update();
                        }
                        // The cursor does not move on its own while that side plays.
                        autoMove = 0;
                    } else if (game.replayMode && !game.messageOpen) {
                        // During replay the same skip keys apply, except while the chat overlay is
                        // open.
                        game.pendingRefresh = false;
                        if ((!MapScreen.app.messagesEnabled || MapScreen.app.firePressed() || MapScreen.app.leftSoftPressed())
                                && !game.overlayActive) {
                            game.suppressActions = true;
                        }
                        // Replay ends once every action is played and no timer runs: the message
                        // setting is restored, each unit's moves are reset, cells of slots not
                        // playing become neutral, and the turn returns to the local player when it
                        // is theirs.
                        if (replayActions.size() <= 0 && game.actionTimer <= 0) {
                            MapScreen.app.messagesEnabled = game.savedMessagesEnabled;
                            for (int i = 0; i < game.visibleUnits.size(); i++) {
                                resetMoves((Unit) game.visibleUnits.elementAt(i));
                            }
                            game.suppressActions = false;
                            game.replayMode = false;
                            markHiddenSlots();
                            // forceSwitch hands the saved mode to the controller and finishes
                            // instead of returning to the map.
                            if (MapScreen.app.forceSwitch) {
                                MapScreen.app.controller.setResult(MapScreen.app.savedMode);
                                MapScreen.app.controller.finish();
                            } else if (game.logic.getActivePlayerId() == MapScreen.app.playerId) {
                                game.mode = 2;
                                game.pendingBanner2 = true;
                            }
                            refreshReachable();
                            game.dirty = true;
                        } else {
                            game.replay(replayActions);
                        }
                    } else {
                        // advanceMoveTimer always returns true, so autoMove keeps its value here.
                        autoMove = autoMove != 0 && advanceMoveTimer() ? 1 : 0;
                    }
                }
            }
            // A skipped animation this frame leaves only the camera update running.
            if (autoMove != 0 && !skipAutoMove) {
                updateIdleState();
            } else {
                game.updateCamera();
            }
            // A moved cursor or camera rebuilds the side panel at once.
            if (game != null && game.isMapVisible() && (game.targetMoved || game.cameraMoved)) {
                game.pendingRefresh = false;
                game.refreshSidePanel();
            }
            skipAutoMove = false;
            game.inputHandled = false;
            return;
        }
        // Reached only in screen states 2, 3, 5, 6 and 10.
        if (game.commandMenu != null) {
            game.commandMenu.processInput();
        }
    }

    /**
     * Advances the timer of the current game.actionKind using the last command in
     * game.commandHistory. Kind 1 waits out the attack start, then executeAction sets up the hit
     * animation as kind 7; kind 7 applies the combat and offers a follow-up; kind 5 finishes a
     * climb; kind 6 clears the combat display and sends the commands. Confirm keys cut each of
     * them short. Always returns true.
     */
    private boolean advanceMoveTimer() {
        if (game.actionTimer > 0) {
            // With messages off every timed action except kind 6 completes in this frame.
            if (!MapScreen.app.messagesEnabled && game.actionKind != 6) {
                game.actionTimer = 0;
            }
            MapCommand command = null;
            // Each timed kind reads the last recorded command; kinds 1, 7 and 5 do nothing while
            // the history is empty.
            if (game.commandHistory.size() > 0) {
                command = (MapCommand) game.commandHistory.lastElement();
                // Kind 1 comes from attackAt with a 1300 timer.
                if (game.actionKind == 1) {
                    int skipped = 0;
                    if (MapScreen.app.firePressed() || MapScreen.app.leftSoftPressed() || MapScreen.app.screenManager.wasPressed((byte) 54)) {
                        game.actionTimer = 0;
                        skipped = 1;
                        if (command != null) {
                            Unit unit = getUnitAt(command.position);
                            if (unit != null && unit.moves == 1) {
                                skipAutoMove = true;
                            }
                        }
                    }
                    // When the kind 1 timer runs out, executeAction replaces it with the combat
                    // duration and switches to kind 7; after a skip the timer is set to 1 and the
                    // move display is hidden, so kind 7 ends on the next frame.
                    game.actionTimer -= GameScreen.frameDelta;
                    if (game.actionTimer <= 0) {
                        executeAction(command);
                        game.actionKind = 7;
                        game.dirty = true;
                        if (skipped != 0) {
                            game.showPendingMove = false;
                            game.actionTimer = 1;
                        }
                    }
                } else if (game.actionKind == 7) {
                    // A confirm key ends kind 7 at once; a unit with exactly one move left then
                    // keeps skipAutoMove set for this frame.
                    if (MapScreen.app.firePressed() || MapScreen.app.leftSoftPressed() || MapScreen.app.screenManager.wasPressed((byte) 54)) {
                        game.actionTimer = 0;
                        if (command != null) {
                            Unit unit = getUnitAt(command.position);
                            if (unit != null && unit.moves == 1) {
                                skipAutoMove = true;
                            }
                        }
                    }
                    game.actionTimer -= GameScreen.frameDelta;
                    // When kind 7 ends the stored combat result is applied and updateNavigation
                    // builds the follow-up list: more than two codes opens the menu, one or two
                    // applies the first code directly.
                    if (game.actionTimer <= 0) {
                        applyCommand(command);
                        updateNavigation();
                        if (actionCount > 2) {
                            game.showActionMenu();
                        } else if (actionCount > 0) {
                            applyCommandCode(actionCodes[0]);
                        }
                        game.dirty = true;
                    } else {
                        // While kind 7 runs, game.updateCombat animates the exchange.
                        game.updateCombat();
                    }
                } else if (game.actionKind == 5) {
                    // Skipping a climb also sets moveBlocked so the unit does not continue on its
                    // own.
                    if (MapScreen.app.firePressed() || MapScreen.app.leftSoftPressed() || MapScreen.app.screenManager.wasPressed((byte) 54)) {
                        game.actionTimer = 0;
                        moveBlocked = true;
                        skipAutoMove = true;
                    }
                    // Kind 5 is the climb set up by commitAction with a 2400 timer: the unit is
                    // moved onto the target once 1200 or less remains, and at zero it is placed if
                    // still missing, reset to status 0, started for its turn, and given freeze
                    // turns from type.upkeep and slow turns of type.size + 1, e.g. size 2 gives 3.
                    game.actionTimer -= GameScreen.frameDelta;
                    if (game.actionTimer <= 0) {
                        game.actionTimer = 0;
                        Unit unit = getUnitAt(command.targetPosition);
                        if (unit == null) {
                            placeUnit(command.position, command.targetPosition);
                            unit = getUnitAt(command.targetPosition);
                        }
                        if (unit != null) {
                            unit.setStatus((byte) 0);
                            unit.onTurnStart();
                            unit.freezeTurns = unit.type.upkeep;
                            unit.slowTurns = (byte) (unit.type.size + 1);
                        }
                        game.dirty = true;
                        game.actionKind = 0;
                        game.processCommand(command);
                    } else if (game.actionTimer <= 1200) {
                        placeUnit(command.position, command.targetPosition);
                        game.dirty = true;
                    }
                }
            }
            // Kind 6: fire, left soft or key 54 skips and sets enemyFled, and right soft or back
            // skips without it; when the timer runs out the six combat display values are zeroed
            // and the commands are sent.
            if (game.actionKind == 6) {
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.screenManager.wasPressed((byte) 54)) {
                    if (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed()) {
                        game.actionTimer = 0;
                    }
                } else {
                    game.actionTimer = 0;
                    enemyFled = true;
                    if (command != null) {
                        Unit unit = getUnitAt(command.position);
                        // A skipped unit with no moves left also blocks the automatic follow-up.
                        if (unit != null && unit.moves == 0) {
                            moveBlocked = true;
                            skipAutoMove = true;
                        }
                    }
                }
                game.actionTimer -= GameScreen.frameDelta;
                if (game.actionTimer <= 0) {
                    game.actionTimer = 0;
                    attackerAttack = 0;
                    attackerHpBefore = 0;
                    attackerDamage = 0;
                    defenderAttack = 0;
                    defenderHpBefore = 0;
                    defenderDamage = 0;
                    game.dirty = true;
                    sendCommands();
                }
            }
        }
        return true;
    }

    /**
     * Handles cursor and selection input once startupFrames reaches 13. In multiplayer or during a
     * moveDelay countdown only the view is updated and give-up or skip keys are read; otherwise
     * input goes, by priority, to tile and selection handling, the popup menu, the open message,
     * or the sub-screen.
     */
    public void updateIdleState() {
        // Input is ignored until the startup frames have passed.
        if (startupFrames >= 13) {
            // These two modes return early, so nothing below runs for them.
            if (game.multiplayer || game.moveDelay > 0) {
                game.updateCamera();
                game.updateScroll();
                game.updateHud();
                handleSpecialMode2();
                handleTimedPrompt2();
                return;
            }
            // Map input runs when nothing covers the map, or when an attack-mode screen has its
            // chat overlay open; selection input is also skipped during replay and while the
            // overlay is shown.
            if (!game.isAttackMode() && !game.subScreenOpen && !game.messageOpen || game.isAttackMode() && game.overlayActive) {
                waitingForTarget = false;
                handleTileInput();
                if (game != null && !game.overlayActive && game.isMapVisible() && !game.replayMode) {
                    handleSelectionInput();
                }
            } else if (game.isPopupOpen()) {
                // The popup menu keeps the camera moving and reports a consumed key through
                // waitingForTarget.
                game.updateCamera();
                if (game.infoMenu.initialized && !game.labelLoading && game.infoMenu.processInput()) {
                    waitingForTarget = true;
                    game.dirty = true;
                }
            } else if (game.messageOpen) {
                // An open message is answered here unless an animation was skipped this frame.
                if (!skipAutoMove) {
                    handleTaskState();
                }
            } else if (game.subScreenOpen) {
                game.subScreen.update();
            }
            // autoCenter routes the chat keys through handleAutoCursor.
            if (game != null && game.autoCenter) {
                handleAutoCursor();
            }
            // App state 1 also scrolls the map, updates the HUD, moves the camera while the map is
            // visible, and refreshes the tile hint after the cursor moved.
            if (game != null && MapScreen.app != null && MapScreen.app.getState() == 1) {
                game.updateScroll();
                game.updateHud();
                if (game.isMapVisible()) {
                    game.updateCamera();
                }
                if (game.targetMoved) {
                    game.showTileHint();
                }
                skipAutoMove = false;
            }
        }
    }

    /**
     * Left soft confirms giving up and right soft or back cancels it; both only in multiplayer.
     */
    private void handleSpecialMode2() {
        if (game.multiplayer) {
            if (MapScreen.app.leftSoftPressed()) {
                MapScreen.app.controller.confirmGiveUp();
                return;
            }
            if (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed()) {
                MapScreen.app.controller.cancelGiveUp();
            }
        }
    }

    /**
     * Right soft or back abandons the countdown and gives the cursor back; fire or left soft sets
     * moveDelay to 1 so the countdown ends on the next frame.
     */
    private void handleTimedPrompt2() {
        if (game.moveDelay > 0) {
            if (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed()) {
                game.moveDelay = 0;
                game.mode = 2;
                game.showTileHint();
                game.dirty = true;
                return;
            }
            if (MapScreen.app.firePressed() || MapScreen.app.leftSoftPressed()) {
                game.moveDelay = 1;
                game.setStatusText((String) null);
            }
        }
    }

    /**
     * Moves the cursor with direction keys, cycles through units, and turns fire and soft keys
     * into selection, end-turn and menu actions. Nothing runs while the map scrolls, and only kind
     * 6 of the timed actions lets it run; right soft or back during scrolling still opens the
     * command menu when gameMode is 1 or game.mode is 2.
     */
    private void handleSelectionInput() {
        if (!game.isScrolling()) {
            // Cursor input waits while a timed action other than kind 6 is running.
            if (game.actionTimer <= 0 || game.actionKind == 6) {
                // Restore the cursor when nothing is selected.
                if (game.selectedTile == null && game.mode == 2) {
                    if (savedTile != null) {
                        game.selectedTile = savedTile;
                        savedTile = null;
                    } else {
                        game.selectedTile = findCityPosition(game.activeSlot, true);
                        if (game.selectedTile == null) {
                            game.selectedTile = findUnitPosition(game.activeSlot);
                        }
                        if (game.selectedTile == null) {
                            GridPosition center = tileAt(MapScreen.app.screenWidth >> 1, MapScreen.app.screenHeight >> 1);
                            if (isValidTile(center)) {
                                game.selectedTile = center;
                                game.edgeLeft = 0;
                                game.edgeUp = 0;
                                game.edgeRight = 0;
                                game.edgeDown = 0;
                            }
                        }
                    }
                }
                // In repeat mode a held direction moves the cursor once each time holdTicks passes
                // 100, then starts counting again; releasing every direction leaves repeat mode.
                if (repeatMode) {
                    holdTicks += GameScreen.frameDelta;
                    if (MapScreen.app.upHeld() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 18) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 18)) {
                        if (game.mode == 2 && holdTicks > 100) {
                            int steps = holdTicks / 100;
                            game.moveCursorUp();
                            holdTicks = 0;
                        }
                    } else if (MapScreen.app.downHeld() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 24) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 24)) {
                        if (game.mode == 2 && holdTicks > 100) {
                            game.moveCursorDown();
                            holdTicks = 0;
                        }
                    } else if (MapScreen.app.leftHeld() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 20) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 20)) {
                        if (game.mode == 2 && holdTicks > 100) {
                            game.moveCursorLeft();
                            holdTicks = 0;
                        }
                    } else if (MapScreen.app.rightHeld() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 22) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 22)) {
                        if (game.mode == 2 && holdTicks > 100) {
                            game.moveCursorRight();
                            holdTicks = 0;
                        }
                    } else {
                        holdTicks = 0;
                        repeatMode = false;
                    }
                } else {
                    // Single presses move the cursor one tile, only when game.mode is 2; each
                    // direction ignores key 18, 24, 20 or 22 pressed or held at the same time.
                    if (MapScreen.app.upPressed() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 18) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 18)) {
                        if (game.mode == 2) {
                            game.moveCursorUp();
                        }
                    } else if (MapScreen.app.downPressed() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 24) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 24)) {
                        if (game.mode == 2) {
                            game.moveCursorDown();
                        }
                    } else if (MapScreen.app.leftPressed() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 20) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 20)) {
                        if (game.mode == 2) {
                            game.moveCursorLeft();
                        }
                    } else if (MapScreen.app.isRightPressed() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 22) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 22) && game.mode == 2) {
                        game.moveCursorRight();
                    }
                    // Holding a direction long enough switches to fast scrolling.
                    if (MapScreen.app.upHeld() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 18) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 18)) {
                        if (game.mode == 2) {
                            holdTicks += GameScreen.frameDelta;
                        }
                    } else if (MapScreen.app.downHeld() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 24) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 24)) {
                        if (game.mode == 2) {
                            holdTicks += GameScreen.frameDelta;
                        }
                    } else if (MapScreen.app.leftHeld() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 20) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 20)) {
                        if (game.mode == 2) {
                            holdTicks += GameScreen.frameDelta;
                        }
                    } else if (MapScreen.app.rightHeld() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 22) && !((GameCanvas2) MapScreen.app).keyHeld((byte) 22)) {
                        if (game.mode == 2) {
                            holdTicks += GameScreen.frameDelta;
                        }
                    } else {
                        holdTicks = 0;
                    }
                    // More than 500 of continuous holding enters repeat mode; with a frameDelta of
                    // 40 that takes 13 frames, since 12 frames give only 480.
                    if (holdTicks > 500) {
                        repeatMode = true;
                    }
                }
                // Keys 19 and 17 pick the previous and next unit, key 25 asks to end the turn when
                // no move targets or quest battle are pending, and key 3 opens state 4 with choice
                // 4, or 3 for an online game in gameMode 0.
                if (((GameCanvas2) MapScreen.app).keyPressed((byte) 19)) {
                    if (game.mode == 2) {
                        game.previousUnit();
                    }
                } else if (((GameCanvas2) MapScreen.app).keyPressed((byte) 17)) {
                    if (game.mode == 2) {
                        game.nextUnit();
                    }
                } else if (((GameCanvas2) MapScreen.app).keyPressed((byte) 25)) {
                    if (game.mode == 2 && game.moveTargets.size() == 0 && !hasPendingBattle()) {
                        MapScreen.app.fireEnabled = false;
                        game.promptEndTurn();
                    }
                } else if (((GameCanvas2) MapScreen.app).keyPressed((byte) 3)) {
                    if (game.moveTargets.size() == 0 && game.mode == 2) {
                        if (MapScreen.app.gameMode == 1) {
                            game.menuChoice = 4;
                            game.setState((byte) 4);
                        } else {
                            if (!game.online) {
                                game.menuChoice = 4;
                            } else {
                                game.menuChoice = 3;
                            }
                            game.setState((byte) 4);
                        }
                    }
                } else if (!MapScreen.app.firePressed() && (!MapScreen.app.leftSoftPressed() || game.targets.size() <= 0)) {
                    // Fire, or left soft while targets are marked, is handled at the last branch;
                    // here back or right soft first cancels a selection and, if nothing was
                    // selected, opens the command menu.
                    if (!MapScreen.app.backPressed() && !MapScreen.app.rightSoftPressed()) {
                        // A lone left soft press with an undoable step asks whether to undo it.
                        if (actionDirty && MapScreen.app.leftSoftPressed()) {
                            game.showMessage((byte) 57, MapScreen.app.textTable.getText(628), MapScreen.app.textTable.getText(627), MapScreen.app.textTable.getText(159), MapScreen.app.textTable.getText(160), (byte) 1);
                        }
                    } else if (cancelSelection()) {
                        game.dirty = true;
                    } else if (MapScreen.app.gameMode == 1 || game.mode == 2) {
                        game.setState((byte) 2);
                        game.commandMenu.selectTab(0);
                    }
                } else if (game.mode == 2) {
                    showSelectedTile();
                }
                // A moved cursor refreshes the tile hint and ends the frame.
                if (game.targetMoved) {
                    game.showTileHint();
                    return;
                }
            }
        } else if ((MapScreen.app.isRightSoftKey() || MapScreen.app.backPressed()) && (MapScreen.app.gameMode == 1 || game.mode == 2)) {
            // While the map scrolls only opening the command menu is possible.
            game.setState((byte) 2);
            game.commandMenu.selectTab(0);
        }
    }

    /**
     * State 8: redraws when the controller refills points or a refresh is requested, and returns
     * to state 0 on left soft or fire.
     */
    private void handleWaitState() {
        if (MapScreen.app.controller.refillPoints() || MapScreen.app.refreshRequested) {
            game.dirty = true;
        }
        if (MapScreen.app.leftSoftPressed() || MapScreen.app.firePressed()) {
            game.setState((byte) 0);
        }
    }

    /**
     * Handles screen state 4, a list of player slots. An online scroll animation runs first and
     * blocks keys for that frame; otherwise keys act on game.menuChoice, and in gameMode 1 pointer
     * taps select and order slot rows and the selected row is kept scrolled into view.
     */
    private void handleMoveState() {
        int idleScroll = 1;
        // The scroll eases out: target = ticksLeft * overflowAmount / 500 and step =
        // remainingPoints - target, at least 1. With overflow 100, ticksLeft 250 and 60 points
        // left, the target is 50, so the view moves 10 and 50 remain.
        if (game.online && MapScreen.app.screenRenderer.needsScroll) {
            ticksLeft -= GameScreen.frameDelta;
            int target = ticksLeft * MapScreen.app.screenRenderer.overflowAmount / 500;
            int step = remainingPoints - target;
            if (step <= 0) {
                step = 1;
            }
            remainingPoints -= step;
            idleScroll = 0;
            MapScreen.app.scrollOffset += step;
            if (remainingPoints <= 0) {
                MapScreen.app.screenRenderer.needsScroll = false;
            }
            game.dirty = true;
        }
        // Keys are only read in frames without scroll animation.
        if (idleScroll != 0) {
            // Outside gameMode 1 fire also forces a redraw.
            if (MapScreen.app.controller.refillPoints() || MapScreen.app.gameMode != 1 && MapScreen.app.firePressed()) {
                game.dirty = true;
            }
            // In gameMode 1 only left soft confirms here; right soft or back goes back according
            // to menuChoice.
            if (!MapScreen.app.leftSoftPressed() && (MapScreen.app.gameMode == 1 || !MapScreen.app.firePressed())) {
                if (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed()) {
                    if (game.online) {
                        // Online, choice 2 opens command page 0, choice 0 shows the defeat screen
                        // and choice 3 returns to the map.
                        if (game.menuChoice == 2) {
                            game.setState((byte) 2);
                            game.openPage(0);
                        } else if (game.menuChoice == 0) {
                            game.showDefeat();
                        } else if (game.menuChoice == 3) {
                            game.setState((byte) 0);
                        }
                    } else if (game.menuChoice == 4) {
                        // Offline, choice 4 returns to the map, choices 5 and 6 end the turn (5
                        // also opens app state 33), and any other choice opens command page 0.
                        game.setState((byte) 0);
                    } else if (game.menuChoice == 5) {
                        endTurn(false);
                        MapScreen.app.setAppState((byte) 33);
                    } else if (game.menuChoice == 6) {
                        endTurn(false);
                    } else {
                        game.setState((byte) 2);
                        game.openPage(0);
                    }
                }
            } else if (game.online) {
                game.confirmResult();
            } else if (game.menuChoice != 5 && game.menuChoice != 6) {
                // Confirming while the active side's timer has expired and it is not the local
                // player offers to skip or end that player's turn through dialog 43; the text
                // depends on whether that slot is below MapData.noviceLevel.
                if (ownsTurn && game.timerMs <= 0L && MapScreen.app.playerId != getActivePlayerId()) {
                    game.setState((byte) 0);
                    String text;
                    int titleId;
                    if (isNovice()) {
                        text = StringUtils.replace(MapScreen.app.textTable.getText(689), "#", getActiveSlot().image.name);
                        titleId = 694;
                    } else {
                        text = StringUtils.replace(MapScreen.app.textTable.getText(389), "#", getActiveSlot().image.name);
                        titleId = 367;
                    }
                    game.showMessage((byte) 43, text, MapScreen.app.textTable.getText(titleId), MapScreen.app.textTable.getText(159), MapScreen.app.textTable.getText(160), (byte) 1);
                }
            } else {
                game.setState((byte) 0);
            }
        }
        // gameMode 1 adds touch handling and keeps the selected row visible.
        if (MapScreen.app.gameMode == 1) {
            if (((GameCanvas2) MapScreen.app).updateTouch()) {
                game.dirty = true;
            }
            if (!MapScreen.app.controller.busy) {
                // Fire orders the selected slot's player when the index is inside game.frames and
                // the slot has an image.
                if (MapScreen.app.firePressed()) {
                    if (game.frames != null && MapScreen.app.getSelectedIndex() >= 0 && MapScreen.app.getSelectedIndex() < game.frames.length && game.frames[MapScreen.app.getSelectedIndex()].image != null) {
                        int id = game.frames[MapScreen.app.getSelectedIndex()].image.id;
                        MapScreen.app.nextScreen = 1;
                        MapScreen.app.orders.orderUnit(id, false);
                    }
                    game.dirty = true;
                }
                int length = game.frames.length;
                // Row height is two text rows plus 8, or three rows plus 8 with alternateText;
                // slots with format 2, 3 or 4 and an image get one more text row.
                int rowHeight = (game.alternateText ? ((GameCanvas2) MapScreen.app).rowHeight() * 3 : ((GameCanvas2) MapScreen.app).rowHeight() * 2) + 8;
                boolean wasArmed = this.tapArmed;
                this.tapArmed = false;
                // Rows are hit-tested only when the pointer is not dragging; a press during a drag
                // disarms the tap.
                if (!MapScreen.app.controller.isDragging()) {
                    // Find the slot row under the pointer.
                    byte index = -1;
                    int count = game.frames.length;
                    for (int i = 0; i < count; i++) {
                        FrameData slot = game.frames[i];
                        int height = rowHeight;
                        if (slot.image != null && (slot.format == 2 || slot.format == 4 || slot.format == 3)) {
                            height += ((GameCanvas2) MapScreen.app).rowHeight();
                        }
                        // Each row is tested with its own height against the pointer offset: with
                        // rowHeight() 10 every plain row is 28, so an offset of 60 gives 60 / 28 =
                        // 2, and the loop stops at slot 2.
                        if ((MapScreen.app.screenManager.pointerY() - touchOrigin) / height == i) {
                            index = (byte) i;
                            break;
                        }
                    }
                    // A hit row becomes the selected one before the press or release is read.
                    if (index >= 0 && index < length) {
                        MapScreen.app.setSelectedIndex(index);
                        if (MapScreen.app.screenManager.wasPressed((byte) 12)) {
                            // A drag shorter than 75 counts as a tap: pressing orders the slot's
                            // player and arms the tap, a longer drag disarms it.
                            if (GameCanvas.dragDistance < 75) {
                                if (game.frames[index].image != null) {
                                    int id = game.frames[index].image.id;
                                    MapScreen.app.nextScreen = 1;
                                    MapScreen.app.orders.orderUnit(id, false);
                                }
                                this.tapArmed = true;
                                game.dirty = true;
                            } else {
                                this.tapArmed = false;
                            }
                        } else if (MapScreen.app.screenManager.wasReleased((byte) 12)) {
                            // A short release only arms the tap without ordering.
                            if (GameCanvas.dragDistance < 75) {
                                this.tapArmed = true;
                            } else {
                                this.tapArmed = false;
                            }
                        }
                    }
                } else if (MapScreen.app.screenManager.wasPressed((byte) 12)) {
                    this.tapArmed = false;
                }
                if (wasArmed != this.tapArmed) {
                    game.dirty = true;
                }
            }
            // The selected row is scrolled into view one step per frame, up first.
            MapScreen.app.updateScroll();
            byte selectedIndex = MapScreen.app.getSelectedIndex();
            // rowTops gives each row's top in list coordinates, compared against scrollOffset and
            // listHeight.
            if (MapScreen.app.screenRenderer.rowTops[selectedIndex] < MapScreen.app.scrollOffset) {
                MapScreen.app.scrollUp();
                return;
            }
            if (MapScreen.app.screenRenderer.rowTops[selectedIndex] + ((GameCanvas2) MapScreen.app).rowHeight() > MapScreen.app.scrollOffset + MapScreen.app.listHeight) {
                MapScreen.app.scrollDown();
            }
        }
    }

    /**
     * State 9: redraws on refresh and returns to state 4 on right soft or back.
     */
    private void handleMenuState() {
        if (MapScreen.app.controller.refillPoints() || MapScreen.app.refreshRequested) {
            game.dirty = true;
        }
        if (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed()) {
            game.setState((byte) 4);
        }
    }

    /**
     * State 11: right soft or back resets the scroll, opens state 10 and restores the menu's
     * selected index.
     */
    private void handleEndState() {
        if (MapScreen.app.controller.refillPoints() || MapScreen.app.refreshRequested) {
            game.dirty = true;
        }
        if (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed()) {
            MapScreen.app.scrollOffset = 0;
            game.setState((byte) 10);
            game.resetMenu();
            game.commandMenu.setSelectedIndex(MapScreen.app.getMenuIndex());
        }
    }

    /**
     * State 7 answers a yes or no prompt picked by game.messageType. Right soft or back takes the
     * negative branch: type 0 ends the turn and opens the next app state, type 1 returns to state
     * 4, and types 2 and 3 end the turn; left soft or fire takes the positive branch below.
     */
    private void handleCancelState() {
        if (MapScreen.app.controller.refillPoints() || MapScreen.app.refreshRequested) {
            game.dirty = true;
        }
        if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed()) {
            if (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed()) {
                // Type 0 chooses app state 66 or 16 when no level is unlocked, else opens dialog
                // 56 in app state 67, and then frees resources and remembers the level.
                switch (game.messageType) {
                    case 0:
                        endTurn(false);
                        if (MapData.getUnlockedLevel() == 0) {
                            if (MapScreen.app.controller.isUnlocked((byte) 3)) {
                                MapScreen.app.setAppState((byte) 66);
                            } else {
                                MapScreen.app.setAppState((byte) 16);
                            }
                        } else {
                            MapScreen.app.openDialog((byte) 56, MapScreen.app.textTable.getText(340), MapScreen.app.textTable.getText(110), null, null, (byte) 2, false);
                            MapScreen.app.setAppState((byte) 67);
                        }
                        MapScreen.app.resources.collectGarbage();
                        MapScreen.app.loadedLevel = MapData.currentIndex;
                        return;
                    case 1:
                        game.setState((byte) 4);
                        return;
                    case 2:
                        break;
                    case 3:
                        if (MapData.getQuest().failed) {
                            endTurn(false);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                endTurn(false);
            }
            return;
        }
        // Positive answers: type 0 opens state 4 with choice 0, type 1 returns to the map and
        // refreshes the tutorial lock, type 2 saves and quits, and type 3 restarts the mission or,
        // after a failed quest, asks first through dialog 58.
        switch (game.messageType) {
            case 0:
                game.menuChoice = 0;
                game.setState((byte) 4);
                return;
            case 1:
                game.setState((byte) 0);
                updateTutorialLock();
                return;
            case 2:
                game.saveAndQuit();
                break;
            case 3:
                if (MapData.getQuest().failed) {
                    showRestartPrompt();
                    return;
                }
                game.restartMission();
                return;
            default:
                break;
        }
    }

    /**
     * Handles soft keys on the map. With the chat overlay open it switches the chat channel,
     * closes the chat or deletes the last typed character; otherwise left soft opens unit info
     * when nothing is pending or the chat once the game is over, and after the game right soft or
     * back finishes.
     */
    private void handleTileInput() {
        if (game.overlayActive) {
            // In overlay phase 3 right soft toggles pendingKindA between 0 and 1 when
            // alternateText is on, rebuilding the chat and scrolling it to the end; without
            // alternateText it opens command state 2.
            if (game.overlayPhase == 3 && MapScreen.app.isRightSoftKey() && game.phase != 2) {
                if (game.alternateText) {
                    if (game.pendingKindA == 0) {
                        game.pendingKindA = 1;
                        MapScreen.app.screenRenderer.rebuildChat = true;
                        game.pendingFlagB = false;
                        game.showPrivate = false;
                    } else {
                        game.pendingKindA = 0;
                        MapScreen.app.screenRenderer.rebuildChat = true;
                        game.pendingFlagA = false;
                        game.showPrivate = false;
                    }
                    MapScreen.app.screenRenderer.scrollToBottom = true;
                    MapScreen.app.controller.syncChat(game);
                } else {
                    game.setState((byte) 2);
                }
            }
            // Keys are ignored in frames where the controller refilled points.
            if (!MapScreen.app.controller.refillPoints()) {
                if (MapScreen.app.downPressed() && !((GameCanvas2) MapScreen.app).keyPressed((byte) 24)) {
                    game.closeChat();
                    return;
                }
                if (((GameCanvas2) MapScreen.app).keyPressed((byte) 16)) {
                    game.closeChat();
                    return;
                }
                if (MapScreen.app.backPressed()) {
                    game.closeChat();
                    return;
                }
                // After the game, right soft or back deletes the last character of playerName, or
                // closes the chat when the name is already empty.
                if (game.phase == 2 && (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed())) {
                    if (game.playerName.length() > 0) {
                        game.playerName = game.playerName.substring(0, game.playerName.length() - 1);
                        game.saveName = game.playerName;
                        MapScreen.app.controller.selectedChar = -1;
                        return;
                    }
                    game.closeChat();
                    return;
                }
                // Before the game ends the right soft key deletes a character only while the name
                // is not empty.
                if (game.phase != 2 && MapScreen.app.isRightSoftKey() && game.playerName.length() > 0) {
                    game.playerName = game.playerName.substring(0, game.playerName.length() - 1);
                    game.saveName = game.playerName;
                    MapScreen.app.controller.selectedChar = -1;
                    return;
                }
            }
        } else if (MapScreen.app.leftSoftPressed()) {
            // Unit info is offered only when no action, target, replay, undoable step, attack
            // mode, timer or skipped frame is pending and readyCounter has reached 2.
            if (game.phase != 2) {
                if (actionMode == 0 && game.moveTargets.size() == 0 && game.attackTargets.size() == 0 && !game.replayMode && !actionDirty
                        && !game.isAttackMode() && game.actionTimer <= 0 && !skipAutoMove && readyCounter > 1) {
                    game.showUnitInfo((byte) 1);
                    return;
                }
            } else if (game.phase == 2) {
                game.showChat((byte) 0);
                return;
            }
        } else if (game.phase == 2 && (MapScreen.app.rightSoftPressed() || MapScreen.app.backPressed())) {
            // After the game right soft or back finishes through the controller.
            MapScreen.app.controller.finish();
        }
    }

    /**
     * The four held-key queries read keys 22, 20, 24 and 18 from the canvas.
     */
    public boolean isRightHeld() {
        return ((GameCanvas2) MapScreen.app).keyHeld((byte) 22);
    }

    public boolean isLeftHeld() {
        return ((GameCanvas2) MapScreen.app).keyHeld((byte) 20);
    }

    public boolean isDownHeld() {
        Object marker = null;
        if (GameController.checkHash9()) {
            return false;
        }
        return ((GameCanvas2) MapScreen.app).keyHeld((byte) 24);
    }

    public boolean isUpHeld() {
        return ((GameCanvas2) MapScreen.app).keyHeld((byte) 18);
    }

    /**
     * Answers the open message by game.dialogKind. Most kinds take fire, left soft or a confirm
     * tap as yes and right soft or back as no; a frame with neither falls out of the switch with
     * no effect. Kinds 34 and 67 accept a held confirm instead of a tap, kind 71 ignores input,
     * and kinds 55, 62, 69 and 72 take no tap at all.
     */
    private void handleTaskState() {
        switch (game.dialogKind) {
            // Kind 19 ends the turn on confirm and has no no-answer.
            case 19:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                endTurn(false);
                game.closeMessage();
                return;
            // Kind 30 ends the turn; declining opens command page 3 instead.
            case 30:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    game.setState((byte) 2);
                    game.openPage(3);
                    return;
                }
                endTurn(false);
                game.closeMessage();
                return;
            // Kind 31 ends the turn and leaves the game; declining opens command page 4.
            case 31:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    game.setState((byte) 2);
                    game.openPage(4);
                    return;
                }
                endTurn(false);
                game.closeMessage();
                MapScreen.app.leaveGame();
                return;
            // Kind 32 restarts the level; declining opens command page 2.
            case 32:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    game.setState((byte) 2);
                    game.openPage(2);
                    return;
                }
                restartLevel();
                game.mode = 1;
                game.closeMessage();
                return;
            case 34:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmHeld()) {
                    break;
                }
                game.closeMessage();
                endTurn(false);
                return;
            // Kind 37 asks the server to leave the game; the message stays open until that request
            // is answered elsewhere.
            case 37:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    return;
                }
                MapScreen.app.server.requestLeaveGame(game.id, true);
                return;
            // Kind 41 surrenders; declining opens state 5 on tab 1 when it is the local player's
            // turn, else tab 2.
            case 41:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    game.setState((byte) 5);
                    game.commandMenu.selectTab(isPlayerTurn() ? 1 : 2);
                    return;
                }
                game.surrender();
                game.closeMessage();
                return;
            // Kinds 42 and 43 end the active player's turn, skipping it with the turn token when
            // that slot is below MapData.noviceLevel; declining returns to state 5 or state 4.
            case 42:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    game.setState((byte) 5);
                    game.commandMenu.selectTab(0);
                    return;
                }
                if (isNovice()) {
                    MapScreen.app.orders.skipTurn(game.id, game.turnToken, getActivePlayerId());
                } else {
                    MapScreen.app.orders.finishTurn(game.id, getActivePlayerId());
                }
                game.closeMessage();
                return;
            case 43:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    game.setState((byte) 4);
                    return;
                }
                if (isNovice()) {
                    MapScreen.app.orders.skipTurn(game.id, game.turnToken, getActivePlayerId());
                } else {
                    MapScreen.app.orders.finishTurn(game.id, getActivePlayerId());
                }
                game.closeMessage();
                return;
            case 44:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                game.closeMessage();
                return;
            // Kind 47 turns autoSave off and saves the settings.
            case 47:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                MapScreen.app.autoSave = false;
                MapScreen.app.controller.saveSettings();
                game.closeMessage();
                return;
            case 51:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                // Kind 51 also clears the banner so updateFrame does not show it again.
                game.pendingBanner = false;
                game.closeMessage();
                return;
            case 52:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                game.closeMessage();
                // Kind 52 opens state 4 with menu choice 1 after closing.
                game.menuChoice = 1;
                game.setState((byte) 4);
                return;
            case 53:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                game.closeMessage();
                return;
            case 55:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    return;
                }
                // Kind 55 re-enables fire and reinitialises the controller for screen 1.
                MapScreen.app.nextScreen = 1;
                game.closeMessage();
                MapScreen.app.fireEnabled = true;
                MapScreen.app.controller.initialize();
                return;
            case 57:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    game.closeMessage();
                    return;
                }
                // Kind 57 is the undo question from handleSelectionInput; yes takes back the last
                // command.
                game.closeMessage();
                undoLast();
                return;
            case 58:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    endTurn(false);
                    game.closeMessage();
                    return;
                }
                // Kind 58 restarts at once unless the tier is above 0 and two retries are used up;
                // then dialog 67 offers a retry one tier lower. Declining ends the turn.
                if (game.tier > 0 && MapScreen.app.retryCount >= 2) {
                    String text = StringUtils.replace(MapScreen.app.textTable.getText(680), "#", MapScreen.app.resources.getTierName((byte) (game.tier - 1)));
                    game.setState((byte) 0);
                    game.showMessage((byte) 67, text, MapScreen.app.textTable.getText(676), MapScreen.app.textTable.getText(159), MapScreen.app.textTable.getText(160), (byte) 1);
                    return;
                }
                restartLevel();
                game.mode = 1;
                game.closeMessage();
                return;
            case 60:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                game.closeMessage();
                return;
            case 62:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    // Kind 62 sends the draw answer, then clears the local slot's count and
                    // endTurnQueued either way.
                    MapScreen.app.orders.respondDraw(false);
                    game.closeMessage();
                    findSlot(MapScreen.app.playerId).count = 0;
                    endTurnQueued = false;
                    return;
                }
                MapScreen.app.orders.respondDraw(true);
                game.closeMessage();
                findSlot(MapScreen.app.playerId).count = 0;
                endTurnQueued = false;
                return;
            case 63:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                game.closeMessage();
                return;
            case 65:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed() && !MapScreen.app.controller.isConfirmTapped()) {
                    break;
                }
                // Kind 65 shows the lobby text and stops acting for the local player.
                game.setStatusText(MapScreen.app.lobbyText);
                game.closeMessage();
                ownsTurn = false;
                return;
            case 67:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed() && !MapScreen.app.controller.isConfirmHeld()) {
                    if (!MapScreen.app.rightSoftPressed() && !MapScreen.app.backPressed()) {
                        break;
                    }
                    restartLevel();
                    game.mode = 1;
                    game.closeMessage();
                    return;
                }
                // Accepting kind 67 lowers the tier and lives by one and resets retryCount before
                // restarting; declining restarts at the same tier.
                game.tier--;
                MapScreen.app.lives--;
                restartLevel();
                MapScreen.app.retryCount = 0;
                game.mode = 1;
                game.closeMessage();
                return;
            case 69:
                if (!MapScreen.app.leftSoftPressed() && !MapScreen.app.firePressed()) {
                    break;
                }
                game.closeMessage();
                // Kind 69 closes on confirm and breaks out of the switch; nothing follows it.
                break;
            case 71:
                return;
            case 72:
                if (!MapScreen.app.firePressed() && !MapScreen.app.leftSoftPressed()) {
                    break;
                }
                // Kind 72 remembers the answer in endTurnQueued so the prompt in updateFrame
                // stops.
                endTurnQueued = true;
                game.closeMessage();
                return;
            default:
                break;
        }
    }

    /**
     * Chat keys in gameMode 1. Key 16 opens the chat when the map is idle in state 0; while it is
     * open, keys close it, submitted text is escaped and sent, fire opens text input, and pointer
     * taps either close the chat or open text input.
     */
    private void handleAutoCursor() {
        if (MapScreen.app.gameMode == 1) {
            if (!this.game.overlayActive) {
                if (((GameCanvas2) MapScreen.app).keyPressed((byte) 16) && this.game.screenState == 0 && !this.game.subScreenOpen) {
                    this.game.showChat((byte) 0);
                    return;
                }
            } else {
                // After the game left soft closes the chat through the orders object instead.
                if (this.game.phase == 2 && MapScreen.app.leftSoftPressed()) {
                    MapScreen.app.orders.closeChat();
                    return;
                }
                if (((GameCanvas2) MapScreen.app).keyPressed((byte) 16)) {
                    this.game.closeChat();
                } else if (MapScreen.app.backPressed()) {
                    this.game.closeChat();
                } else if (MapScreen.app.leftSoftPressed()) {
                    this.game.closeChat();
                }
                // With pendingKindA 1 the text goes through sendChatWithType with the local slot's
                // depth; otherwise through orders.sendChat.
                if (MapScreen.app.textInput.isSubmitted()) {
                    String text = MapScreen.app.escapeHtml(MapScreen.app.textInput.takeText(), true, false, false);
                    if (this.game.pendingKindA == 1) {
                        int playerId = MapScreen.app.playerId;
                        MapScreen.app.server.sendChatWithType(this.game.id, playerId, text, findSlot(playerId).depth);
                    } else {
                        MapScreen.app.orders.sendChat(this.game.id, MapScreen.app.playerId, text);
                    }
                }
                if (MapScreen.app.firePressed()) {
                    MapScreen.app.textInput.show("", 0, "", 200, 0);
                }
                // A short tap above the bottom bar closes the chat; a short tap above the height
                // of image 33 while not dragging opens text input.
                if (MapScreen.app.screenManager.isPointerDown()) {
                    if (MapScreen.app.screenManager.pointerY() < MapScreen.app.screenHeight - MapData.barHeight) {
                        if (GameCanvas.dragDistance < 75) {
                            this.game.closeChat();
                            return;
                        }
                    }
                    if (MapScreen.app.screenManager.pointerY() < MapScreen.app.screenHeight - MapScreen.app.resources.images[33].height && !MapScreen.app.controller.isDragging()) {
                        if (GameCanvas.dragDistance < 75) {
                            MapScreen.app.textInput.show("", 0, "", 200, 0);
                        }
                    }
                }
            }
        }
    }

    public boolean hasUnit(GridPosition position) {
        if (getUnitAt(position) != null) {
            return true;
        }
        return false;
    }

    /**
     * Each cell holds two units, unitA on the ground layer and unitB on the upper layer, picked by
     * upper. Returns null off the map or for an empty layer.
     */
    public Unit getUnitAt(int x, int y, boolean upper) {
        Unit unit = null;
        MapCell cell = getCell(x, y);
        if (cell != null) {
            if (upper) {
                unit = cell.unitB;
            } else {
                unit = cell.unitA;
            }
        }
        return unit;
    }

    /**
     * A null position gives null; position.flagged picks the upper layer.
     */
    public Unit getUnitAt(GridPosition position) {
        if (position == null) {
            return null;
        }
        return getUnitAt(position.x, position.y, position.flagged);
    }

    public MapCell getCell(GridPosition position) {
        if (position != null) {
            return getCell(position.x, position.y);
        }
        return null;
    }

    /**
     * tiles is indexed [x][y], and the height is read from column 0, so every column is expected
     * to have that length. Null holes in the map give null.
     */
    public MapCell getCell(int x, int y) {
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        if (x >= 0 && y >= 0 && x < width && y < height) {
            MapCell cell = game.tiles[x][y];
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Writes the unit into the layer picked by position.flagged and gives it position.copy() as
     * its own position; passing null empties that layer. Nothing happens off the map.
     */
    public void setUnitAt(Unit unit, GridPosition position) {
        MapCell cell = getCell(position);
        if (cell != null) {
            if (position.flagged) {
                cell.unitB = unit;
            } else {
                cell.unitA = unit;
            }
            if (unit != null) {
                unit.setPosition(position.copy());
            }
        }
    }

    /**
     * Clears cells, then fills it with the area around (x, y) without the centre.
     */
    public void collectArea(int x, int y, short radius, Vector cells) {
        cells.removeAllElements();
        addArea(x, y, radius, cells);
    }

    /**
     * Adds every valid cell within radius steps of (x, y) on the offset-row grid, without the
     * centre and without duplicates. Each row away from the centre is one column narrower, losing
     * the right end after an even bottom row and the left end after an odd one. With radius 1 on
     * an even row y this gives (x-1, y), (x+1, y) and (x-1, y±1), (x, y±1).
     */
    public void addArea(int x, int y, short radius, Vector cells) {
        int width = game.tiles.length;
        short left = radius;
        short right = radius;
        for (int row = 0; row <= radius; row++) {
            int top = y - row;
            int bottom = y + row;
            int from = x - left;
            if (from < 0) {
                from = 0;
            }
            int to = x + right;
            // to may reach width here; isValidTile rejects that column below.
            if (to > width) {
                to = width;
            }
            for (int col = from; col <= to; col++) {
                // The centre is skipped in row 0, where top and bottom are the same row, so the
                // bottom check is skipped there as well.
                if (isValidTile(col, top) && (col != x || top != y)) {
                    MapData.addUnique(cells, new GridPosition(col, top, false));
                }
                if (top != bottom && isValidTile(col, bottom)) {
                    MapData.addUnique(cells, new GridPosition(col, bottom, false));
                }
            }
            // The parity of the row just processed decides which side narrows, matching odd rows
            // being shifted half a tile to the right.
            if (bottom % 2 == 0) {
                right--;
            } else {
                left--;
            }
        }
    }

    public void collectArea(GridPosition center, short radius, Vector cells) {
        collectArea(center.x, center.y, radius, cells);
    }

    public Vector getArea(int x, int y, short radius) {
        Vector cells = new Vector<>();
        collectArea(x, y, radius, cells);
        return cells;
    }

    public Vector getArea(GridPosition center, short radius) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return null;
        }
        return getArea(center.x, center.y, radius);
    }

    /**
     * Rebuilds the blocked marks: every cell next to a visible ground unit that is not on the
     * player's team and is neither disabled nor immobile gets reachable set. computeMoves and
     * expandMoves do not expand through such cells, though the cells themselves stay reachable.
     */
    public void refreshReachable() {
        reachableCells.removeAllElements();
        clearBlockedMarks();
        int size = game.visibleUnits.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) game.visibleUnits.elementAt(i);
            // Upper-layer units never block.
            if (!isPlayerTeam(unit) && !unit.position().flagged && !unit.isDisabled() && !unit.isImmobile()) {
                addArea(unit.position().x, unit.position().y, (short) 1, reachableCells);
            }
        }
        int count = reachableCells.size();
        for (int i = 0; i < count; i++) {
            MapCell cell = getCell((GridPosition) reachableCells.elementAt(i));
            if (cell != null) {
                cell.reachable = true;
            }
        }
    }

    public void computeMoves(Unit unit, Vector moves) {
        computeMoves(unit, moves, true);
    }

    /**
     * Fills moves with the cells the unit can reach. The budget is type.goldCost, type.foodCost
     * during a follow-up move, or type.woodCost on the upper layer, and each step costs
     * MapData.unitGrid[tier][terrain kind].width. For example a budget of 3 and a first step of
     * cost 1 leaves 2 for expandMoves. The unit's own cell is always added last.
     */
    public void computeMoves(Unit unit, Vector moves, boolean refresh) {
        if (refresh) {
            refreshReachable();
        }
        collectArea(unit.position(), (short) 1, moves);
        // The loop walks a copy because moves is changed inside it.
        Vector neighbours = MapData.copyVector(moves);
        short costLimit = unit.type.goldCost;
        if (attackPrepared) {
            costLimit = unit.type.foodCost;
        }
        if (unit.position().flagged) {
            costLimit = unit.type.woodCost;
        }
        int size = neighbours.size();
        for (int i = 0; i < size; i++) {
            GridPosition position = (GridPosition) neighbours.elementAt(i);
            MapCell cell = getCell(position);
            if (cell != null) {
                ItemKind kind = cell.kind;
                // remaining is what is left after stepping onto this neighbour.
                int remaining = costLimit - MapData.unitGrid[unit.type.tier][kind.kind].width;
                // Unaffordable neighbours, and for upper-layer units neighbours whose kind has
                // canAttack false, are dropped from moves.
                if (remaining < 0) {
                    moves.removeElement(position);
                } else if (unit.position().flagged && !kind.canAttack) {
                    moves.removeElement(position);
                } else {
                    Unit occupant;
                    if (unit.position().flagged) {
                        occupant = cell.unitB;
                    } else {
                        // On the ground an enemy neighbour is dropped from moves, so an occupied
                        // enemy cell is never a move target.
                        occupant = cell.unitA;
                        if (occupant != null && !sameTeam(occupant, unit)) {
                            moves.removeElement(occupant.position());
                        }
                    }
                    // Expansion continues only through free or friendly cells that are not blocked
                    // and leave budget above zero; a cost that uses the whole budget still keeps
                    // the cell itself.
                    if ((occupant == null || sameTeam(occupant, unit)) && !isBlocked(unit, position) && remaining > 0) {
                        expandMoves(unit, moves, unit.position(), position, remaining);
                    }
                }
            }
        }
        MapData.addUnique(moves, unit.position().copy());
    }

    /**
     * Continues the walk from to, looking only at the cells beyond it away from from, so the walk
     * keeps its direction. Each affordable cell is added, and the walk goes further only through
     * free or friendly cells that are not blocked and still have budget after paying.
     */
    public void expandMoves(Unit unit, Vector moves, GridPosition from, GridPosition to, int budget) {
        Vector neighbours = getForwardNeighbours(from, to);
        int size = neighbours.size();
        for (int i = 0; i < size; i++) {
            GridPosition position = (GridPosition) neighbours.elementAt(i);
            MapCell cell = getCell(position);
            if (cell != null) {
                ItemKind kind = cell.kind;
                int remaining = budget - MapData.unitGrid[unit.type.tier][kind.kind].width;
                // Upper-layer units can only enter cells whose kind has canAttack set.
                if (remaining >= 0 && (!unit.position().flagged || kind.canAttack)) {
                    MapData.addUnique(moves, position);
                    Unit occupant;
                    if (unit.position().flagged) {
                        occupant = cell.unitB;
                    } else {
                        occupant = cell.unitA;
                    }
                    if ((occupant == null || sameTeam(occupant, unit)) && !isBlocked(unit, position) && remaining > 0) {
                        expandMoves(unit, moves, to, position, remaining);
                    }
                }
            }
        }
    }

    /**
     * Blocked marks only stop ground movement; upper-layer units ignore them.
     */
    private boolean isBlocked(Unit unit, GridPosition position) {
        if (unit.position().flagged) {
            return false;
        }
        MapCell cell = getCell(position);
        if (cell != null) {
            return cell.reachable;
        }
        return false;
    }

    public boolean isValidTile(GridPosition position) {
        return isValidTile(position.x, position.y);
    }

    /**
     * A cell is valid when it is inside the array and not null, so holes in the map count as off
     * the map.
     */
    public boolean isValidTile(int x, int y) {
        boolean valid = false;
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        if (x >= 0 && y >= 0 && x < width && y < height && tiles[x][y] != null) {
            valid = true;
        }
        return valid;
    }

    /**
     * Returns up to three ground cells just beyond destination as seen from source: the straight
     * continuation and the two cells beside it, keeping only valid ones. Row parity picks the
     * column of the side cells because odd rows are shifted half a tile. Example: source (2, 4)
     * and destination (3, 4) give (4, 4), (3, 3) and (3, 5).
     */
    public Vector getForwardNeighbours(GridPosition source, GridPosition destination) {
        Vector neighbours = new Vector<>();
        GridPosition p1 = new GridPosition();
        GridPosition p2 = new GridPosition();
        GridPosition p3 = new GridPosition();
        p1.flagged = false;
        p2.flagged = false;
        p3.flagged = false;
        // Same row: the continuation is one column further; the side cells lie in the rows above
        // and below.
        if (source.y == destination.y) {
            p1.y = source.y;
            p1.x = source.x + 2 * (destination.x - source.x);
            p2.y = p1.y - 1;
            p3.y = p1.y + 1;
            if (p1.y % 2 == 0) {
                if (p1.x > destination.x) {
                    p2.x = destination.x;
                    p3.x = destination.x;
                } else {
                    p2.x = p1.x;
                    p3.x = p1.x;
                }
            } else if (p1.x > destination.x) {
                p2.x = p1.x;
                p3.x = p1.x;
            } else {
                p2.x = destination.x;
                p3.x = destination.x;
            }
        } else {
            // Different rows: the continuation is one row further in the same direction, with the
            // column corrected for the source row's parity; the other two cells are the source
            // column in that row and the cell beside destination.
            p1.y = destination.y + (destination.y - source.y);
            if (source.y % 2 == 0) {
                p1.x = destination.x + (destination.x - source.x + 1);
            } else {
                p1.x = destination.x + (destination.x - source.x - 1);
            }
            p2.x = source.x;
            p2.y = p1.y;
            p3.x = p1.x + (destination.x - source.x);
            p3.y = destination.y;
        }
        if (isValidTile(p1)) {
            MapData.addUnique(neighbours, p1);
        }
        if (isValidTile(p2)) {
            MapData.addUnique(neighbours, p2);
        }
        if (isValidTile(p3)) {
            MapData.addUnique(neighbours, p3);
        }
        return neighbours;
    }

    /**
     * Lists every ground cell that is visible to the support side, is not a building, and whose
     * step cost fits within the unit's goldCost; applyCommandCode uses it for action 7.
     * game.cursorPos serves as the probe for isSupportVisible.
     */
    public void computePlacementCells(Unit unit, Vector cells) {
        cells.removeAllElements();
        short costLimit = unit.type.goldCost;
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        game.cursorPos.flagged = false;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                game.cursorPos.x = x;
                game.cursorPos.y = y;
                MapCell cell = getCell(x, y);
                if (cell != null && isSupportVisible(game.cursorPos)) {
                    ItemKind kind = cell.kind;
                    if (!kind.isBuilding && costLimit - MapData.unitGrid[unit.type.tier][kind.kind].width >= 0) {
                        MapData.addUnique(cells, new GridPosition(x, y, false));
                    }
                }
            }
        }
    }

    /**
     * Returns the ring between minRange and maxRange around position, or null on the upper layer.
     * Example: minRange 2 and maxRange 3 remove the radius 1 area from the radius 3 area.
     */
    public Vector getRangeCells(Unit unit, GridPosition position) {
        if (position.flagged) {
            return null;
        }
        Vector cells = getArea(position, unit.type.maxRange);
        if (unit.type.minRange > 1) {
            Vector inner = getArea(position, (short) (unit.type.minRange - 1));
            int size = inner.size();
            for (int i = 0; i < size; i++) {
                cells.removeElement(inner.elementAt(i));
            }
            return cells;
        }
        return cells;
    }

    public Vector getRangeCells(Unit unit) {
        return getRangeCells(unit, unit.position());
    }

    /**
     * Clears targets before adding.
     */
    public void collectTargets(Unit unit, GridPosition position, Vector targets) {
        targets.removeAllElements();
        addTargets(unit, position, targets);
    }

    /**
     * Adds each cell of the unit's attack ring that is visible under fog and holds a unit of
     * another team which this unit can damage, meaning its values entry for the target's tier is
     * above 0. Nothing is added from the upper layer.
     */
    public void addTargets(Unit unit, GridPosition position, Vector targets) {
        if (position.flagged) {
            return;
        }
        Vector cells = getArea(position, unit.type.maxRange);
        // Cells closer than minRange are removed, as in getRangeCells.
        if (unit.type.minRange > 1) {
            Vector inner = getArea(position, (short) (unit.type.minRange - 1));
            int size = inner.size();
            for (int i = 0; i < size; i++) {
                cells.removeElement(inner.elementAt(i));
            }
        }
        int size = cells.size();
        for (int i = 0; i < size; i++) {
            GridPosition cell = (GridPosition) cells.elementAt(i);
            if (isSupportVisible(cell)) {
                Unit target = getUnitAt(cell);
                // getUnitAt follows the cell position's layer, which is the ground layer for area
                // cells.
                if (target != null && !sameTeam(unit, target) && unit.type.values[target.type.tier] > 0) {
                    targets.addElement(cell);
                }
            }
        }
    }

    public void addTargets(Unit unit, Vector targets) {
        addTargets(unit, unit.position(), targets);
    }

    public void collectTargets(Unit unit, Vector targets) {
        collectTargets(unit, unit.position(), targets);
    }

    public boolean isOwnUnitAt(GridPosition position) {
        return isOwnUnit(getUnitAt(position));
    }

    /**
     * A unit belongs to the active side when its level equals game.activeSlot.
     */
    public boolean isOwnUnit(Unit unit) {
        if (unit != null && unit.level == game.activeSlot) {
            return true;
        }
        return false;
    }

    /**
     * Clears targets before adding.
     */
    public void collectSpecialTargets(Unit unit, GridPosition position, Vector targets) {
        targets.removeAllElements();
        addSpecialTargets(unit, position, targets);
    }

    /**
     * For units whose type has a group, adds the adjacent cells holding a unit of another slot
     * whose category equals that group, whose requirement is set and which is not immune. Units
     * without a group add nothing.
     */
    public void addSpecialTargets(Unit unit, GridPosition position, Vector targets) {
        if (unit.type.group != -1) {
            Vector cells = getArea(position, (short) 1);
            int size = cells.size();
            for (int i = 0; i < size; i++) {
                GridPosition cell = (GridPosition) cells.elementAt(i);
                Unit target = getUnitAt(cell);
                if (target != null && !isOwnUnit(target) && target.type.category == unit.type.group && target.type.requirement != -1 && !target.isImmune()) {
                    targets.addElement(cell);
                }
            }
            return;
        }
    }

    /**
     * Same slot index; a null on either side gives false.
     */
    public boolean sameOwner(Unit first, Unit second) {
        if (first != null && second != null) {
            if (first.level == second.level) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Teams are slot depth values: two units of different slots are on one team when their slots'
     * depths match. A null on either side gives false.
     */
    public boolean sameTeam(Unit first, Unit second) {
        if (first != null && second != null && game.frames[first.level].depth == game.frames[second.level].depth) {
            return true;
        }
        return false;
    }

    public boolean isOnTeam(Unit unit, byte team) {
        // The slot index is bounds-checked first; a null unit is on no team.
        if (unit != null && game.frames.length > unit.level && game.frames[unit.level].depth == team) {
            return true;
        }
        return false;
    }

    /**
     * Neutral cells (owner -1) and owners beyond the slot array are on no team.
     */
    public boolean isOnTeam(MapCell cell, byte team) {
        if (cell != null && cell.owner != -1 && game.frames.length > cell.owner && game.frames[cell.owner].depth == team) {
            return true;
        }
        return false;
    }

    public boolean isPlayerTeam(Unit unit) {
        return isOnTeam(unit, game.getFaction());
    }

    public Vector getAlliedNeighbours(GridPosition position) {
        return getAlliedNeighbours(getUnitAt(position), position);
    }

    /**
     * Returns the units of the same slot in the six cells around position; an empty Vector when
     * there is no unit.
     */
    public Vector getAlliedNeighbours(Unit unit, GridPosition position) {
        Object marker = null;
        if (GameController.checkHash17()) {
            return null;
        }
        Vector neighbours = new Vector<>();
        if (unit != null) {
            Vector cells = getArea(position, (short) 1);
            int size = cells.size();
            for (int i = 0; i < size; i++) {
                GridPosition cell = (GridPosition) cells.elementAt(i);
                // The unit's own cell is skipped, which matters when position differs from the
                // unit's position.
                if (!unit.position().equals(cell)) {
                    Unit neighbour = getUnitAt(cell);
                    if (sameOwner(unit, neighbour)) {
                        neighbours.addElement(neighbour);
                    }
                }
            }
            return neighbours;
        }
        return neighbours;
    }

    /**
     * Maps a unit category to its special action code: 1 to 102, 2 to 100, 3 to 101, anything else
     * to 0.
     */
    public byte getSpecialActionCode(byte category) {
        switch (category) {
            case 1:
                return 102;
            case 2:
                return 100;
            case 3:
                return 101;
            default:
                return 0;
        }
    }

    public boolean isOwnCell(GridPosition position) {
        return isOwnCell(getCell(position));
    }

    public boolean isOwnCell(MapCell cell) {
        if (cell != null && cell.owner == game.activeSlot) {
            return true;
        }
        return false;
    }

    public GridPosition findUnitPosition(short player) {
        return findUnitPosition(player, false);
    }

    /**
     * Returns a copy of the position of the first visible unit owned by player, skipping
     * upper-layer units when groundOnly; null when there is none.
     */
    public GridPosition findUnitPosition(short player, boolean groundOnly) {
        Vector units = game.visibleUnits;
        int size = units.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit != null && unit.level == player) {
                GridPosition position = unit.position();
                if (!groundOnly || !position.flagged) {
                    return position.copy();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first cell in game.visibleCells owned by player: any building when anyCell is
     * true, else only a city; null when none.
     */
    public GridPosition findCityPosition(short player, boolean anyCell) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return null;
        }
        Object unused = null;
        Vector cities = game.visibleCells;
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            MapCell cell = (MapCell) cities.elementAt(i);
            if (cell.owner == player && (anyCell || cell.kind.isCity)) {
                return new GridPosition(cell.x, cell.y, false);
            }
        }
        return null;
    }

    /**
     * True when the player owns a city that is empty or holds one of the player's own ground
     * units.
     */
    public boolean hasFreeCity(short player) {
        Vector cities = game.visibleCells;
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            MapCell cell = (MapCell) cities.elementAt(i);
            if (cell.owner == player && cell.kind.isCity) {
                Unit unit = getUnitAt(cell.x, cell.y, false);
                if (unit == null || unit.level == player) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isActiveSideMilitary() {
        FrameData slot = getActiveSlot();
        if (slot != null && slot.image != null) {
            return slot.image.isMilitary();
        }
        return false;
    }

    public boolean isPlayerTurn() {
        return isActiveSide(MapScreen.app.playerId);
    }

    /**
     * True only when the active slot is inside the array, has an image, and that image's id is
     * playerId.
     */
    public boolean isActiveSide(int playerId) {
        int count = 0;
        FrameData slot = null;
        FrameData[] frames = game.frames;
        if (frames != null) {
            count = frames.length;
            slot = frames[game.activeSlot];
        }
        if (game.frames != null && game.activeSlot < count && game.activeSlot >= 0) {
            if (slot == null) {
                return false;
            }
            if (slot.image == null) {
                return false;
            }
            if (slot.image.id == playerId) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Counts slot 0 unconditionally plus every later slot with an image and a non-zero format; 0
     * when there are no slots.
     */
    public byte countActiveSlots() {
        FrameData[] frames = game.frames;
        int count = 0;
        if (frames != null) {
            count = frames.length;
        }
        if (frames != null && count != 0) {
            byte result = 1;
            for (byte i = 1; i < count; i++) {
                FrameData slot = frames[i];
                if (slot.image != null && slot.format != 0) {
                    result++;
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Starts from game.maxSlots and subtracts each slot after the first whose colorMode is 3; 0
     * when there are no slots.
     */
    public byte countOpenSlots() {
        byte result = (byte) game.maxSlots;
        FrameData[] frames = game.frames;
        int count = 0;
        if (frames != null) {
            count = frames.length;
        }
        if (frames != null && count != 0) {
            for (byte i = 1; i < count; i++) {
                FrameData slot = frames[i];
                if (slot != null && slot.colorMode == 3) {
                    result--;
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Counts slot 0 unconditionally plus every later slot with an image.
     */
    public byte countOccupiedSlots() {
        FrameData[] frames = game.frames;
        int count = 0;
        if (frames != null) {
            count = frames.length;
        }
        if (frames != null && count != 0) {
            byte result = 1;
            for (byte i = 1; i < count; i++) {
                if (frames[i].image != null) {
                    result++;
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Searches forward for the next slot with colorMode 0 and returns index unchanged when none
     * exists. Example: from 1, with slot 2 at colorMode 3 and slot 3 at 0, it returns 3.
     */
    public short nextFreeSlot(short index) {
        short result = index;
        int found = 0;
        FrameData[] frames = game.frames;
        while (found == 0 && result < frames.length - 1) {
            result++;
            if (frames[result].colorMode == 0) {
                found = 1;
            }
        }
        if (found != 0) {
            return result;
        }
        return index;
    }

    /**
     * Searches backward for colorMode 0 but never goes below slot 1.
     */
    public short previousFreeSlot(short index) {
        short result = index;
        int found = 0;
        FrameData[] frames = game.frames;
        while (found == 0 && result > 1) {
            result--;
            if (frames[result].colorMode == 0) {
                found = 1;
            }
        }
        if (found != 0) {
            return result;
        }
        return index;
    }

    /**
     * Compares playerId with slot 0's image id; slot 0 is expected to have an image.
     */
    public boolean isFirstSlot(int playerId) {
        FrameData[] frames = game.frames;
        int count = 0;
        if (frames != null) {
            count = frames.length;
        }
        if (frames != null && count != 0) {
            if (game.frames[0].image.id == playerId) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Adds game.cityIncome to the active slot's offset once for each city it owns among
     * game.visibleCells. For a side whose image isMilitary in gameMode 0 the amount is scaled by a
     * percentage taken from MapData.ratioTable (three entries per level) online, or from
     * MapData.getHandicap offline. Example: income 10 and a percentage of 20 give 10 - 10 * 20 /
     * 100 = 8.
     */
    public void collectIncome() {
        int size = game.visibleCells.size();
        for (int i = 0; i < size; i++) {
            MapCell cell = (MapCell) game.visibleCells.elementAt(i);
            if (cell.kind.isCity && isOwnCell(cell)) {
                FrameData slot = game.frames[game.activeSlot];
                int gold = slot.offset;
                int cellIncome = game.cityIncome;
                // Computer players get a difficulty based handicap or bonus.
                if (MapScreen.app.gameMode == 0 && slot.image.isMilitary()) {
                    // Online, tier 0 lowers, tier 2 raises and any other tier lowers; offline only
                    // tiers 0 and 2 change the amount.
                    if (game.online) {
                        if (game.tier == 0) {
                            cellIncome -= cellIncome * MapData.ratioTable[MapData.currentIndex * 3] / 100;
                        } else if (game.tier == 2) {
                            cellIncome += cellIncome * MapData.ratioTable[MapData.currentIndex * 3 + 1] / 100;
                        } else {
                            cellIncome -= cellIncome * MapData.ratioTable[MapData.currentIndex * 3 + 2] / 100;
                        }
                    } else if (game.tier == 0) {
                        cellIncome -= cellIncome * MapData.getHandicap(game.difficulty, true) / 100;
                    } else if (game.tier == 2) {
                        cellIncome += cellIncome * MapData.getHandicap(game.difficulty, false) / 100;
                    }
                }
                // The gold read before the adjustment is updated once per city, so each city adds
                // its full share.
                game.frames[game.activeSlot].offset = gold + cellIncome;
            }
        }
    }

    /**
     * Returns the next slot, wrapping around, whose format is 0 or 1; when no other slot qualifies
     * the loop stops back at the current slot.
     */
    public short nextPlayableSlot() {
        short current = game.activeSlot;
        short result = nextSlot(current);
        byte format = game.frames[result].format;
        for (; format != 0 && format != 1 && current != result; result = nextSlot(result), format = game.frames[result].format) {}
        return result;
    }

    /**
     * Wraps from the last slot to 0.
     */
    public short nextSlot(short index) {
        int length = game.frames.length;
        short result = (short) (index + 1);
        if (result >= length) {
            result = 0;
        }
        return result;
    }

    /**
     * Every blessable unit of player next to a highlighted unit becomes highlighted. Candidates
     * are collected in tempList first and flagged afterwards, so a unit flagged in this call does
     * not spread the effect further in the same call.
     */
    public void spreadBlessing(short player) {
        MapScreen.app.tempList.removeAllElements();
        int size = game.visibleUnits.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) game.visibleUnits.elementAt(i);
            if (unit.highlighted) {
                Vector cells = getArea(unit.position(), (short) 1);
                int count = cells.size();
                for (int k = 0; k < count; k++) {
                    Unit neighbour = getUnitAt((GridPosition) cells.elementAt(k));
                    if (neighbour != null && neighbour.type.blessable && neighbour.level == player) {
                        MapScreen.app.tempList.addElement(neighbour);
                    }
                }
            }
        }
        int count = MapScreen.app.tempList.size();
        for (int i = 0; i < count; i++) {
            ((Unit) MapScreen.app.tempList.elementAt(i)).highlighted = true;
        }
    }

    /**
     * Only highlighted units of player take MapData.curseDamage.
     */
    public void applyCurse(Unit unit, short player) {
        if (unit.highlighted && unit.level == player) {
            unit.takeDamage(MapData.curseDamage);
        }
    }

    /**
     * Clears stun and slow counters that have exactly one turn left, only for the active side's
     * units.
     */
    public void clearEffects(Unit unit) {
        if (unit.level == game.activeSlot) {
            if (unit.stunTurns == 1) {
                unit.stunTurns = 0;
            }
            if (unit.slowTurns == 1) {
                unit.slowTurns = 0;
            }
        }
    }

    /**
     * Counts each positive effect counter of player's units down by one; counters already at 0
     * stay there.
     */
    public void tickEffects(Unit unit, short player) {
        if (unit.level == player) {
            if (unit.stunTurns > 0) {
                unit.stunTurns--;
            }
            if (unit.silenceTurns > 0) {
                unit.silenceTurns--;
            }
            if (unit.blindTurns > 0) {
                unit.blindTurns--;
            }
            if (unit.freezeTurns > 0) {
                unit.freezeTurns--;
            }
            if (unit.slowTurns > 0) {
                unit.slowTurns--;
            }
        }
    }

    /**
     * Counts the unit's capture down by one; when it reaches zero the cell under it becomes owned
     * by the unit's slot, the position is added to capturedCells and true is returned. With 2
     * turns left the second call returns true.
     */
    public boolean tickCapture(Unit unit) {
        if (unit.getCaptureTurns() > 0) {
            byte turns = (byte) (unit.getCaptureTurns() - 1);
            unit.setCaptureTurns(turns);
            if (turns <= 0) {
                MapCell cell = getCell(unit.position());
                capturedCells.addElement(unit.position());
                cell.owner = unit.level;
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the slots with format 1; eliminatePlayers tests only these, and eliminate takes a
     * slot out by setting format 2.
     */
    public void collectPlayerSlots() {
        selectableSlots.removeAllElements();
        for (FrameData slot : game.frames) {
            if (slot.format == 1) {
                selectableSlots.addElement(slot);
            }
        }
    }

    /**
     * Sets format 2 on each playing slot that fails the victory mode's test; online games always
     * use mode 0. Mode 0 eliminates a player with no city, or with no ground unit and no free
     * city; mode 1 a player with no units; any other mode a player with no units and no free city,
     * or with no ground unit and no city.
     */
    public void eliminatePlayers() {
        collectPlayerSlots();
        byte victoryMode = game.online ? (byte) 0 : game.victoryMode;
        short count = (short) selectableSlots.size();
        for (short i = 0; i < count; i++) {
            // The slot's width field is used as its player index.
            short player = ((FrameData) selectableSlots.elementAt(i)).width;
            int hasCity = 0;
            boolean hasFreeCity = hasFreeCity(player);
            if (victoryMode == 0 || victoryMode == 2) {
                hasCity = findCityPosition(player, false) != null ? 1 : 0;
            }
            int hasUnit = findUnitPosition(player) != null ? 1 : 0;
            int hasGroundUnit = findUnitPosition(player, true) != null ? 1 : 0;
            if (victoryMode == 0) {
                if (hasCity == 0) {
                    eliminate(player);
                } else if (hasGroundUnit == 0 && !hasFreeCity) {
                    eliminate(player);
                }
            } else if (victoryMode == 1) {
                if (hasUnit == 0) {
                    eliminate(player);
                }
            } else if (hasUnit == 0 && !hasFreeCity || hasGroundUnit == 0 && hasCity == 0) {
                eliminate(player);
            }
        }
    }

    public void eliminate(short player) {
        game.frames[player].format = 2;
    }

    /**
     * Ends the game (phase 2) and shows the result for slot. In a campaign, a slot whose image
     * isMilitary gets text 463 online, also failing the quest, or 217 offline; otherwise online
     * evaluates the quest, restores lives and may unlock a level, and offline may advance
     * skirmishLevel. Online results go to the end screen, offline ones to dialog 34.
     */
    public void showGameOver(FrameData slot) {
        game.phase = 2;
        if (MapScreen.app.campaignActive) {
            int textId;
            if (slot.image.isMilitary()) {
                if (game.online) {
                    textId = 463;
                    MapData.getQuest().failed = true;
                } else {
                    textId = 217;
                }
            } else {
                int advance = 0;
                if (game.online) {
                    textId = 464;
                    QuestState quest = MapData.getQuest();
                    quest.evaluate(game);
                    if (!quest.failed) {
                        MapScreen.app.lives = MapScreen.app.maxLives;
                        // A level is unlocked only when currentIndex has reached countItems() and
                        // another level exists after it.
                        if (MapData.currentIndex >= MapData.countItems()) {
                            int length = MapData.levels.length;
                            if (MapData.currentIndex + 1 < length) {
                                MapData.setUnlockedLevel((byte) (MapData.getUnlockedLevel() + 1));
                                advance = 1;
                            }
                        }
                    } else {
                        textId = 463;
                    }
                } else {
                    textId = 216;
                    if (MapScreen.app.skirmishLevel + 1 < MapData.getLevelCount((byte) 0)) {
                        MapScreen.app.skirmishLevel++;
                        advance = 1;
                    }
                }
                // Settings are saved only when a level or skirmish advanced.
                if (advance != 0) {
                    MapScreen.app.controller.saveSettings();
                }
            }
            if (game.online) {
                game.showEndScreen(textId);
                return;
            }
            game.showMessage((byte) 34, MapScreen.app.textTable.getText(textId), MapScreen.app.textTable.getText(244), MapScreen.app.textTable.getText(278), null, (byte) 1);
            return;
        }
        // Outside a campaign dialog 34 names the slot's player after text 225.
        String text = new StringBuffer(String.valueOf(MapScreen.app.textTable.getText(225))).append(": ").append(slot.image.name).toString();
        game.showMessage((byte) 34, text, MapScreen.app.textTable.getText(244), MapScreen.app.textTable.getText(278), null, (byte) 1);
    }

    /**
     * Gives the unit type.bonusLevel moves.
     */
    public void resetMoves(Unit unit) {
        unit.moves = unit.type.bonusLevel;
    }

    private void clearHighlights() {
        for (int y = 0; y < game.tiles[0].length; y++) {
            for (int x = 0; x < game.tiles.length; x++) {
                MapCell cell = game.tiles[x][y];
                if (cell != null) {
                    cell.attackHighlights.removeAllElements();
                    cell.supportHighlights.removeAllElements();
                }
            }
        }
    }

    /**
     * Rebuilds every cell's two highlight lists from scratch. Units and buildings on the local
     * player's team contribute through the attack flag; those on supportTeam, which is 0 when the
     * active side's image isMilitary in gameMode 0 and the local player's team otherwise,
     * contribute through the support flag. Units cover carrierRange on the upper layer or
     * type.stoneCost on the ground, buildings radius 1.
     */
    public void computeHighlights() {
        Object marker = null;
        if (GameController.checkHash17()) {
            return;
        }
        clearHighlights();
        byte playerIndex = findSlotIndex(MapScreen.app.playerId);
        byte team = game.frames[playerIndex].depth;
        byte supportTeam;
        if (isActiveSideMilitary() && MapScreen.app.gameMode == 0) {
            supportTeam = 0;
        } else {
            supportTeam = getTeamOf(MapScreen.app.playerId);
        }
        int size = game.visibleUnits.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) game.visibleUnits.elementAt(i);
            boolean attack = false;
            if (isOnTeam(unit, team)) {
                attack = true;
            }
            boolean support = false;
            if (isOnTeam(unit, supportTeam)) {
                support = true;
            }
            if (support || attack) {
                addUnitHighlights(unit, support, attack);
            }
        }
        int cityCount = game.visibleCells.size();
        for (int i = 0; i < cityCount; i++) {
            MapCell cell = (MapCell) game.visibleCells.elementAt(i);
            boolean attack = isOnTeam(cell, team);
            boolean support = isOnTeam(cell, supportTeam);
            if (support || attack) {
                game.cursorPos.x = cell.x;
                game.cursorPos.y = cell.y;
                game.cursorPos.flagged = false;
                addCellHighlights(cell, support, attack);
            }
        }
    }

    /**
     * Picks the radius by layer and adds the unit as the source.
     */
    private void addUnitHighlights(Unit unit, boolean support, boolean attack) {
        GridPosition position = unit.position();
        if (position.flagged) {
            addHighlights(position, MapData.carrierRange, support, attack, unit);
            return;
        }
        addHighlights(position, unit.type.stoneCost, support, attack, unit);
    }

    /**
     * Buildings cover radius 1 with the cell itself as the source.
     */
    private void addCellHighlights(MapCell cell, boolean support, boolean attack) {
        game.cursorPos.x = cell.x;
        game.cursorPos.y = cell.y;
        game.cursorPos.flagged = false;
        addHighlights(game.cursorPos, (short) 1, support, attack, cell);
    }

    /**
     * Walks the same narrowing rows as addArea and appends source to the cells' lists, the centre
     * included: the support flag appends to attackHighlights and the attack flag to
     * supportHighlights. Each covered cell gets one entry per list from one call, so overlapping
     * sources stack.
     */
    private void addHighlights(GridPosition center, short radius, boolean support, boolean attack, Object source) {
        if (support || attack) {
            int x = center.x;
            int y = center.y;
            int width = game.tiles.length;
            short left = radius;
            short right = radius;
            for (int row = 0; row <= radius; row++) {
                int top = y - row;
                int bottom = y + row;
                int from = x - left;
                if (from < 0) {
                    from = 0;
                }
                int to = x + right;
                if (to > width) {
                    to = width;
                }
                for (int col = from; col <= to; col++) {
                    if (isValidTile(col, top) && (col != x || top != y)) {
                        MapCell cell = getCell(col, top);
                        if (support) {
                            cell.attackHighlights.addElement(source);
                        }
                        if (attack) {
                            cell.supportHighlights.addElement(source);
                        }
                    }
                    if (top != bottom && isValidTile(col, bottom)) {
                        MapCell cell = getCell(col, bottom);
                        if (support) {
                            cell.attackHighlights.addElement(source);
                        }
                        if (attack) {
                            cell.supportHighlights.addElement(source);
                        }
                    }
                }
                // The same parity rule as addArea keeps the shape matched to the offset rows.
                if (bottom % 2 == 0) {
                    right--;
                } else {
                    left--;
                }
            }
            // The centre is added last because the row loop skips it.
            MapCell cell = getCell(center);
            if (cell != null) {
                if (support) {
                    cell.attackHighlights.addElement(source);
                }
                if (attack) {
                    cell.supportHighlights.addElement(source);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Image id of the active slot, or -1 when there is no slot or no image.
     */
    public int getActivePlayerId() {
        FrameData[] frames = game.frames;
        int count = 0;
        FrameData slot = null;
        if (frames != null) {
            count = frames.length;
            slot = frames[game.activeSlot];
        }
        if (frames != null && game.activeSlot < count) {
            if (slot != null && slot.image != null) {
                return slot.image.id;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Indexes game.frames directly, so activeSlot must be inside the array.
     */
    public FrameData getActiveSlot() {
        return game.frames[game.activeSlot];
    }

    /**
     * Index of the first slot whose image id is playerId, -1 when there is none.
     */
    public byte findSlotIndex(int playerId) {
        FrameData[] frames = game.frames;
        int count = 0;
        if (frames != null) {
            count = frames.length;
        }
        for (byte i = 0; i < count; i++) {
            FrameData slot = frames[i];
            if (slot.image != null && slot.image.id == playerId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Slot of playerId, or null when the player has no slot.
     */
    public FrameData findSlot(int playerId) {
        byte index = findSlotIndex(playerId);
        FrameData[] frames = game.frames;
        int count = 0;
        if (frames != null) {
            count = frames.length;
        }
        if (index >= 0 && index < count) {
            return frames[index];
        }
        return null;
    }

    /**
     * When first stands further right than second, or in the same column on an odd row, first is
     * marked selected, second not, and both labels are hidden; otherwise nothing changes.
     */
    public void faceEachOther(Unit first, Unit second) {
        if (first != null && second != null && (first.position().x > second.position().x || first.position().x == second.position().x && first.position().y % 2 > 0)) {
            first.selected = true;
            second.selected = false;
            first.showLabel = false;
            second.showLabel = false;
        }
    }

    /**
     * Without fog every map cell is visible; with fog the cell needs at least one entry in
     * attackHighlights.
     */
    public boolean isAttackVisible(GridPosition position) {
        MapCell cell = getCell(position);
        if (cell != null && (!game.hasFog() || cell.attackHighlights.size() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Same test on supportHighlights.
     */
    public boolean isSupportVisible(GridPosition position) {
        MapCell cell = getCell(position);
        if (cell != null && (!game.hasFog() || cell.supportHighlights.size() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Replay uses the support lists, normal play the attack lists.
     */
    public boolean isHighlighted(GridPosition position) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return false;
        }
        if (game.replayMode) {
            return isSupportVisible(position);
        }
        return isAttackVisible(position);
    }

    /**
     * Removes the unit from all highlight lists and adds it back at its current position.
     */
    public void refreshUnitHighlights(Unit unit) {
        removeHighlights(unit, false);
        updateUnitHighlights(unit);
    }

    /**
     * Only removes, then updates unit visibility.
     */
    public void removeUnitHighlights(Unit unit) {
        removeHighlights(unit, true);
        updateVisibility();
    }

    /**
     * Scans every cell; with refresh the panel is refreshed only when an entry was actually
     * removed.
     */
    private void removeHighlights(Unit unit, boolean refresh) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return;
        }
        int removed = 0;
        int height = game.tiles[0].length;
        for (int y = 0; y < height; y++) {
            int width = game.tiles.length;
            for (int x = 0; x < width; x++) {
                MapCell cell = game.tiles[x][y];
                if (cell != null) {
                    if (cell.attackHighlights.removeElement(unit)) {
                        removed = 1;
                    }
                    if (cell.supportHighlights.removeElement(unit)) {
                        removed = 1;
                    }
                }
            }
        }
        if (removed != 0 && refresh) {
            game.refreshPanel();
        }
    }

    /**
     * Adds the unit's highlights using the team rules of computeHighlights, then refreshes the
     * panel and unit visibility. A null unit does nothing.
     */
    public void updateUnitHighlights(Unit unit) {
        if (unit != null) {
            byte playerIndex = findSlotIndex(MapScreen.app.playerId);
            byte team = game.frames[playerIndex].depth;
            byte supportTeam;
            if (isActiveSideMilitary() && MapScreen.app.gameMode == 0) {
                supportTeam = 0;
            } else {
                supportTeam = getTeamOf(MapScreen.app.playerId);
            }
            boolean attack = false;
            if (isOnTeam(unit, team)) {
                attack = true;
            }
            boolean support = false;
            if (isOnTeam(unit, supportTeam)) {
                support = true;
            }
            if (support || attack) {
                addUnitHighlights(unit, support, attack);
            }
            game.refreshPanel();
            updateVisibility();
        }
    }

    /**
     * Full recompute of highlights and visibility; the panel is refreshed only when asked and a
     * map view exists.
     */
    public void refreshHighlights(boolean refreshPanel) {
        computeHighlights();
        updateVisibility();
        if (refreshPanel && game.mapView != null) {
            game.refreshPanel();
        }
    }

    /**
     * A unit is visible when fog is off or its cell has attack highlights; an upper-layer unit of
     * another team than the local player's is hidden in every case.
     */
    private void updateVisibility() {
        byte playerIndex = findSlotIndex(MapScreen.app.playerId);
        byte team = game.frames[playerIndex].depth;
        int size = game.visibleUnits.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) game.visibleUnits.elementAt(i);
            if (unit != null) {
                unit.visible = true;
                if (unit.position().flagged) {
                    if (!isOnTeam(unit, team)) {
                        unit.visible = false;
                    } else if (!isAttackVisible(unit.position())) {
                        unit.visible = false;
                    }
                } else if (!isAttackVisible(unit.position())) {
                    unit.visible = false;
                }
            }
        }
    }

    public boolean isEmpty(GridPosition position) {
        if (getUnitAt(position) == null) {
            return true;
        }
        return false;
    }

    public boolean isGround(GridPosition position) {
        if (position.flagged) {
            return false;
        }
        return true;
    }

    /**
     * Builds for the active slot.
     */
    public void buildUnit(short unitType, GridPosition position) {
        buildUnit(unitType, position, game.activeSlot);
    }

    /**
     * Creates a unit only on an empty cell that player owns and whose kind.effects contains the
     * unit's tier. The unit starts with 0 moves, its buildTime is taken from the slot's offset
     * and, for the local player, added to game.income, and its damageBadge counts adjacent hostile
     * upper-layer units. A build for the active slot marks the step undoable.
     */
    public void buildUnit(short unitType, GridPosition position, short player) {
        MapCell cell = getCell(position);
        if (cell != null && !hasUnit(position)) {
            short owner = cell.owner;
            if (owner != -1 && owner == player) {
                Unit unit = new Unit(unitType, owner, position, true);
                Vector allowed = cell.kind.effects;
                // effects holds Byte tier values, so the tier is boxed to compare.
                if (allowed != null && allowed.contains(new Byte(unit.type.tier))) {
                    setUnitAt(unit, position);
                    game.visibleUnits.addElement(unit);
                    unit.moves = 0;
                    FrameData slot = game.frames[player];
                    int gold = slot.offset - unit.type.buildTime;
                    if (slot.image.id == MapScreen.app.playerId) {
                        game.income += unit.type.buildTime;
                    }
                    slot.offset = gold;
                    if (player == game.activeSlot) {
                        actionDirty = true;
                    }
                    unit.damageBadge = countAirThreats(unit);
                }
            }
        }
    }

    /**
     * Starts a capture: the unit gets MapData.captureTurns and status 3, and command 5 is queued.
     * False when the tile is empty.
     */
    public boolean captureAt(GridPosition position) {
        Unit unit = getUnitAt(position);
        if (unit != null) {
            unit.setCaptureTurns(MapData.captureTurns);
            unit.setStatus((byte) 3);
            pendingActions.addElement(new MapCommand((byte) 5, position));
            actionDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Deals type.moveType damage to every capturable unit in effectCells, marking the area first
     * if it is empty, then sets the unit's blindTurns, queues command 11 and clears the area. Only
     * ground units can do this.
     */
    public boolean bindAt(GridPosition position) {
        if (isGround(position)) {
            Unit unit = getUnitAt(position);
            if (unit != null) {
                if (effectCells.size() == 0) {
                    markBindArea(unit);
                }
                int size = effectCells.size();
                for (int i = 0; i < size; i++) {
                    Unit target = getUnitAt((GridPosition) effectCells.elementAt(i));
                    // damageUnit may remove a unit while the list is walked; effectCells itself is
                    // not changed by that.
                    if (target != null && target.type.capturable) {
                        damageUnit(target, unit.type.moveType);
                    }
                }
                game.refreshPanel();
                updateVisibility();
                unit.blindTurns = MapData.bindTurns;
                pendingActions.addElement(new MapCommand((byte) 11, position));
                clearEffectCells();
                if (MapScreen.app.messagesEnabled) {
                    MapScreen.app.resources.playSound(MapData.bindSound);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stuns every hidden-type unit in the area for type.armor + 1 turns, sets the unit's
     * silenceTurns, queues command 10, clears the area and rebuilds the blocked marks. Only ground
     * units can do this.
     */
    public boolean silenceAt(GridPosition position) {
        if (isGround(position)) {
            Unit unit = getUnitAt(position);
            if (unit != null) {
                if (effectCells.size() == 0) {
                    markSilenceArea(unit);
                }
                int size = effectCells.size();
                for (int i = 0; i < size; i++) {
                    Unit target = getUnitAt((GridPosition) effectCells.elementAt(i));
                    if (target != null && target.type.hidden) {
                        target.stunTurns = (byte) (unit.type.armor + 1);
                    }
                }
                unit.silenceTurns = MapData.silenceTurns;
                pendingActions.addElement(new MapCommand((byte) 10, position));
                clearEffectCells();
                if (MapScreen.app.messagesEnabled) {
                    MapScreen.app.resources.playSound(MapData.silenceSound);
                }
                refreshReachable();
                return true;
            }
        }
        return false;
    }

    /**
     * Highlights every blessable ground unit in the area and queues command 12; the area is marked
     * first if empty.
     */
    public boolean blessAt(GridPosition position) {
        if (isGround(position)) {
            Unit unit = getUnitAt(position);
            if (unit != null) {
                if (effectCells.size() == 0) {
                    markBlessArea(unit);
                }
                int size = effectCells.size();
                for (int i = 0; i < size; i++) {
                    GridPosition cell = (GridPosition) effectCells.elementAt(i);
                    Unit target = getUnitAt(cell);
                    if (target != null && isGround(cell) && target.type.blessable) {
                        target.highlighted = true;
                    }
                }
                pendingActions.addElement(new MapCommand((byte) 12, position));
                clearEffectCells();
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the target's unit to the active slot when it belongs to another slot, queues command 6
     * with both positions and rebuilds the blocked marks. Both cells must be on the ground.
     */
    public boolean convertAt(GridPosition position, GridPosition target) {
        if (isGround(position) && isGround(target)) {
            Unit unit = getUnitAt(target);
            if (unit != null && !isOwnUnit(unit)) {
                unit.setOwner(game.activeSlot);
                pendingActions.addElement(new MapCommand((byte) 6, position, target));
                if (MapScreen.app.messagesEnabled && unit.type.category == 1) {
                    MapScreen.app.resources.playSound(MapData.convertSound);
                }
                refreshReachable();
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the unit at from to to on the same layer; to.flagged is overwritten with from.flagged
     * first, so the caller's position changes too. Fails when the positions are equal, to is
     * occupied or from is empty.
     */
    public boolean placeUnit(GridPosition from, GridPosition to) {
        to.flagged = from.flagged;
        if (!from.equals(to) && isEmpty(to)) {
            Unit unit = getUnitAt(from);
            if (unit != null) {
                setUnitAt(unit, to);
                setUnitAt((Unit) null, from);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the unit from visibleUnits and its cell, and puts its frames on resources.layerStack.
     */
    public void removeUnit(Unit unit) {
        game.visibleUnits.removeElement(unit);
        setUnitAt((Unit) null, unit.position());
        MapScreen.app.resources.layerStack.addElement(unit.frames);
    }

    /**
     * Applies damage and returns what was really lost, lethal damage being capped at the remaining
     * HP: HP 3 and damage 5 return 3 and remove the unit. A killed ground unit's cell goes into
     * destroyedCells, outside replay the loss is counted as own or enemy by comparing with the
     * local slot, its highlights and the unit are removed, the device may vibrate, and the blocked
     * marks are rebuilt.
     */
    public short damageUnit(Unit unit, short damage) {
        short dealt = damage;
        short hp = unit.getHp();
        if (damage >= hp) {
            if (!unit.position().flagged) {
                MapData.addUnique(destroyedCells, unit.position());
            }
            unit.setHp((short) 0);
            if (!game.replayMode) {
                if (unit.level == findSlot(MapScreen.app.playerId).width) {
                    game.ownLosses++;
                } else {
                    game.enemyLosses++;
                }
            }
            removeHighlights(unit, false);
            removeUnit(unit);
            if (MapScreen.app.vibrateOn) {
                ((GameCanvas2) MapScreen.app).vibrate(300);
            }
            refreshReachable();
            // dealt becomes the HP held before the hit, not the damage asked for.
            dealt = hp;
        } else {
            unit.setHp((short) (hp - damage));
        }
        return dealt;
    }

    /**
     * A ground unit deals type.crushDamage to any upper-layer unit on its own cell.
     */
    public void damageCarried(Unit unit) {
        if (!unit.position().flagged) {
            Unit upper = getUnitAt(unit.position().x, unit.position().y, true);
            if (upper != null) {
                damageUnit(upper, unit.type.crushDamage);
            }
        }
    }

    /**
     * Bonus for attacking the tile that was attacked last. If the previous attacker stood next to
     * that tile: 3 from the opposite side, 1 from a cell next to the previous attacker, 2
     * otherwise; if it did not stand next to it, 1. Any other target gives 0.
     */
    public short getFlankBonus(GridPosition from, GridPosition to) {
        int bonus = 0;
        if (lastToTile != null && to.equals(lastToTile)) {
            if (isAdjacent(lastFromTile, to)) {
                if (isOpposite(from, lastFromTile)) {
                    bonus = 3;
                } else if (isAdjacent(from, lastFromTile)) {
                    bonus = 1;
                } else {
                    bonus = 2;
                }
            } else {
                bonus = 1;
            }
        }
        return (short) bonus;
    }

    /**
     * Two cells face each other across a shared neighbour when they are two columns apart in one
     * row, or two rows and one column apart.
     */
    public boolean isOpposite(GridPosition from, GridPosition to) {
        if (from.y == to.y) {
            if (Math.abs(from.x - to.x) == 2) {
                return true;
            }
        } else if (Math.abs(from.y - to.y) == 2 && Math.abs(from.x - to.x) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new radius 1 area around to on each call and tests membership with Vector.contains.
     */
    public boolean isAdjacent(GridPosition from, GridPosition to) {
        return getArea(to, (short) 1).contains(from);
    }

    /**
     * Converts a tile to its screen pixel: odd rows shift half a tile right and rows are 3/4 of a
     * tile high, then the map scroll is removed and the view origin added. With 32 by 32 tiles,
     * tile (3, 1) lies at map pixel (112, 24) before scrolling.
     */
    public void toScreen(int column, int line, GridPosition result) {
        int x = column * game.tileWidth;
        if (line % 2 > 0) {
            x += game.tileWidth >> 1;
        }
        // Rows overlap by a quarter tile, so each row starts 3/4 of the tile height below the
        // last.
        int y = line * game.tileHeight * 3 >> 2;
        int scrolledX = x - game.mapView.getScrollX();
        int scrolledY = y - game.mapView.getScrollY();
        int screenX = scrolledX + game.baseX;
        int screenY = scrolledY + game.baseY;
        if (result == null) {
            result = new GridPosition();
        }
        result.x = screenX;
        result.y = screenY;
    }

    public int screenX(GridPosition position) {
        return screenX(position.x, position.y);
    }

    public int screenY(GridPosition position) {
        return screenY(position.x, position.y);
    }

    /**
     * Same formulas as toScreen, one axis at a time.
     */
    public int screenX(int column, int line) {
        int x = column * game.tileWidth;
        if (line % 2 > 0) {
            x += game.tileWidth >> 1;
        }
        return x - game.mapView.getScrollX() + game.baseX;
    }

    public int screenY(int column, int line) {
        return (line * game.tileHeight * 3 >> 2) - game.mapView.getScrollY() + game.baseY;
    }

    /**
     * Inverse of toScreen. The row comes from the 3/4-height row step and the column from the
     * half-tile shift of odd rows; offX and offY are the point's offsets inside that box. With 32
     * by 32 tiles, map point (40, 30) gives row 1, column 0 and offsets (24, 6); 6 is not below 24
     * / 2 - 8 = 4, so the tile stays (0, 1).
     */
    public void toTile(int x, int y, GridPosition result) {
        int mapX = game.mapView.getScrollX() + x - game.baseX;
        int mapY = game.mapView.getScrollY() + y - game.baseY;
        int row = mapY / (game.tileHeight * 3 >> 2);
        // Odd rows subtract the half-tile shift before dividing.
        int column = row % 2 == 0 ? mapX / game.tileWidth : (mapX - (game.tileWidth >> 1)) / game.tileWidth;
        // offX is measured from the left edge of the chosen tile.
        int offX = -(column * game.tileWidth - mapX) + (row % 2 == 0 ? 0 : -(game.tileWidth >> 1));
        int offY = -(row * (game.tileHeight * 3 >> 2) - mapY);
        if (offY < 0) {
            offY = 0;
        }
        // Points in the slanted top edge belong to the row above.
        if (offY < game.tileHeight >> 2) {
            if (offX < game.tileWidth >> 1) {
                if (offY < -(offX >> 1) + (game.tileHeight >> 2)) {
                    row--;
                    if (row % 2 == 1) {
                        column--;
                    }
                }
            } else if (offY < (offX >> 1) - (game.tileHeight >> 2)) {
                row--;
                if (row % 2 == 0) {
                    column++;
                }
            }
        }
        // The result is written into the caller's object; nothing is checked against the map size.
        result.x = column;
        result.y = row;
    }

    public GridPosition tileAt(int x, int y) {
        GridPosition position = new GridPosition();
        toTile(x, y, position);
        return position;
    }

    /**
     * Multiplies the terrain's kind.level by the type.level of every same-slot unit around the
     * position. Terrain level 2 with neighbours of level 1 and 3 gives 6. A position off the map
     * gives 1.
     */
    public short getHealFactor(GridPosition position) {
        short factor = 1;
        MapCell cell = getCell(position);
        if (cell != null) {
            factor = (short) (1 * cell.kind.level);
            Vector neighbours = getAlliedNeighbours(position);
            if (neighbours != null) {
                int size = neighbours.size();
                for (int i = 0; i < size; i++) {
                    factor *= ((Unit) neighbours.elementAt(i)).type.level;
                }
                return factor;
            }
        }
        return factor;
    }

    /**
     * Adds MapData.purityBonus to the attack bonus while pendingType is 9.
     */
    public byte getDefenseBonus() {
        byte bonus = 0;
        if (pendingType == 9) {
            bonus = (byte) (0 + MapData.purityBonus);
        }
        return bonus;
    }

    /**
     * Expected damage scaled by 100: the hit chance is 5 per point of attack advantage plus 50,
     * clamped to 0 to 100, times HP. An advantage of 2 gives 60, and with 10 HP the estimate is
     * 600.
     */
    public short estimateDamage(short hp, short attack, short attackTerrain, short defense, short defenseTerrain, short bonus, short attackExtra, short defenseExtra) {
        int chance = 5 * (attack + attackTerrain + attackExtra - (defense + defenseTerrain + defenseExtra) + bonus) + 50;
        if (chance < 0) {
            chance = 0;
        } else if (chance > 100) {
            chance = 100;
        }
        return (short) (chance * hp);
    }

    /**
     * Scores an attack as estimated damage dealt minus damage received back. When the defender
     * cannot reach the attacker's tile or is busy, the dealt estimate is multiplied by 10 instead.
     * Returns -1000 when either cell is missing.
     */
    public short estimateOutcome(Unit attacker, GridPosition attackerTile, Unit defender, GridPosition defenderTile) {
        MapCell attackerCell = getCell(attackerTile);
        MapCell defenderCell = getCell(defenderTile);
        if (attackerCell != null && defenderCell != null) {
            ItemKind attackerKind = attackerCell.kind;
            ItemKind defenderKind = defenderCell.kind;
            short dealt = estimateDamage(attacker.getHp(), attacker.type.values[defender.type.tier], MapData.unitGrid[attacker.type.tier][attackerKind.kind].x, defender.type.defense,
                    MapData.unitGrid[defender.type.tier][defenderKind.kind].y, (short) ((short) (getFlankBonus(attackerTile, defenderTile) + attacker.getRankIndex()) + getDefenseBonus()), (short) 0,
                    (short) 0);
            short received = 0;
            if (getRangeCells(defender).contains(attackerTile) && !defender.isBusy()) {
                received = estimateDamage(defender.getHp(), defender.type.values[attacker.type.tier], MapData.unitGrid[defender.type.tier][defenderKind.kind].x, attacker.type.defense,
                        MapData.unitGrid[attacker.type.tier][attackerKind.kind].y, defender.getRankIndex(), (short) 0, (short) 0);
            } else {
                dealt *= 10;
            }
            return (short) (dealt - received);
        }
        return -1000;
    }

    public short estimateOutcome(Unit attacker, GridPosition attackerTile, GridPosition defenderTile) {
        return estimateOutcome(attacker, attackerTile, getUnitAt(defenderTile), defenderTile);
    }

    /**
     * Rolls the same hit chance as estimateDamage rollCount times for each HP point and returns
     * the average number of hits, rounded down. With 10 HP, chance 60 and rollCount 2 there are 20
     * rolls; 12 hits give 6.
     */
    public short rollDamage(short hp, short attack, short attackTerrain, short defense, short defenseTerrain, short bonus, short attackExtra, short defenseExtra) {
        byte rolls = MapData.rollCount;
        int chance = 5 * (attack + attackTerrain + attackExtra - (defense + defenseTerrain + defenseExtra) + bonus) + 50;
        if (chance < 0) {
            chance = 0;
        } else if (chance > 100) {
            chance = 100;
        }
        short hits = 0;
        byte mode = MapScreen.app.gameMode;
        for (short point = 1; point <= hp; point++) {
            for (short roll = 1; roll <= rolls; roll++) {
                if (MapData.random(100) < chance) {
                    hits++;
                }
            }
        }
        // Dividing by rolls turns the total back into one hit test per HP point.
        return (short) (hits / rolls);
    }

    /**
     * Rolls both sides of a fight and stores them in command: targetValue is the damage to the
     * defender and value the damage the attacker receives, which stays 0 unless the defender has
     * the attacker among its targets and is not busy. Both units are marked hurt, statuses and
     * facing are set, and the tiles are kept for the next flank bonus. Uses MapScreen.app.tempList
     * as scratch space.
     */
    public boolean prepareCombat(Unit attacker, Unit defender, MapCommand command) {
        attacker.hurt = true;
        defender.hurt = true;
        attacker.setStatus((byte) 2);
        faceEachOther(attacker, defender);
        MapCell attackerCell = getCell(attacker.position());
        MapCell defenderCell = getCell(defender.position());
        if (attackerCell != null && defenderCell != null) {
            ItemKind attackerKind = attackerCell.kind;
            ItemKind defenderKind = defenderCell.kind;
            short hp = attacker.getHp();
            short attack = attacker.type.values[defender.type.tier];
            short attackTerrain = MapData.unitGrid[attacker.type.tier][attackerKind.kind].x;
            short defense = defender.type.defense;
            short defenseTerrain = MapData.unitGrid[defender.type.tier][defenderKind.kind].y;
            short flank = getFlankBonus(attacker.position(), defender.position());
            // flanked records whether this attack got any flank bonus.
            flanked = flank > 0;
            short dealt = rollDamage(hp, attack, attackTerrain, defense, defenseTerrain, (short) ((short) (flank + attacker.getRankIndex()) + getDefenseBonus()), (short) 0, (short) 0);
            short received = 0;
            collectTargets(defender, MapScreen.app.tempList);
            if (MapScreen.app.tempList.contains(attacker.position()) && !defender.isBusy()) {
                defender.setStatus((byte) 2);
                faceEachOther(defender, attacker);
                received = rollDamage(defender.getHp(), defender.type.values[attacker.type.tier], MapData.unitGrid[defender.type.tier][defenderKind.kind].x, attacker.type.defense,
                        MapData.unitGrid[attacker.type.tier][attackerKind.kind].y, defender.getRankIndex(), (short) 0, (short) 0);
            }
            // Nothing is applied yet; resolveCombat uses these values later.
            command.value = received;
            command.targetValue = dealt;
            lastFromTile = attacker.position();
            lastToTile = defender.position();
            return true;
        }
        return false;
    }

    /**
     * Moves the unit and queues command 3, setting pendingType so the move can be reverted or
     * followed by another action.
     */
    public boolean moveAt(GridPosition from, GridPosition to) {
        if (placeUnit(from, to)) {
            pendingType = 3;
            pendingActions.addElement(new MapCommand((byte) 3, from, to));
            return true;
        }
        return false;
    }

    /**
     * Lifts a ground unit to the upper layer of its cell when that is free, and queues command 8.
     */
    public boolean boardAt(GridPosition position) {
        if (isGround(position)) {
            Unit unit = getUnitAt(position);
            if (unit != null) {
                GridPosition upper = new GridPosition(position.x, position.y, true);
                if (!hasUnit(upper)) {
                    setUnitAt(unit, upper);
                    setUnitAt((Unit) null, position);
                    pendingActions.addElement(new MapCommand((byte) 8, position));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Brings an upper-layer unit down to a free ground layer, moves the cursor to the ground
     * layer, sets pendingType 9 and queues command 9.
     */
    public boolean landAt(GridPosition position) {
        if (!isGround(position)) {
            Unit unit = getUnitAt(position);
            if (unit != null) {
                GridPosition ground = new GridPosition(position.x, position.y, false);
                if (!hasUnit(ground)) {
                    setUnitAt(unit, ground);
                    setUnitAt((Unit) null, position);
                    if (game.selectedTile != null) {
                        game.selectedTile.flagged = false;
                    }
                    pendingType = 9;
                    pendingActions.addElement(new MapCommand((byte) 9, position));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves a ground unit to another cell, sets pendingType 7 and queues command 7.
     */
    public boolean climbAt(GridPosition from, GridPosition to) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return false;
        }
        if (isGround(from) && placeUnit(from, to)) {
            pendingType = 7;
            pendingActions.addElement(new MapCommand((byte) 7, from, to));
            return true;
        }
        return false;
    }

    /**
     * Starts an attack between ground cells when the attacker is the active side's and the
     * defender is another slot's. After the combat is rolled, a 1300 timer of kind 1 starts, which
     * advanceMoveTimer turns into the hit animation, and the units' type ids, terrains and owners
     * are copied into the display fields.
     */
    public boolean attackAt(GridPosition from, GridPosition to) {
        if (isGround(from) && isGround(to)) {
            attackerUnit = getUnitAt(from);
            defenderUnit = getUnitAt(to);
            if (isOwnUnit(attackerUnit) && defenderUnit != null && !isOwnUnit(defenderUnit)) {
                // A unit that just moved first hits any upper-layer unit on its new cell.
                if (pendingType == 3) {
                    damageCarried(attackerUnit);
                }
                MapCommand command = new MapCommand((byte) 4, from, to);
                if (prepareCombat(attackerUnit, defenderUnit, command)) {
                    if (MapScreen.app.messagesEnabled) {
                        MapScreen.app.resources.playSound(attackerUnit.type.attackSound());
                    }
                    pendingType = 4;
                    game.actionTimer = 1300;
                    game.actionKind = 1;
                    pendingActions.addElement(command);
                    ItemKind attackerKind = getCell(from).kind;
                    ItemKind defenderKind = getCell(to).kind;
                    attackerAttack = attackerUnit.type.typeId;
                    defenderAttack = defenderUnit.type.typeId;
                    attackerTerrain = attackerKind.kind;
                    defenderTerrain = defenderKind.kind;
                    attackerId = attackerUnit.level;
                    defenderId = defenderUnit.level;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Heals the unit at position and queues command 2 when prepareRepair accepts; the step becomes
     * undoable.
     */
    public boolean repairAt(GridPosition position) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return false;
        }
        Unit unit = getUnitAt(position);
        if (unit != null) {
            MapCommand command = new MapCommand((byte) 2, position);
            if (prepareRepair(unit, command)) {
                pendingActions.addElement(command);
                actionDirty = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Heals by the cell's heal factor. It is refused when the unit is at full HP unless it is
     * highlighted and the factor is above 1. The amount returned by heal goes into command.value
     * so it can be taken back, and a factor above 1 uses up the highlight, noting in
     * command.boosted that it was used.
     */
    public boolean prepareRepair(Unit unit, MapCommand command) {
        short factor = getHealFactor(unit.position());
        if (unit.getHp() >= unit.getMaxHp() && (factor <= 1 || !unit.highlighted)) {
            return false;
        }
        command.value = unit.heal(factor);
        if (factor > 1) {
            if (unit.highlighted) {
                command.boosted = true;
            }
            unit.highlighted = false;
        }
        return true;
    }

    /**
     * Empties both target lists and the effect area and clears the three mark flags on every cell.
     */
    public void clearMarks() {
        game.targets.removeAllElements();
        game.specialTargets.removeAllElements();
        effectCells.removeAllElements();
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                MapCell cell = tiles[x][y];
                if (cell != null) {
                    cell.targeted = false;
                    cell.specialTarget = false;
                    cell.targetFlag = false;
                }
            }
        }
    }

    /**
     * Empties the effect area and clears every cell's targetFlag.
     */
    public void clearEffectMarks() {
        effectCells.removeAllElements();
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                MapCell cell = tiles[x][y];
                if (cell != null) {
                    cell.targetFlag = false;
                }
            }
        }
    }

    /**
     * Empties game.targets and clears every cell's targeted flag.
     */
    public void clearTargetMarks() {
        game.targets.removeAllElements();
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                MapCell cell = tiles[x][y];
                if (cell != null) {
                    cell.targeted = false;
                }
            }
        }
    }

    /**
     * Empties game.specialTargets and clears every cell's specialTarget flag.
     */
    public void clearSpecialMarks() {
        game.specialTargets.removeAllElements();
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                MapCell cell = tiles[x][y];
                if (cell != null) {
                    cell.specialTarget = false;
                }
            }
        }
    }

    /**
     * Empties reachableCells and clears every cell's reachable flag.
     */
    public void clearBlockedMarks() {
        reachableCells.removeAllElements();
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                MapCell cell = tiles[x][y];
                if (cell != null) {
                    cell.reachable = false;
                }
            }
        }
    }

    /**
     * Counts cities whose owner equals the slot's width index.
     */
    public byte countCities(FrameData slot) {
        byte count = 0;
        int size = game.visibleCells.size();
        for (int i = 0; i < size; i++) {
            MapCell cell = (MapCell) game.visibleCells.elementAt(i);
            if (cell.owner == slot.width && cell.kind.isCity) {
                count++;
            }
        }
        return count;
    }

    /**
     * Resolves with damage numbers shown.
     */
    public void applyCommand(MapCommand command) {
        resolveCombat(command, false);
    }

    /**
     * Applies a rolled combat. Each unit's onHit is told what it deals, damageUnit applies both
     * results, and value and targetValue are replaced by the HP actually lost. The display fields
     * receive the losses and the HP left, 0 for a dead unit, and silent hides the floating
     * numbers. Unless animations are suppressed the combat is started on screen with both float
     * timers set from actionTimer; a death refreshes the panel and visibility.
     */
    public void resolveCombat(MapCommand command, boolean silent) {
        Object marker = null;
        if (GameController.checkHash17()) {
            return;
        }
        Unit attacker = getUnitAt(command.position);
        Unit defender = getUnitAt(command.targetPosition);
        short received = command.value;
        short dealt = command.targetValue;
        attacker.onHit(dealt, defender);
        defender.onHit(received, attacker);
        // The attacker takes its damage first, so both results are applied even when the attacker
        // dies.
        short attackerLoss = damageUnit(attacker, received);
        short defenderLoss = damageUnit(defender, dealt);
        command.value = attackerLoss;
        command.targetValue = defenderLoss;
        attackerDamage = command.value;
        defenderDamage = command.targetValue;
        // A dead unit has already left the board, so only its HP fields are set to 0.
        if (attacker != null && attacker.getHp() > 0) {
            attackerHpBefore = attacker.getHp();
            if (!silent) {
                attacker.showDamage((short) -attackerDamage);
            }
        } else {
            attackerHpBefore = 0;
        }
        if (defender != null && defender.getHp() > 0) {
            defenderHpBefore = defender.getHp();
            if (!silent) {
                defender.showDamage((short) -defenderDamage);
            }
        } else {
            defenderHpBefore = 0;
        }
        attacker.setStatus((byte) 0);
        defender.setStatus((byte) 0);
        // Suppressed animations skip the on-screen combat.
        if (!game.suppressActions) {
            game.startCombat();
            attacker.setFloatTimer(game.actionTimer);
            defender.setFloatTimer(game.actionTimer);
        }
        game.showPendingMove = false;
        if (defenderHpBefore <= 0 || attackerHpBefore <= 0) {
            game.refreshPanel();
            updateVisibility();
        }
    }

    /**
     * Carries out actionMode for activeUnit at the cursor. Actions that finish at once (repair,
     * capture, bind, silence, bless, board, a successful attack or conversion) are committed; a
     * move, climb or landing starts the move animation and waits; choosing the unit's own cell
     * ends the selection; a failed attack, conversion, board or landing resets it. Target marks
     * are cleared afterwards unless the move or climb could not be made.
     */
    public void performAction() {
        int refresh = 1;
        // originTile is taken before anything moves so revertMove can return there.
        originTile = activeUnit.position();
        switch (actionMode) {
            case 2:
                {
                    repairAt(activeUnit.position());
                    commitAction();
                    break;
                }
            case 3:
                // A successful move leaves the step pending until its animation ends.
                if (moveAt(activeUnit.position(), game.selectedTile)) {
                    idle = false;
                    game.startMoveAnimation();
                    break;
                }
                activeUnit.hurt = false;
                // Choosing its own cell ends the selection without a move.
                if (activeUnit.position().equals(game.selectedTile)) {
                    // During an online follow-up, staying still still commits a single command
                    // 103, then clears the queue.
                    if (attackPrepared && game.online) {
                        pendingActions.addElement(new MapCommand((byte) 103));
                        commitAction();
                        pendingActions.removeAllElements();
                    }
                    resetSelection();
                    game.showTileHint();
                    break;
                }
                // On the upper layer another unit at the target blocks the move, and one not on
                // the player's team also shows dialog 53.
                if (activeUnit.position().flagged) {
                    Unit upper = getCell(game.selectedTile).unitB;
                    if (upper != null) {
                        resetSelection();
                        if (!isPlayerTeam(upper)) {
                            game.showMessage((byte) 53, MapScreen.app.textTable.getText(670), MapScreen.app.textTable.getText(356), null, null, (byte) 0);
                        }
                    }
                }
                // The marks stay so the player can pick another target.
                refresh = 0;
                break;
            case 4:
                if (attackAt(activeUnit.position(), game.selectedTile)) {
                    commitAction();
                    break;
                }
                // If the attack could not start after a move, the move itself is still committed.
                if (pendingType == 3) {
                    commitAction();
                    break;
                }
                resetSelection();
                break;
            case 5:
                {
                    captureAt(activeUnit.position());
                    commitAction();
                    break;
                }
            // Actions 100 to 102 arrive here as mode 6.
            case 6:
                if (convertAt(activeUnit.position(), game.selectedTile)) {
                    commitAction();
                    break;
                }
                resetSelection();
                break;
            case 7:
                if (climbAt(activeUnit.position(), game.selectedTile)) {
                    idle = false;
                    game.startMoveAnimation();
                    break;
                }
                if (activeUnit.position().equals(game.selectedTile)) {
                    resetSelection();
                    game.showTileHint();
                    break;
                }
                refresh = 0;
                break;
            case 8:
                // Boarding changes the layer, so the unit's highlights are rebuilt.
                if (boardAt(activeUnit.position())) {
                    commitAction();
                    refreshUnitHighlights(activeUnit);
                    break;
                }
                resetSelection();
                break;
            case 9:
                if (landAt(activeUnit.position())) {
                    game.startMoveAnimation();
                    break;
                }
                resetSelection();
                break;
            case 10:
                {
                    silenceAt(activeUnit.position());
                    commitAction();
                    break;
                }
            case 11:
                {
                    bindAt(activeUnit.position());
                    commitAction();
                    break;
                }
            case 12:
                {
                    blessAt(activeUnit.position());
                    commitAction();
                    break;
                }
            default:
                break;
        }
        if (refresh != 0) {
            clearTargetMarks();
            game.dirty = true;
        }
    }

    /**
     * Checks that a command can be applied to the current board: kind 1 needs an empty cell, kinds
     * 3, 7 and 9 an empty target, kinds 4 and 6 a unit at the target, and every unit kind a unit
     * that canPerform accepts; repair also needs canAct. Other kinds are accepted.
     */
    public boolean isValidCommand(MapCommand command) {
        Unit unit = null;
        Unit target = null;
        if (command.position != null) {
            unit = getUnitAt(command.position);
        }
        if (command.targetPosition != null) {
            target = getUnitAt(command.targetPosition);
        }
        switch (command.kind) {
            case 1:
                if (unit != null) {
                    return false;
                }
                break;
            case 2:
                if (!canPerform(command.kind, unit)) {
                    return false;
                }
                if (!unit.canAct()) {
                    return false;
                }
                break;
            case 3:
            case 7:
            case 9:
                if (!canPerform(command.kind, unit)) {
                    return false;
                }
                if (target != null) {
                    return false;
                }
                break;
            case 4:
            case 6:
                if (!canPerform(command.kind, unit)) {
                    return false;
                }
                if (target == null) {
                    return false;
                }
                break;
            case 5:
            case 8:
            case 10:
            case 11:
            case 12:
                if (!canPerform(command.kind, unit)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rejects a missing or busy unit, then checks the kind's own ability: climb needs upkeep above
     * 0 and no climb yet, board needs woodCost on the ground, and land needs woodCost on the upper
     * layer.
     */
    private boolean canPerform(int type, Unit unit) {
        if (unit == null) {
            return false;
        }
        if (unit.isBusy()) {
            return false;
        }
        switch (type) {
            case 5:
                if (!unit.canCapture()) {
                    return false;
                }
                break;
            case 6:
                if (!unit.canUseSpecial()) {
                    return false;
                }
                break;
            case 7:
                if (unit.type.upkeep > 0 && !unit.hasClimbed()) {
                    break;
                }
                return false;
            case 8:
                if (unit.type.woodCost > 0 && !unit.position().flagged) {
                    break;
                }
                return false;
            case 9:
                if (unit.type.woodCost > 0 && unit.position().flagged) {
                    break;
                }
                return false;
            case 10:
                if (!unit.canSilence()) {
                    return false;
                }
                break;
            case 11:
                if (!unit.canBind()) {
                    return false;
                }
                break;
            case 12:
                if (!unit.canBless()) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Applies a command coming from the history, a replay or another player. A build uses
     * command.owner during replay and the active slot otherwise; an attack is rolled first when
     * value and targetValue are both -1, then animated or resolved directly. skipHighlights skips
     * highlight updates and, for attacks, the damage numbers. Afterwards the uncommitted state is
     * cleared.
     */
    public void executeCommand(MapCommand command, boolean animate, boolean skipHighlights) {
        switch (command.kind) {
            case 1:
                if (game.replayMode) {
                    buildUnit(command.amount, command.position, command.owner);
                } else {
                    buildUnit(command.amount, command.position);
                }
                if (!skipHighlights) {
                    updateUnitHighlights(getUnitAt(command.position));
                }
                break;
            case 2:
                {
                    repairAt(command.position);
                    break;
                }
            case 3:
                // A move hits any upper-layer unit on the target like a local move does.
                if (placeUnit(command.position, command.targetPosition)) {
                    Unit unit = getUnitAt(command.targetPosition);
                    damageCarried(unit);
                    if (!skipHighlights) {
                        refreshUnitHighlights(unit);
                    }
                }
                break;
            case 4:
                if (command.value == -1 && command.targetValue == -1) {
                    // -1 in both values marks a combat that has not been rolled yet.
                    prepareCombat(getUnitAt(command.position), getUnitAt(command.targetPosition), command);
                }
                // Suppressed animations resolve at once instead of starting the hit animation.
                if (animate && !game.suppressActions) {
                    executeAction(command);
                } else {
                    resolveCombat(command, skipHighlights);
                }
                // The tiles are kept for the next flank bonus either way.
                lastFromTile = command.position;
                lastToTile = command.targetPosition;
                break;
            case 5:
                {
                    captureAt(command.position);
                    break;
                }
            case 6:
                {
                    // In replay the unit gets the recorded owner directly instead of the active
                    // slot.
                    if (game.replayMode) {
                        getUnitAt(command.targetPosition).setOwner(command.owner);
                        break;
                    }
                    convertAt(command.position, command.targetPosition);
                    break;
                }
            case 7:
                {
                    placeUnit(command.position, command.targetPosition);
                    Unit unit = getUnitAt(command.targetPosition);
                    damageCarried(unit);
                    if (!skipHighlights) {
                        refreshUnitHighlights(unit);
                    }
                    // A climb sets freeze turns from type.upkeep and slow turns to type.size + 1.
                    unit.freezeTurns = unit.type.upkeep;
                    unit.slowTurns = (byte) (unit.type.size + 1);
                    break;
                }
            case 8:
                {
                    Unit unit = getUnitAt(command.position);
                    boardAt(command.position);
                    if (!skipHighlights) {
                        refreshUnitHighlights(unit);
                    }
                    break;
                }
            case 9:
                {
                    Unit unit = getUnitAt(command.position);
                    landAt(command.position);
                    if (!skipHighlights) {
                        refreshUnitHighlights(unit);
                    }
                    break;
                }
            case 10:
                {
                    getUnitAt(command.position);
                    silenceAt(command.position);
                    break;
                }
            case 11:
                {
                    getUnitAt(command.position);
                    bindAt(command.position);
                    break;
                }
            case 12:
                {
                    getUnitAt(command.position);
                    blessAt(command.position);
                    break;
                }
            case 13:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.highlighted = true;
                    }
                    break;
                }
            case 14:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.takeDamage((byte) command.value);
                    }
                    break;
                }
            // Kind 15 gives the removed unit's cell to that unit's owner and removes the unit
            // standing there.
            case 15:
                if (command.removedUnits != null && command.removedUnits.size() > 0) {
                    Unit unit = (Unit) command.removedUnits.elementAt(0);
                    if (unit != null) {
                        MapCell cell = getCell(unit.position());
                        if (cell != null) {
                            cell.owner = unit.level;
                        }
                        removeUnit(getUnitAt(unit.position()));
                    }
                }
                break;
            // Kind 16 replays from game.lastAmount.
            case 16:
                game.replay(game.lastAmount);
                break;
            // Kind 17 ends the game and reports the local slot's format as the result.
            case 17:
                {
                    game.phase = 2;
                    FrameData slot = findSlot(MapScreen.app.playerId);
                    if (slot != null) {
                        MapScreen.app.controller.setResult(slot.format);
                        game.showResult(MapScreen.app.homeScreen);
                        MapScreen.app.forceSwitch = false;
                    }
                    break;
                }
            // Kinds 18 and 19 clear stun and slow.
            case 18:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.stunTurns = 0;
                    }
                    break;
                }
            case 19:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.slowTurns = 0;
                    }
                    break;
                }
            // Kind 21 makes the cell neutral.
            case 21:
                {
                    MapCell cell = getCell(command.position);
                    if (cell != null) {
                        cell.owner = -1;
                    }
                    break;
                }
            default:
                break;
        }
        // Any command applied here ends the local pending step.
        actionDirty = false;
        pendingType = 0;
        pendingActions.removeAllElements();
    }

    /**
     * Sets up the hit animation for a rolled combat. endKind describes the attacker and startKind
     * the defender: 2 when that side will die, 1 when the other side struck with status 2, else 0.
     * Both statuses are reset and actionTimer becomes the combat duration.
     */
    public void executeAction(MapCommand command) {
        attackerUnit = getUnitAt(command.position);
        defenderUnit = getUnitAt(command.targetPosition);
        attackerDamage = command.value;
        defenderDamage = command.targetValue;
        game.unitStartPos.copyFrom(command.position);
        game.lastMoveTarget.copyFrom(command.targetPosition);
        if (attackerUnit.getHp() > attackerDamage) {
            if (defenderUnit.getStatus() == 2) {
                game.endKind = 1;
            } else {
                game.endKind = 0;
            }
        } else {
            game.endKind = 2;
        }
        if (defenderUnit.getHp() > defenderDamage) {
            if (attackerUnit.getStatus() == 2) {
                game.startKind = 1;
            } else {
                game.startKind = 0;
            }
        } else {
            game.startKind = 2;
            // A dying defender is hidden now.
            defenderUnit.visible = false;
        }
        attackerUnit.setStatus((byte) 0);
        defenderUnit.setStatus((byte) 0);
        game.actionTimer = computeCombatDuration();
    }

    /**
     * Adds 400 for each side marked 1 and 800 for each marked 2: an attacker that was struck back
     * but survives (1) and a dying defender (2) give 1200. Also resets both combat layers to frame
     * 0, starts the move display at step 0 and plays the combat sound when messages are on.
     */
    public int computeCombatDuration() {
        int duration = 0;
        if (game.endKind == 1) {
            duration += 400;
        } else if (game.endKind == 2) {
            duration += 800;
        }
        if (game.startKind == 1) {
            duration += 400;
        } else if (game.startKind == 2) {
            duration += 800;
        }
        ((GameCanvas2) MapScreen.app).setFrame(WarMenuScreen.attackerLayer, 0);
        ((GameCanvas2) MapScreen.app).setFrame(WarMenuScreen.defenderLayer, 0);
        game.moveStep = 0;
        game.showPendingMove = true;
        if (MapScreen.app.messagesEnabled) {
            MapScreen.app.resources.playSound(MapData.combatSound);
        }
        return duration;
    }

    /**
     * Removes units from the front until none are left.
     */
    public void removeAllUnits() {
        while (game.visibleUnits.size() > 0) {
            removeUnit((Unit) game.visibleUnits.elementAt(0));
        }
    }

    /**
     * Appends to game.commandHistory only; nothing is applied.
     */
    public void recordCommand(MapCommand command) {
        game.commandHistory.addElement(command);
    }

    /**
     * Any valid tile while no targets are marked, otherwise only marked targets.
     */
    public boolean isSelectable(GridPosition position) {
        boolean selectable;
        if (game.targets.size() == 0) {
            selectable = isValidTile(position);
        } else {
            selectable = isTarget(position);
        }
        return selectable;
    }

    /**
     * Decides whether the cursor may rest on a tile. With no targets any valid tile is allowed; on
     * a target while moving the rules depend on the tutorial lock, the upper layer, a follow-up,
     * or a free or ready own unit; off-target tiles need a ready own unit and no tutorial. A unit
     * not on the player's team at an upper-layer move target cancels the selection and shows
     * dialog 53.
     */
    public boolean isCursorAllowed(GridPosition position) {
        boolean allowed;
        if (game.targets.size() == 0) {
            allowed = isValidTile(position);
        } else if (isTarget(position)) {
            allowed = true;
            // Target cells outside move mode are always allowed.
            if (actionMode == 3) {
                if (game.tutorialActive) {
                    allowed = getUnitAt(position) == null || position.equals(game.selectedTile);
                } else if (activeUnit.position().flagged) {
                    // Upper-layer moves may only end on a free upper layer or on the unit's own
                    // cell.
                    Unit upper = getCell(position).unitB;
                    allowed = upper == null || position.x == activeUnit.position().x && position.y == activeUnit.position().y;
                    if (upper != null && !isPlayerTeam(upper)) {
                        resetSelection();
                        game.setState((byte) 0);
                        game.showMessage((byte) 53, MapScreen.app.textTable.getText(670), MapScreen.app.textTable.getText(356), null, null, (byte) 0);
                    }
                } else if (attackPrepared) {
                    // During a follow-up the cursor's current tile stays allowed.
                    if (position.x == game.selectedTile.x && position.y == game.selectedTile.y) {
                        allowed = true;
                    } else {
                        Unit unit = getUnitAt(position);
                        allowed = unit == null || isOwnUnit(unit) && unit.canAct();
                    }
                } else {
                    Unit unit = getUnitAt(position);
                    allowed = unit == null || isOwnUnit(unit) && unit.canAct();
                }
            }
        } else {
            if (game.tutorialActive) {
                return false;
            }
            // Off-target tiles show the ground unit, or the upper one when the ground is empty.
            Unit unit = null;
            MapCell cell = getCell(position);
            if (cell != null) {
                unit = cell.unitA;
                if (unit == null) {
                    unit = cell.unitB;
                }
            }
            allowed = unit != null && isOwnUnit(unit) && unit.canAct();
        }
        return allowed;
    }

    /**
     * Takes back the last recorded command. A build removes the unit and refunds its cost and
     * income; a repair removes the healed HP and restores a used highlight; a move, a capture
     * right after a move, or a landing reopens that unit's menu with the step pending again so it
     * can be cancelled. Other kinds are left alone, and actionDirty is cleared in every case.
     */
    public void undoLast() {
        if (game.commandHistory.size() > 0) {
            MapCommand command = (MapCommand) game.commandHistory.lastElement();
            if (command != null) {
                switch (command.kind) {
                    // The refund is added to the active slot, which built the unit.
                    case 1:
                        {
                            game.selectedTile.set(command.position);
                            Unit unit = getUnitAt(command.position);
                            removeUnitHighlights(unit);
                            removeUnit(unit);
                            game.frames[game.activeSlot].offset = game.frames[game.activeSlot].offset + unit.type.buildTime;
                            game.dirty = true;
                            game.commandHistory.removeElement(command);
                            game.income -= unit.type.buildTime;
                            break;
                        }
                    case 2:
                        {
                            game.selectedTile.set(command.position);
                            Unit unit = getUnitAt(game.selectedTile);
                            unit.undoTurn();
                            unit.setHp((short) (unit.getHp() - command.value));
                            if (command.boosted) {
                                unit.highlighted = true;
                                command.boosted = false;
                            }
                            game.commandHistory.removeElement(command);
                            break;
                        }
                    // The move stays in the history; the reopened menu decides whether it is
                    // reverted or kept.
                    case 3:
                        {
                            game.selectedTile.set(command.targetPosition);
                            Unit unit = getUnitAt(command.targetPosition);
                            unit.undoTurn();
                            activeUnit = unit;
                            pendingType = 3;
                            actionMode = 3;
                            game.openMenu(false);
                            break;
                        }
                    case 5:
                        {
                            game.selectedTile.set(command.position);
                            Unit unit = getUnitAt(command.position);
                            unit.setCaptureTurns((byte) 0);
                            unit.undoTurn();
                            activeUnit = unit;
                            // A capture right after moving onto that cell reopens the move menu
                            // instead of reselecting the tile.
                            if (game.commandHistory.size() > 1) {
                                MapCommand previous = (MapCommand) game.commandHistory.elementAt(game.commandHistory.size() - 2);
                                if (previous.kind == 3 && command.position.equals(previous.targetPosition)) {
                                    pendingType = 3;
                                    actionMode = 3;
                                    game.commandHistory.removeElement(command);
                                    game.openMenu(false);
                                    break;
                                }
                            }
                            game.commandHistory.removeElement(command);
                            showSelectedTile();
                            break;
                        }
                    case 9:
                        {
                            game.selectedTile.set(command.position);
                            game.selectedTile.flagged = false;
                            Unit unit = getUnitAt(game.selectedTile);
                            unit.undoTurn();
                            activeUnit = unit;
                            pendingType = 9;
                            actionMode = 9;
                            game.openMenu(false);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        actionDirty = false;
    }

    /**
     * 0 when no ground unit is capturing here, 1 for a neutral cell or the last turn of a capture,
     * 2 while more than one turn is left on an owned cell.
     */
    public byte getCaptureState(MapCell cell) {
        int state = 0;
        Unit unit = getUnitAt(cell.x, cell.y, false);
        if (unit != null && unit.getCaptureTurns() > 0) {
            if (cell.owner == -1) {
                state = 1;
            } else if (unit.getCaptureTurns() > 1) {
                state = 2;
            } else if (unit.getCaptureTurns() == 1) {
                state = 1;
            }
        }
        return (byte) state;
    }

    /**
     * Rebuilds game.visibleCells with every building cell of the map, column by column.
     */
    public void collectCities() {
        game.visibleCells.removeAllElements();
        MapCell[][] tiles = game.tiles;
        int width = tiles.length;
        int height = tiles[0].length;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                MapCell cell = getCell(x, y);
                if (cell != null && cell.kind.isBuilding) {
                    game.visibleCells.addElement(cell);
                }
            }
        }
    }

    /**
     * Flags each position in game.targets as targeted on its cell; the positions must be on the
     * map.
     */
    public void markTargets() {
        int size = game.targets.size();
        for (int i = 0; i < size; i++) {
            GridPosition position = (GridPosition) game.targets.elementAt(i);
            game.tiles[position.x][position.y].targeted = true;
        }
    }

    /**
     * Off-map tiles are never targets.
     */
    public boolean isTarget(GridPosition position) {
        if (!isValidTile(position)) {
            return false;
        }
        return game.tiles[position.x][position.y].targeted;
    }

    public void addSpecialTargets(Unit unit, Vector targets) {
        addSpecialTargets(unit, unit.position(), targets);
    }

    public void collectSpecialTargets(Unit unit, Vector targets) {
        collectSpecialTargets(unit, unit.position(), targets);
    }

    /**
     * Counts upper-layer units of other teams in the six cells around a ground unit; an
     * upper-layer unit gets 0.
     */
    public byte countAirThreats(Unit unit) {
        byte count = 0;
        if (!unit.position().flagged) {
            collectArea(unit.position(), (short) 1, MapScreen.app.tempList);
            int size = MapScreen.app.tempList.size();
            for (int i = 0; i < size; i++) {
                GridPosition position = (GridPosition) MapScreen.app.tempList.elementAt(i);
                // The fresh positions in tempList are switched to the upper layer in place.
                position.flagged = true;
                Unit upper = getUnitAt(position);
                if (upper != null && !sameTeam(unit, upper)) {
                    count++;
                }
            }
            return count;
        }
        return count;
    }

    /**
     * Recomputes damageBadge for every unit of the local player's slot.
     */
    public void updateStatus() {
        int size = game.visibleUnits.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) game.visibleUnits.elementAt(i);
            if (unit.level == findSlot(MapScreen.app.playerId).width) {
                unit.damageBadge = countAirThreats(unit);
            }
        }
    }

    /**
     * Fills game.specialTargets with attack targets when the menu has code 4, and with special
     * targets when it has a special code and the unit can use it, then flags those cells. The list
     * is cleared first; only the active side's units add anything.
     */
    public void markSpecialTargets(Unit unit) {
        clearSpecialMarks();
        if (unit != null && isOwnUnit(unit)) {
            for (int i = 0; i < actionCount; i++) {
                if (actionCodes[i] == 4) {
                    addTargets(unit, game.specialTargets);
                    break;
                }
            }
            if (unit.canUseSpecial()) {
                for (int i = 0; i < actionCount; i++) {
                    if (actionCodes[i] == 6 || actionCodes[i] == 102 || actionCodes[i] == 101 || actionCodes[i] == 100) {
                        addSpecialTargets(unit, game.specialTargets);
                        break;
                    }
                }
            }
            int size = game.specialTargets.size();
            for (int i = 0; i < size; i++) {
                MapCell cell = getCell((GridPosition) game.specialTargets.elementAt(i));
                if (cell != null) {
                    cell.specialTarget = true;
                }
            }
            return;
        }
    }

    /**
     * Slot index of playerId as a short, -1 when none.
     */
    public short findSlotNumber(int playerId) {
        FrameData[] frames = game.frames;
        int length = frames.length;
        for (short i = 0; i < length; i++) {
            FrameData slot = frames[i];
            if (slot.image != null && slot.image.id == playerId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth of playerId's slot, -1 when the player has no slot.
     */
    public byte getTeamOf(int playerId) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return 0;
        }
        short index = findSlotNumber(playerId);
        FrameData[] frames = game.frames;
        int length = frames.length;
        if (index >= 0 && index < length) {
            return frames[index].depth;
        }
        return -1;
    }

    /**
     * Repairs every ready own unit, committing each repair, and repeats whole passes until a pass
     * repairs nothing.
     */
    public void repairAll() {
        resolving = true;
        int repeat = 1;
        // Commits can change the unit list, so passes repeat until one finds nothing to do.
        while (repeat != 0) {
            repeat = 0;
            int size = game.visibleUnits.size();
            for (int i = 0; i < size; i++) {
                Unit unit = (Unit) game.visibleUnits.elementAt(i);
                if (unit.canAct() && isOwnUnitAt(unit.position())) {
                    activeUnit = unit;
                    if (repairAt(unit.position())) {
                        commitAction();
                        repeat = 1;
                    }
                }
            }
        }
        resolving = false;
        actionDirty = false;
    }

    /**
     * Finishes the pending step: moves the cursor onto the unit's ground layer, applies side
     * effects by pendingType, records each queued command in game.commandHistory and hands it to
     * game.processCommand, sends the commands unless the action was an attack or a repair, and
     * resets the selection.
     */
    public void commitAction() {
        if (game.selectedTile != null) {
            game.selectedTile.set(activeUnit.position());
            game.selectedTile.flagged = false;
        }
        int finish = 1;
        switch (pendingType) {
            case 3:
                // A move hits any upper-layer unit on the new cell and rebuilds the unit's
                // highlights.
                damageCarried(activeUnit);
                refreshUnitHighlights(activeUnit);
                activeUnit.hurt = false;
                break;
            case 4:
                refreshUnitHighlights(activeUnit);
                break;
            // A climb is shown over 2400 by advanceMoveTimer kind 5: the unit is put back on its
            // start cell now, and onTurnStart is left to that timer.
            case 7:
                {
                    damageCarried(activeUnit);
                    refreshUnitHighlights(activeUnit);
                    game.actionTimer = 2400;
                    game.actionKind = 5;
                    activeUnit.setStatus((byte) 4);
                    placeUnit(activeUnit.position(), ((MapCommand) pendingActions.lastElement()).position);
                    finish = 0;
                    break;
                }
            case 9:
                refreshUnitHighlights(activeUnit);
                break;
            default:
                break;
        }
        // A conversion adds highlights for the unit that changed sides.
        if (actionMode == 6) {
            updateUnitHighlights(getUnitAt(((MapCommand) pendingActions.lastElement()).targetPosition));
        }
        if (finish != 0) {
            activeUnit.onTurnStart();
        }
        int size = pendingActions.size();
        for (int i = 0; i < size; i++) {
            MapCommand command = (MapCommand) pendingActions.elementAt(i);
            recordCommand(command);
            game.processCommand(command);
        }
        // Attacks and repairs are not sent from here.
        if (actionMode != 4 && actionMode != 2) {
            sendCommands();
        }
        resetSelection();
        game.followUpMode = false;
        game.showTileHint();
    }

    /**
     * Returns to the no-selection state and clears all marks; the committed history is left as it
     * is.
     */
    public void resetSelection() {
        attackPrepared = false;
        idle = true;
        originTile = null;
        activeUnit = null;
        actionMode = 0;
        pendingType = 0;
        pendingActions.removeAllElements();
        effectCells.removeAllElements();
        specialActionFlag = false;
        clearMarks();
    }

    /**
     * Back-key handler. Before a move nothing is committed: the cursor returns to the unit, an
     * online follow-up commits a stay-in-place move, and the selection is reset. After a move or
     * landing the step is reverted when the menu is cancelable, or committed and left undoable
     * otherwise. Returns false only when nothing was selected.
     */
    public boolean cancelSelection() {
        boolean handled = false;
        game.dirty = true;
        if (activeUnit != null) {
            activeUnit.hurt = false;
        }
        if (pendingType != 9 && pendingType != 3) {
            if (actionMode != 0 && activeUnit != null) {
                game.selectedTile.set(activeUnit.position());
                if (attackPrepared && game.online) {
                    pendingActions.addElement(new MapCommand((byte) 3, activeUnit.position(), game.selectedTile));
                    commitAction();
                    pendingActions.removeAllElements();
                }
                resetSelection();
                handled = true;
            }
        } else {
            handled = true;
            if (cancelable) {
                revertMove();
                resetSelection();
            } else {
                commitAction();
                actionDirty = true;
            }
        }
        game.showTileHint();
        return handled;
    }

    /**
     * While the game runs, gameMode 1 submits the whole command history and gameMode 0 runs the AI
     * turn.
     */
    public void sendCommands() {
        if (game.phase != 2) {
            if (MapScreen.app.gameMode == 1) {
                MapScreen.app.controller.submitCommands(game.commandHistory);
                return;
            }
            MapScreen.app.controller.runAiTurn();
        }
    }

    public void endTurn(boolean removeUnits) {
        endTurn(removeUnits, true);
    }

    /**
     * Stops sound and leaves the map. In gameMode 1 outside multiplayer the history is submitted
     * unless submit is false and the send and receive queues are cleared; in gameMode 0 outside
     * multiplayer a finished game saves progress and an unfinished one saves the game. Finally the
     * units are removed when removeUnits is set, otherwise the game is reset.
     */
    public void endTurn(boolean removeUnits, boolean submit) {
        savedTile = null;
        MapScreen.app.controller.stopMusic();
        MapScreen.app.controller.stopSounds();
        if (MapScreen.app.gameMode == 1) {
            if (!game.multiplayer) {
                if (submit) {
                    MapScreen.app.controller.submitCommands(game.commandHistory);
                }
                MapScreen.app.pendingSends.removeAllElements();
                MapScreen.app.pendingReceives.removeAllElements();
            }
            MapScreen.app.setAppState((byte) 4);
        } else if (!game.multiplayer) {
            // Finished games save progress with code 3 online and 0 offline.
            if (game.phase == 2) {
                if (game.online) {
                    MapScreen.app.controller.saveProgress((byte) 3);
                } else {
                    MapScreen.app.controller.saveProgress((byte) 0);
                }
            } else {
                MapScreen.app.controller.saveGame();
            }
            MapScreen.app.setGame(null);
            MapScreen.app.setAppState((byte) 41);
            // resultFlag becomes 1 online and -1 for an unfinished offline game.
            if (game.online) {
                MapScreen.app.resultFlag = 1;
            } else if (game.phase != 2) {
                MapScreen.app.resultFlag = -1;
            }
        }
        if (removeUnits) {
            removeAllUnits();
            return;
        }
        game.resetGame();
    }

    /**
     * Online: ends the turn with units removed, saves progress with code 3 and reloads the quest's
     * level, counting a retry after a restart from message type 3 above tier 0. Offline: saves
     * progress and the match settings (difficulty, fog, the first two slots' kinds, and
     * campaignActive from the second slot) and opens app state 48.
     */
    public void restartLevel() {
        if (game.online) {
            MapScreen.app.nextScreen = 1;
            byte levelId = MapData.getQuest().fileIndex;
            // the mission is played again at its tier, one lower after dialog 67
            MapScreen.app.savedLevel = game.tier;
            endTurn(true);
            MapScreen.app.controller.saveProgress((byte) 3);
            if (game.messageType == 3 && game.tier > 0) {
                MapScreen.app.retryCount++;
            }
            MapScreen.app.controller.loadLevel(levelId, true, false);
            return;
        }
        endTurn(true);
        MapScreen.app.controller.saveProgress((byte) 0);
        MapScreen.app.lastDifficulty = game.difficulty;
        MapScreen.app.lastFog = game.hasFog();
        FrameData[] frames = game.frames;
        int count = 0;
        if (frames != null) {
            count = frames.length;
        }
        // The second slot is read as well, so a match needs at least two slots here.
        if (frames != null && count > 0) {
            FrameData first = frames[0];
            FrameData second = frames[1];
            MapScreen.app.lastHostOwner = first.kind;
            MapScreen.app.lastGuestOwner = second.kind;
            MapScreen.app.campaignActive = second.image.isMilitary();
        }
        MapScreen.app.setAppState((byte) 48);
    }

    /**
     * True online while the quest names a target tile or unit.
     */
    public boolean hasPendingBattle() {
        Object marker = null;
        if (GameController.checkHash17()) {
            return false;
        }
        boolean pending = false;
        if (MapScreen.app != null && game.online) {
            GridPosition tile = MapData.getQuest().getTargetTile();
            Unit unit = MapData.getQuest().getTargetUnit();
            if (tile != null || unit != null) {
                pending = true;
            }
        }
        return pending;
    }

    /**
     * Cancels the chosen action code. A pending move, climb or landing is reverted; during a
     * follow-up the move targets are shown again (online by applying code 3), otherwise the
     * selection is cleared. Always returns to screen state 0.
     */
    public void cancelAction() {
        if (game.online) {
            updateTutorialLock();
        }
        game.dirty = true;
        if (originTile != null && (pendingType == 3 || pendingType == 7 || pendingType == 9)) {
            revertMove();
        }
        if (attackPrepared) {
            if (game.online) {
                applyCommandCode((byte) 3);
            } else {
                pendingActions.removeAllElements();
                clearTargetMarks();
                computeMoves(getUnitAt(game.selectedTile), game.targets, false);
                actionMode = 3;
                markTargets();
            }
        } else {
            resetSelection();
        }
        game.setState((byte) 0);
    }

    /**
     * Puts the cursor back on originTile and undoes the step: a landing by boarding again,
     * anything else by moving back. The move back queues its own command 3.
     */
    private void revertMove() {
        game.selectedTile = originTile;
        byte lastType = -1;
        if (pendingActions.size() > 0) {
            lastType = ((MapCommand) pendingActions.lastElement()).kind;
        }
        if (lastType == 9) {
            boardAt(activeUnit.position());
            return;
        }
        moveAt(activeUnit.position(), originTile);
    }

    /**
     * Builds actionCodes for the tile. The ground unit is used when it is the active side's and
     * ready, otherwise the upper one with tile.flagged set. A unit that can move gets move first,
     * then capture, attack, repair, climb, board, land, bind, silence, bless, special and 104,
     * each when its test passes; an empty owned cell with effects gets build (1). A cancel code -1
     * follows when there is more than one entry, and entries from actionCount + 1 up to 13 are set
     * to -1.
     */
    public void buildActionMenu(GridPosition tile) {
        int canAct = 0;
        tile.flagged = false;
        int upper = 0;
        Unit unit = getUnitAt(tile);
        Unit upperUnit = getUnitAt(tile.x, tile.y, true);
        if (!isOwnUnit(unit) || !unit.canAct()) {
            unit = upperUnit;
            tile.flagged = true;
            upper = 1;
        }
        // Only an own unit with moves left that is neither immobile, disabled nor immune gets unit
        // actions.
        if (isOwnUnit(unit) && unit.moves > 0 && !unit.isImmobile() && !unit.isDisabled() && !unit.isImmune()) {
            canAct = 1;
        }
        int count = 0;
        if (canAct != 0) {
            byte team = game.frames[game.activeSlot].depth;
            byte[] codes = this.actionCodes;
            count++;
            codes[0] = 3;
            // Capture is offered on a building not held by the active side's team; move is already
            // at index 0, so capture lands at index 1.
            if (upper == 0 && unit.canCapture()) {
                MapCell cell = getCell(tile);
                if (cell != null && !isOnTeam(cell, team) && cell.kind.isBuilding) {
                    byte[] captureCodes = this.actionCodes;
                    count++;
                    captureCodes[1] = 5;
                }
            }
            if (upper == 0) {
                collectTargets(unit, MapScreen.app.tempList);
                if (MapScreen.app.tempList.size() > 0) {
                    this.actionCodes[count++] = 4;
                }
            }
            // Repair is offered for a damaged unit, or for a highlighted one whose cell's heal
            // factor is above 1.
            if (unit.getHp() < unit.getMaxHp() || unit.highlighted && getHealFactor(unit.getPosition()) > 1) {
                this.actionCodes[count++] = 2;
            }
            if (upper == 0 && unit.type.upkeep > 0 && !unit.hasClimbed()) {
                this.actionCodes[count++] = 7;
            }
            if (upper == 0 && unit.type.woodCost > 0) {
                MapCell cell = getCell(unit.position());
                if (cell != null && cell.kind.canAttack && !hasUnit(new GridPosition(cell.x, cell.y, true))) {
                    this.actionCodes[count++] = 8;
                }
            }
            // Landing needs a free ground layer under the upper-layer unit.
            if (upper != 0 && getUnitAt(tile.x, tile.y, false) == null) {
                this.actionCodes[count++] = 9;
            }
            // The can* checks below leave the last tested area in effectCells.
            specialActionFlag = false;
            if (upper == 0) {
                if (canBind(unit)) {
                    this.actionCodes[count++] = 11;
                    specialActionFlag = true;
                }
                if (canSilence(unit)) {
                    this.actionCodes[count++] = 10;
                    specialActionFlag = true;
                }
                if (canBless(unit)) {
                    this.actionCodes[count++] = 12;
                    specialActionFlag = true;
                }
            }
            if (upper == 0 && unit.canUseSpecial()) {
                collectSpecialTargets(unit, MapScreen.app.tempList);
                if (MapScreen.app.tempList.size() > 0) {
                    this.actionCodes[count++] = getSpecialActionCode(unit.type.category);
                }
            }
            // 104 lets the ground unit's owner switch to moving the own upper-layer unit on the
            // same cell.
            if (upper == 0 && upperUnit != null && isOwnUnit(upperUnit) && upperUnit.moves > 0) {
                this.actionCodes[count++] = 104;
            }
        } else {
            // Without unit actions the cursor is forced to the ground layer.
            game.selectedTile.flagged = false;
            tile.flagged = false;
            MapCell cell = getCell(tile);
            if (isOwnCell(cell)) {
                ItemKind kind = cell.kind;
                if (kind.effects != null && kind.effects.size() > 0) {
                    tile.flagged = false;
                    if (getUnitAt(tile) == null) {
                        byte[] codes = this.actionCodes;
                        count++;
                        codes[0] = 1;
                    }
                }
            }
        }
        if (count > 1) {
            this.actionCodes[count++] = -1;
        }
        // actionCount includes the cancel entry when one was added.
        cancelable = true;
        actionCount = (byte) count;
        count++;
        for (int i = count; i < 14; i++) {
            this.actionCodes[i] = -1;
        }
    }

    /**
     * Builds the menu shown after a move or landing: capture after a move, attack for mounted
     * units outside a follow-up, the special action, 103 to finish, and for mounted units bind,
     * silence and bless. withCancel adds -1 and makes the menu cancelable; without it cancelling
     * commits instead.
     */
    public void buildFollowUpMenu(boolean withCancel) {
        int count = 0;
        specialActionFlag = false;
        byte team = game.frames[game.activeSlot].depth;
        if (pendingType == 3 && activeUnit.canCapture()) {
            MapCell cell = getCell(activeUnit.position());
            if (cell != null && !isOnTeam(cell, team) && cell.kind.isBuilding) {
                byte[] codes = this.actionCodes;
                count++;
                codes[0] = 5;
            }
        }
        if (pendingType == 3 || pendingType == 9) {
            if (activeUnit.type.mounted && !attackPrepared) {
                collectTargets(activeUnit, MapScreen.app.tempList);
                if (MapScreen.app.tempList.size() > 0) {
                    this.actionCodes[count++] = 4;
                }
            }
            if (activeUnit.canUseSpecial()) {
                collectSpecialTargets(activeUnit, MapScreen.app.tempList);
                if (MapScreen.app.tempList.size() > 0) {
                    this.actionCodes[count++] = getSpecialActionCode(activeUnit.type.category);
                }
            }
        }
        // 103 is always offered and commits the step as it stands.
        this.actionCodes[count++] = 103;
        if (activeUnit.type.mounted) {
            if (canBind(activeUnit)) {
                this.actionCodes[count++] = 11;
                specialActionFlag = true;
            }
            if (canSilence(activeUnit)) {
                this.actionCodes[count++] = 10;
                specialActionFlag = true;
            }
            if (canBless(activeUnit)) {
                this.actionCodes[count++] = 12;
                specialActionFlag = true;
            }
        }
        if (withCancel) {
            this.actionCodes[count++] = -1;
            cancelable = true;
        } else {
            cancelable = false;
        }
        actionCount = (byte) count;
        count++;
        for (int i = count; i < 14; i++) {
            this.actionCodes[i] = -1;
        }
    }

    /**
     * True when the unit can bind, has not bound yet and at least one capturable unit is in its
     * bind area. The area is left in effectCells with its cells flagged.
     */
    private boolean canBind(Unit unit) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return false;
        }
        if (unit.canBind()) {
            effectCells.removeAllElements();
            markBindArea(unit);
            int size = effectCells.size();
            for (int i = 0; i < size; i++) {
                Unit target = getUnitAt((GridPosition) effectCells.elementAt(i));
                if (target != null && target.type.capturable && !unit.hasBound()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True when the unit can silence, has not silenced yet and at least one hidden-type unit is in
     * its silence area; the area is left in effectCells.
     */
    private boolean canSilence(Unit unit) {
        Object marker = null;
        if (GameController.checkHash9()) {
            return false;
        }
        if (unit.canSilence()) {
            effectCells.removeAllElements();
            markSilenceArea(unit);
            int size = effectCells.size();
            for (int i = 0; i < size; i++) {
                Unit target = getUnitAt((GridPosition) effectCells.elementAt(i));
                if (target != null && target.type.hidden && !unit.hasSilenced()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True when the unit can bless and at least one blessable unit is in its bless area; the area
     * is left in effectCells.
     */
    private boolean canBless(Unit unit) {
        if (unit.canBless()) {
            effectCells.removeAllElements();
            markBlessArea(unit);
            int size = effectCells.size();
            for (int i = 0; i < size; i++) {
                Unit target = getUnitAt((GridPosition) effectCells.elementAt(i));
                if (target != null && target.type.blessable) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The tutorial lock is on while the quest names a target tile or unit.
     */
    public void updateTutorialLock() {
        if (MapData.getQuest().getTargetTile() == null && MapData.getQuest().getTargetUnit() == null) {
            game.tutorialActive = false;
            return;
        }
        game.tutorialActive = true;
    }

    /**
     * After combat, offers a follow-up move (3, then -1) when an attack was recorded and the unit
     * on the cursor can follow up; otherwise the list is empty. attackPrepared then switches
     * computeMoves to foodCost.
     */
    public void updateNavigation() {
        int count = 0;
        if (defenderAttack != 0 && hasUnit(game.selectedTile)) {
            activeUnit = getUnitAt(game.selectedTile);
            if (activeUnit.canFollowUp()) {
                byte[] codes = this.actionCodes;
                count++;
                codes[0] = 3;
            }
        }
        if (count > 0) {
            byte[] codes = this.actionCodes;
            count++;
            codes[1] = -1;
            attackPrepared = true;
            game.followUpMode = true;
        }
        cancelable = true;
        actionCount = (byte) count;
        count++;
        for (int i = count; i < 14; i++) {
            this.actionCodes[i] = -1;
        }
    }

    /**
     * Fire handler on the cursor tile. Online, a quest target restricts which tile may be used.
     * With no action chosen it builds the menu and selects the unit, runs a single build code on
     * an empty tile, or shows info for a visible unit of another slot. While moving, choosing
     * another ready own unit switches the selection; anything else performs the chosen action.
     * moveBlocked is cleared at the end.
     */
    public void showSelectedTile() {
        int allowed = 1;
        if (activeUnit != null) {
            activeUnit.hurt = false;
        }
        Unit unit = getUnitAt(game.selectedTile);
        Unit upperUnit = getCell(game.selectedTile).unitB;
        // A quest tile must be the cursor tile; otherwise a quest unit must stand on it.
        if (game.online) {
            GridPosition tile = MapData.getQuest().getTargetTile();
            Unit target = MapData.getQuest().getTargetUnit();
            if (tile != null) {
                if (!game.selectedTile.equals(tile)) {
                    allowed = 0;
                }
            } else if (target != null && !target.position().equals(game.selectedTile)) {
                allowed = 0;
            }
        }
        if (game.mode == 2) {
            if (actionMode == 0) {
                if (actionDirty) {
                    actionDirty = false;
                }
                if (allowed != 0) {
                    buildActionMenu(game.selectedTile);
                    // An empty tile with exactly one code, the build code, opens the build menu at
                    // once.
                    if (unit == null && upperUnit == null) {
                        if (actionCount == 1) {
                            applyCommandCode(actionCodes[0]);
                        }
                    } else if (unit != null || upperUnit != null) {
                        if (actionCount > 0) {
                            // The upper unit is used when the ground unit is missing, spent or not
                            // the active side's.
                            if (unit == null || !unit.canAct() || !isOwnUnit(unit)) {
                                unit = upperUnit;
                            }
                            selectUnit(unit);
                        } else if (unit != null && unit.level != findSlot(MapScreen.app.playerId).width && !game.targetMoved && isSupportVisible(game.selectedTile)) {
                            game.showUnitInfo((byte) 1);
                        }
                    }
                }
            } else if (actionMode == 3 && (getCell(game.selectedTile).targeted && unit != null && !unit.equals(activeUnit) && unit.canAct() && isOwnUnit(unit)
                    && unit.position().flagged == activeUnit.position().flagged
                    || !getCell(game.selectedTile).targeted && (unit != null && isOwnUnit(unit) && unit.canAct() || upperUnit != null && isOwnUnit(upperUnit) && upperUnit.canAct()))) {
                // Switching units resets the old selection before the new menu is built.
                if (allowed != 0) {
                    if (unit == null) {
                        unit = upperUnit;
                    }
                    resetSelection();
                    buildActionMenu(game.selectedTile);
                    selectUnit(unit);
                    activeUnit = unit;
                }
            } else {
                // Any other tile runs the chosen action there.
                performAction();
            }
            game.dirty = true;
        }
        moveBlocked = false;
    }

    /**
     * Marks the unit's move cells and special targets as targets; a single-entry menu runs its
     * code at once, otherwise the menu opens.
     */
    public void selectUnit(Unit unit) {
        if (unit != null) {
            computeMoves(unit, game.targets, false);
            markSpecialTargets(unit);
            int size = game.specialTargets.size();
            for (int i = 0; i < size; i++) {
                MapData.addUnique(game.targets, game.specialTargets.elementAt(i));
            }
            markTargets();
        }
        if (actionCount == 1) {
            applyCommandCode(actionCodes[0]);
            return;
        }
        game.showActionMenu();
    }

    /**
     * Runs a menu code. -1 cancels, 1 opens the build menu, and 100 to 102 become action mode 6.
     * For an own unit on the cursor that passes the tutorial check, instant actions call
     * performAction, while move, climb, attack and special compute target cells, and a single
     * attack or special target is used at once. 103 commits, keeping the step undoable if other
     * actions remain; 104 switches to moving the upper-layer unit. Returns false only when the
     * tutorial refuses.
     */
    public boolean applyCommandCode(byte code) {
        boolean accepted = true;
        specialActionFlag = false;
        if (code == -1) {
            cancelAction();
        } else {
            if (code != 100 && code != 102 && code != 101) {
                this.actionMode = code;
            } else {
                this.actionMode = 6;
            }
            clearTargetMarks();
            if (game.selectedTile != null) {
                if (this.actionMode == 1) {
                    game.openBuildMenu();
                    this.actionMode = 0;
                } else {
                    Unit unit = getUnitAt(game.selectedTile);
                    if (isOwnUnit(unit)) {
                        if (checkTutorial()) {
                            activeUnit = unit;
                            switch (this.actionMode) {
                                case 2:
                                    performAction();
                                    break;
                                case 3:
                                    computeMoves(unit, game.targets, false);
                                    clearSpecialMarks();
                                    break;
                                // The cursor jumps to the first target; with only one target the
                                // attack runs without asking.
                                case 4:
                                    collectTargets(unit, game.targets);
                                    if (game.targets.size() > 0) {
                                        GridPosition first = (GridPosition) game.targets.elementAt(0);
                                        game.selectedTile.set(first);
                                        if (game.targets.size() == 1) {
                                            performAction();
                                        }
                                    }
                                    break;
                                case 5:
                                    performAction();
                                    break;
                                case 6:
                                    collectSpecialTargets(unit, game.targets);
                                    if (game.targets.size() > 0) {
                                        GridPosition first = (GridPosition) game.targets.elementAt(0);
                                        game.selectedTile.set(first);
                                        if (game.targets.size() == 1) {
                                            performAction();
                                        }
                                    }
                                    break;
                                case 7:
                                    computePlacementCells(unit, game.targets);
                                    break;
                                case 8:
                                    performAction();
                                    break;
                                case 9:
                                    performAction();
                                    break;
                                case 10:
                                    performAction();
                                    break;
                                case 11:
                                    performAction();
                                    break;
                                case 12:
                                    performAction();
                                    break;
                                // After finishing, other offered actions keep the step undoable.
                                case 103:
                                    commitAction();
                                    if (hasOtherActions()) {
                                        actionDirty = true;
                                    }
                                    break;
                                // The cursor is put on the upper layer before the moves are
                                // computed.
                                case 104:
                                    this.actionMode = 3;
                                    game.selectedTile.flagged = true;
                                    activeUnit = getUnitAt(game.selectedTile);
                                    computeMoves(activeUnit, game.targets, false);
                                    game.specialTargets.removeAllElements();
                                    break;
                                default:
                                    resetSelection();
                                    break;
                            }
                        } else {
                            accepted = false;
                        }
                        // Marks are applied for the chosen mode even when the tutorial refused.
                        markTargets();
                    }
                }
            }
        }
        game.showTileHint();
        return accepted;
    }

    /**
     * Copies the move log, reverts those commands from last to first to rebuild the earlier board,
     * and turns replay on with messages forced on; updateFrame restores the saved message setting
     * when replay ends.
     */
    public void startReplay() {
        game.savedMessagesEnabled = MapScreen.app.messagesEnabled;
        MapScreen.app.messagesEnabled = true;
        MapData.copyInto(replayActions, game.moveLog);
        revertCommands(replayActions);
        game.replayStarted = true;
        game.replayMode = true;
        game.mode = 1;
        game.suppressActions = false;
        game.lastAmount = game.activeSlot;
    }

    /**
     * Same setup as startReplay without reverting the board or forcing messages on; lastAmount
     * becomes -1.
     */
    public void prepareReplay() {
        game.savedMessagesEnabled = MapScreen.app.messagesEnabled;
        MapData.copyInto(replayActions, game.moveLog);
        game.replayMode = true;
        game.mode = 1;
        game.suppressActions = false;
        if (replayActions.size() > 0) {
            MapCommand first = (MapCommand) replayActions.elementAt(0);
            game.lastAmount = -1;
        }
    }

    /**
     * Makes every visible cell neutral whose owner is a slot with a format other than 1.
     */
    private void markHiddenSlots() {
        Object marker = null;
        if (GameController.checkHash9()) {
            return;
        }
        MapScreen.app.tempList.removeAllElements();
        for (FrameData slot : game.frames) {
            if (slot != null && slot.format != 1) {
                MapScreen.app.tempList.addElement(slot);
            }
        }
        int cityCount = game.visibleCells.size();
        int slotCount = MapScreen.app.tempList.size();
        for (int i = 0; i < cityCount; i++) {
            MapCell cell = (MapCell) game.visibleCells.elementAt(i);
            for (int k = 0; k < slotCount; k++) {
                if (((FrameData) MapScreen.app.tempList.elementAt(k)).width == cell.owner) {
                    cell.owner = -1;
                    break;
                }
            }
        }
    }

    /**
     * Reverts newest first so each command sees the board as it left it, then clears
     * destroyedCells and recomputes highlights.
     */
    private void revertCommands(Vector commands) {
        if (commands != null) {
            for (int i = commands.size() - 1; i >= 0; i--) {
                revertCommand((MapCommand) commands.elementAt(i));
            }
            destroyedCells.removeAllElements();
            refreshHighlights(true);
            return;
        }
    }

    /**
     * Undoes one command from the values it recorded: HP changes are added back, removed units are
     * restored from command.removedUnits, moves are reversed on the same layer, and layer changes
     * swap back. A move without a removed unit gives back crushDamage to the upper-layer unit on
     * the target cell.
     */
    private void revertCommand(MapCommand command) {
        switch (command.kind) {
            case 1:
                {
                    Unit unit = getUnitAt(command.position);
                    removeUnit(unit);
                    if (command.owner == game.activeSlot) {
                        game.frames[command.owner].offset = game.frames[command.owner].offset + unit.type.buildTime;
                        return;
                    }
                    break;
                }
            case 2:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.setHp((short) (unit.getHp() - command.value));
                        return;
                    }
                    break;
                }
            case 3:
                {
                    // The target takes the source's layer before moving back.
                    command.targetPosition.flagged = command.position.flagged;
                    placeUnit(command.targetPosition, command.position);
                    if (command.removedUnits != null && command.removedUnits.size() > 0) {
                        restoreUnit((Unit) command.removedUnits.elementAt(0));
                        return;
                    }
                    scratchTile.x = command.targetPosition.x;
                    scratchTile.y = command.targetPosition.y;
                    scratchTile.flagged = true;
                    Unit unit = getUnitAt(command.position);
                    Unit upper = getUnitAt(scratchTile);
                    if (unit != null && upper != null) {
                        upper.restoreHp(unit.type.crushDamage);
                        return;
                    }
                    break;
                }
            // Both recorded losses are added back, then units killed in the fight are restored
            // where they stood.
            case 4:
                {
                    Unit attacker = getUnitAt(command.position);
                    if (attacker != null) {
                        attacker.setHp((short) (attacker.getHp() + command.value));
                    }
                    Unit defender = getUnitAt(command.targetPosition);
                    if (defender != null) {
                        defender.setHp((short) (defender.getHp() + command.targetValue));
                    }
                    if (command.removedUnits != null) {
                        int size = command.removedUnits.size();
                        for (int i = 0; i < size; i++) {
                            Unit removed = (Unit) command.removedUnits.elementAt(i);
                            Unit current = getUnitAt(removed.position());
                            if (current != null) {
                                removeUnit(current);
                            }
                            restoreUnit(removed);
                        }
                        return;
                    }
                    break;
                }
            case 5:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.setCaptureTurns((byte) 0);
                        unit.setStatus((byte) 0);
                        return;
                    }
                    break;
                }
            // A conversion is reverted by replacing the converted unit with its saved copy.
            case 6:
                if (command.removedUnits != null && command.removedUnits.size() > 0) {
                    Unit unit = getUnitAt(command.targetPosition);
                    if (unit != null) {
                        removeUnit(unit);
                    }
                    restoreUnit((Unit) command.removedUnits.elementAt(0));
                    return;
                }
                break;
            case 7:
                {
                    Unit unit = getUnitAt(command.targetPosition);
                    // A climb also clears the freeze and slow counters it set.
                    placeUnit(command.targetPosition, command.position);
                    if (unit != null) {
                        unit.freezeTurns = 0;
                        unit.slowTurns = 0;
                    }
                    if (command.removedUnits != null && command.removedUnits.size() > 0) {
                        restoreUnit((Unit) command.removedUnits.elementAt(0));
                        return;
                    }
                    scratchTile.x = command.targetPosition.x;
                    scratchTile.y = command.targetPosition.y;
                    scratchTile.flagged = true;
                    Unit moved = getUnitAt(command.position);
                    Unit upper = getUnitAt(scratchTile);
                    if (moved != null && upper != null) {
                        upper.restoreHp(moved.type.crushDamage);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    // Boarding is undone by moving the unit from the upper layer back to the
                    // ground.
                    scratchTile.set(command.position);
                    command.position.flagged = false;
                    scratchTile.flagged = true;
                    Unit unit = getUnitAt(scratchTile);
                    if (unit != null) {
                        setUnitAt(unit, command.position);
                        setUnitAt((Unit) null, scratchTile);
                        return;
                    }
                    break;
                }
            // Landing is undone the other way round.
            case 9:
                {
                    scratchTile.set(command.position);
                    command.position.flagged = true;
                    scratchTile.flagged = false;
                    Unit unit = getUnitAt(scratchTile);
                    if (unit != null) {
                        setUnitAt(unit, command.position);
                        setUnitAt((Unit) null, scratchTile);
                        return;
                    }
                    break;
                }
            case 10:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.silenceTurns = 0;
                    }
                    // removedUnits holds the stunned units' positions here.
                    if (command.removedUnits != null) {
                        int size = command.removedUnits.size();
                        for (int i = 0; i < size; i++) {
                            Unit target = getUnitAt((GridPosition) command.removedUnits.elementAt(i));
                            if (target != null) {
                                target.stunTurns = 0;
                            }
                        }
                        return;
                    }
                    break;
                }
            case 11:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        // The bind area is rebuilt from type.targetType, the radius markBindArea
                        // uses, and the damage is given back.
                        Vector cells = getArea(command.position, unit.type.targetType);
                        int size = cells.size();
                        for (int i = 0; i < size; i++) {
                            Unit target = getUnitAt((GridPosition) cells.elementAt(i));
                            if (target != null && target.type.capturable) {
                                target.restoreHp(unit.type.moveType);
                            }
                        }
                        unit.blindTurns = 0;
                    }
                    if (command.removedUnits != null) {
                        int size = command.removedUnits.size();
                        for (int i = 0; i < size; i++) {
                            restoreUnit((Unit) command.removedUnits.elementAt(i));
                        }
                        return;
                    }
                    break;
                }
            case 12:
                if (command.removedUnits != null) {
                    int size = command.removedUnits.size();
                    for (int i = 0; i < size; i++) {
                        Unit unit = getUnitAt((GridPosition) command.removedUnits.elementAt(i));
                        if (unit != null) {
                            unit.highlighted = false;
                        }
                    }
                    return;
                }
                break;
            case 13:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.highlighted = false;
                        return;
                    }
                    break;
                }
            case 14:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.restoreHp(command.value);
                        return;
                    }
                    break;
                }
            // The cell gets its recorded owner from command.flag before the unit is restored.
            case 15:
                if (command.removedUnits != null && command.removedUnits.size() > 0) {
                    Unit unit = (Unit) command.removedUnits.elementAt(0);
                    if (unit != null) {
                        MapCell cell = getCell(unit.position());
                        if (cell != null) {
                            cell.owner = command.flag;
                        }
                    }
                    restoreUnit(unit);
                    return;
                }
                break;
            case 18:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.stunTurns = 1;
                        return;
                    }
                    break;
                }
            case 19:
                {
                    Unit unit = getUnitAt(command.position);
                    if (unit != null) {
                        unit.slowTurns = 1;
                        return;
                    }
                    break;
                }
            // Kind 21 gives the cell back its recorded owner.
            case 21:
                {
                    MapCell cell = getCell(command.position);
                    if (cell != null) {
                        cell.owner = command.owner;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Builds a new unit from the saved one, loads its graphics and places it at its saved
     * position.
     */
    private void restoreUnit(Unit saved) {
        Unit unit = new Unit(saved);
        MapScreen.app.resources.loadUnit(unit);
        setUnitAt(unit, unit.position());
        game.visibleUnits.addElement(unit);
    }

    /**
     * True when the menu has any entry other than cancel and finish (103).
     */
    private boolean hasOtherActions() {
        for (byte i = 0; i < actionCount; i++) {
            if (actionCodes[i] != -1 && actionCodes[i] != 103) {
                return true;
            }
        }
        return false;
    }

    private void showRestartPrompt() {
        game.setState((byte) 0);
        game.showMessage((byte) 58, MapScreen.app.textTable.getText(637), MapScreen.app.textTable.getText(636), MapScreen.app.textTable.getText(159), MapScreen.app.textTable.getText(160), (byte) 1);
    }

    /**
     * Online, the quest may forbid actionMode; the action is then cancelled and dialog 53 explains
     * it.
     */
    public boolean checkTutorial() {
        if (game.online && !MapData.getQuest().allows(game, actionMode)) {
            cancelAction();
            String text = MapScreen.app.textTable.getText(517);
            game.showMessage((byte) 53, text, MapScreen.app.textTable.getText(356), null, null, (byte) 0);
            return false;
        }
        return true;
    }

    /**
     * Sum of the absolute column and row differences.
     */
    public static int distance(GridPosition from, GridPosition to) {
        return Math.abs(from.x - to.x) + Math.abs(from.y - to.y);
    }

    public static int distance(Unit unit, GridPosition to) {
        return distance(unit.position(), to);
    }

    /**
     * Sets effectCells to the area of radius type.ammo around the unit and flags those cells;
     * markBindArea uses type.targetType and markBlessArea type.attackRange the same way.
     */
    public void markSilenceArea(Unit unit) {
        clearEffectMarks();
        WarMenuScreen resources = MapScreen.app.resources;
        highlightMode = WarMenuScreen.silenceColor;
        collectArea(unit.position(), unit.type.ammo, effectCells);
        int size = effectCells.size();
        for (int i = 0; i < size; i++) {
            MapCell cell = getCell((GridPosition) effectCells.elementAt(i));
            if (cell != null) {
                cell.targetFlag = true;
            }
        }
    }

    public void markBindArea(Unit unit) {
        clearEffectMarks();
        WarMenuScreen resources = MapScreen.app.resources;
        highlightMode = WarMenuScreen.bindColor;
        collectArea(unit.position(), unit.type.targetType, effectCells);
        int size = effectCells.size();
        for (int i = 0; i < size; i++) {
            MapCell cell = getCell((GridPosition) effectCells.elementAt(i));
            if (cell != null) {
                cell.targetFlag = true;
            }
        }
    }

    public void markBlessArea(Unit unit) {
        clearEffectMarks();
        WarMenuScreen resources = MapScreen.app.resources;
        highlightMode = WarMenuScreen.blessColor;
        collectArea(unit.position(), unit.type.attackRange, effectCells);
        int size = effectCells.size();
        for (int i = 0; i < size; i++) {
            MapCell cell = getCell((GridPosition) effectCells.elementAt(i));
            if (cell != null) {
                cell.targetFlag = true;
            }
        }
    }

    /**
     * Empties the area list without touching the cells' flags.
     */
    public void clearEffectCells() {
        if (effectCells.size() > 0) {
            effectCells.removeAllElements();
        }
    }

    /**
     * Test two rectangles for intersection.
     */
    public static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        // The rectangles overlap only when each starts before the other ends; rectangles that just
        // touch do not count.
        if (x1 + width1 > x2 && y1 + height1 > y2 && x2 + width2 > x1 && y2 + height2 > y1) {
            return true;
        }
        return false;
    }

    public boolean isResolving() {
        return resolving;
    }

    public boolean isFlanked() {
        return flanked;
    }

    /**
     * Check if the active player can still do something this turn.
     */
    public boolean canAct() {
        // Any ready own unit means the side can still act.
        int size = game.visibleUnits.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) game.visibleUnits.elementAt(i);
            if (isOwnUnit(unit) && unit.canAct()) {
                return true;
            }
        }
        // With no ready unit the side can still act only if it has at least the cheapest build
        // cost and an owned building with an empty ground layer.
        if (getActiveSlot().offset < UnitType.minBuildTime()) {
            return false;
        }
        int cityCount = game.visibleCells.size();
        for (int i = 0; i < cityCount; i++) {
            MapCell cell = (MapCell) game.visibleCells.elementAt(i);
            if (isOwnCell(cell) && cell.unitA == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only before the game starts (phase 0): the briefing is skipped, screen 4 is chosen and the
     * turn ends.
     */
    public boolean quitToMenu() {
        if (game.phase == 0) {
            MapScreen.app.orders.skipBriefing = true;
            MapScreen.app.nextScreen = 4;
            endTurn(false);
            return true;
        }
        return false;
    }

    /**
     * True when the active slot's version is below MapData.noviceLevel.
     */
    public boolean isNovice() {
        if (getActiveSlot().version < MapData.noviceLevel) {
            return true;
        }
        return false;
    }

    /**
     * Dialog 69 is the only pending cutscene.
     */
    public boolean isPendingCutscene() {
        if (game.dialogKind == 69) {
            return true;
        }
        return false;
    }

    public boolean isGameOver() {
        return game.phase == 2;
    }

    public boolean isLocked() {
        return lockFlag;
    }

    public void setLocked(boolean locked) {
        lockFlag = locked;
    }

    /**
     * A deactivated controller no longer acts for the local player.
     */
    public void setActive(boolean active) {
        ownsTurn = active;
        if (!active) {
            resetSelection();
        }
    }

    /**
     * Ready sets the counter to 2; not ready sets 0, so it climbs back over two frames.
     */
    public void setReady(boolean ready) {
        readyCounter = ready ? 2 : 0;
    }

    public void setDialog(boolean banner, boolean hint) {
        game.pendingBanner = banner;
        game.pendingHint = hint;
    }

    /**
     * The next updateFrame places the cursor and shows the opening texts again.
     */
    public void finishLoad() {
        firstFrame = true;
    }

    public void resetMoveCount() {
        readyCounter = 0;
    }

    /**
     * A new side starts with its animations shown again.
     */
    public void prepareAi() {
        game.suppressActions = false;
        moveBlocked = false;
    }

    /**
     * Called for a unit whose capture has just completed.
     */
    public void applyTerrain(Unit unit) {
        // Resets the unit's frame and recomputes all highlights and visibility, refreshing the
        // panel.
        unit.setFrameIndex((byte) 0);
        refreshHighlights(true);
    }

    /**
     * Ends the turn with units removed, saves progress with code 3 and loads the current item's
     * level.
     */
    public void loadNextLevel() {
        MapScreen.app.nextScreen = 1;
        byte levelId = MapData.currentItem().fileIndex;
        endTurn(true);
        MapScreen.app.gameState.saveProgress((byte) 3);
        MapScreen.app.gameState.loadLevel(levelId, true, false);
    }

    /**
     * Tests the tile's box against the whole screen.
     */
    public boolean isOnScreen(GridPosition position) {
        return intersects(screenX(position), screenY(position), game.tileWidth, game.tileHeight, 0, 0, MapScreen.app.screenWidth, MapScreen.app.screenHeight);
    }

    /**
     * Image id of slot 0, or -1 when it has none.
     */
    public int getHostPlayer() {
        FrameData[] frames = game.frames;
        if (frames != null && frames.length > 0 && frames[0].image != null) {
            return frames[0].image.id;
        }
        return -1;
    }

    /**
     * True when playerId is the active side and the history already holds a command.
     */
    public boolean hasMoved(int playerId) {
        return isActiveSide(playerId) && game.commandHistory.size() > 0;
    }

    /**
     * False while the active player has run out of time and is not the local player, so that
     * the local player may skip or boot him. Only kind 1 games have a turn timer.
     */
    public boolean hasActed() {
        return game.sideType != 1 || game.timerMs > 0L || MapScreen.app.playerId == getActivePlayerId();
    }

    public void leaveReplay() {
        game.suppressActions = true;
    }

    /**
     * With no action chosen the menu is emptied; a redraw is always requested.
     */
    public void refreshActions() {
        if (actionMode == 0) {
            actionCount = 0;
        }
        game.dirty = true;
    }

    /**
     * Drops unit references and empties every list this controller owns; game and the shared
     * startup counter are kept.
     */
    public void dispose() {
        activeUnit = null;
        attackerUnit = null;
        defenderUnit = null;
        originTile = null;
        savedTile = null;
        pendingActions.removeAllElements();
        effectCells.removeAllElements();
        destroyedCells.removeAllElements();
        capturedCells.removeAllElements();
        reachableCells.removeAllElements();
        selectableSlots.removeAllElements();
        replayActions.removeAllElements();
    }

    /**
     * Alternative names for slot lookups and game-over and activity checks.
     */
    public FrameData findFrame(int playerId) { return findSlot(playerId); }
    public boolean isFinished() { return isGameOver(); }
    public void setRunning(boolean running) { setActive(running); }
    public FrameData currentFrame() { return getActiveSlot(); }
    public byte indexOfPlayer(int playerId) { return findSlotIndex(playerId); }

    // Names MoveAdvisor, QuestState and Unit call (one-line aliases).
    public void collectMoves(Unit unit, Vector moves) { computeMoves(unit, moves); }
    public void collectMovesWith(Unit unit, Vector moves, boolean refresh) { computeMoves(unit, moves, refresh); }
    public boolean hasUnitAt(GridPosition position) { return hasUnit(position); }
    public Cell getCellAt(GridPosition position) { return (Cell) getCell(position); }
    public void collectTargetsAt(Unit unit, GridPosition position, Vector targets) { collectTargets(unit, position, targets); }
    public void collectMergeTargetsAt(Unit unit, GridPosition position, Vector targets) { collectSpecialTargets(unit, position, targets); }
    public void collectReachableFrom(GridPosition center, short radius, Vector cells) { collectArea(center, radius, cells); }
    public short estimateDamageAt(Unit unit, GridPosition from, GridPosition to) { return estimateOutcome(unit, from, to); }
    public boolean isCellMine(GridPosition position) { return isOwnCell(position); }
    public boolean isSameUnit(Unit first, Unit second) { return sameTeam(first, second); }
    public static int distanceFromUnit(Unit unit, GridPosition to) { return distance(unit, to); }
    public static int manhattanDistance(GridPosition from, GridPosition to) { return distance(from, to); }
    public void flushActions() { sendCommands(); }
    public void updateDeployFlag() { updateTutorialLock(); }
    public boolean hasCounterAttack() { return isFlanked(); }
    public FrameData getPlayer(int playerId) { return findSlot(playerId); }

    // MapScreen's and ItemListScreen's names for these members (one-line aliases).
    Vector markers = destroyedCells;
    /**
     * Initialised after selectableSlots and destroyedCells in declaration order, so players and
     * markers are those same Vector objects, and stay so because neither field is reassigned here.
     */
    Vector players = selectableSlots;
    public Unit unitAt(int x, int y, boolean upper) { return getUnitAt(x, y, upper); }
    public boolean isPlayerUnitActive() { return isPlayerTurn(); }
    public byte getSideOf(int playerId) { return findSlotIndex(playerId); }
    public boolean isVisible(GridPosition position) { return isHighlighted(position); }
    public int screenXOf(GridPosition position) { return screenX(position); }
    public int screenYOf(GridPosition position) { return screenY(position); }
    public boolean isCellOwnedByMe(Cell cell) { return isOwnCell(cell); }
    public boolean isCapturableTile(GridPosition position) { return isOwnCell(position); }
    public boolean isFriendly(Unit unit) { return isPlayerTeam(unit); }
    public boolean canCommit() { return checkTutorial(); }
    public GridPosition pixelToTileAt(int x, int y) { return tileAt(x, y); }
    public void pixelToTile(int x, int y, GridPosition result) { toTile(x, y, result); }
    public void tileToPixel(int column, int line, GridPosition result) { toScreen(column, line, result); }
    public boolean isHost() { return isActiveSideMilitary(); }
    public boolean canHighlightTile(GridPosition position) { return isCursorAllowed(position); }
    public boolean hasVision() { return canAct(); }
    public boolean isRevealed(GridPosition position) { return isAttackVisible(position); }
    public byte captureState(Cell cell) { return getCaptureState(cell); }
    public boolean isEdgeLeft() { return isLeftHeld(); }
    public boolean isEdgeRight() { return isRightHeld(); }
    public boolean isEdgeTop() { return isUpHeld(); }
    public boolean isEdgeBottom() { return isDownHeld(); }
    public boolean needsRefresh(Unit unit) { return tickCapture(unit); }
    public boolean canApply(MapCommand command) { return isValidCommand(command); }
    public void resolveAttack(Unit first, Unit second) { faceEachOther(first, second); }
    public void execute(MapCommand command, boolean animate, boolean skipHighlights) { executeCommand(command, animate, skipHighlights); }
    public void finishAttack(MapCommand command) { applyCommand(command); }
    public boolean attackTargets(GridPosition from, GridPosition to) { return attackAt(from, to); }
    public boolean tryTransfer(GridPosition from, GridPosition to) { return convertAt(from, to); }
    public void commitActions() { commitAction(); }
    public void collectAttackTargets(Unit unit, Vector targets) { collectTargets(unit, targets); }
    public void collectTransferTargets(Unit unit, Vector targets) { collectSpecialTargets(unit, targets); }
    public void replayQueued() { startReplay(); }
    public void handleSelectedTile() { showSelectedTile(); }
    public boolean isBusy() { return isResolving(); }
    public void resetUnit(Unit unit) { resetMoves(unit); }
    public void healUnit(Unit unit) { clearEffects(unit); }
    public void updateCooldown(Unit unit, short player) { applyCurse(unit, player); }
    public void beginTurn(short player) { spreadBlessing(player); }
    public void updateCapture() { eliminatePlayers(); }
    public void updateEffects() { updateStatus(); }
    public void updateStatus(Unit unit, short player) { tickEffects(unit, player); }
    public void setActivePlayer(FrameData slot) { showGameOver(slot); }
    /**
     * Recomputes highlights first, then the blocked marks.
     */
    public void recalcVisibility() { refreshHighlights(true); refreshReachable(); }
    public short nextSide() { return nextPlayableSlot(); }
    public void updateIncome() { collectIncome(); }
    public void finishAction(boolean withCancel) { buildFollowUpMenu(withCancel); }
    public boolean applyCommand(byte code) { return applyCommandCode(code); }
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) { return intersects(x1, y1, w1, h1, x2, y2, w2, h2); }
    public void queueAction(MapCommand command) { recordCommand(command); }
    public void refreshUnitHighlight(Unit unit) { updateUnitHighlights(unit); }

    public int currentPlayer() { return getActivePlayerId(); }
    public void rebuildCache() { collectCities(); }
    public void beginPhase() { startReplay(); }
    public void endPhase() { prepareReplay(); }
    public void refreshBoard() { refreshHighlights(true); }
    public void resetLayout() { resetSelection(); }
    /**
     * The same Vector as replayActions.
     */
    Vector commandQueue = replayActions;

    // Second names ScreenRenderer and ListMenu call these by
    public boolean selectAction(byte code) { return applyCommandCode(code); }
    public boolean isSpectator() { return hasActed(); }
    public boolean hasPlayer(int playerId) { return isFirstSlot(playerId); }
    public int getActiveUnitId() { return getActivePlayerId(); }
    public byte countFreeSlots() { return countOpenSlots(); }
    public byte countActiveUnits() { return countOccupiedSlots(); }
    /**
     * The same array as actionCodes, so writes through either name are seen through both.
     */
    public byte[] actionTypes = actionCodes;
}
