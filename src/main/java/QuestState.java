/**
 * Tracks a list of scripted conditions, one slot per condition, each holding a type code, a text
 * id argument, a value and a completed flag. `load` reads the header and conditions from a
 * resource, while `reset` and `refresh` call `loadStage`, which reads the stage's steps, items,
 * rewards, objectives and targets through the static reader in GameCanvas2. During play,
 * `checkEvent` sends each MapCommand to `checkCondition`, `tryFinish` runs the start checks and
 * reports whether every slot is done, and `scanAll` runs the count checks and sets `failed` when
 * any slot stays open. The current step is the first slot whose completed flag is false.
 * `currentType` uses that step to limit which items and actions are allowed. `allocate` must run
 * before `setCondition` or any check, because it creates every per-slot array.
 */
public class QuestState {
    /**
     * Index into MapData.keyCodesB that picks the resource `loadStage` reads.
     */
    public byte fileIndex;
    public int startTime;
    public int timeLimit;
    public int endTime;
    public int reward;
    public int index;
    /**
     * Parallel to conditionArgs, conditionValues and completed, all indexed by slot and sized
     * together by allocate.
     */
    private byte[] conditionTypes;
    /**
     * Text ids; markDone shows the slot's text, and stepTexts hands the whole array out.
     */
    private int[] conditionArgs;
    private int[] conditionValues;
    /**
     * The first false entry is the current step; when every entry is true, currentIndex returns
     * -1.
     */
    public boolean[] completed;
    /**
     * Indexed by the current step index; entries can be null when the stored x is -1.
     */
    public GridPosition[] objectives;
    /**
     * Entries point into items, or stay null when the stored index is out of range.
     */
    public Unit[] targets;
    public byte kindA;
    public byte kindB;
    public byte[] stepTypes;
    public byte[] stepParams;
    public GridPosition[] startItems;
    public GridPosition[] endItems;
    /**
     * Rebuilt on each loadStage; prepareArray reuses the array when the count is unchanged.
     */
    public Unit[] items;
    public Unit[] rewards;
    /**
     * Set by the count and round checks and by scanAll; only reset clears it.
     */
    public boolean failed;
    /**
     * When true, only the current slot is checked instead of every open slot.
     */
    public boolean singleStep;
    private short pending;
    public int version = 0;
    /**
     * 99 matches none of the stage cases in loadStage, so an unset stage keeps the default counts
     * there, and the first reset to 0, 1 or 2 sets stageChanged.
     */
    public byte stage = 99;
    /**
     * True when the last reset received a stage different from the one held before.
     */
    private boolean stageChanged;
    // Second name of stepParams, set beside its only assignment.
    public byte[] hintData;

    /**
     * Sizes all four per-slot arrays from one count, and every completed flag starts false; a
     * negative byte count throws NegativeArraySizeException.
     */
    public void allocate(byte count) {
        conditionTypes = new byte[count];
        conditionArgs = new int[count];
        conditionValues = new int[count];
        completed = new boolean[count];
    }

    public void setCondition(byte index, byte type, int arg, int value) {
        conditionTypes[index] = type;
        conditionArgs[index] = arg;
        conditionValues[index] = value;
    }

    /**
     * Only six step types restrict the item: for example, with current type 30 only the type id of
     * MapData.unitTypes[1] passes. Any other type, or -1 when all steps are done, accepts every
     * item.
     */
    public boolean isItemUsable(MapScreen screen, short itemId) {
        byte type = currentType();
        if (type == 30 && itemId != MapData.unitTypes[1].typeId) {
            return false;
        }
        if (type == 15 && itemId != MapData.unitTypes[6].typeId) {
            return false;
        }
        if (type == 32 && itemId != MapData.unitTypes[20].typeId) {
            return false;
        }
        if (type == 33 && itemId != MapData.unitTypes[22].typeId) {
            return false;
        }
        if (type == 26 && itemId != MapData.unitTypes[14].typeId) {
            return false;
        }
        if (type == 36 && itemId != MapData.unitTypes[12].typeId) {
            return false;
        }
        return true;
    }

