import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game state behind GameScreen: form items, map preview, touch drag, UI flags, session cache,
 * the per-state update and the record stores.
 */
public class GameController {
    /**
     * Drag distance (px) from which a pressed pointer counts as dragging.
     */
    static final int DRAG_THRESHOLD = 10;
    /**
     * Number of seats a map may describe.
     */
    static final int MAX_SLOTS = 8;
    /**
     * Offline battles: gold of each seat at the start, and per owned city and turn.
     */
    static final int START_GOLD = 300;
    static final int CITY_INCOME = 100;

    GameScreen screen;

    // form items of the current screen and of the screen under a dialog
    public Vector items = new Vector();
    public Vector pendingEvents = new Vector();

    // map preview filled by the map loader callbacks
    public Cell[][] cells;
    public IntHashtable[] cellLists = new IntHashtable[MAX_SLOTS];
    public Vector[] cellVectors = new Vector[MAX_SLOTS];
    public int offsetX;
    public int offsetY;
    public boolean previewReady;

    // touch drag
    public boolean dragging;
    public boolean inMenu;
    public int dragAbsX;
    public int dragAbsY;
    int pressX;
    int pressY;
    int lastPointerY;
    boolean pointerWasDown;
    boolean pointerReleased;
    boolean dragActive;
    int lockFrames;

    // UI flags
    public boolean layoutDirty;
    public boolean needsRedraw;
    public boolean needsRedraw2;
    public boolean scrolling;
    public boolean scrollReset;
    public boolean fadeActive;
    public boolean dirty;
    public boolean layoutChanged;
    public boolean listValid;
    public boolean battleOpen;
    public boolean selectionDirty;
    public boolean showScore;
    public boolean shopOpen;
    public boolean exitRequested;
    public boolean fullSync;
    public boolean busy;
    public boolean rejoining;
    public boolean sessionSaved;
    public int lineHeight;
    public int pageIndex;
    public int pageRows;
    public int pageY;
    public int idleTimer;
    public int stateB;
    public int modeB;
    public int modeC;
    public int selectedChar = -1;
    public byte returnState = -1;

    // session caching
    public boolean caching;
    public byte[] cachedData;
    public Vector loadBuffer;
    public Object pendingData;
    public Object cachedScreen;

    // offline game in progress
    int gameMapId = -1;
    byte gameKind;
    int gameLevel = -1;
    boolean[] gameHumans;
    boolean skipIntro;
    Vector visibleRows;
    int languageEntry = -1;
    // the list a game's seats (51) were opened from, and its seats while the map preview shows 3's
    byte listState;
    FrameData[] listSeats;

