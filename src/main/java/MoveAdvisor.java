/*
 * Runs the computer-controlled side's turn as a three-phase state machine driven by repeated
 * update() calls. In phase 0 planNextMove scans the idle units, possibly across several calls when
 * a unit takes over 100 ms, and keeps the single highest-tier action in the best* fields; update
 * then turns that action into MapCommands through commitPlan, tryRetreat, tryAttack, tryMerge or
 * tryDisband and submits them. Phase 0 repeats, one action per finished pass, until no action is
 * found; phase 1 then queues heal and purchase commands, and phase 2 hands the turn back. The
 * position and unit lists and the scratch Vectors are shared by every method and refilled by
 * collectPositions and collectUnits.
 */
import java.util.Vector;

public class MoveAdvisor {

    // Purchase tables, one per pairing of own faction and enemy faction.
    // Each row holds {count, unit type index, placement rule}.
    public static byte[][] tableA1;
    public static byte[][] tableA0;
    public static byte[][] tableA2;
    public static byte[][] tableB1;
    public static byte[][] tableB0;
    public static byte[][] tableB2;
    public static byte[][] tableC1;
    public static byte[][] tableC0;
    public static byte[][] tableC2;

    /**
     * Purchase filter: null or empty lets isTypeAllowed accept every type index, and exactly one
     * entry makes planPurchases' cell pass buy only that type instead of reading a table.
     */
    byte[] allowedTypes;

    /**
     * First move-toward-building plan found in a pass (mode 4); the scan only looks for one while
     * this is null, so the earliest unit that has one keeps it.
     */
    TrackState fallbackMove;
    /**
     * Tier of the chosen action: 6 for mode 7, 5 for mode 5, 4 for modes 8 and 9, 2 for modes 1
     * and 3, 1 for mode 4. Each scan step runs only while this is at most its own tier, so a
     * higher tier found for one unit stops the lower steps for all later units. The value 100
     * marks a scan parked in the middle of a unit.
     */
    byte bestKind;
    /**
     * The chosen action's mode, which becomes the type of the TrackState that planNextMove returns
     * and selects the handler in update.
     */
    byte bestMode;
    GridPosition bestFrom;
    GridPosition bestTo;
    GridPosition bestUnit;
    Unit bestCandidate;
    /**
     * Highest target hp seen by the mode 7 step; starts at 0, so a target needs hp above 0 to be
     * picked.
     */
    short bestPriority;
    GridPosition bestAttackTarget;
    boolean hasAttackTarget;
    /**
     * Best count of matching enemies found by the mode 8/9 step; starts at 0, so a count of 0
     * never selects those modes.
     */
    short bestScore;
    GridPosition pendingFrom;
    GridPosition pendingTo;
    TrackState pendingMove;
    Vector friendlyPositions;
    Vector friendlyCities;
    Vector enemyPositions;
    Vector neutralPositions;
    Vector idleUnits;
    Vector visibleUnits;
    /**
     * Highest damage estimate seen for mode 3 candidates; -1000 means none yet and is checked
     * before a mode 3 move is built.
     */
    short bestMergeScore;
    /**
     * Highest damage estimate seen for mode 1 candidates, using the same -1000 sentinel.
     */
    short bestAttackScore;
    private MapScreen game;
    private Vector commands;
    /**
     * Guards against update running its phase logic while an earlier call is still inside it.
     */
    private boolean planning = false;
    /**
     * Set once positions are collected for the turn; phase 2 clears it so the next turn collects
     * them again.
     */
    private boolean tablesLoaded = false;
    int pendingCount;
    /**
     * 0 = scan and act, 1 = heal and buy, 2 = end turn.
     */
    byte phase;
    // Reusable scratch lists
    Vector scratchUnits;
    Vector scratchPositions;
    Vector scratchReachable;
    Vector scratchPath;
    Vector scratchBuffer;
    /**
     * Index into idleUnits at which planNextMove resumes; non-zero only while a pass is parked
     * between units.
     */
    private int planIndex = 0;
    private final int maxPlanTicks = 100;
    /**
     * True only after planNextMove finishes a full pass; update acts on the result and flushes
     * actions only then.
     */
    private boolean planReady = false;
    /**
     * Tier held before the scan was parked mid-unit with bestKind set to 100, restored when that
     * unit resumes.
     */
    private byte savedPhase = 0;

    /**
     * Starts with the same empty plan that resetPlan produces, including the -1000 score
     * sentinels.
     */
    public MoveAdvisor(MapScreen game) {
        this.fallbackMove = null;
        this.bestKind = 0;
        this.bestMode = 0;
        this.bestFrom = null;
        this.bestTo = null;
        this.bestUnit = null;
        this.bestCandidate = null;
        this.bestPriority = 0;
        this.bestAttackTarget = null;
        this.hasAttackTarget = false;
        this.bestScore = 0;
        this.pendingFrom = null;
        this.pendingTo = null;
        this.pendingCount = 0;
        this.pendingMove = null;
        this.bestMergeScore = -1000;
        this.bestAttackScore = -1000;
        this.friendlyPositions = new Vector();
        this.friendlyCities = new Vector();
        this.enemyPositions = new Vector();
        this.neutralPositions = new Vector();
        this.idleUnits = new Vector();
        this.visibleUnits = new Vector();
        this.scratchUnits = new Vector();
        this.scratchPositions = new Vector();
        this.scratchReachable = new Vector();
        this.scratchPath = new Vector();
        this.scratchBuffer = new Vector();
        this.game = game;
        this.commands = new Vector();
    }

    /**
     * Fills the nine static purchase tables once, guarded by tableA0 still being null, each from a
     * resource read by ResourceLoader and parsed by decodeTable.
     */
    public static void loadTables() {
        System.gc();
        if (tableA0 == null) {
            tableA0 = decodeTable(ResourceLoader.readBytes(62467));
            tableA1 = decodeTable(ResourceLoader.readBytes(62468));
            tableA2 = decodeTable(ResourceLoader.readBytes(62469));
            tableC0 = decodeTable(ResourceLoader.readBytes(62464));
            tableC1 = decodeTable(ResourceLoader.readBytes(62465));
            tableC2 = decodeTable(ResourceLoader.readBytes(62466));
            tableB0 = decodeTable(ResourceLoader.readBytes(62470));
            tableB1 = decodeTable(ResourceLoader.readBytes(62471));
            tableB2 = decodeTable(ResourceLoader.readBytes(62472));
        }
    }