    /**
     * Each listed step type either bans certain action codes or allows only certain ones. For
     * example, type 9 permits only codes 10 and 3, while types 3, 4 and 16 block code 103 until
     * screen.logic.attackPrepared is set.
     */
    public boolean canPerformAction(MapScreen screen, byte actionCode) {
        Object action = null;
        if (GameCanvas.checkHash9()) {
            return false;
        }
        byte type = currentType();
        if (!screen.logic.attackPrepared && (type == 3 || type == 4 || type == 16) && actionCode == 103) {
            return false;
        }
        if (type == 10 && (actionCode == 10 || actionCode == 103)) {
            return false;
        }
        if (type == 9 && actionCode != 10 && actionCode != 3) {
            return false;
        }
        if (type == 7 && (actionCode == 4 || actionCode == 3)) {
            return false;
        }
        if (type == 20 && actionCode != 8) {
            return false;
        }
        if (type == 21 && (actionCode == 12 || actionCode == 103 || actionCode == 5)) {
            return false;
        }
        if (type == 19 && actionCode != 12) {
            return false;
        }
        if (type == 23 && actionCode != 7 && actionCode != 103) {
            return false;
        }
        if (type == 28 && (actionCode == 11 || actionCode == 103)) {
            return false;
        }
        if (type == 27 && actionCode != 11) {
            return false;
        }
        return true;
    }

    /**
     * Runs after a command; if any check set failed, the failure phase and message follow at once.
     */
    public void checkEvent(MapScreen screen, MapCommand command) {
        // Without singleStep, one command can complete several open slots in a single pass, in
        // slot order.
        if (singleStep == false) {
            for (byte i = 0; i < conditionTypes.length; i++) {
                if (completed[i] == false) {
                    checkCondition(screen, command, i);
                }
            }
        } else {
            checkCondition(screen, command, currentIndex());
        }
        if (failed) {
            markFailed(screen);
        }
    }

    /**
     * Returns true only when no check failed and every slot is complete, in which case message 464
     * is shown.
     */
    public boolean tryFinish(MapScreen screen) {
        Object finish = null;
        if (GameCanvas.checkHash9()) {
            return false;
        }
        boolean finished = false;
        if (singleStep == false) {
            for (byte i = 0; i < conditionTypes.length; i++) {
                if (completed[i] == false) {
                    startCondition(screen, i);
                }
            }
        } else {
            startCondition(screen, currentIndex());
        }
        // Cleared after the start checks whatever the outcome, so captured cells never carry into
        // the next finish attempt.
        screen.logic.capturedCells.removeAllElements();
        if (failed) {
            markFailed(screen);
        } else if (currentIndex() == -1) {
            screen.showMessage(464);
            finished = true;
        }
        return finished;
    }

    /**
     * Phase 2 on the screen goes together with failure message 463.
     */
    private void markFailed(MapScreen screen) {
        screen.phase = 2;
        screen.showMessage(463);
    }

    /**
     * Runs the scan checks, then sets failed if any slot is still open. It shows nothing itself;
     * the failure message appears when checkEvent or tryFinish next sees failed.
     */
    public void scanAll(MapScreen screen) {
        for (byte i = 0; i < conditionTypes.length; i++) {
            if (completed[i] == false) {
                scanCondition(screen, i);
            }
        }
        // Checked after every scan has run, so slots completed by the scans above count as done.
        for (byte i = 0; i < completed.length; i++) {
            if (completed[i] == false) {
                failed = true;
                return;
            }
        }
    }

    /**
     * An out-of-range slot, such as -1 from currentIndex once all slots are done, does nothing.
     * Only types 6, 14, 18 and 38 act here.
     */
    private void startCondition(MapScreen screen, byte slot) {
        if (!(slot < 0 || slot >= conditionTypes.length)) {
            switch (conditionTypes[slot]) {
                case 6:
                    markIfAllowed(screen, slot);
                    return;
                // Fails unless at least one level-0 unit of MapData.unitTypes[3] is in unitList;
                // it never completes the slot.
                case 14:
                    checkItemCount(screen, slot, MapData.unitTypes[3].typeId, (short) 1);
                    break;
                case 18:
                    // Completes once roundCount exceeds 20; type 38 can instead set failed after
                    // round 40.
                    checkLevel(screen, slot, (short) 20);
                    return;
                case 38:
                    checkPlayerLevel(screen, slot, (short) 40);
                    return;
            }
        }
    }