    public GameController(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Follows the pointer once per frame: drag distances since the press, the dragging state and
     * the idle timers.
     */
    void trackPointer() {
        InputState sm = this.screen.screenManager;
        if (sm == null) {
            return;
        }
        boolean down = sm.isPointerDown();
        this.pointerReleased = this.pointerWasDown && !down;
        if (down && !this.pointerWasDown) {
            this.pressX = sm.getX();
            this.pressY = sm.getY();
            this.lastPointerY = this.pressY;
            this.dragAbsX = 0;
            this.dragAbsY = 0;
            GameCanvas.dragDistance = 0;
            this.dragActive = false;
            this.dragging = false;
        }
        if (down) {
            this.dragAbsX = Math.abs(sm.getX() - this.pressX);
            this.dragAbsY = Math.abs(sm.getY() - this.pressY);
            GameCanvas.dragDistance = this.dragAbsX > this.dragAbsY ? this.dragAbsX : this.dragAbsY;
            if (!this.dragActive && this.dragAbsY >= DRAG_THRESHOLD && this.dragAbsY > this.dragAbsX) {
                this.dragActive = true;
                this.dragging = true;
            }
        }
        if (down || this.pointerReleased) {
            this.screen.elapsedTime = 0;
            this.screen.delayedRepaintDone = false;
            this.idleTimer = 0;
        }
        this.pointerWasDown = down;
    }

    public boolean isDragging() {
        return this.dragActive;
    }

    /**
     * True while the device reports pointer events, so touch zones beside the choice arrows
     * count.
     */
    public boolean isPointerMode() {
        return this.screen.screenManager != null && this.screen.hasPointerEvents();
    }

    /**
     * Touch input to lists is ignored while dragging and for the first frames of a new screen.
     */
    public boolean isInputLocked() {
        return this.dragActive || this.lockFrames > 0;
    }

    /**
     * A tap (press and release without a drag) inside the open dialog box.
     */
    public boolean isConfirmTapped() {
        return this.pointerReleased && !this.dragActive && this.dragAbsY < 75 && this.insideDialog();
    }

    public boolean isConfirmHeld() {
        InputState sm = this.screen.screenManager;
        return sm != null && sm.isPointerDown() && !this.dragActive && this.insideDialog();
    }

    boolean insideDialog() {
        InputState sm = this.screen.screenManager;
        if (sm == null) {
            return false;
        }
        int x = sm.getX();
        int y = sm.getY();
        return x >= this.screen.dialogX && x < this.screen.dialogX + this.screen.dialogWidth
            && y >= this.screen.dialogY && y < this.screen.dialogY + this.screen.dialogHeight;
    }

    /**
     * Scrolls the screen's list with a vertical pointer drag once the pointer moved more than
     * threshold px from the press. True when the offset changed.
     */
    public boolean adjustPoints(int threshold) {
        InputState sm = this.screen.screenManager;
        if (sm == null || !sm.isPointerDown() || this.dragAbsY <= threshold || this.dragAbsY <= this.dragAbsX) {
            if (sm != null) {
                this.lastPointerY = sm.getY();
            }
            return false;
        }
        int y = sm.getY();
        int delta = this.lastPointerY - y;
        this.lastPointerY = y;
        if (delta == 0) {
            return false;
        }
        int before = this.screen.scrollOffset;
        this.screen.scrollOffset += delta;
        this.screen.clampScroll();
        this.scrolling = true;
        if (before != this.screen.scrollOffset) {
            this.screen.needsRepaint = true;
            this.screen.needsListRebuild = true;
            return true;
        }
        return false;
    }

    public boolean refillPoints() {
        return this.adjustPoints(DRAG_THRESHOLD);
    }

    /**
     * Returns text cut so that it and the suffix fit maxWidth in the current font. A null suffix
     * cuts without one.
     */
    public String truncateToWidth(String text, int maxWidth, String suffix) {
        if (text == null || this.screen.stringWidth(text) <= maxWidth) {
            return text;
        }
        String tail = suffix != null ? suffix : "";
        int n = text.length();
        while (n > 0 && this.screen.stringWidth(text.substring(0, n) + tail) > maxWidth) {
            n--;
        }
        return text.substring(0, n) + tail;
    }

    public void truncateBufferToWidth(StringBuffer buffer, int maxWidth, String suffix) {
        String text = buffer.toString();
        String cut = this.truncateToWidth(text, maxWidth, suffix);
        if (cut != text) {
            buffer.setLength(0);
            buffer.append(cut);
        }
    }

    /**
     * Dark bar behind a choice row, framed by a lighter line.
     */
    public void drawBackground(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x28282F);
        g.fillRect(x, y, width, height);
        g.setColor(0x484850);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Framed text field box filled with color.
     */
    public void drawBox(Graphics g, int x, int y, int width, int height, int color) {
        this.screen.setClip(g, x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(0x7ED1FA);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Items under a dialog are painted inactive: no arrows, no activation.
     */
    public void deselectAll() {
        for (int i = 0; i < this.items.size(); i++) {
            ((ChoiceItem) this.items.elementAt(i)).active = false;
        }
    }

    public void selectAll() {
        for (int i = 0; i < this.items.size(); i++) {
            ((ChoiceItem) this.items.elementAt(i)).active = true;
        }
    }

    /**
     * Keeps the rows of the list on screen, so that returning from a profile shows them again
     * without asking the server.
     */
    public void copyItemsToVisible() {
        this.visibleRows = MapData.copyVector(this.screen.screenRenderer.rowItems);
    }

    public void clearCellLists() {
        this.cellLists = new IntHashtable[MAX_SLOTS];
    }

    public void clearCellVectors() {
        this.cellVectors = new Vector[MAX_SLOTS];
    }

    /**
     * The bytes of record 1 of the store, or null when it does not exist.
     */
    static byte[] readStore(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                return store.getRecord(1);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        return null;
    }

    /**
     * Stores data as record 1 of the store, replacing what was there.
     */
    static void writeStore(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    static boolean hasStore(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    static DataInputStream input(byte[] data) {
        return data != null ? new DataInputStream(new ByteArrayInputStream(data)) : null;
    }

    /**
     * Session slots are written by GameCanvas2.sendSession; each lives in store "slot" + n.
     */
    static byte[] readSlot(int slot) {
        return readStore(GameCanvas2.slotName(slot));
    }

    public void saveCredentials() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(this.screen.loginName != null ? this.screen.loginName : "");
            out.writeUTF(this.screen.loginPassword != null ? this.screen.loginPassword : "");
            writeStore("cred", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    void loadCredentials() {
        DataInputStream in = input(readStore("cred"));
        if (in != null) {
            try {
                this.screen.loginName = in.readUTF();
                this.screen.loginPassword = in.readUTF();
            } catch (IOException e) {
            }
        }
        this.screen.savedLoginName = this.screen.loginName;
        this.screen.savedLoginPassword = this.screen.loginPassword;
    }

    /**
     * Language, sound, vibration, the t145 toggle and the auto-refresh interval.
     */
    public void saveProfile() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.screen.textSet);
            out.writeBoolean(this.screen.resources.menuEnabled);
            out.writeBoolean(this.screen.isVibrationOn());
            out.writeBoolean(this.screen.vibrateOn);
            out.writeInt(GameScreen.turnCounter);
            writeStore("profile", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Without a stored profile this is the first run: the language list comes first.
     */
    void loadProfile() {
        DataInputStream in = input(readStore("profile"));
        this.screen.initialSetup = in == null;
        this.screen.resources.menuEnabled = true;
        if (in != null) {
            try {
                this.screen.textSet = in.readByte();
                this.screen.resources.menuEnabled = in.readBoolean();
                this.screen.setVibrationOn(in.readBoolean());
                this.screen.vibrateOn = in.readBoolean();
                GameScreen.turnCounter = in.readInt();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Campaign unlock, skirmish progress, hint and message switches.
     */
    public void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MapData.countItems());
            out.writeInt(this.screen.skirmishLevel);
            out.writeBoolean(this.screen.autoSave);
            out.writeBoolean(this.screen.messagesEnabled);
            out.writeBoolean(this.screen.skipHints);
            writeStore("settings", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    void loadSettings() {
        DataInputStream in = input(readStore("settings"));
        if (in != null) {
            try {
                MapData.setLevelIndex((byte) in.readInt());
                this.screen.skirmishLevel = in.readInt();
                this.screen.autoSave = in.readBoolean();
                this.screen.messagesEnabled = in.readBoolean();
                this.screen.skipHints = in.readBoolean();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The open-games search filter.
     */
    public void saveVolumes() {
        GameScreen s = this.screen;
        // the previous filter is kept for the search to fall back on
        s.savedSpeed = s.speedSetting;
        s.savedVolume = s.volumeSetting;
        s.savedPan = s.panSetting;
        s.speedSetting = (byte) s.difficulty;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.screen.difficulty);
            out.writeByte(this.screen.speedSetting);
            out.writeByte(this.screen.volumeSetting);
            out.writeByte(this.screen.panSetting);
            writeStore("filter", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    void loadVolumes() {
        DataInputStream in = input(readStore("filter"));
        if (in != null) {
            try {
                this.screen.difficulty = in.readInt();
                this.screen.speedSetting = in.readByte();
                this.screen.volumeSetting = in.readByte();
                this.screen.panSetting = in.readByte();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Static data of the last session (slot 1): unit types, item kinds, layout and config.
     */
    void loadStaticData() {
        byte[] data = readSlot(1);
        if (data == null) {
            // never online: the static data shipped with the game
            data = GameCanvas2.readBytes("static");
        }
        if (data != null) {
            this.screen.pendingData = data;
            try {
                this.screen.server.parseStaticData();
            } catch (RuntimeException e) {
            }
            this.screen.pendingData = null;
        }
    }

    /**
     * Binds the animation slots of the unit types; again whenever new static data replaced them.
     */
    void assignUnitLayers() {
        WarMenuScreen r = this.screen.resources;
        if (MapData.unitTypes != null && this.layersFor != MapData.unitTypes) {
            if (this.layersFor == null) {
                this.slotBase = r.slotCounter;
            }
            r.slotCounter = this.slotBase;
            r.assignAllLayers();
            this.layersFor = MapData.unitTypes;
        }
    }

    public void onLoginComplete() {
        this.screen.loggedIn = true;
        this.screen.loggedOut = false;
        this.screen.inputLocked = false;
        if (MapData.unitTypes == null) {
            this.loadStaticData();
        }
        this.refreshLists();
    }

    /**
     * Forgets everything cached for the previous account.
     */
    public void resetCachedData() {
        this.caching = false;
        this.cachedData = null;
        this.loadBuffer = null;
        this.visibleRows = null;
        deleteStore("slot7");
        this.screen.reportsHistory.removeAllElements();
        this.screen.reportsQueue.removeAllElements();
    }

    /**
     * Stored game entries (slot 7): per game its id and the two pending flags.
     */
    Vector mapRecords() {
        if (this.loadBuffer == null) {
            this.loadBuffer = new Vector();
            DataInputStream in = input(this.cachedData != null ? this.cachedData : readSlot(7));
            if (in != null) {
                try {
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        int[] record = new int[3];
                        record[0] = in.readInt();
                        record[1] = in.readBoolean() ? 1 : 0;
                        record[2] = in.readBoolean() ? 1 : 0;
                        this.loadBuffer.addElement(record);
                    }
                } catch (IOException e) {
                }
            }
        }
        return this.loadBuffer;
    }

    int findMapRecord(int id) {
        Vector records = this.mapRecords();
        for (int i = 0; i < records.size(); i++) {
            if (((int[]) records.elementAt(i))[0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the entries back; while caching they are only kept in cachedData, which the caller
     * flushes to slot 7 once.
     */
    void storeMapRecords() {
        Vector records = this.mapRecords();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(records.size());
            for (int i = 0; i < records.size(); i++) {
                int[] record = (int[]) records.elementAt(i);
                out.writeInt(record[0]);
                out.writeBoolean(record[1] != 0);
                out.writeBoolean(record[2] != 0);
            }
            this.cachedData = bytes.toByteArray();
        } catch (IOException e) {
        }
        if (!this.caching) {
            this.screen.sendSession(7, this.cachedData);
            this.cachedData = null;
            this.loadBuffer = null;
        }
    }

    public void saveMap(MapScreen map) {
        int index = this.findMapRecord(map.id);
        int[] record = index >= 0 ? (int[]) this.mapRecords().elementAt(index) : new int[3];
        record[0] = map.id;
        record[1] = map.pendingFlagA ? 1 : 0;
        record[2] = map.pendingFlagB ? 1 : 0;
        if (index < 0) {
            this.mapRecords().addElement(record);
        }
        this.storeMapRecords();
    }

    public void removeMap(MapScreen map) {
        int index = this.findMapRecord(map.id);
        if (index >= 0) {
            this.mapRecords().removeElementAt(index);
            this.storeMapRecords();
        }
    }

    /**
     * A game that ended: its entry, flags, orders and messages go.
     */
    public void finishMap(int id) {
        int index = this.findMapRecord(id);
        if (index >= 0) {
            this.mapRecords().removeElementAt(index);
            this.storeMapRecords();
        }
        this.removeRecord(id);
        this.removeFlags(id);
        this.clearMessages(id, (byte) 4);
        this.clearMessages(id, (byte) 5);
    }

    public int countActiveEntries() {
        return this.mapRecords().size();
    }

    /**
     * Pending flags of the stored entry are given back to a listed game.
     */
    void restoreMapFlags(MapScreen map) {
        int index = this.findMapRecord(map.id);
        if (index >= 0) {
            int[] record = (int[]) this.mapRecords().elementAt(index);
            map.pendingFlagA = record[1] != 0;
            map.pendingFlagB = record[2] != 0;
        }
    }

    /**
     * Re-reads the stored entries and gives the listed games their flags back.
     */
    public void refreshLists() {
        if (!this.caching) {
            this.loadBuffer = null;
        }
        Vector games = this.screen.entries;
        for (int i = 0; i < games.size(); i++) {
            this.restoreMapFlags((MapScreen) games.elementAt(i));
        }
        this.screen.needsRepaint = true;
    }

    /**
     * Marked players (friends) changed: the lists showing them are repainted and, with reload,
     * asked for again.
     */
    public void refreshContacts(boolean reload) {
        this.visibleRows = null;
        this.screen.needsRepaint = true;
        if (reload && this.screen.loggedIn) {
            this.screen.server.requestFriends();
        }
    }

    /**
     * The online game ended with result: its locally stored records are no longer needed.
     */
    public void recordResult(byte result) {
        this.screen.resultCode = result;
        if (this.screen.battleView != null) {
            this.finishMap(this.screen.battleView.id);
        }
    }

    public void saveFlags(MapScreen map) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(map.phase);
            out.writeByte(map.subPhase);
            out.writeBoolean(map.phaseActive);
            out.writeBoolean(map.phaseQueued);
            out.writeBoolean(map.phaseLocked);
            writeStore("flags" + map.id, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public void loadFlags(MapScreen map) {
        DataInputStream in = input(readStore("flags" + map.id));
        if (in != null) {
            try {
                map.phase = in.readByte();
                map.subPhase = in.readByte();
                map.phaseActive = in.readBoolean();
                map.phaseQueued = in.readBoolean();
                map.phaseLocked = in.readBoolean();
            } catch (IOException e) {
            }
        }
    }

    public void removeFlags(int id) {
        deleteStore("flags" + id);
    }

    /**
     * kind 4 is the report history, kind 5 the report queue of the game.
     */
    public void saveMessages(int id, Vector messages, byte kind) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(messages.size());
            for (int i = 0; i < messages.size(); i++) {
                ServerEntry entry = (ServerEntry) messages.elementAt(i);
                out.writeLong(entry.lastSeen);
                out.writeInt(entry.count);
                out.writeInt(entry.priority);
                out.writeLong(entry.sentAt);
                out.writeByte(entry.type);
                out.writeUTF(entry.username != null ? entry.username : "");
                out.writeUTF(entry.secret != null ? entry.secret : "");
                out.writeBoolean(entry.url != null);
                if (entry.url != null) {
                    out.writeUTF(entry.url);
                }
            }
            writeStore("msg" + id + "_" + kind, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public void loadMessages(int id, byte kind) {
        Vector messages = kind == 4 ? this.screen.reportsHistory : this.screen.reportsQueue;
        messages.removeAllElements();
        DataInputStream in = input(readStore("msg" + id + "_" + kind));
        if (in != null) {
            try {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    ServerEntry entry = new ServerEntry();
                    entry.lastSeen = in.readLong();
                    entry.count = in.readInt();
                    entry.priority = in.readInt();
                    entry.sentAt = in.readLong();
                    entry.createdAt = MapData.toDate(entry.sentAt);
                    entry.type = in.readByte();
                    entry.username = in.readUTF();
                    entry.secret = in.readUTF();
                    if (in.readBoolean()) {
                        entry.url = in.readUTF();
                    }
                    messages.addElement(entry);
                }
            } catch (IOException e) {
            }
        }
    }

    public void clearMessages(int id, byte kind) {
        deleteStore("msg" + id + "_" + kind);
    }

    static void writeCommand(DataOutputStream out, MapCommand command) throws IOException {
        out.writeByte(command.kind);
        writePosition(out, command.position);
        writePosition(out, command.targetPosition);
        out.writeShort(command.value);
        out.writeShort(command.targetValue);
        out.writeShort(command.amount);
        out.writeByte(command.owner);
        out.writeByte(command.flag);
    }

    static MapCommand readCommand(DataInputStream in) throws IOException {
        MapCommand command = new MapCommand(in.readByte());
        command.position = readPosition(in);
        command.targetPosition = readPosition(in);
        command.value = in.readShort();
        command.targetValue = in.readShort();
        command.amount = in.readShort();
        command.owner = in.readByte();
        command.flag = in.readByte();
        return command;
    }

    static void writePosition(DataOutputStream out, GridPosition position) throws IOException {
        out.writeBoolean(position != null);
        if (position != null) {
            out.writeShort(position.x);
            out.writeShort(position.y);
            out.writeBoolean(position.flagged);
        }
    }

    static GridPosition readPosition(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        int x = in.readShort();
        int y = in.readShort();
        return new GridPosition(x, y, in.readBoolean());
    }

    /**
     * The orders of a turn not yet confirmed by the server, with the random seed they were made
     * with.
     */
    void saveOrders(int id, Vector commands, long seed) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(seed);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(commands.size());
            for (int i = 0; i < commands.size(); i++) {
                writeCommand(out, (MapCommand) commands.elementAt(i));
            }
            writeStore("orders" + id, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public Vector loadOrders(MapScreen map) {
        Vector commands = new Vector();
        DataInputStream in = input(readStore("orders" + map.id));
        if (in != null) {
            try {
                in.readLong();
                in.readLong();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    commands.addElement(readCommand(in));
                }
            } catch (IOException e) {
            }
        }
        return commands;
    }

    /**
     * The random seed stored with the orders of the game, 0 without any.
     */
    public long getTimestamp(int id) {
        DataInputStream in = input(readStore("orders" + id));
        if (in != null) {
            try {
                return in.readLong();
            } catch (IOException e) {
            }
        }
        return 0L;
    }

    public void removeRecord(int id) {
        deleteStore("orders" + id);
    }

    int enteredState = -1;
    UnitType[] layersFor;
    int slotBase;
    byte loadStage;
    boolean textBoxShown;
    boolean buildPending;
    int buildDelay;

    /**
     * Runs once per frame from GameScreen.updateFrame: pointer, timers, the server, entering a
     * new state, then the open dialog or the current state.
     */
    public void updateGame() {
        GameScreen s = this.screen;
        this.layoutChanged = false;
        this.trackPointer();
        s.elapsedTime += GameScreen.frameDelta;
        this.idleTimer += GameScreen.frameDelta;
        if (this.lockFrames > 0) {
            this.lockFrames--;
        }
        s.tickBlink();
        this.checkTextInput();
        if (s.currentState != 74 && s.server != null) {
            this.assignUnitLayers();
            s.server.update();
            // any reply closes the open dialog: none is asked for while one is open or a request is out
            if (s.sessionActive && !s.inDialog && s.server.netState == 0) {
                s.server.updateHeartbeat();
                s.server.updatePoll();
            }
        }
        // changeState clears needsRedraw, so a state entered again is set up again as well
        if (s.currentState != this.enteredState || !this.needsRedraw) {
            this.needsRedraw = true;
            this.enteredState = s.currentState;
            this.lockFrames = 2;
            s.elapsedTime = 0;
            s.delayedRepaintDone = false;
            this.idleTimer = 0;
            this.enterState(s.currentState);
            // changeState set inMenu: a page or form paints once its state is set up (previews: once built)
            s.inMenu = this.buildPending || s.currentState != this.enteredState;
        }
        // A new state or menu, or a closed dialog (closeDialog), is painted on a cleared screen:
        // outside a battle nothing else covers what the screen before drew (the banner is only a strip).
        if (s.screenChanged && s.battleView == null) {
            s.screenChanged = false;
            s.clearPending = true;
            s.needsRepaint = true;
        }
        if (s.inDialog) {
            if (this.buildPending) {
                this.updateCarousel(s.currentState);
            } else {
                this.updateDialog();
            }
            return;
        }
        // any reply closes the open dialog, so a report waits until no request is in flight
        if (s.menuKind == 1 && s.pendingReports != null && s.pendingReports.length > 0 && s.server.netState == 0) {
            s.reportPending = s.currentState == 4 || s.currentState == 62 || s.currentState == 1;
            s.showNextReport();
        }
        this.updateState(s.currentState);
    }

    /**
     * The LCDUI text box took the screen: once the canvas shows again the edit is finished.
     */
    void checkTextInput() {
        GameScreen s = this.screen;
        if (s.inputOpen) {
            if (!s.isShown()) {
                this.textBoxShown = true;
            } else if (this.textBoxShown) {
                this.textBoxShown = false;
                s.inputOpen = false;
                if (s.textInputActive) {
                    s.textInputActive = false;
                    s.textInputDone = true;
                }
                s.markAllDirty();
            }
        }
    }

    boolean confirmPressed() {
        return this.screen.isLeftSoftKey() || this.screen.isFirePressed() || this.isConfirmTapped();
    }

    boolean backPressed() {
        return this.screen.isRightSoftKey() || this.screen.backPressed();
    }

    /**
     * Builds what a state shows: its menu, its form items or its first request.
     */
    void enterState(int state) {
        GameScreen s = this.screen;
        switch (state) {
            case 41:
                s.buildMainMenu();
                s.configureMenuA(s.activeMenu);
                break;
            case 16:
                s.gameMode = 0;
                s.menuKind = 0;
                s.buildSettingsMenu();
                s.configureMenuA(s.activeMenu);
                break;
            case 36:
                this.languageEntry = s.buildOptionItems(false).size();
                this.addLanguageEntry();
                s.activeMenu = new ListMenu(s.menuItems);
                s.activeMenu.setHints(null, s.textTable.lookup(156));
                s.configureMenuA(s.activeMenu);
                break;
            case 42:
                s.activeMenu = new ListMenu(s.buildHelpItems());
                // the first run has no way back from the language list
                s.activeMenu.setHints(null, s.initialSetup ? null : s.textTable.lookup(156));
                s.configureMenuA(s.activeMenu);
                s.activeMenu.setSelectedIndex(s.textSet);
                break;
            case 58:
                s.activeMenu = new ListMenu(s.buildPauseItems());
                s.activeMenu.setHints(null, s.textTable.lookup(156));
                s.configureMenuA(s.activeMenu);
                break;
            case 66:
                s.buildConfirmMenu();
                s.configureMenuA(s.activeMenu);
                break;
            case 81:
                s.activeMenu = new ListMenu(s.buildStatusItems());
                s.activeMenu.setHints(null, s.textTable.lookup(156));
                s.configureMenuA(s.activeMenu);
                s.activeMenu.setSelectedIndex(s.savedLevel);
                break;
            case 4:
                s.menuKind = 1;
                // the lobby is online, however it was reached (a new account logs in from 69)
                s.gameMode = 1;
                s.activeMenu = new ListMenu(s.buildTopMenu());
                s.configureMenuB(s.activeMenu);
                break;
            case 11:
                s.activeMenu = new ListMenu(s.buildAboutItems());
                s.configureMenuB(s.activeMenu);
                break;
            case 12:
                s.buildSaveMenu();
                s.configureMenuB(s.activeMenu);
                break;
            case 71:
                s.activeMenu = new ListMenu(s.buildLevelItems());
                s.configureMenuB(s.activeMenu);
                break;
            case 2:
                s.setActiveMenu(null);
                this.buildLoginForm(this.items);
                break;
            case 84:
                s.setActiveMenu(null);
                if (this.items.isEmpty()) {
                    this.buildLoginForm(this.items);
                }
                this.pendingEvents = this.items;
                this.items = new Vector();
                this.buildReminderForm();
                break;
            case 7:
            case 10:
                s.setActiveMenu(null);
                this.buildAccountForm(state == 10);
                break;
            case 55:
                s.setActiveMenu(null);
                this.buildFriendForm();
                break;
            case 72:
                s.setActiveMenu(null);
                this.buildSearchForm();
                break;
            case 33:
            case 67:
                // The previews take a while: the wait dialog is painted once before they are built.
                s.setActiveMenu(null);
                this.buildPending = true;
                this.buildDelay = 1;
                break;
            case 45:
                s.setActiveMenu(null);
                if (s.gameMode == 0) {
                    // offline: a quick game starts on the next skirmish map, a custom one picks its map
                    if (s.quickStart) {
                        this.gameMapId = -1;
                        s.versusMode = true;
                        this.items.removeAllElements();
                        this.startCustomGame();
                    } else {
                        this.returnState = 16;
                        s.changeState((byte) 33);
                    }
                    break;
                }
                this.buildSetupForm(false);
                break;
            case 46:
                s.setActiveMenu(null);
                this.buildSetupForm(true);
                break;
            case 49:
                s.setActiveMenu(null);
                s.server.startSession();
                break;
            case 69:
                // A new account logs in at once with the credentials it was created with.
                s.setActiveMenu(null);
                s.savedLoginName = s.loginName;
                s.savedLoginPassword = s.loginPassword;
                s.server.requestLogin(s.loginName, s.loginPassword);
                break;
            case 22:
            case 23:
            case 24:
            case 54:
            case 73:
            case 19:
            case 62:
                s.setActiveMenu(null);
                if (this.visibleRows != null && s.previousState == 15) {
                    s.screenRenderer.rowItems = this.visibleRows;
                }
                this.visibleRows = null;
                // the lists come in pages: the title shows them as tabs, left and right turn them
                s.tabCount = s.pageCount;
                if (state == 19) {
                    // the open games' header (paintLobbyScreen): filter, page, back; game i is row i + 3
                    this.items.addElement(new ChoiceItem(s.textTable.lookup(730), true));
                    Vector pages = new Vector();
                    for (int i = 1; i <= Math.max(1, s.pageCount); i++) {
                        pages.addElement(i + "/" + Math.max(1, s.pageCount));
                    }
                    ChoiceItem page = new ChoiceItem(pages);
                    page.setSelectedIndex(s.getCounter());
                    this.items.addElement(page);
                    this.items.addElement(new ChoiceItem(s.textTable.lookup(162), true));
                    this.finishForm(this.items);
                    s.maxIndex = (byte) (2 + s.entries.size());
                    s.setSelectedIndex((byte) (s.entries.isEmpty() ? 0 : 3));
                }
                break;
            case 51:
                // the seats outside a battle (handleKick): the selection runs over them
                s.setActiveMenu(null);
                s.battleView = null;
                s.screenRenderer.inListMode = true;
                s.maxIndex = (byte) (s.screenRenderer.mainList.frames.length - 1);
                break;
            case 52:
            case 59:
                // the own seat (52 an open one, 59 the one reserved for the player): a race and a button
                s.setActiveMenu(null);
                s.screenRenderer.inListMode = false;
                this.items.addElement(s.buildClassChoice());
                this.items.addElement(new ChoiceItem(s.textTable.lookup(state == 52 ? 163 : 155), true));
                this.finishForm(this.items);
                break;
            case 70:
                this.openPreview();
                break;
            case 48:
                // A restarted offline battle is set up again from the values kept by restartLevel.
                if (s.battleView == null && this.gameMapId >= 0) {
                    this.startGame(this.gameMapId, this.gameKind, this.gameLevel, s.lastDifficulty, this.gameHumans, System.currentTimeMillis());
                }
                break;
            case 1:
                this.busy = false;
                s.setActiveMenu(null);
                // polls move the turn on only after the first battle (TurnController clears it offline)
                if (s.gameMode == 1) {
                    GameScreen.firstRun = false;
                }
                break;
            case 40:
                // no text id names this page's text: it shows the JAD's name, version and vendor
                s.setActiveMenu(null);
                s.pageTitle = s.textTable.lookup(113);
                s.selectSpriteFont(s.resources.defaultFont);
                s.computeListLayout();
                MIDlet m = s.getMIDlet();
                s.setBufferText(new StringBuffer(m.getAppProperty("MIDlet-Name")).append('\n').append(m.getAppProperty("MIDlet-Version"))
                    .append('\n').append(m.getAppProperty("MIDlet-Vendor")), s.listWidth);
                break;
            default:
                if (state != 3) {
                    s.setActiveMenu(null);
                }
                break;
        }
    }

    /**
     * The options list ends with the current language, which opens the language list.
     */
    void addLanguageEntry() {
        GameScreen s = this.screen;
        Vector list = s.menuItems;
        // the options are rebuilt by ListMenu when a switch changes, without this entry
        if (list.size() == this.languageEntry) {
            list.addElement(s.resources.getOptionText((byte) s.textSet));
        }
    }

    void updateState(int state) {
        GameScreen s = this.screen;
        switch (state) {
            case 74:
                this.updateLoading();
                return;
            case 1:
            case 6:
            case 34:
            case 48:
                if (state == 1 && s.battleView != null && s.battleView.created) {
                    s.battleView.logic.updateFrame();
                    // a poll saw the turn change: the new moves are loaded (32) and replayed once the map is idle
                    MapScreen bv = s.battleView;
                    if (state == 1 && GameScreen.dirtyFlag && s.gameMode == 1 && s.server.netState == 0 && bv.screenState == 0
                            && !bv.messageOpen && !bv.logic.resolving && !bv.replayMode) {
                        s.server.requestLoadTurn(bv.id, -1, s.playerId);
                    }
                }
                return;
            case 36:
                if (s.activeMenu != null) {
                    s.activeMenu.processInput();
                    this.addLanguageEntry();
                }
                return;
            case 2:
            case 84:
            case 7:
            case 10:
            case 55:
            case 72:
            case 45:
            case 46:
            case 52:
            case 59:
                this.updateForm(state);
                return;
            case 51:
                this.updateSeats();
                return;
            case 33:
            case 67:
                this.updateCarousel(state);
                return;
            case 19:
            case 22:
            case 23:
            case 24:
            case 54:
            case 73:
            case 62:
                this.updateList(state);
                return;
            case 35:
                // After the language is chosen on the first run the banner leads to the main menu.
                if (this.idleTimer > 1000 || this.confirmPressed()) {
                    s.changeState((byte) 41);
                }
                return;
            case 37:
            case 75:
                if (!s.inDialog) {
                    s.changeState((byte) 41);
                }
                return;
            case 39:
                if (this.confirmPressed()) {
                    s.server.requestLogout();
                } else if (this.backPressed()) {
                    s.changeState((byte) 4);
                }
                return;
            case 40:
            case 65:
            case 68:
            case 78:
            case 15:
            case 60:
            case 63:
            case 64:
            case 77:
                this.updatePage(state);
                return;
            case 83:
            case 87:
                if (this.confirmPressed() || this.backPressed()) {
                    s.changeState((byte) 41);
                }
                return;
            case 3:
                // A request in flight: its wait text shows until the reply changes the state.
                if (s.server.netState != 0 && !s.inDialog) {
                    s.openDialog((byte) 1, s.textTable.lookup(s.server.getNextState()), s.textTable.lookup(110), null, null, (byte) 2, false);
                }
                return;
            default:
                if (s.activeMenu != null) {
                    s.activeMenu.processInput();
                }
                return;
        }
    }

    /**
     * The loading screen: menus' resources, the text table, the stored profile and the sounds,
     * one step per frame, then the first screen.
     */
    void updateLoading() {
        GameScreen s = this.screen;
        switch (this.stateB) {
            case 0:
                s.initScreens();
                s.layoutButtons();
                this.loadProfile();
                this.loadCredentials();
                this.loadSettings();
                this.loadVolumes();
                break;
            case 1:
                s.resources.loadFont();
                MapData.initTables();
                break;
            case 2:
                s.resources.enterLoadingScreen();
                break;
            case 3:
                s.resources.loadResourcesOnce();
                // the text fields' font 6147 and the battle fonts are loaded only here
                s.resources.loadBattleResources();
                s.resources.loadDigitSprites();
                break;
            case 4:
                s.resources.registerMenuLayers();
                break;
            case 5:
                this.loadStaticData();
                this.assignUnitLayers();
                break;
            default:
                // one sound stage per frame until the last one has been registered
                if (this.loadStage <= MapData.lastSoundStage) {
                    this.loadStage = s.resources.advanceMenuStage(this.loadStage);
                    if (this.loadStage != 0) {
                        break;
                    }
                }
                this.modeC = 720;
                s.onLoadComplete();
                // pages wrap their text to the list width before they are first painted
                s.computeListLayout();
                s.changeState((byte) (s.initialSetup ? 42 : 41));
                return;
        }
        this.stateB++;
        this.modeB = this.stateB;
        this.modeC += s.resources.loadingStep;
        s.needsRepaint = true;
    }

    /**
     * A dialog over the current screen: confirm (left soft, fire or a tap on the box) and back.
     */
    void updateDialog() {
        GameScreen s = this.screen;
        byte style = s.dialogStyle;
        if (style == 2) {
            return;
        }
        boolean confirm = this.confirmPressed();
        boolean back = !confirm && style == 1 && this.backPressed();
        if (!confirm && !back) {
            return;
        }
        byte type = s.dialogType;
        if (type == -1) {
            // the turn is being sent; the reply closes this dialog
            return;
        }
        int under = s.currentState == 3 ? s.previousState : s.currentState;
        s.closeDialog();
        switch (type) {
            case 75:
                if (confirm) {
                    s.requestPause();
                } else {
                    s.changeState((byte) 41);
                }
                return;
            case 73:
                s.changeState((byte) (confirm ? 71 : 16));
                return;
            case 59:
                if (confirm) {
                    deleteStore("game0");
                    if (s.quickStart) {
                        s.levelFlow = 1;
                        s.changeState((byte) 81);
                    } else {
                        s.changeState((byte) 45);
                    }
                }
                return;
            case 79:
                if (confirm) {
                    this.resetSession();
                    s.levelFlow = 0;
                    s.changeState((byte) 81);
                }
                return;
            case 3:
                if (confirm) {
                    s.server.retryLastRequest();
                } else {
                    s.server.cancelRequest();
                }
                return;
            case 48:
                if (confirm && s.currentReport != null && s.currentReport.url != null) {
                    s.platformUrl = s.currentReport.url;
                    s.openUrlRequested = true;
                }
                s.showNextReport();
                return;
            case 64:
                if (confirm) {
                    s.changeState((byte) 77);
                }
                return;
            case 66:
                if (confirm) {
                    s.server.requestGames(true);
                }
                return;
            case 40:
                // a new online game was made: back to the lobby (requestNewGame set mode 46, the offline form)
                s.changeState((byte) 4);
                return;
            default:
                // an alert: back to the screen the request was made from
                if (s.currentState == 3 || under == 3) {
                    s.changeState(s.mode != 0 && s.mode != 3 ? s.mode : s.previousState);
                }
                return;
        }
    }

    /**
     * Numbers the items for focus and lets the selection run over all of them.
     */
    void finishForm(Vector form) {
        GameScreen s = this.screen;
        for (int i = 0; i < form.size(); i++) {
            ChoiceItem item = (ChoiceItem) form.elementAt(i);
            item.focusId = (byte) i;
            if (item.type == ChoiceItem.CHOICE) {
                item.setSkin(s.resources.fontText);
                item.setFocusSkin(s.resources.fontTextFocus);
            }
        }
        s.maxIndex = (byte) (form.size() - 1);
        s.setSelectedIndex((byte) 0);
        s.computeListLayout();
        s.needsRepaint = true;
    }

    ChoiceItem textField(String text, boolean password, int constraints, int maxLength) {
        return new ChoiceItem(text != null ? text : "", password, true, true, constraints, (short) maxLength, (byte) 0);
    }

    static String textOf(Vector form, int index) {
        String text = ((ChoiceItem) form.elementAt(index)).text;
        return text != null ? text.trim() : "";
    }

    /**
     * Login: name, password, the reminder link, login and register.
     */
    void buildLoginForm(Vector form) {
        GameScreen s = this.screen;
        form.removeAllElements();
        form.addElement(this.textField(s.loginName, false, 0, 32));
        form.addElement(this.textField(s.loginPassword, true, 0, 32));
        form.addElement(new ChoiceItem(s.textTable.lookup(701), true));
        form.addElement(new ChoiceItem(s.textTable.lookup(165), true));
        form.addElement(new ChoiceItem(s.textTable.lookup(166), true));
        this.finishForm(form);
    }

    /**
     * Password reminder over the login form: name, e-mail and send.
     */
    void buildReminderForm() {
        GameScreen s = this.screen;
        this.items.addElement(this.textField(textOf(this.pendingEvents, 0), false, 0, 32));
        this.items.addElement(this.textField("", false, 1, 64));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(161), true));
        this.finishForm(this.items);
    }

    /**
     * Register (7) or edit the account (10): name, password twice, motto, e-mail, the lobby
     * toggle, and the race; editing adds team, player count and level mode.
     */
    void buildAccountForm(boolean edit) {
        GameScreen s = this.screen;
        ScreenRenderer r = s.screenRenderer;
        // back from a refused request (state 3 is never previous), the form shows what was sent
        boolean refill = edit || s.previousState == 7;
        this.items.removeAllElements();
        this.items.addElement(this.textField(refill ? r.pendingText : "", false, 0, 32));
        this.items.addElement(this.textField(refill ? r.subtitleText : "", true, 0, 32));
        this.items.addElement(this.textField(refill ? r.hintText : "", true, 0, 32));
        this.items.addElement(this.textField(refill ? r.labelText : "", false, 1, 64));
        this.items.addElement(this.textField(refill ? r.footerText : "", false, 0, 64));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(229), true, refill ? r.pageStep != 0 : true));
        if (edit) {
            this.items.addElement(new ChoiceItem(s.textTable.lookup(704), true, r.needsRedraw));
            // the count choice runs 1/n..n/n (n from the server's config, id 16)
            s.slideCount = Math.max(1, MapData.configValue16);
            this.items.addElement(s.buildCountChoice());
            ((ChoiceItem) this.items.lastElement()).setSelectedIndex(r.scrollX);
        }
        this.items.addElement(s.buildClassChoice());
        if (refill) {
            // the account's stored choices (the cmd 14 reply, kept by handleAccount, or the ones sent)
            ((ChoiceItem) this.items.lastElement()).setSelectedIndex(r.rowCount - 1);
        }
        if (edit) {
            this.items.addElement(new ChoiceItem(s.textTable.lookup(705), true, r.fullScreen));
        }
        this.items.addElement(new ChoiceItem(s.textTable.lookup(161), true));
        s.fieldCount = this.items.size();
        this.finishForm(this.items);
    }

    /**
     * Add a friend by name: the field and the button of the dialog.
     */
    void buildFriendForm() {
        GameScreen s = this.screen;
        this.items.removeAllElements();
        this.items.addElement(this.textField("", false, 0, 32));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(311), true));
        this.finishForm(this.items);
    }

    /**
     * Find a player by name: the field, the button and the back button.
     */
    void buildSearchForm() {
        GameScreen s = this.screen;
        this.items.removeAllElements();
        this.items.addElement(this.textField("", false, 0, 32));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(161), true));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(162), true));
        this.finishForm(this.items);
    }

    /**
     * 46: the two sides (races) and start; 45: the settings of a new online game, one seat row
     * per opponent.
     */
    void buildSetupForm(boolean sides) {
        GameScreen s = this.screen;
        this.items.removeAllElements();
        if (sides) {
            s.versusMode = s.gameMode == 0;
            this.items.addElement(s.buildClassChoice());
            this.items.addElement(s.buildClassChoice());
            // the switch makes the second side the computer (on) or a second person on this device
            this.items.addElement(new ChoiceItem(s.textTable.lookup(182), true, s.versusMode));
            this.finishForm(this.items);
            return;
        }
        int seats = this.gameMapId >= 0 ? MapData.findMapType(this.gameMapId) : 2;
        if (seats < 2) {
            seats = 2;
        }
        // the own row (item 8), then a seat choice and a name per opponent (ScreenRenderer.paintEquipmentScreen)
        s.roundCount = seats;
        // the default name is made from the map's position in MapData's full list (its code), not its id
        int code = 0;
        while (MapData.getMapTime(code) != -1 && MapData.getMapTime(code) != this.gameMapId) {
            code++;
        }
        this.items.addElement(this.textField(s.promptText.length() > 0 ? s.promptText : MapData.generateMapCode(MapData.getMapTime(code) != -1 ? code : 0), false, 0, 20));
        this.items.addElement(s.buildTimeChoice(false));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(700), true, false));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(704), seats > 2, false));
        this.items.addElement(s.buildSideChoice());
        // placeWidgetRow measures the label of the rows it places
        ((ChoiceItem) this.items.lastElement()).label = "";
        this.items.addElement(new ChoiceItem(s.textTable.lookup(722), true, true));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(723), true, true));
        this.items.addElement(new ChoiceItem(s.textTable.lookup(724), true, true));
        this.items.addElement(s.buildActionChoice(seats <= 2, (short) seats));
        for (int round = 1; round < seats; round++) {
            this.items.addElement(s.buildActionChoice(false, (short) seats));
            // a challenge (ListMenu.handleSlotMenu) set the seats and the invited player's name
            if (s.dialogList.size() > 0) {
                ((ChoiceItem) this.items.lastElement()).selectByValue(s.byteBuffer[round - 1]);
            }
            this.items.addElement(this.textField(round == 1 && s.dialogList.size() > 0 ? (String) s.dialogList.elementAt(0) : "", false, 0, 32));
        }
        ((ChoiceItem) this.items.elementAt(3)).visible = seats > 2;
        this.finishForm(this.items);
    }

    /**
     * Moves the focus with the keys, lets each item take its input, and acts on buttons and the
     * soft keys.
     */
    void updateForm(int state) {
        GameScreen s = this.screen;
        if (this.items.isEmpty()) {
            return;
        }
        s.maxIndex = (byte) (this.items.size() - 1);
        s.moveSelectionDefault();
        int pressed = -1;
        for (int i = 0; i < this.items.size(); i++) {
            ChoiceItem item = (ChoiceItem) this.items.elementAt(i);
            if (item.handleEvent()) {
                if (item.type == ChoiceItem.SPACER) {
                    pressed = i;
                }
                s.needsRepaint = true;
            }
        }
        if (this.adjustPoints(DRAG_THRESHOLD)) {
            s.needsRepaint = true;
        }
        if (state == 46) {
            s.versusMode = ((ChoiceItem) this.items.elementAt(2)).toggled;
        }
        if (pressed < 0 && s.isLeftSoftKey()) {
            pressed = this.items.size() - 1;
        }
        if (pressed >= 0) {
            this.submitForm(state, pressed);
        } else if (this.backPressed()) {
            this.leaveForm(state);
        }
    }

    void leaveForm(int state) {
        GameScreen s = this.screen;
        switch (state) {
            case 2:
                s.changeState((byte) (s.previousState == 71 ? 71 : 16));
                return;
            case 84:
                s.changeState((byte) 2);
                return;
            case 7:
                s.changeState((byte) 71);
                return;
            case 10:
                s.changeState((byte) 11);
                return;
            case 45:
                s.changeState((byte) (s.gameMode == 1 ? 4 : 16));
                return;
            case 46:
                s.changeState((byte) (s.gameMode == 1 ? 45 : 16));
                return;
            case 72:
                s.changeState((byte) 12);
                return;
            case 55:
                // back to the friends list it was opened from, with the friends just added
                this.requestList(54);
                return;
            case 52:
            case 59:
                s.changeState((byte) 51);
                return;
            default:
                s.changeState(s.previousState > 0 && s.previousState != 3 ? s.previousState : (byte) 4);
                return;
        }
    }

    void submitForm(int state, int button) {
        GameScreen s = this.screen;
        ScreenRenderer r = s.screenRenderer;
        switch (state) {
            case 2:
                if (button == 2) {
                    s.changeState((byte) 84);
                } else if (button == 4) {
                    s.changeState((byte) 7);
                } else {
                    s.savedLoginName = textOf(this.items, 0);
                    s.savedLoginPassword = textOf(this.items, 1);
                    s.gameMode = 1;
                    s.server.requestLogin(s.savedLoginName, s.savedLoginPassword);
                }
                return;
            case 84:
                s.server.requestShare(textOf(this.items, 0), textOf(this.items, 1));
                return;
            case 7:
            case 10: {
                String name = textOf(this.items, 0);
                String password = textOf(this.items, 1);
                if (!password.equals(textOf(this.items, 2))) {
                    s.showMessage((byte) 4, s.textTable.lookup(78));
                    return;
                }
                boolean edit = state == 10;
                ChoiceItem race = (ChoiceItem) this.items.elementAt(edit ? 8 : 6);
                byte status = (byte) (((ChoiceItem) this.items.elementAt(5)).toggled ? 1 : 0);
                r.pendingText = name;
                r.subtitleText = password;
                r.hintText = textOf(this.items, 2);
                r.labelText = textOf(this.items, 3);
                r.footerText = textOf(this.items, 4);
                r.pageStep = status;
                r.rowCount = (byte) race.getSelectedValue();
                if (edit) {
                    r.needsRedraw = ((ChoiceItem) this.items.elementAt(6)).toggled;
                    r.scrollX = ((ChoiceItem) this.items.elementAt(7)).getSelectedIndex();
                    r.fullScreen = ((ChoiceItem) this.items.elementAt(9)).toggled;
                    r.titleText = password;
                    s.server.requestUpdateAccount(!name.equals(s.loginName), name, password, r.footerText, null, r.labelText, status,
                        ((ChoiceItem) this.items.elementAt(6)).toggled, (byte) race.getSelectedValue(),
                        ((ChoiceItem) this.items.elementAt(9)).toggled, (short) ((ChoiceItem) this.items.elementAt(7)).getSelectedValue());
                } else {
                    r.titleText = password;
                    s.server.requestChallenge(false, name, password, r.footerText, r.labelText, status, (byte) race.getSelectedValue());
                }
                // state 3 paints the form from pendingEvents: it leaves items, which changeState drops when
                // handleChallenge steps back to 7 before it sends the account
                this.pendingEvents = this.items;
                this.items = new Vector();
                return;
            }
            case 55:
                s.server.requestAddFriend(textOf(this.items, 0), false);
                return;
            case 72:
                if (button == 2) {
                    this.leaveForm(state);
                } else {
                    s.server.requestAddFriend(textOf(this.items, 0), false);
                }
                return;
            case 45:
                this.submitNewGame();
                return;
            case 46:
                this.startCustomGame();
                return;
            case 52:
                s.server.sendInviteReply(r.secondaryList.id, (byte) ((ChoiceItem) this.items.elementAt(0)).getSelectedValue(), (short) s.activeSlot);
                return;
            case 59:
                s.server.requestInviteReply(r.mainList.id, (byte) ((ChoiceItem) this.items.elementAt(0)).getSelectedValue());
                return;
            default:
                return;
        }
    }

    /**
     * Copies the new-game form into the fields requestNewGame sends.
     */
    void submitNewGame() {
        GameScreen s = this.screen;
        s.promptText = textOf(this.items, 0);
        s.sectionId = (short) ((ChoiceItem) this.items.elementAt(1)).getSelectedValue();
        s.spareFlagQ = !((ChoiceItem) this.items.elementAt(2)).toggled;
        s.spareFlagPa = ((ChoiceItem) this.items.elementAt(3)).toggled;
        s.spareByteK = (byte) ((ChoiceItem) this.items.elementAt(4)).getSelectedValue();
        for (int i = 0; i < 3; i++) {
            s.enabledFlags[i + 1] = ((ChoiceItem) this.items.elementAt(5 + i)).toggled;
        }
        s.shortD = MapData.findMapType(this.gameMapId);
        // the map code the server knows is the map's position in MapData's full list
        for (int code = 0; MapData.getMapTime(code) != -1; code++) {
            if (MapData.getMapTime(code) == this.gameMapId) {
                s.shortE = (short) code;
            }
        }
        s.clearBytes();
        s.dialogList.removeAllElements();
        // byteBuffer[i] is the seat code of opponent i (buildNewGame); codes 1 and -4 take the next name
        for (int k = 9, seat = 0; k + 1 < this.items.size(); k += 2, seat++) {
            s.byteBuffer[seat] = (byte) ((ChoiceItem) this.items.elementAt(k)).getSelectedValue();
            if (s.byteBuffer[seat] == 1 || s.byteBuffer[seat] == -4) {
                s.dialogList.addElement(textOf(this.items, k + 1));
            }
        }
        s.server.requestNewGame();
    }

    /**
     * 33 picks a map, 67 a campaign mission; both show a preview per page.
     */
    void updateCarousel(int state) {
        GameScreen s = this.screen;
        if (this.buildPending) {
            if (!s.inDialog) {
                s.openDialog((byte) 56, s.textTable.lookup(340), s.textTable.lookup(110), null, null, (byte) 2, false);
            }
            // the wait dialog is painted once before the previews are built
            if (this.buildDelay > 0) {
                this.buildDelay--;
                return;
            }
            this.buildPending = false;
            if (state == 33) {
                s.menuKind = s.gameMode;
                this.items.removeAllElements();
                this.items.addElement(s.buildRegionList());
            } else {
                MapData.initItems();
                this.items.removeAllElements();
                this.items.addElement(s.buildFactionList());
            }
            this.previewReady = true;
            s.inMenu = false;
            this.finishForm(this.items);
            s.closeDialog();
            return;
        }
        if (this.items.isEmpty()) {
            return;
        }
        ChoiceItem pages = (ChoiceItem) this.items.elementAt(0);
        if (pages.handleEvent()) {
            s.screenRenderer.carouselIndex = pages.getSelectedIndex();
            s.screenRenderer.carouselOffset = pages.getSelectedIndex() * s.screenRenderer.slotWidth;
            s.needsRepaint = true;
        }
        if (this.confirmPressed()) {
            int value = pages.getSelectedValue();
            if (state == 67) {
                if (pages.getSelectedIndex() <= MapData.countItems()) {
                    this.loadLevel((byte) pages.getSelectedIndex(), true, true);
                }
            } else {
                this.gameMapId = value;
                s.changeState((byte) (s.gameMode == 1 ? 45 : 46));
            }
        } else if (this.backPressed()) {
            if (state == 67) {
                s.changeState((byte) 81);
            } else {
                s.changeState(this.returnState > 0 ? this.returnState : (byte) (s.gameMode == 1 ? 4 : 16));
            }
        }
    }

    /**
     * Player lists (22, 23, 24, 54, 73), the open games (19) and my games (62): the selection
     * moves over the rows; the lists of players open the player popup.
     */
    void updateList(int state) {
        GameScreen s = this.screen;
        if (s.activeMenu != null) {
            s.activeMenu.processInput();
            return;
        }
        if (state == 19 && s.isLeftSoftKey()) {
            // the search filter
            s.activeMenu = new ListMenu(this.filterItems());
            s.screenRenderer.setupTooltip(s.activeMenu, s.textTable.lookup(730));
            s.activeMenu.setSelectedIndex(s.speedSetting);
            s.activeMenu.initScrollList();
            return;
        }
        if (state == 54 && s.isLeftSoftKey()) {
            // the friends list: add a friend by name
            s.changeState((byte) 55);
            return;
        }
        Vector rows = state == 19 || state == 62 ? s.entries : s.screenRenderer.rowItems;
        // the open games start after their three header items
        int first = state == 19 ? 3 : 0;
        s.maxIndex = (byte) (rows.size() > 0 ? first + rows.size() - 1 : first);
        if (state == 19) {
            ChoiceItem page = (ChoiceItem) this.items.elementAt(1);
            boolean pressed = ((ChoiceItem) this.items.elementAt(0)).handleEvent() | ((ChoiceItem) this.items.elementAt(2)).handleEvent();
            if (page.handleEvent() && page.getSelectedIndex() != s.getCounter()) {
                s.setTab(page.getSelectedIndex());
                s.server.requestSearch();
                return;
            }
            if (pressed && s.getSelectedIndex() == 2) {
                s.changeState((byte) 4);
                return;
            }
            if (pressed && s.getSelectedIndex() == 0) {
                s.activeMenu = new ListMenu(this.filterItems());
                s.screenRenderer.setupTooltip(s.activeMenu, s.textTable.lookup(730));
                s.activeMenu.setSelectedIndex(s.speedSetting);
                s.activeMenu.initScrollList();
                return;
            }
        } else if (state != 62 && s.pageCount > 1 && (s.isLeftPressed() || s.isRightPressed())) {
            int page = Math.max(0, Math.min(s.pageCount - 1, s.getCounter() + (s.isRightPressed() ? 1 : -1)));
            if (page != s.getCounter()) {
                s.setTab(page);
                this.requestList(state);
                return;
            }
        }
        // key steps move the selection and scroll it into view smoothly
        s.onDragStep(s.rowHeight());
        if (this.adjustPoints(DRAG_THRESHOLD)) {
            s.needsRepaint = true;
        }
        int selected = s.getSelectedIndex() - first;
        if ((s.isFirePressed() || s.isLeftSoftKey()) && selected >= 0 && selected < rows.size()) {
            if (state == 62 || state == 19) {
                MapScreen game = (MapScreen) rows.elementAt(selected);
                s.setSelectedId(selected);
                // the game the seat screens (51, 52, 59) and the map preview (70) show
                s.screenRenderer.mainList = game;
                if (state == 62 && game.sideType != 0) {
                    this.busy = true;
                    s.server.requestJoinGame(game.id, false, true, false, true);
                } else {
                    // an open game, or one of mine that waits for players
                    this.listState = (byte) state;
                    s.changeState((byte) 51);
                }
            } else {
                UserAccount record = (UserAccount) rows.elementAt(selected);
                ScreenRenderer.defaultRecord = record;
                ListMenu popup = new ListMenu(s.buildGameMenu(ScreenRenderer.markedRecords.contains(record)));
                s.screenRenderer.setupTooltip(popup, record.name);
                popup.initScrollList();
                s.activeMenu = popup;
                s.needsRepaint = true;
            }
            return;
        }
        if (this.backPressed()) {
            s.changeState((byte) (state == 54 ? 11 : (state == 19 || state == 62 ? 4 : 12)));
        }
    }

    /**
     * 51: fire takes a selected open seat (52), answers for the seat reserved for the player (59)
     * or shows the map (3, then 70); the left key (t323, on a taken seat) kicks its player.
     */
    void updateSeats() {
        GameScreen s = this.screen;
        MapScreen game = s.screenRenderer.mainList;
        s.moveSelectionDefault();
        FrameData seat = game.frames[s.getSelectedIndex()];
        if (s.isLeftSoftKey() && seat.image != null) {
            s.server.requestKick(game.id, seat.image.id);
        } else if (s.isFirePressed()) {
            if (seat.image == null && seat.colorMode == 0) {
                s.activeSlot = s.getSelectedIndex();
                s.screenRenderer.secondaryList = game;
                s.changeState((byte) 52);
            } else if (seat.image != null && seat.image.id == s.playerId && seat.format == 0) {
                s.changeState((byte) 59);
            } else {
                this.listSeats = new FrameData[game.frames.length];
                System.arraycopy(game.frames, 0, this.listSeats, 0, this.listSeats.length);
                s.server.requestGameInfo(game.id);
            }
        } else if (this.backPressed()) {
            s.changeState(this.listState);
        }
    }

    /**
     * 70: the map of the game of 51 with the units of its taken seats (addMapObject leaves out the
     * others), watched (multiplayer) until Back.
     */
    void openPreview() {
        GameScreen s = this.screen;
        MapScreen list = s.screenRenderer.mainList;
        int player = s.playerId;
        MapScreen game = this.buildGame(list.mapId, (byte) 0, -1, (short) 0, null, 0L);
        s.playerId = player;
        if (game != null) {
            // the battle view shows a seat's own view: the preview, the first taken seat's (3's seats go on Back)
            game.frames = list.frames;
            int own = 0;
            while (game.frames[own].image == null) {
                ++own;
            }
            game.frames[own].image.id = player;
            game.multiplayer = true;
            s.screenId = 51;
            this.enterBattle(game);
        }
    }

    /**
     * Asks again for the player list a list state shows (another page of it).
     */
    void requestList(int state) {
        ServerProtocol server = this.screen.server;
        if (state == 22) {
            server.requestFriends();
        } else if (state == 24) {
            server.requestRanking();
        } else if (state == 73) {
            server.requestAltRanking();
        } else {
            server.requestFriendsFor((byte) state, state == 54, state == 54 ? 336 : 337);
        }
    }

    /**
     * The turn time limits the open games can be filtered by.
     */
    Vector filterItems() {
        GameScreen s = this.screen;
        Vector names = new Vector();
        String[] units = {s.textTable.lookup(259), s.textTable.lookup(260), s.textTable.lookup(262), s.textTable.lookup(263), s.textTable.lookup(256), s.textTable.lookup(257)};
        for (int i = 0; i < 5 && i < MapData.timeSpans.length; i++) {
            MapData.formatMinutes(GameScreen.logBuffer, MapData.timeSpans[i], units, false);
            names.addElement(GameScreen.logBuffer.toString());
        }
        // the sixth entry (5) sends no time filter (buildSearchRequest): "off", as the auto-refresh says it
        names.addElement(s.textTable.lookup(158));
        return names;
    }

    /**
     * Text pages and result screens: scroll with drag or keys, Back returns.
     */
    void updatePage(int state) {
        GameScreen s = this.screen;
        if (s.activeMenu != null) {
            s.activeMenu.processInput();
            return;
        }
        if (this.adjustPoints(DRAG_THRESHOLD)) {
            s.needsRepaint = true;
        }
        if (s.isDownHeld()) {
            s.scrollOffset += s.rowHeight();
            s.clampScroll();
            s.needsRepaint = true;
        } else if (s.isUpHeld()) {
            s.scrollOffset -= s.rowHeight();
            s.clampScroll();
            s.needsRepaint = true;
        }
        boolean back = this.backPressed();
        boolean confirm = !back && this.confirmPressed();
        if (!back && !confirm) {
            return;
        }
        switch (state) {
            case 40:
                s.changeState((byte) 41);
                return;
            case 65:
                // back on the topic just read
                s.pendingCursor = s.menuReturnIndex;
                s.changeState((byte) 58);
                return;
            case 68:
                s.changeState((byte) (confirm ? 71 : 16));
                return;
            case 78:
                s.changeState((byte) 4);
                return;
            case 77:
                if (confirm) {
                    s.server.sendHeartbeat();
                } else {
                    s.changeState((byte) 41);
                }
                return;
            case 64:
                if (back) {
                    s.changeState((byte) (s.battleView != null ? 1 : 4));
                }
                return;
            default:
                if (back) {
                    s.changeState(s.previousState > 0 && s.previousState != 3 ? s.previousState : (byte) 4);
                }
                return;
        }
    }

    /**
     * Main menu t115: logs in again with the stored name and key.
     */
    public void openMainScreen() {
        GameScreen s = this.screen;
        s.gameMode = 1;
        s.savedLoginName = s.loginName;
        s.savedLoginPassword = s.loginPassword;
        s.server.requestLogin(s.loginName, s.loginPassword);
    }

    /**
     * Continues: online the current game is asked for again; offline the stored game of slot 0
     * is played on.
     */
    public void initialize() {
        GameScreen s = this.screen;
        if (s.gameMode == 1 && s.battleView != null) {
            this.busy = true;
            s.server.requestJoinGame(s.battleView.id, false, true, this.rejoining, true);
            this.rejoining = false;
            return;
        }
        this.rejoining = false;
        if (!this.restoreGame((byte) 0)) {
            s.changeState((byte) 16);
        }
    }

    public boolean hasSavedGame(byte slot) {
        if (slot == 3) {
            return hasStore("game3") || hasStore("camp");
        }
        return hasStore("game" + slot);
    }

    public boolean isUnlocked(byte slot) {
        return this.hasSavedGame(slot);
    }

    public void setTransition(byte level, boolean fresh, boolean intro) {
        this.loadLevel(level, fresh, intro);
    }

    public boolean hasChunk(byte slot) {
        return this.hasSavedGame(slot);
    }

    /**
     * A new campaign: no saved mission, first mission, full lives.
     */
    public void resetSession() {
        GameScreen s = this.screen;
        deleteStore("game3");
        deleteStore("camp");
        MapData.currentIndex = 0;
        s.lives = s.maxLives;
        s.retryCount = 0;
    }

    /**
     * Starts campaign mission level (-1: the stored campaign, or its current mission). fresh
     * drops a stored game of the mission; intro shows the mission's briefing first.
     */
    public void loadLevel(byte level, boolean fresh, boolean intro) {
        GameScreen s = this.screen;
        s.gameMode = 0;
        s.menuKind = 0;
        if (level < 0) {
            // continuing: the stored campaign; otherwise the values in use (a retry counts on)
            this.loadCampaign();
            if (!fresh && this.restoreGame((byte) 3)) {
                return;
            }
            level = MapData.currentIndex;
        }
        if (fresh) {
            deleteStore("game3");
        }
        MapData.initItems();
        QuestState[] quests = MapData.itemList;
        if (quests == null || level >= quests.length || quests[level] == null) {
            s.changeState((byte) 16);
            return;
        }
        MapData.currentIndex = level;
        QuestState quest = quests[level];
        quest.stage = (byte) s.savedLevel;
        quest.failed = false;
        quest.loadStage(s.savedLevel);
        s.campaignActive = true;
        this.skipIntro = !intro;
        boolean[] humans = new boolean[] {true, false};
        this.startGame(quest.index, (byte) 3, level, (short) s.savedLevel, humans, System.currentTimeMillis());
        if (s.battleView != null && quest.items != null) {
            for (int i = 0; i < quest.items.length; i++) {
                Unit unit = quest.items[i];
                if (unit != null && s.battleView.logic.getUnitAt(unit.getPosition()) == null) {
                    s.battleView.logic.setUnitAt(unit, unit.getPosition());
                    s.battleView.unitList.addElement(unit);
                }
            }
        }
    }

    /**
     * Quick game: the next skirmish map; custom game: the map and sides of the setup screens.
     */
    void startCustomGame() {
        GameScreen s = this.screen;
        s.gameMode = 0;
        boolean[] humans = new boolean[] {true, !s.versusMode};
        if (this.gameMapId < 0) {
            this.gameMapId = MapData.lookupScore((byte) 0, s.skirmishLevel);
        }
        s.campaignActive = s.versusMode;
        MapScreen game = this.buildGame(this.gameMapId, (byte) 0, -1, (short) s.savedLevel, humans, System.currentTimeMillis());
        if (game == null) {
            return;
        }
        // the sides' races of the setup form (format is a seat's playing state, not its race)
        for (int side = 0; side < 2 && side < game.frames.length && this.items.size() >= 2; side++) {
            game.frames[side].kind = (byte) ((ChoiceItem) this.items.elementAt(side)).getSelectedValue();
        }
        this.enterBattle(game);
    }

    /**
     * Builds an offline battle on map mapId: one seat per side the map describes (humans[i] plays
     * on this device, the others are computer players), cities and units from the map objects.
     */
    void startGame(int mapId, byte kind, int level, short difficulty, boolean[] humans, long seed) {
        MapScreen game = this.buildGame(mapId, kind, level, difficulty, humans, seed);
        if (game != null) {
            this.enterBattle(game);
        }
    }

    MapScreen buildGame(int mapId, byte kind, int level, short difficulty, boolean[] humans, long seed) {
        GameScreen s = this.screen;
        if (s.battleView != null) {
            s.battleView.disposeResources();
            s.battleView = null;
        }
        this.gameMapId = mapId;
        this.gameKind = kind;
        this.gameLevel = level;
        this.gameHumans = humans;
        MapData.seed = seed;
        s.loadMap(mapId);
        Cell[][] grid = this.cells;
        if (grid == null) {
            s.changeState((byte) 16);
            return null;
        }
        int sides = 0;
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (this.cellLists[i] != null || this.cellVectors[i] != null) {
                sides = i + 1;
            }
        }
        if (sides < 2) {
            sides = 2;
        }
        String name = MapData.findMapName((byte) 1, mapId);
        MapScreen.app = s;
        MapScreen game = new MapScreen(0, name, difficulty, true, false, null, (short) 0, (byte) 0, 1, null, mapId, name, (short) 0, grid, this.skipIntro);
        this.skipIntro = false;
        game.online = kind == 3;
        game.cityIncome = CITY_INCOME;
        game.tier = (byte) difficulty;
        game.frames = new FrameData[sides];
        s.playerId = 1;
        for (int i = 0; i < sides; i++) {
            FrameData seat = new FrameData();
            UserAccount account = new UserAccount();
            account.id = i + 1;
            boolean human = humans != null && i < humans.length && humans[i];
            account.name = human ? s.textTable.lookup(246) + " " + (i + 1) : s.textTable.lookup(247);
            if (!human) {
                account.alliance = new MoveAdvisor(game);
            }
            seat.image = account;
            seat.width = (short) i;
            seat.depth = (byte) i;
            seat.format = 1;
            // the maps put category i % 3 + 1 units at seat i; a mission names its two sides
            seat.kind = (byte) (kind == 3 && i < 2 ? (i == 0 ? MapData.itemList[level].kindA : MapData.itemList[level].kindB) : i % 3 + 1);
            seat.offset = START_GOLD;
            game.frames[i] = seat;
        }
        for (int i = 0; i < sides; i++) {
            Vector owned = this.cellVectors[i];
            for (int k = 0; owned != null && k < owned.size(); k++) {
                GridPosition p = (GridPosition) owned.elementAt(k);
                if (p.x < grid.length && p.y < grid[p.x].length && grid[p.x][p.y] != null) {
                    grid[p.x][p.y].owner = (short) i;
                }
            }
        }
        s.battleView = game;
        UnitType[] types = MapData.unitTypes;
        for (int i = 0; i < sides; i++) {
            IntHashtable table = this.cellLists[i];
            for (int t = 0; table != null && types != null && t < types.length; t++) {
                Vector positions = (Vector) table.get(types[t].typeId);
                for (int k = 0; positions != null && k < positions.size(); k++) {
                    GridPosition p = (GridPosition) positions.elementAt(k);
                    Unit unit = new Unit(types[t].typeId, (short) i, new GridPosition(p.x, p.y, false));
                    game.logic.setUnitAt(unit, unit.getPosition());
                    game.unitList.addElement(unit);
                }
            }
        }
        // the cities and bases of the map, for income, capture and the end of a side
        game.logic.collectCities();
        return game;
    }

    void enterBattle(MapScreen game) {
        GameScreen s = this.screen;
        game.setState((byte) 0);
        game.onLoad();
        game.logic.refreshHighlights(true);
        s.resources.unloadResources();
        game.enterBattle();
        s.changeState((byte) 1);
        game.loading = false;
        game.logic.setReady(true);
        game.logic.finishLoad();
    }

    void loadCampaign() {
        DataInputStream in = input(readStore("camp"));
        if (in != null) {
            try {
                MapData.currentIndex = (byte) in.readInt();
                this.screen.lives = in.readInt();
                this.screen.retryCount = in.readInt();
                this.screen.savedLevel = in.readInt();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Stores the offline battle: its setup, whose turn it is, the seats, the owners of the cells
     * and every unit.
     */
    public void saveGame() {
        GameScreen s = this.screen;
        MapScreen game = s.battleView;
        if (game == null || this.gameMapId < 0 || s.gameMode != 0) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.gameMapId);
            out.writeByte(this.gameKind);
            out.writeInt(this.gameLevel);
            out.writeShort(game.difficulty);
            out.writeLong(MapData.seed);
            out.writeByte(this.gameHumans != null ? this.gameHumans.length : 0);
            for (int i = 0; this.gameHumans != null && i < this.gameHumans.length; i++) {
                out.writeBoolean(this.gameHumans[i]);
            }
            out.writeShort(game.activeSlot);
            out.writeInt(game.roundCount);
            out.writeByte(game.frames.length);
            for (int i = 0; i < game.frames.length; i++) {
                out.writeInt(game.frames[i].offset);
                out.writeByte(game.frames[i].format);
                out.writeByte(game.frames[i].kind);
            }
            Cell[][] grid = game.tiles;
            for (int x = 0; x < grid.length; x++) {
                for (int y = 0; y < grid[x].length; y++) {
                    out.writeShort(grid[x][y] != null ? grid[x][y].owner : -1);
                }
            }
            Vector units = game.unitList;
            out.writeInt(units.size());
            for (int i = 0; i < units.size(); i++) {
                Unit unit = (Unit) units.elementAt(i);
                out.writeShort(unit.type.typeId);
                out.writeShort(unit.level);
                writePosition(out, unit.getPosition());
                out.writeShort(unit.getHp());
                out.writeByte(unit.slowTurns);
                out.writeByte(unit.freezeTurns);
                out.writeByte(unit.stunTurns);
                out.writeByte(unit.silenceTurns);
                out.writeByte(unit.blindTurns);
                out.writeByte(unit.shield);
                out.writeByte(unit.moves);
                out.writeShort(unit.experience);
                out.writeBoolean(unit.highlighted);
            }
            writeStore(this.gameKind == 3 ? "game3" : "game0", bytes.toByteArray());
        } catch (IOException e) {
        }
        if (this.gameKind == 3) {
            this.saveProgress((byte) -1);
        }
    }

    /**
     * Rebuilds the stored battle of the slot from its map and puts the stored state back. False
     * without one.
     */
    boolean restoreGame(byte slot) {
        DataInputStream in = input(readStore("game" + slot));
        if (in == null) {
            return false;
        }
        GameScreen s = this.screen;
        MapScreen game;
        try {
            int mapId = in.readInt();
            byte kind = in.readByte();
            int level = in.readInt();
            short difficulty = in.readShort();
            long seed = in.readLong();
            boolean[] humans = new boolean[in.readByte()];
            for (int i = 0; i < humans.length; i++) {
                humans[i] = in.readBoolean();
            }
            s.gameMode = 0;
            if (kind == 3) {
                MapData.initItems();
                if (level >= 0 && level < MapData.itemList.length) {
                    MapData.currentIndex = (byte) level;
                    MapData.itemList[level].loadStage(difficulty);
                    s.campaignActive = true;
                }
            }
            game = this.buildGame(mapId, kind, level, difficulty, humans, seed);
            if (game == null) {
                return false;
            }
            game.activeSlot = in.readShort();
            game.roundCount = in.readInt();
            int seats = in.readByte();
            for (int i = 0; i < seats; i++) {
                int gold = in.readInt();
                byte format = in.readByte();
                byte race = in.readByte();
                if (i < game.frames.length) {
                    game.frames[i].offset = gold;
                    game.frames[i].format = format;
                    game.frames[i].kind = race;
                }
            }
            Cell[][] grid = game.tiles;
            for (int x = 0; x < grid.length; x++) {
                for (int y = 0; y < grid[x].length; y++) {
                    short owner = in.readShort();
                    if (grid[x][y] != null) {
                        grid[x][y].owner = owner;
                        grid[x][y].unitA = null;
                        grid[x][y].unitB = null;
                    }
                }
            }
            game.unitList.removeAllElements();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                short type = in.readShort();
                short side = in.readShort();
                GridPosition position = readPosition(in);
                Unit unit = new Unit(type, side, position);
                unit.setHp(in.readShort());
                unit.slowTurns = in.readByte();
                unit.freezeTurns = in.readByte();
                unit.stunTurns = in.readByte();
                unit.silenceTurns = in.readByte();
                unit.blindTurns = in.readByte();
                unit.shield = in.readByte();
                unit.moves = in.readByte();
                unit.setExperience(in.readShort());
                unit.highlighted = in.readBoolean();
                game.logic.setUnitAt(unit, position);
                game.unitList.addElement(unit);
            }
            MapData.seed = seed;
        } catch (IOException e) {
            return false;
        }
        this.enterBattle(game);
        return true;
    }

    /**
     * A finished game: campaign progress (3) or the skirmish progress (0) is stored and the
     * battle can no longer be continued. -1 only stores the campaign state.
     */
    public void saveProgress(byte slot) {
        GameScreen s = this.screen;
        if (slot != 0) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(MapData.currentIndex);
                out.writeInt(s.lives);
                out.writeInt(s.retryCount);
                out.writeInt(s.savedLevel);
                writeStore("camp", bytes.toByteArray());
            } catch (IOException e) {
            }
        }
        if (slot >= 0) {
            deleteStore("game" + slot);
            this.saveSettings();
        }
    }