    /**
     * Parses a byte array whose first byte is the row count, followed by three bytes per row.
     * Example: {2, a, b, c, d, e, f} gives two rows {a, b, c} and {d, e, f}. Trailing bytes are
     * ignored; data shorter than 1 + 3 × count throws ArrayIndexOutOfBoundsException.
     */
    private static byte[][] decodeTable(byte[] data) {
        // The count is a signed byte, so the format holds at most 127 rows.
        byte rowCount = data[0];
        byte[][] table = new byte[rowCount][];
        int pos = 1;

        for (int row = 0; row < rowCount; ++row) {
            table[row] = new byte[3];

            for (int col = 0; col < 3; ++col) {
                table[row][col] = data[pos];
                ++pos;
            }
        }

        return table;
    }

    /**
     * Does one step of the phase machine per call, so the caller keeps calling it each tick until
     * the turn ends.
     */
    public void update() {
        if (!this.planning) {
            // Positions are gathered once per turn here; phase 0 passes reuse them, while phase 1
            // gathers them again after its moves have changed ownership.
            if (!this.tablesLoaded) {
                this.collectPositions();
                this.tablesLoaded = true;
            }

            this.planning = true;
            TrackState move;
            switch (this.phase) {
                case 0:
                    // Reset plan state unless a scan is still in progress
                    if (this.planIndex == 0 && this.bestKind != 100) {
                        this.commands.removeAllElements();
                        this.collectUnits();
                        this.resetPlan();
                    }

                    // Null means either that the pass is parked (planReady false) or that no
                    // action exists; planReady tells them apart.
                    move = this.planNextMove();
                    if (this.planReady) {
                        this.bestKind = 0;
                        // No action left for any idle unit, so the next call moves to purchases;
                        // the empty command list is still submitted below.
                        if (move == null) {
                            this.phase = 1;
                        } else {
                            switch (move.type) {
                                // Modes 1 and 3 come from the attack scoring; when commitPlan
                                // declines, the unit instead heads for the nearest neutral
                                // building, then the nearest enemy one, and otherwise gets
                                // onTurnStart.
                                case 1:
                                case 3:
                                    if (!this.commitPlan(move)) {
                                        GridPosition unitPos = move.tertiary;
                                        Unit unit = this.game.logic.getUnitAt(unitPos);
                                        this.game.logic.collectMoves(unit, this.scratchPositions);
                                        move = this.findMovePlan(unitPos, this.neutralPositions, this.scratchPositions);
                                        if (move != null) {
                                            this.tryRetreat(move);
                                        } else {
                                            move = this.findMovePlan(unitPos, this.enemyPositions, this.scratchPositions);
                                            if (move != null) {
                                                this.tryRetreat(move);
                                            } else {
                                                unit.onTurnStart();
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    this.tryRetreat(move);
                                    break;
                                case 5:
                                    this.tryAttack(move);
                                    break;
                                case 7:
                                    this.tryMerge(move);
                                    break;
                                case 8:
                                case 9:
                                    this.tryDisband(move);
                            }
                        }

                        // Submitted once per finished pass, so each pass issues the commands for a
                        // single chosen action.
                        this.game.submitCommands(this.commands);
                    }
                    break;
                // Units and cells are gathered afresh because the phase 0 actions moved units and
                // changed owners.
                case 1:
                    this.phase = 2;
                    this.commands.removeAllElements();
                    this.collectUnits();
                    this.collectPositions();
                    this.planHealing();
                    this.planPurchases();
                    this.game.submitCommands(this.commands);
                    this.commands.removeAllElements();
                    break;
                // Next call starts a new phase 0 scan, and the cleared flag makes it collect
                // positions first.
                case 2:
                    this.phase = 0;
                    this.game.leaveTurn();
                    this.tablesLoaded = false;
            }

            this.planning = false;
        }

        // Runs whether or not the phase logic ran this call, but only once a pass has completed.
        if (this.planReady) {
            this.game.logic.flushActions();
        }

    }

    /**
     * Splits visible cells by owner: activeSlot is friendly, -1 is neutral, any other owner is
     * enemy. Friendly cells whose terrain kind is 8 are also listed in friendlyCities.
     */
    private void collectPositions() {
        this.friendlyPositions.removeAllElements();
        this.friendlyCities.removeAllElements();
        this.enemyPositions.removeAllElements();
        this.neutralPositions.removeAllElements();
        int count = this.game.visibleCells.size();

        for (int i = 0; i < count; ++i) {
            Cell cell = (Cell) this.game.visibleCells.elementAt(i);
            GridPosition pos = new GridPosition(cell.x, cell.y, false);
            if (cell.owner == this.game.activeSlot) {
                this.friendlyPositions.addElement(pos);
                if (cell.terrain.kind == 8) {
                    this.friendlyCities.addElement(pos);
                }
            } else if (cell.owner != -1) {
                this.enemyPositions.addElement(pos);
            } else {
                this.neutralPositions.addElement(pos);
            }
        }

    }

    /**
     * Own units (level equal to activeSlot) that can act and are not on frame index 3 become
     * idleUnits; units of any other side are kept only when visible.
     */
    private void collectUnits() {
        this.idleUnits.removeAllElements();
        this.visibleUnits.removeAllElements();
        int count = this.game.unitList.size();

        for (int i = 0; i < count; ++i) {
            Unit unit = (Unit) this.game.unitList.elementAt(i);
            if (unit.level == this.game.activeSlot) {
                if (unit.canAct() && unit.getFrameIndex() != 3) {
                    this.idleUnits.addElement(unit);
                }
            } else if (unit.visible) {
                this.visibleUnits.addElement(unit);
            }
        }

    }

    /**
     * Queues command 2 at the position of every idle unit below its maximum hp.
     */
    private void planHealing() {
        int count = this.idleUnits.size();

        for (int i = 0; i < count; ++i) {
            Unit unit = (Unit) this.idleUnits.elementAt(i);
            if (unit.getHp() < unit.getMaxHp()) {
                MapCommand command = new MapCommand((byte) 2, unit.getPosition());
                this.commands.addElement(command);
            }
        }

    }

    /**
     * Puts every field that setPlan stores, plus the pending fields, back to the empty-plan
     * values, so the next planNextMove starts from unit 0.
     */
    private void resetPlan() {
        this.planReady = false;
        this.savedPhase = 0;
        this.planIndex = 0;
        this.bestKind = 0;
        this.bestMode = 0;
        this.bestFrom = null;
        this.bestTo = null;
        this.bestUnit = null;
        this.bestCandidate = null;
        this.bestPriority = 0;
        this.bestAttackTarget = null;
        this.hasAttackTarget = false;
        this.bestScore = 0;
        this.pendingFrom = null;
        this.pendingTo = null;
        this.pendingCount = 0;
        this.pendingMove = null;
        this.bestMergeScore = -1000;
        this.bestAttackScore = -1000;
        this.fallbackMove = null;
    }

    // Stores the scan state so planning can resume on a later tick
    private void setPlan(int planIndex, byte bestKind, byte bestMode,
            GridPosition bestFrom, GridPosition bestTo, GridPosition bestUnit,
            short bestPriority, GridPosition bestAttackTarget, boolean hasAttackTarget, short bestScore,
            short bestMergeScore, short bestAttackScore, TrackState fallbackMove) {
        // Clears planReady so update waits for the rest of the scan; the pending fields and
        // bestCandidate are not part of the stored state.
        this.planReady = false;
        this.planIndex = planIndex;
        this.bestKind = bestKind;
        this.bestMode = bestMode;
        this.bestFrom = bestFrom;
        this.bestTo = bestTo;
        this.bestUnit = bestUnit;
        this.bestPriority = bestPriority;
        this.bestAttackTarget = bestAttackTarget;
        this.hasAttackTarget = hasAttackTarget;
        this.bestScore = bestScore;
        this.bestMergeScore = bestMergeScore;
        this.bestAttackScore = bestAttackScore;
        this.fallbackMove = fallbackMove;
    }

    /**
     * Walks idleUnits from planIndex and, for each unit, runs the tier steps in the order 6, 5, 4,
     * time check, 2, 1, then a yield check. Every step compares against the best seen so far with
     * a strict comparison, so ties keep the earlier unit. Local copies of the best* fields are
     * written back only through setPlan when parking; on completion the chosen mode is turned into
     * a TrackState with primary as target, tertiary as acting unit and secondary as the tile to
     * move to first.
     */
    private TrackState planNextMove() {
        // Resume plan state from previous bailout
        byte bestKind = this.bestKind;
        byte bestMode = this.bestMode;
        GridPosition bestFrom = this.bestFrom;
        GridPosition bestTo = this.bestTo;
        GridPosition bestUnit = this.bestUnit;
        short bestPriority = this.bestPriority;
        GridPosition bestAttackTarget = this.bestAttackTarget;
        boolean hasAttackTarget = this.hasAttackTarget;
        short bestScore = this.bestScore;
        short bestMergeScore = this.bestMergeScore;
        short bestAttackScore = this.bestAttackScore;
        TrackState fallbackMove = this.fallbackMove;
        int unitCount = this.idleUnits.size();

        for (int index = this.planIndex; index < unitCount; ++index) {
            int startTime = (int) GameCanvas.currentTime();
            Unit unit = (Unit) this.idleUnits.elementAt(index);
            this.game.logic.collectMovesWith(unit, this.scratchPositions, false);
            // Tier 6, mode 7: for units whose type group is not -1, every reachable tile that is
            // empty or the unit's own tile, and has a cell, is tried, and the target of
            // collectMergeTargetsAt with the highest hp wins.
            if (bestKind <= 6 && unit.type.group != -1) {
                int moveCount = this.scratchPositions.size();

                for (int i = 0; i < moveCount; ++i) {
                    GridPosition tile = (GridPosition) this.scratchPositions.elementAt(i);
                    if ((!this.game.logic.hasUnitAt(tile) || unit.getPosition().equals(tile)) && this.game.logic.getCellAt(tile) != null) {
                        this.game.logic.collectMergeTargetsAt(unit, tile, this.scratchPath);
                        int targetCount = this.scratchPath.size();

                        for (int j = 0; j < targetCount; ++j) {
                            GridPosition targetPos = (GridPosition) this.scratchPath.elementAt(j);
                            Unit target = this.game.logic.getUnitAt(targetPos);
                            if (target != null && target.getHp() > bestPriority) {
                                bestPriority = target.getHp();
                                bestUnit = unit.getPosition();
                                bestFrom = tile;
                                bestTo = targetPos;
                                bestMode = 7;
                                bestKind = 6;
                            }
                        }
                    }
                }
            }

            // Tier 5 searches only until one target is found; enemy cells are tried before neutral
            // ones, and hasAttackTarget then blocks the search for every later unit.
            if (bestKind <= 5 && !hasAttackTarget) {
                bestAttackTarget = this.findFreeShieldTile(unit, this.enemyPositions, this.scratchPositions);
                if (bestAttackTarget == null) {
                    bestAttackTarget = this.findFreeShieldTile(unit, this.neutralPositions, this.scratchPositions);
                    if (bestAttackTarget != null) {
                        hasAttackTarget = true;
                        bestMode = 5;
                        bestKind = 5;
                        bestUnit = unit.getPosition();
                    }
                } else {
                    hasAttackTarget = true;
                    bestMode = 5;
                    bestKind = 5;
                    bestUnit = unit.getPosition();
                }
            }

            // Tier 4 counts visible enemies inside the unit's reach: hidden, non-busy ones for
            // mode 8 (range from type.ammo), or capturable ones for mode 9 (range from
            // type.targetType). Example: unit A reaches 2 matching enemies, unit B reaches 3, so B
            // wins with bestScore 3.
            if (bestKind <= 4) {
                if (unit.canBeSilenced()) {
                    this.game.logic.collectReachableFrom(unit.getPosition(), unit.type.ammo, this.scratchReachable);
                    short count = 0;
                    int enemyCount = this.visibleUnits.size();

                    for (int i = 0; i < enemyCount; ++i) {
                        Unit enemy = (Unit) this.visibleUnits.elementAt(i);
                        if (this.scratchReachable.contains(enemy.getPosition()) && enemy.type.hidden && !enemy.isBusy()) {
                            ++count;
                        }
                    }

                    if (count > bestScore) {
                        bestUnit = unit.getPosition();
                        bestScore = count;
                        bestMode = 8;
                        bestKind = 4;
                    }
                } else if (unit.canBeBlinded()) {
                    this.game.logic.collectReachableFrom(unit.getPosition(), unit.type.targetType, this.scratchReachable);
                    short count = 0;
                    int enemyCount = this.visibleUnits.size();

                    for (int i = 0; i < enemyCount; ++i) {
                        Unit enemy = (Unit) this.visibleUnits.elementAt(i);
                        if (this.scratchReachable.contains(enemy.getPosition()) && enemy.type.capturable) {
                            ++count;
                        }
                    }

                    if (count > bestScore) {
                        bestUnit = unit.getPosition();
                        bestScore = count;
                        bestMode = 9;
                        bestKind = 4;
                    }
                }
            }

            // On the resumed unit bestKind is still 100, which is above every tier limit, so the
            // steps already done for it before parking were skipped; restoring the saved tier here
            // lets tiers 2 and 1 run.
            if (bestKind == 100) {
                // Resuming from a previous mid-unit bailout: use stored kind
                bestKind = this.savedPhase;
            } else if (index < unitCount) {
                // Out of time in the middle of this unit: continue it on the next tick
                if ((int) GameCanvas.currentTime() - startTime > 100) {
                    this.savedPhase = bestKind;
                    this.setPlan(index, (byte) 100, bestMode, bestFrom, bestTo, bestUnit, bestPriority, bestAttackTarget, hasAttackTarget, bestScore, bestMergeScore, bestAttackScore, fallbackMove);
                    return null;
                }
            }

            // Tier 2 rates attacks: mounted units try every reachable free tile (or their own),
            // others only their current tile. A target within distance 2 of any friendly cell
            // competes for mode 1 on bestAttackScore; otherwise, while mode 1 is not chosen, it
            // competes for mode 3 on bestMergeScore.
            if (bestKind <= 2) {
                if (unit.type.mounted) {
                    int moveCount = this.scratchPositions.size();

                    for (int i = 0; i < moveCount; ++i) {
                        GridPosition tile = (GridPosition) this.scratchPositions.elementAt(i);
                        if (!this.game.logic.hasUnitAt(tile) || unit.getPosition().equals(tile)) {
                            this.game.logic.collectTargetsAt(unit, tile, this.scratchPath);
                            int targetCount = this.scratchPath.size();

                            for (int j = 0; j < targetCount; ++j) {
                                GridPosition targetPos = (GridPosition) this.scratchPath.elementAt(j);
                                Unit target = this.game.logic.getUnitAt(targetPos);
                                int friendlyCount = this.friendlyPositions.size();

                                for (int k = 0; k < friendlyCount; ++k) {
                                    GridPosition friendly = (GridPosition) this.friendlyPositions.elementAt(k);
                                    if (TurnController.distanceFromUnit(target, friendly) <= 2) {
                                        // Recomputed for each friendly cell within reach, but the
                                        // strict comparison means repeats of the same damage
                                        // change nothing.
                                        short damage = this.game.logic.estimateDamageAt(unit, tile, targetPos);
                                        if (damage > bestAttackScore) {
                                            bestAttackScore = damage;
                                            bestUnit = unit.getPosition();
                                            bestFrom = tile;
                                            bestTo = targetPos;
                                            bestMode = 1;
                                            bestKind = 2;
                                        }
                                    }
                                }

                                // Once a mode 1 candidate exists, mode 3 candidates are no longer
                                // considered.
                                if (bestMode != 1) {
                                    short damage = this.game.logic.estimateDamageAt(unit, tile, targetPos);
                                    if (damage > bestMergeScore) {
                                        bestMergeScore = damage;
                                        bestUnit = unit.getPosition();
                                        bestFrom = tile;
                                        bestTo = targetPos;
                                        bestMode = 3;
                                        bestKind = 2;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    this.game.logic.collectTargetsAt(unit, unit.getPosition(), this.scratchPath);
                    int targetCount = this.scratchPath.size();

                    for (int i = 0; i < targetCount; ++i) {
                        GridPosition targetPos = (GridPosition) this.scratchPath.elementAt(i);
                        Unit target = this.game.logic.getUnitAt(targetPos);
                        int friendlyCount = this.friendlyPositions.size();

                        for (int j = 0; j < friendlyCount; ++j) {
                            GridPosition friendly = (GridPosition) this.friendlyPositions.elementAt(j);
                            if (TurnController.distanceFromUnit(target, friendly) <= 2) {
                                short damage = this.game.logic.estimateDamageAt(unit, unit.getPosition(), targetPos);
                                if (damage > bestAttackScore) {
                                    bestAttackScore = damage;
                                    bestUnit = unit.getPosition();
                                    bestFrom = unit.getPosition();
                                    bestTo = targetPos;
                                    bestMode = 1;
                                    bestKind = 2;
                                }
                            }
                        }

                        if (bestMode != 1) {
                            short damage = this.game.logic.estimateDamageAt(unit, unit.getPosition(), targetPos);
                            if (damage > bestMergeScore) {
                                bestMergeScore = damage;
                                bestUnit = unit.getPosition();
                                bestFrom = unit.getPosition();
                                bestTo = targetPos;
                                bestMode = 3;
                                bestKind = 2;
                            }
                        }
                    }
                }
            }

            // Found at most once per pass; neutral buildings are preferred and enemy ones are the
            // fallback.
            if (bestKind <= 1 && fallbackMove == null) {
                fallbackMove = this.findMovePlan(unit.getPosition(), this.neutralPositions, this.scratchPositions);
                if (fallbackMove != null) {
                    bestMode = 4;
                    bestKind = 1;
                } else {
                    fallbackMove = this.findMovePlan(unit.getPosition(), this.enemyPositions, this.scratchPositions);
                    if (fallbackMove != null) {
                        bestMode = 4;
                        bestKind = 1;
                    }
                }
            }

            // Yield between units (only when there are more units to process)
            if (index < unitCount - 1) {
                // Parks with index + 1 so the finished unit is not scanned again.
                if ((int) GameCanvas.currentTime() - startTime > 100) {
                    this.setPlan(index + 1, bestKind, bestMode, bestFrom, bestTo, bestUnit, bestPriority, bestAttackTarget, hasAttackTarget, bestScore, bestMergeScore, bestAttackScore, fallbackMove);
                    return null;
                }
            }
        }

        // Reached only after every unit was scanned, so update may act on the result and the next
        // pass starts at unit 0.
        this.planReady = true;
        this.planIndex = 0;
        // Mode 7 returns a move even with bestPriority 0 only if bestTo was set; modes 1 and 3
        // also carry their damage estimate in index for commitPlan. Mode 0 (nothing found) falls
        // through to null.
        if (bestMode == 7) {
            if (bestTo != null) {
                TrackState move = new TrackState(this, bestMode, bestTo);
                move.tertiary = bestUnit;
                move.secondary = bestFrom;
                return move;
            }
        } else if (bestMode == 5) {
            if (bestAttackTarget != null) {
                TrackState move = new TrackState(this, bestMode, bestAttackTarget);
                move.tertiary = bestUnit;
                return move;
            }
        } else {
            // For modes 8 and 9 the acting unit's position is both primary and tertiary;
            // tryDisband reads tertiary.
            if (bestMode == 8 || bestMode == 9) {
                TrackState move = new TrackState(this, bestMode, bestUnit);
                move.tertiary = bestUnit;
                return move;
            }

            if (bestMode == 1) {
                if (bestAttackScore > -1000) {
                    TrackState move = new TrackState(this, bestMode, bestTo);
                    move.tertiary = bestUnit;
                    move.secondary = bestFrom;
                    move.index = bestAttackScore;
                    return move;
                }
            } else if (bestMode == 3) {
                if (bestMergeScore > -1000) {
                    TrackState move = new TrackState(this, bestMode, bestTo);
                    move.tertiary = bestUnit;
                    move.secondary = bestFrom;
                    move.index = bestMergeScore;
                    return move;
                }
            } else if (bestMode == 4) {
                return fallbackMove;
            }
        }

        return null;
    }

    /**
     * Returns the first entry of positions, in list order, that is in reachable and either empty
     * or held by an own unit with moves left and no shield; units that cannot take a shield always
     * get null.
     */
    private GridPosition findFreeShieldTile(Unit unit, Vector positions, Vector reachable) {
        if (unit.canTakeShield()) {
            int count = positions.size();

            for (int i = 0; i < count; ++i) {
                GridPosition pos = (GridPosition) positions.elementAt(i);
                Unit occupant = this.game.logic.getUnitAt(pos);
                if ((occupant == null || occupant.level == this.game.activeSlot && occupant.moves > 0 && occupant.getShield() == 0) && reachable.contains(pos)) {
                    return pos;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Pairs each visible enemy with each candidate tile within distance 2 and keeps the pair with
     * the highest scoreUnitAt. bestValue starts at 0, so a pair needs a positive score. The result
     * is type 1 with the enemy's position in primary and the tile in quaternary.
     */
    private TrackState findBestPair(Vector positions) {
        TrackState result = null;
        GridPosition bestPos = null;
        GridPosition bestEnemyPos = null;
        int bestValue = 0;
        int enemyCount = this.visibleUnits.size();

        for (int i = 0; i < enemyCount; ++i) {
            Unit enemy = (Unit) this.visibleUnits.elementAt(i);
            int posCount = positions.size();

            for (int j = 0; j < posCount; ++j) {
                GridPosition pos = (GridPosition) positions.elementAt(j);
                if (TurnController.distanceFromUnit(enemy, pos) <= 2) {
                    int value = this.scoreUnitAt(enemy, pos);
                    if (value > bestValue) {
                        bestValue = value;
                        bestPos = pos;
                        bestEnemyPos = enemy.getPosition();
                    }
                }
            }
        }

        if (bestValue > 0) {
            result = new TrackState(this, (byte) 1, bestEnemyPos);
            result.quaternary = bestPos;
        }

        return result;
    }

    /**
     * Picks the nearest building among goals by Manhattan distance, skipping buildings held by an
     * own unit on frame index 3; ties keep the first goal. It then picks the step tile and returns
     * a type 4 move with tertiary as the unit's tile and secondary as the step, or null when there
     * is no unit, goal or usable tile.
     */
    private TrackState findMovePlan(GridPosition unitPos, Vector goals, Vector reachable) {
        Unit unit = this.game.logic.getUnitAt(unitPos);
        if (unit != null) {
            int bestDistance = -1;
            GridPosition bestGoal = null;
            int goalCount = goals.size();

            for (int i = 0; i < goalCount; ++i) {
                GridPosition goal = (GridPosition) goals.elementAt(i);
                Cell cell = this.game.logic.getCellAt(goal);
                if (cell != null && cell.kind.isBuilding) {
                    Unit occupant = this.game.logic.getUnitAt(goal);
                    if (occupant == null || occupant.level != this.game.activeSlot || occupant.getFrameIndex() != 3) {
                        int distance = TurnController.manhattanDistance(unit.getPosition(), goal);
                        if (distance < bestDistance || bestDistance == -1) {
                            bestDistance = distance;
                            bestGoal = goal;
                        }
                    }
                }
            }

            if (bestDistance != -1) {
                TrackState move = new TrackState(this, (byte) 4, bestGoal);
                GridPosition bestTile = null;
                short bestTileScore = -1000;
                int bestTileDistance = 30000;
                int tileCount = reachable.size();

                // Step tiles must be reachable, empty and not the current tile. A tile on the goal
                // is taken at once; otherwise only tiles no farther from the goal than the unit
                // compete, on unitGrid y + x for the unit's tier and terrain, minus 10 on a cell
                // where isCellMine holds. Higher score wins and equal scores prefer the closer
                // tile. Example: scores 5 at distance 4 and 5 at distance 3 pick the second.
                for (int i = 0; i < tileCount; ++i) {
                    GridPosition tile = (GridPosition) reachable.elementAt(i);
                    if (!tile.equals(unit.getPosition()) && !this.game.logic.hasUnitAt(tile)) {
                        int distance = TurnController.manhattanDistance(tile, move.primary);
                        if (distance == 0) {
                            bestTile = tile;
                            break;
                        }

                        if (distance <= TurnController.distanceFromUnit(unit, move.primary)) {
                            Record record = MapData.unitGrid[unit.type.tier][this.game.logic.getCell(tile).kind.kind];
                            short tileScore = (short) (record.y + record.x);
                            if (this.game.logic.isCellMine(tile)) {
                                tileScore -= 10;
                            }

                            if (bestTile == null) {
                                bestTile = tile;
                                bestTileScore = tileScore;
                                bestTileDistance = distance;
                            } else if (tileScore > bestTileScore) {
                                bestTile = tile;
                                bestTileScore = tileScore;
                                bestTileDistance = distance;
                            } else if (tileScore == bestTileScore && distance < bestTileDistance) {
                                bestTile = tile;
                                bestTileDistance = distance;
                            }
                        }
                    }
                }

                if (bestTile != null) {
                    move.tertiary = unitPos;
                    move.secondary = bestTile;
                    return move;
                }

                return null;
            }

            return null;
        }

        return null;
    }

    /**
     * Executes modes 1 and 3 when the unit belongs to the active slot and a unit stands on the
     * target. A non-negative damage estimate means move (command 3) if needed, then command 4 at
     * the target. With negative damage a hurt unit gets command 2, a mode 1 move attacks anyway,
     * and a mode 3 move returns false so update sends the unit toward a building instead.
     */
    private boolean commitPlan(TrackState move) {
        Unit target = this.game.logic.getUnitAt(move.primary);
        GridPosition unitPos = move.tertiary;
        GridPosition tile = move.secondary;
        Unit unit = this.game.logic.getUnitAt(unitPos);
        if (unit != null && target != null && unit.level == this.game.activeSlot) {
            if (move.index >= 0) {
                MapCommand command;
                if (!unitPos.equals(tile)) {
                    command = new MapCommand((byte) 3, unitPos, tile);
                    this.commands.addElement(command);
                }

                command = new MapCommand((byte) 4, tile, move.primary);
                this.commands.addElement(command);
                return true;
            } else if (unit.getHp() < unit.getMaxHp()) {
                MapCommand command = new MapCommand((byte) 2, unitPos);
                this.commands.addElement(command);
                return true;
            } else if (move.type == 1) {
                MapCommand command;
                if (!unitPos.equals(tile)) {
                    command = new MapCommand((byte) 3, unitPos, tile);
                    this.commands.addElement(command);
                }

                command = new MapCommand((byte) 4, tile, move.primary);
                this.commands.addElement(command);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Standing on a city counts as safe, judged by the unit's current cell rather than the tile.
     * Otherwise units within reach 3 of the tile are counted; the tile is unsafe only when at
     * least two of them fail isSameUnit and none pass. Example: 2 others and 0 same gives false; 2
     * others and 1 same gives true.
     */
    private boolean isSafeTile(Unit unit, GridPosition tile) {
        Cell cell = this.game.logic.getCellAt(unit.getPosition());
        if (cell != null && cell.kind.isCity) {
            return true;
        } else {
            this.game.logic.collectReachableFrom(tile, (short) 3, this.scratchReachable);
            int sameCount = 0;
            int otherCount = 0;
            int count = this.game.unitList.size();

            for (int i = 0; i < count; ++i) {
                Unit other = (Unit) this.game.unitList.elementAt(i);
                if (!unit.equals(other) && this.scratchReachable.contains(other.getPosition())) {
                    if (this.game.logic.isSameUnit(unit, other)) {
                        ++sameCount;
                    } else {
                        ++otherCount;
                    }
                }
            }

            if (otherCount > 1 && sameCount == 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Issues command 3 to the chosen tile when it differs from the unit's tile, then command 6
     * from that tile at the target; returns false when either unit is missing or the mover is not
     * on the active slot.
     */
    private boolean tryMerge(TrackState move) {
        Unit target = this.game.logic.getUnitAt(move.primary);
        GridPosition unitPos = move.tertiary;
        GridPosition tile = move.secondary;
        Unit unit = this.game.logic.getUnitAt(unitPos);
        if (unit != null && target != null && unit.level == this.game.activeSlot) {
            MapCommand command;
            if (!unitPos.equals(tile)) {
                command = new MapCommand((byte) 3, unitPos, tile);
                this.commands.addElement(command);
            }

            command = new MapCommand((byte) 6, tile, move.primary);
            this.commands.addElement(command);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mode 5: when the unit is not already on the target tile and another unit stands there, that
     * occupant must be non-busy, have moves left and have a free tile from pickTileFor to step
     * aside to. If the tile cannot be cleared no command is issued and the unit's moves are set to
     * 0; otherwise the unit moves in and command 5 is queued there.
     */
    private boolean tryAttack(TrackState move) {
        boolean canMove = true;
        GridPosition unitPos = move.tertiary;
        Unit unit = this.game.logic.getUnitAt(unitPos);
        if (unit != null) {
            Unit occupant = this.game.logic.getUnitAt(move.primary);
            if (!unitPos.equals(move.primary)) {
                MapCommand command;
                if (occupant != null) {
                    if (!occupant.isBusy() && occupant.moves > 0) {
                        GridPosition freeTile = this.pickTileFor(occupant, true);
                        if (freeTile != null) {
                            command = new MapCommand((byte) 3, occupant.getPosition(), freeTile);
                            this.commands.addElement(command);
                        } else {
                            canMove = false;
                        }
                    } else {
                        canMove = false;
                    }
                }

                if (canMove) {
                    command = new MapCommand((byte) 3, unitPos, move.primary);
                    this.commands.addElement(command);
                }
            }

            if (canMove) {
                MapCommand command = new MapCommand((byte) 5, move.primary);
                this.commands.addElement(command);
            } else {
                unit.moves = 0;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Mode 4 and fallback moves. A hurt unit whose destination is not a city gets command 2
     * instead of moving. Otherwise it moves to the planned tile if isSafeTile allows; failing
     * that, a unit on an own cell moves to its best-scored free tile, and any other case calls
     * onTurnStart. The destination cell is dereferenced without a null check, so the tile must
     * have a cell.
     */
    private void tryRetreat(TrackState move) {
        GridPosition unitPos = move.tertiary;
        GridPosition tile = move.secondary;
        Unit unit = this.game.logic.getUnitAt(unitPos);
        Cell cell = this.game.logic.getCellAt(tile);
        if (unit != null) {
            if (!cell.kind.isCity && unit.getHp() < unit.getMaxHp()) {
                MapCommand command = new MapCommand((byte) 2, unitPos);
                this.commands.addElement(command);
            } else if (this.isSafeTile(unit, tile)) {
                MapCommand command = new MapCommand((byte) 3, unitPos, tile);
                this.commands.addElement(command);
            } else if (this.game.logic.getCellAt(unitPos).owner == this.game.activeSlot) {
                GridPosition freeTile = this.pickTileFor(unit, true);
                if (freeTile != null) {
                    MapCommand command = new MapCommand((byte) 3, unitPos, freeTile);
                    this.commands.addElement(command);
                } else {
                    unit.onTurnStart();
                }
            } else {
                unit.onTurnStart();
            }

        }
    }

    /**
     * Mode 8 becomes command 10 and every other mode here becomes command 11, both at the unit's
     * position.
     */
    private boolean tryDisband(TrackState move) {
        GridPosition unitPos = move.tertiary;
        Unit unit = this.game.logic.getUnitAt(unitPos);
        if (unit != null) {
            MapCommand command;
            if (move.type == 8) {
                command = new MapCommand((byte) 10, move.tertiary);
                this.commands.addElement(command);
            } else {
                command = new MapCommand((byte) 11, move.tertiary);
                this.commands.addElement(command);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Spends the active slot's offset as funds, with each purchase reducing it by the type's
     * buildTime. The first pass buys matchup-based units on friendly tiles next to visible
     * enemies; the second walks visible owned, empty, unused cells and buys from the allowed type
     * or the faction table until funds reach 0. usedTiles keeps both passes from buying twice on
     * one tile.
     */
    private void planPurchases() {
        byte faction = this.game.logic.getActiveSlot().kind;
        int funds = this.game.logic.getActiveSlot().offset;
        Vector usedTiles = new Vector();
        Vector candidates = GameData.copyVector(this.friendlyPositions);

        // Ends because every iteration removes the chosen tile, which always comes from
        // candidates, or clears the list when no pair scores above 0.
        while (candidates.size() > 0) {
            TrackState pair = this.findBestPair(candidates);
            if (pair != null) {
                if (!this.game.logic.hasUnitAt(pair.quaternary)) {
                    Unit enemy = this.game.logic.getUnitAt(pair.primary);
                    if (enemy != null) {
                        byte activeFaction = this.game.logic.getActiveSlot().kind;
                        // pickUnitToBuy already limits buildTime to the remaining funds, so this
                        // pass never overspends.
                        UnitType type = this.pickUnitToBuy(pair.quaternary, enemy, activeFaction, funds);
                        if (type != null) {
                            MapCommand command = new MapCommand((byte) 1, pair.quaternary, type.typeId, this.game.activeSlot);
                            this.commands.addElement(command);
                            funds -= type.buildTime;
                            usedTiles.addElement(pair.quaternary);
                        }
                    }
                }

                candidates.removeElement(pair.quaternary);
            } else {
                candidates.removeAllElements();
            }
        }

        byte[][] table = this.selectTable();
        int cellCount = this.game.visibleCells.size();

        nextCell:
        for (int i = 0; i < cellCount && funds > 0; ++i) {
            Cell cell = (Cell) this.game.visibleCells.elementAt(i);
            GridPosition pos = new GridPosition(cell.x, cell.y, false);
            if (!this.game.logic.hasUnitAt(pos) && !usedTiles.contains(pos) && cell.owner == this.game.activeSlot) {
                UnitType type;
                MapCommand command;
                if (this.allowedTypes != null && this.allowedTypes.length == 1) {
                    type = UnitType.byIndex(this.allowedTypes[0]);
                    if (type.buildTime <= funds && type.buildTime > 0 && cell.kind.effects.contains(new Byte(type.tier))) {
                        command = new MapCommand((byte) 1, pos, type.typeId, this.game.activeSlot);
                        this.commands.addElement(command);
                        funds -= type.buildTime;
                        usedTiles.addElement(pos);
                    }
                } else {
                    // Takes the first row that canAffordRow reports as still wanting units and
                    // tries to buy its type here; the continue moves to the next cell whether or
                    // not the buy happened, so each cell gets at most one row.
                    for (byte row = 0; row < table.length; ++row) {
                        if (!this.canAffordRow(table, row)) {
                            type = UnitType.byIndex(table[row][1]);
                            if (type.buildTime <= funds && type.buildTime > 0 && cell.kind.effects.contains(new Byte(type.tier))) {
                                command = new MapCommand((byte) 1, pos, type.typeId, this.game.activeSlot);
                                this.commands.addElement(command);
                                funds -= type.buildTime;
                                usedTiles.addElement(pos);
                            }
                            continue nextCell;
                        }
                    }
                }
            }
        }

    }

    /**
     * Chooses the table by the active slot's kind and the opposing slot's kind (slot 0 faces slot
     * 1, any other slot faces slot 0); an enemy kind of 3 maps to the *0 table. Kinds outside 1 to
     * 3 give null.
     */
    private byte[][] selectTable() {
        byte enemyFaction = this.game.frames[this.game.activeSlot == 0 ? 1 : 0].kind;
        switch (this.game.frames[this.game.activeSlot].kind) {
            case 1:
                switch (enemyFaction) {
                    case 1:
                        return tableA1;
                    case 2:
                        return tableA2;
                    case 3:
                        return tableA0;
                    default:
                        return null;
                }
            case 2:
                switch (enemyFaction) {
                    case 1:
                        return tableB1;
                    case 2:
                        return tableB2;
                    case 3:
                        return tableB0;
                    default:
                        return null;
                }
            case 3:
                switch (enemyFaction) {
                    case 1:
                        return tableC1;
                    case 2:
                        return tableC2;
                    case 3:
                        return tableC0;
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    /**
     * Counts units on the active slot whose type id matches, whether or not they can still act.
     */
    private short countUnitsOfType(short typeId) {
        short count = 0;
        int unitCount = this.game.unitList.size();

        for (int i = 0; i < unitCount; ++i) {
            Unit unit = (Unit) this.game.unitList.elementAt(i);
            if (unit.level == this.game.activeSlot && unit.type.typeId == typeId) {
                ++count;
            }
        }

        return count;
    }

    /**
     * When GameCanvas.checkHash17() is true no row is allowed, so canAffordRow skips every row and
     * the table pass buys nothing.
     */
    private boolean isRowAllowed(byte[][] table, byte row) {
        if (GameCanvas.checkHash17()) {
            return false;
        } else {
            return this.isTypeAllowed(table[row][1]);
        }
    }

    /**
     * False means the row still wants units and should be bought from; true means skip it.
     * Disallowed rows are skipped, rule 3 rows are always wanted, and rule 4 rows are skipped
     * while no city is owned. Otherwise every row up to this one with the same type adds count ×
     * multiplier: rule 1 uses non-city friendly cells, rule 4 cities, rule 2 enemy plus neutral
     * cells, any other rule 1.
     */
    private boolean canAffordRow(byte[][] table, byte row) {
        if (!this.isRowAllowed(table, row)) {
            return true;
        } else if (table[row][2] == 3) {
            return false;
        } else if (table[row][2] == 4 && this.friendlyCities.size() == 0) {
            return true;
        } else {
            byte typeIndex = table[row][1];
            short wanted = 0;
            int friendlyCount = this.friendlyPositions.size();
            int cityCount = this.friendlyCities.size();
            int enemyCount = this.enemyPositions.size();
            int neutralCount = this.neutralPositions.size();

            for (byte i = 0; i <= row; ++i) {
                if (table[i][1] == typeIndex) {
                    short multiplier = 1;
                    byte rule = table[i][2];
                    if (rule == 1) {
                        multiplier = (short) (friendlyCount - cityCount);
                    } else if (rule == 4) {
                        multiplier = (short) cityCount;
                    } else if (rule == 2) {
                        multiplier = (short) (enemyCount + neutralCount);
                    }

                    // Example: rows {2, t, 1} then {1, t, 0} with 5 friendly cells and 1 city give
                    // 2 × 4 + 1 × 1 = 9 wanted at the second row, so owning 7 of type t returns
                    // false and buys one more.
                    wanted += table[i][0] * multiplier;
                }
            }

            if (this.countUnitsOfType(UnitType.byIndex(typeIndex).typeId) < wanted) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Scales the enemy's computePower: ×100 on frame index 3, otherwise ×50 if it can take a
     * shield and ×20 more if it stands on the candidate tile. Example: power 4, shield-capable and
     * on the tile gives 4 × 50 × 20 = 4000.
     */
    private int scoreUnitAt(Unit unit, GridPosition pos) {
        int score = unit.type.computePower();
        if (unit.getFrameIndex() == 3) {
            score *= 100;
        } else {
            if (unit.canTakeShield()) {
                score *= 50;
            }

            if (unit.getPosition().equals(pos)) {
                score *= 20;
            }
        }

        return score;
    }

    /**
     * Returns the free reachable tile with the highest unitGrid y + x for the unit's tier; ties
     * keep the first. With excludeOwnTile false the unit's own tile also qualifies; both callers
     * pass true.
     */
    private GridPosition pickTileFor(Unit unit, boolean excludeOwnTile) {
        this.game.logic.collectMovesWith(unit, this.scratchReachable, false);
        GridPosition best = null;
        short bestScore = -1000;
        int count = this.scratchReachable.size();

        for (int i = 0; i < count; ++i) {
            GridPosition tile = (GridPosition) this.scratchReachable.elementAt(i);
            if (!this.game.logic.hasUnitAt(tile) || !excludeOwnTile && unit.getPosition().equals(tile)) {
                Record record = MapData.unitGrid[unit.type.tier][this.game.logic.getCell(tile).kind.kind];
                short score = (short) (record.y + record.x);
                if (best == null) {
                    best = tile;
                    bestScore = score;
                } else if (score > bestScore) {
                    best = tile;
                    bestScore = score;
                }
            }
        }

        return best;
    }

    /**
     * Linear search of allowedTypes; a null or empty array allows every index.
     */
    private boolean isTypeAllowed(byte typeIndex) {
        if (this.allowedTypes != null && this.allowedTypes.length > 0) {
            for (byte i = 0; i < this.allowedTypes.length; ++i) {
                if (this.allowedTypes[i] == typeIndex) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Options are allowed types whose category equals faction, with buildTime above 0 and within
     * funds, on a tile whose cell lists the type's tier in its effects. The best has the highest
     * scoreMatchup against the enemy, with ties going to the lower cost; bestCost 0 can only hold
     * before the first option, so the first option is always taken as a starting point. Returns
     * null when nothing fits.
     */
    private UnitType pickUnitToBuy(GridPosition tile, Unit enemy, short faction, int funds) {
        Vector options = new Vector();

        for (byte i = 0; i < GameData.unitTypes.length; ++i) {
            if (this.isTypeAllowed(i)) {
                UnitType type = GameData.unitTypes[i];
                if (type.category == faction && type.buildTime > 0 && type.buildTime <= funds && this.game.logic.getCellAt(tile).kind.effects.contains(new Byte(type.tier))) {
                    options.addElement(type);
                }
            }
        }

        short bestCost = 0;
        short bestScore = -1000;
        UnitType best = null;
        int count = options.size();

        for (int i = 0; i < count; ++i) {
            UnitType type = (UnitType) options.elementAt(i);
            boolean better = false;
            short score = this.scoreMatchup(type, enemy.type);
            short cost = type.buildTime;
            if (bestCost == 0) {
                better = true;
            } else if (score > bestScore) {
                better = true;
            } else if (score == bestScore && cost < bestCost) {
                better = true;
            }

            if (better) {
                bestCost = cost;
                bestScore = score;
                best = type;
            }
        }

        return best;
    }

    /**
     * own.values at the enemy's tier plus own.attack, minus enemy.values at the own tier, minus
     * enemy.attack, truncated to short after each step. Example: 6 + 3 − 4 − 2 = 3.
     */
    private short scoreMatchup(UnitType own, UnitType enemy) {
        return (short) ((short) ((short) (own.values[enemy.tier] + own.attack) - enemy.values[own.tier]) - enemy.attack);
    }
}