    /**
     * Types 1, 38 and 18 complete without any test. The count types complete silently with no
     * popup, or set failed when fewer than the required units exist.
     */
    private void scanCondition(MapScreen screen, byte slot) {
        if (!(slot < 0 || slot >= conditionTypes.length)) {
            switch (conditionTypes[slot]) {
                case 1:
                case 38:
                    completeStep(screen, slot);
                    return;
                case 14:
                    checkItemCountDone(screen, slot, MapData.unitTypes[3].typeId, (short) 1);
                    return;
                case 18:
                    completeSkip(screen, slot);
                    return;
                case 22:
                    checkItemCountDone(screen, slot, MapData.unitTypes[18].typeId, (short) 5);
                    return;
                case 29:
                    checkItemCountDone(screen, slot, MapData.unitTypes[10].typeId, (short) 5);
                    return;
                case 31:
                    checkItemCountDone(screen, slot, MapData.unitTypes[2].typeId, (short) 5);
                    return;
                case 35:
                    checkItemCountDone(screen, slot, MapData.unitTypes[10].typeId, (short) 5);
                    return;
                case 39:
                    checkItemCountDone(screen, slot, MapData.unitTypes[18].typeId, (short) 5);
                    break;
            }
        }
    }

    /**
     * Most types complete when the command kind matches a fixed code. Types 11, 22 and 29 complete
     * once five matching units exist, and the item types compare the placed unit type.
     */
    private void checkCondition(MapScreen screen, MapCommand command, byte slot) {
        Object unused = null;
        if (GameCanvas.checkHash17()) {
            return;
        }
        if (!(slot < 0 || slot >= conditionTypes.length)) {
            switch (conditionTypes[slot]) {
                case 2:
                    checkEventType(screen, command, slot, (byte) 3);
                    return;
                case 3:
                    checkItemUse(screen, command, slot);
                    return;
                case 4:
                    checkEventType(screen, command, slot, (byte) 5);
                    return;
                case 5:
                    checkEventType(screen, command, slot, (byte) 1);
                    return;
                case 7:
                    checkEventType(screen, command, slot, (byte) 2);
                    return;
                case 8:
                    checkSpecialEvent(screen, command, slot);
                    return;
                case 9:
                    checkEventType(screen, command, slot, (byte) 10);
                    return;
                case 10:
                    checkEventType(screen, command, slot, (byte) 6);
                    return;
                case 11:
                    checkItemCountReached(screen, slot, MapData.unitTypes[2].typeId, (short) 5);
                    return;
                case 12:
                    checkCount(screen, command, slot);
                    return;
                case 13:
                    checkCounter(screen, command, slot);
                    return;
                case 15:
                    checkItemSlot(screen, command, slot, (byte) 3);
                    return;
                case 16:
                    checkEventType(screen, command, slot, (byte) 5);
                    return;
                case 17:
                    checkItemSlot(screen, command, slot, (byte) 4);
                    return;
                case 19:
                    checkEventType(screen, command, slot, (byte) 12);
                    return;
                case 20:
                    checkEventType(screen, command, slot, (byte) 8);
                    return;
                case 21:
                    checkEventType(screen, command, slot, (byte) 6);
                    return;
                case 22:
                    checkItemCountReached(screen, slot, MapData.unitTypes[18].typeId, (short) 5);
                    break;
                case 23:
                    checkEventType(screen, command, slot, (byte) 7);
                    return;
                case 24:
                    checkItemTier(screen, command, slot);
                    return;
                case 25:
                    checkItemId(screen, command, slot, MapData.unitTypes[13].typeId);
                    return;
                case 26:
                    checkItemId(screen, command, slot, MapData.unitTypes[14].typeId);
                    return;
                case 27:
                    checkEventType(screen, command, slot, (byte) 11);
                    return;
                case 28:
                    checkEventType(screen, command, slot, (byte) 6);
                    return;
                case 29:
                    checkItemCountReached(screen, slot, MapData.unitTypes[10].typeId, (short) 5);
                    return;
                case 30:
                    checkItemId(screen, command, slot, MapData.unitTypes[1].typeId);
                    return;
                case 32:
                    checkItemId(screen, command, slot, MapData.unitTypes[20].typeId);
                    return;
                case 33:
                    checkItemId(screen, command, slot, MapData.unitTypes[22].typeId);
                    return;
                case 34:
                    checkItemId(screen, command, slot, MapData.unitTypes[23].typeId);
                    return;
                case 36:
                    checkItemId(screen, command, slot, MapData.unitTypes[12].typeId);
                    return;
                case 37:
                    checkItemId(screen, command, slot, MapData.unitTypes[15].typeId);
                    return;
            }
        }
    }