    /**
     * The result of the game that ends, for the end screens and the online statistics.
     */
    public void setResult(byte result) {
        this.screen.resultCode = result;
    }

    /**
     * The game has ended for the player (TurnController: the replay of the load that brought it, or
     * Back once it is over): the battle records the result and shows the end message.
     */
    public void finish() {
        this.screen.battleView.showVictory2();
    }

    /**
     * Leaves the battle: TurnController.endTurn stores what is left and shows the menu
     * (offline) or the lobby (online).
     */
    void leave() {
        MapScreen game = this.screen.battleView;
        if (game != null) {
            game.logic.endTurn(false, false);
        } else {
            this.screen.changeState((byte) (this.screen.gameMode == 1 ? 4 : 41));
        }
    }

    /**
     * The online game has to be loaded again (its start or a restore): ask for it.
     */
    public void restartLevel() {
        GameScreen s = this.screen;
        if (s.battleView != null) {
            this.busy = true;
            s.server.requestJoinGame(s.battleView.id, false, true, false, true);
        }
    }

    /**
     * After a move offline (the computer's moves too: TurnController.updateFrame runs its
     * MoveAdvisor every frame): the game is stored if auto save is on.
     */
    public void runAiTurn() {
        MapScreen game = this.screen.battleView;
        if (game == null) {
            return;
        }
        if (this.screen.autoSave) {
            this.saveGame();
        }
    }