    /**
     * Builds the popup from text 465 and the slot's argument text, as "heading:<br>step text". It
     * then clears actionDirty and recomputes the deploy flag so the next action reflects the new
     * step.
     */
    private void markDone(MapScreen screen, byte slot) {
        completed[slot] = true;
        String msg = new StringBuffer(String.valueOf(MapScreen.app.textTable.getText(465))).append(":").append("<br>").append(MapScreen.app.textTable.getText(conditionArgs[slot])).toString();
        screen.pendingNotice = true;
        screen.pendingText = msg;
        screen.showPopup(true);
        screen.logic.actionDirty = false;
        screen.logic.updateDeployFlag();
    }

    /**
     * True only with activeSlot 0 in tutorial mode; every command-driven check and markIfAllowed
     * depend on it.
     */
    private boolean isSafeToRun(MapScreen screen) {
        if (screen.activeSlot != 0 || !MapScreen.app.tutorialMode) {
            return false;
        }
        return true;
    }

    /**
     * The unit is looked up before the gate. The slot completes on kind 4 when the unit has no xp,
     * or when no unit is there because hasXp stays false, or on kinds 3 and 103 once
     * attackPrepared is set; && binds tighter than ||.
     */
    private void checkItemUse(MapScreen screen, MapCommand command, byte slot) {
        boolean hasXp = false;
        Unit target = screen.logic.getUnitAt(command.position);
        if (target != null) {
            hasXp = target.hasXp();
        }
        if (!isSafeToRun(screen)) {
            return;
        }
        if (command.kind == 4 && !hasXp || ((command.kind == 3 || command.kind == 103) && screen.logic.attackPrepared)) {
            markDone(screen, slot);
        }
    }

    private void checkEventType(MapScreen screen, MapCommand command, byte slot, byte expectedType) {
        if (isSafeToRun(screen) && command.kind == expectedType) {
            markDone(screen, slot);
        }
    }

    private void checkSpecialEvent(MapScreen screen, MapCommand command, byte slot) {
        if (isSafeToRun(screen) && command.kind == 4 && screen.logic.hasCounterAttack()) {
            markDone(screen, slot);
        }
    }

    /**
     * Kind 3 looks at the unit on targetPosition, and every other kind at position. The slot
     * completes when that unit's bonusLevel exceeds 1 and it has no moves left.
     */
    private void checkCount(MapScreen screen, MapCommand command, byte slot) {
        if (isSafeToRun(screen)) {
            Unit target = null;
            if (command.kind == 3) {
                target = screen.logic.getUnitAt(command.targetPosition);
            } else {
                target = screen.logic.getUnitAt(command.position);
            }
            if (target != null) {
                byte moves = target.moves;
                if (target.type.bonusLevel > 1 && moves <= 0) {
                    markDone(screen, slot);
                }
            }
        }
    }

    /**
     * Kind 4 must span more than one cell: for example, from (2,3) to (4,3) is a distance of 2,
     * which completes the slot.
     */
    private void checkCounter(MapScreen screen, MapCommand command, byte slot) {
        if (isSafeToRun(screen) && command.kind == 4 && TurnController.manhattanDistance(command.position, command.targetPosition) > 1) {
            markDone(screen, slot);
        }
    }

    /**
     * Kind 1 commands carry a unit type id in amount; the slot completes when that type's tier
     * equals targetTier.
     */
    private void checkItemSlot(MapScreen screen, MapCommand command, byte slot, byte targetTier) {
        if (isSafeToRun(screen) && command.kind == 1 && UnitType.findById(command.amount).tier == targetTier) {
            markDone(screen, slot);
        }
    }

    private void checkItemId(MapScreen screen, MapCommand command, byte slot, short expectedId) {
        if (isSafeToRun(screen) && command.kind == 1 && command.amount == expectedId) {
            markDone(screen, slot);
        }
    }

    /**
     * Completes when the placed type's maxRange exceeds 2, for example 3.
     */
    private void checkItemTier(MapScreen screen, MapCommand command, byte slot) {
        if (isSafeToRun(screen) && command.kind == 1 && UnitType.findById(command.amount).maxRange > 2) {
            markDone(screen, slot);
        }
    }

    private void markIfAllowed(MapScreen screen, byte slot) {
        if (isSafeToRun(screen)) {
            markDone(screen, slot);
        }
    }

    /**
     * Strictly greater: with a threshold of 20, round 21 completes and round 20 does not.
     */
    private void checkLevel(MapScreen screen, byte slot, short threshold) {
        if (screen.roundCount > threshold) {
            markDone(screen, slot);
        }
    }

    /**
     * Sets failed rather than completing when findCityPosition returns a position and the round
     * exceeds the threshold; the slot argument is not read.
     */
    private void checkPlayerLevel(MapScreen screen, byte slot, short threshold) {
        Object unused = null;
        if (GameCanvas.checkHash9()) {
            return;
        }
        if (screen.logic.findCityPosition((short) 1, false) != null && screen.roundCount > threshold) {
            failed = true;
        }
    }

    /**
     * Counts only level-0 units of the given type. A shortfall sets failed; reaching the count
     * leaves the slot open.
     */
    private void checkItemCount(MapScreen screen, byte slot, short typeId, short expected) {
        int count = screen.unitList.size();
        int matched = 0;
        for (short i = 0; i < count; i++) {
            Unit unit = (Unit) screen.unitList.elementAt(i);
            if (unit.level == 0 && unit.type.typeId == typeId) {
                matched++;
            }
        }
        if (matched < expected) {
            failed = true;
        }
    }

    /**
     * Like checkItemCount, but on success it sets completed directly, with no popup and no deploy
     * update.
     */
    private void checkItemCountDone(MapScreen screen, byte slot, short typeId, short expected) {
        int count = screen.unitList.size();
        int matched = 0;
        for (short i = 0; i < count; i++) {
            Unit unit = (Unit) screen.unitList.elementAt(i);
            if (unit.level == 0 && unit.type.typeId == typeId) {
                matched++;
            }
        }
        if (matched < expected) {
            failed = true;
        } else {
            completed[slot] = true;
        }
    }

    /**
     * Completes through markDone when the count reaches expected, for example 5 of 5. It never
     * sets failed.
     */
    private void checkItemCountReached(MapScreen screen, byte slot, short typeId, short expected) {
        int count = screen.unitList.size();
        int matched = 0;
        for (short i = 0; i < count; i++) {
            Unit unit = (Unit) screen.unitList.elementAt(i);
            if (unit.level == 0 && unit.type.typeId == typeId) {
                matched++;
            }
        }
        if (matched >= expected) {
            markDone(screen, slot);
        }
    }

    private void completeStep(MapScreen screen, byte slot) {
        completed[slot] = true;
    }

    private void completeSkip(MapScreen screen, byte slot) {
        completed[slot] = true;
    }

    /**
     * Returns null when there are no objectives, when all steps are done, or when the step index
     * is past the array.
     */
    public GridPosition currentObjective() {
        if (objectives != null) {
            byte idx = currentIndex();
            if (idx >= 0 && idx < objectives.length) {
                return objectives[idx];
            }
        }
        return null;
    }

    /**
     * The null test is on objectives while the index is into targets; loadStage assigns both
     * arrays in the same pass.
     */
    public Unit currentTarget() {
        if (objectives != null) {
            byte idx = currentIndex();
            if (idx >= 0 && idx < targets.length) {
                return targets[idx];
            }
        }
        return null;
    }