    /**
     * Keeps the turn's orders until the end of the turn sends them (MapScreen.leaveTurn).
     */
    public void submitCommands(Vector commands) {
        GameScreen s = this.screen;
        if (s.battleView != null) {
            this.saveOrders(s.battleView.id, commands, MapData.seed);
        }
    }

    public void stopMusic() {
        this.screen.resources.clearSelection();
    }

    public void stopSounds() {
        this.screen.resources.resetSelection();
    }

    /**
     * The chat view changed: its messages are stored with the game and shown from the end.
     */
    public void syncChat(MapScreen game) {
        GameScreen s = this.screen;
        this.saveMessages(game.id, s.reportsHistory, (byte) 4);
        this.saveMessages(game.id, s.reportsQueue, (byte) 5);
        s.scrollToEnd = true;
        s.screenRenderer.rebuildChat = true;
        game.dirty = true;
    }

    /**
     * Watching a game (no move of ours): left opens the game menu.
     */
    public void confirmGiveUp() {
        MapScreen game = this.screen.battleView;
        if (game != null) {
            game.setState((byte) 2);
        }
    }

    /**
     * Back while watching leaves the game; the map preview goes back to the seats of 51.
     */
    public void cancelGiveUp() {
        GameScreen s = this.screen;
        if (s.screenId == 51) {
            s.screenId = 0;
            s.screenRenderer.mainList.frames = this.listSeats;
            s.changeState((byte) 51);
            return;
        }
        this.leave();
    }

    public static boolean checkHash9() { return GameCanvas.checkHash9(); }
    public static boolean checkHash17() { return GameCanvas.checkHash17(); }
}