    /**
     * Linear scan; returns -1 when every slot is done, and also when there are zero slots.
     */
    public byte currentIndex() {
        for (byte i = 0; i < completed.length; i++) {
            if (completed[i] == false) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when no step remains, which none of the type tests in isItemUsable or canPerformAction
     * match.
     */
    public byte currentType() {
        byte idx = currentIndex();
        if (idx >= 0) {
            return conditionTypes[idx];
        }
        return -1;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this object's state.
     */
    public int[] getValues() {
        return conditionValues;
    }

    public int[] getArgs() {
        return conditionArgs;
    }

    /**
     * Clears completion and failure, then reloads the stage data through refresh, which uses the
     * new stage.
     */
    public void reset(byte stage) {
        pending = 0;
        if (completed != null) {
            for (byte i = 0; i < completed.length; i++) {
                completed[i] = false;
            }
        }
        stageChanged = this.stage != stage;
        this.stage = stage;
        failed = false;
        refresh();
    }

    /**
     * Nulls the old entries, then replaces the array only when the size differs; with an equal
     * size the same emptied array is returned.
     */
    private Unit[] prepareArray(int size, Unit[] array) {
        if (array != null) {
            for (byte i = 0; i < array.length; i++) {
                array[i] = null;
            }
            if (size != array.length) {
                array = new Unit[size];
            }
        } else {
            array = new Unit[size];
        }
        return array;
    }

    public int size() {
        return conditionTypes.length;
    }

    /**
     * Fields are read in a fixed order that must match the resource: index, timeLimit (before
     * startTime), startTime, endTime, kindA, kindB, reward, singleStep, version and the count.
     * Each condition follows as a byte type, an int arg and an int value, then the start and end
     * position lists.
     */
    public static void load(QuestState quest, int resourceId) {
        System.gc();
        byte[] data = ResourceLoader.readBytes(resourceId);
        // The reader is static and shared, so the offset and buffer are reset here; any other read
        // run in between would move the offset.
        GameCanvas2.readOffset = 0;
        GameCanvas2.readBuffer = data;
        quest.index = GameCanvas2.readInt();
        quest.timeLimit = GameCanvas2.readInt();
        quest.startTime = GameCanvas2.readInt();
        quest.endTime = GameCanvas2.readInt();
        quest.kindA = GameCanvas2.readByte();
        quest.kindB = GameCanvas2.readByte();
        quest.reward = GameCanvas2.readInt();
        quest.singleStep = GameCanvas2.readBoolean();
        quest.version = GameCanvas2.readInt();
        byte count = GameCanvas2.readByte();
        quest.allocate(count);
        for (byte i = 0; i < count; i++) {
            quest.setCondition(i, GameCanvas2.readByte(), GameCanvas2.readInt(), GameCanvas2.readInt());
        }
        GridPosition[] startArr = new GridPosition[GameCanvas2.readByte()];
        for (byte i = 0; i < startArr.length; i++) {
            startArr[i] = readItem();
        }
        quest.startItems = startArr;
        GridPosition[] endArr = new GridPosition[GameCanvas2.readByte()];
        for (byte i = 0; i < endArr.length; i++) {
            endArr[i] = readItem();
        }
        quest.endItems = endArr;
    }

    /**
     * Returns early without reloading when GameCanvas.checkHash9 is true.
     */
    public void refresh() {
        Object unused = null;
        if (GameCanvas.checkHash9()) {
            return;
        }
        loadStage(stage);
    }

    /**
     * Stages 0, 1 and 2 choose which count to keep. Any other value, such as the initial 99, keeps
     * idC for the params and that same count as the reward limit.
     */
    public void loadStage(int stageIndex) {
        System.gc();
        byte[] data = ResourceLoader.readBytes(MapData.keyCodesB[fileIndex]);
        GameCanvas2.readOffset = 0;
        GameCanvas2.readBuffer = data;
        stepTypes = new byte[GameCanvas2.readByte()];
        for (byte idx = 0; idx < stepTypes.length; idx++) {
            stepTypes[idx] = GameCanvas2.readByte();
        }
        // Each item record is a short id, a byte hp and a position (short x, short y, boolean).
        byte itemCount = GameCanvas2.readByte();
        items = prepareArray(itemCount, items);
        for (int i = 0; i < itemCount; i++) {
            short itemId = GameCanvas2.readShort();
            byte itemHp = GameCanvas2.readByte();
            GridPosition pos = readItem();
            // Items are created with 0 as the second constructor argument, and rewards with 1.
            Unit unit = new Unit(itemId, (short) 0, pos);
            unit.setHp(itemHp);
            items[i] = unit;
        }
        byte idA = GameCanvas2.readByte();
        byte idB = GameCanvas2.readByte();
        byte idC = GameCanvas2.readByte();
        byte poolSize = idC;
        switch (stageIndex) {
            case 0:
                poolSize = idA;
                break;
            case 1:
                poolSize = idB;
                break;
            case 2:
                poolSize = idC;
                break;
        }
        // All entries are read; only the ones within the stage's count are kept
        stepParams = new byte[poolSize];
        // The loop runs over all idC entries so the reader moves past the whole block. For
        // example, with idC 5 and stage 0 with idA 3, the first 3 are kept and the last 2 are
        // skipped.
        for (int i = 0; i < idC; i++) {
            byte entry = GameCanvas2.readByte();
            if (i < poolSize) {
                stepParams[i] = entry;
            }
        }
        hintData = stepParams;
        byte countA = GameCanvas2.readByte();
        byte countB = GameCanvas2.readByte();
        byte countC = GameCanvas2.readByte();
        byte poolLimit = poolSize;
        switch (stageIndex) {
            case 0:
                poolLimit = countA;
                break;
            case 1:
                poolLimit = countB;
                break;
            case 2:
                poolLimit = countC;
                break;
        }
        rewards = new Unit[poolLimit];
        // As above, countC reward records are always consumed, while only the first poolLimit
        // become Unit objects.
        for (int i = 0; i < countC; i++) {
            short rewardId = GameCanvas2.readShort();
            byte rewardHp = GameCanvas2.readByte();
            GridPosition pos = readItem();
            if (i < poolLimit) {
                Unit unit = new Unit(rewardId, (short) 1, pos);
                unit.setHp(rewardHp);
                rewards[i] = unit;
            }
        }
        // Positions read as null stay null in the array.
        byte objCount = GameCanvas2.readByte();
        objectives = new GridPosition[objCount];
        for (int i = 0; i < objCount; i++) {
            GridPosition pos = readItem();
            objectives[i] = pos;
        }
        byte stepCount = GameCanvas2.readByte();
        targets = new Unit[stepCount];
        for (int i = 0; i < stepCount; i++) {
            // A byte index into items; a negative or too-large index leaves that target null.
            byte targetIndex = GameCanvas2.readByte();
            if (targetIndex >= 0 && targetIndex < items.length) {
                targets[i] = items[targetIndex];
            }
        }
    }

    /**
     * An x of -1 yields null, but y and the visibility flag are still read so the offset stays
     * aligned.
     */
    private static GridPosition readItem() {
        GridPosition pos = null;
        short x = GameCanvas2.readShort();
        short y = GameCanvas2.readShort();
        boolean visible = GameCanvas2.readBoolean();
        if (x != -1) {
            pos = new GridPosition(x, y, visible);
        }
        return pos;
    }

    // MapScreen's and ItemListScreen's names for these members (one-line aliases).
    public void onMove(MapScreen screen, MapCommand command) { checkEvent(screen, command); }
    public GridPosition targetTile() { return currentObjective(); }
    public Unit targetUnit() { return currentTarget(); }
    public boolean shouldControl(MapScreen screen) { return tryFinish(screen); }
    public int[] stepTexts() { return getArgs(); }
    public int[] stepHints() { return getValues(); }
    public byte currentStep() { return currentIndex(); }
    public boolean canUse(MapScreen screen, short itemId) { return isItemUsable(screen, itemId); }

    // Names TurnController and ScreenRenderer call (one-line aliases).
    public void evaluate(MapScreen screen) { scanAll(screen); }
    public boolean allows(MapScreen screen, byte actionCode) { return canPerformAction(screen, actionCode); }
    public GridPosition getTargetTile() { return currentObjective(); }
    public Unit getTargetUnit() { return currentTarget(); }
}
