/*
 * Client side of a command protocol with a game server. Requests are written as tag-coded XML text
 * into the shared static buffer out, converted to single bytes and posted over HTTP, and each byte
 * reply is read back through one reused WbxmlParser into the app's screens, battle state and
 * static tables. A request method builds a body, calls sendCommand, usually switches the app to
 * wait state 3 and records nextState. update() advances a network state machine (0 idle, 1
 * waiting, 2 failed) through retries, a two-minute timeout and a one-slot queue, by
 * GameScreen.frameDelta. When a reply is ready, processResponse uses parseError to choose between
 * dispatchResponse, which routes by the command still held in currentCmd, and handleError. Element
 * and attribute names are numeric codes that tagName and tagCode turn into one letter plus an
 * optional digit.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

public class ServerProtocol
{

    /**
     * Code 3, written as tag "d". Requests put their command byte in it through writeHeader, and
     * most parsers read record ids from an attribute or element with this code.
     */
    public static short idAttr;
    /**
     * Code 4, tag "e". It carries the text a login reply returns (app.lastText), and writeHeader
     * sends that text back in every later non-polling request, or 0 when there is none.
     */
    public static short urlAttr;
    private GameScreen app;
    /**
     * One parser shared by every parse method. Each setInput call restarts it; the sub-parsers
     * (parsePlayers, parseUnits, parseCommands, parseUnitTypes and others) go on from wherever
     * their caller left it. releaseParser nulls it and ensureParser recreates it.
     */
    private WbxmlParser parser;
    /**
     * Shared request buffer. Every build method clears it with setLength(0) and writes a whole
     * request, and sendCommand encodes whatever it holds, so each build must be followed by its
     * sendCommand before another build runs. It is static, so all instances share it and each
     * constructor call replaces it.
     */
    static StringBuffer out;
    /**
     * State number each request method records for the wait screen to move to afterwards; read
     * through getNextState and changed directly or through setNextState.
     */
    private int nextState;
    private long elapsedTime;
    /**
     * Raised by a handler that posts a new request while update() is still handling the previous
     * reply. update() then skips resetRequest(true), which would clear lastRequest and set
     * netState back to 0 under the request just posted. update() lowers it again after each reply.
     */
    public boolean resending;
    /**
     * kicked and banned are raised by parseErrorMessage for error ids 55 and 71. showError and
     * showTurnError check them so that no generic alert is laid over the screen those ids switch
     * to.
     */
    boolean kicked;
    boolean banned;
    public boolean profileSent;
    /**
     * Set when the player quits a battle during its briefing (phase 0).
     */
    public boolean skipBriefing;
    /**
     * Slot compared against the battle's activeSlot. pollIfIdle copies activeSlot into it,
     * parseStatus overwrites it with the server's slot when the two differ, and handlePoll looks
     * up whose frame that slot holds.
     */
    public short selectedIndex;
    /**
     * Last response code, taken from attribute 214 of a step reply or element 214 of a status
     * reply; applyResponseCode copies only the values 2 and 4 into the player's frame.
     */
    public byte responseCode;
    /**
     * Letters per digit step of a tag name: 52, that is 26 lower-case plus 26 upper-case, so every
     * further 52 in a code adds one to the digit suffix.
     */
    static short alphabetSize;
    /**
     * State handleFriends switches to when the list arrives; requestFriends stores 22 and
     * requestFriendsFor stores the caller's value.
     */
    byte pendingCmd;
    /**
     * Records whether the last ranking request was the alternate one, so handleRanking chooses
     * state 73 rather than 24.
     */
    boolean useAltTag;
    /**
     * Set by requestJoinGame only when it shows the wait screen; handleJoinGame then disposes the
     * open battle's resources before parsing the new state.
     */
    private boolean joining;
    /**
     * Set by requestLoadGame for a replacing load, which makes handleLoadGame begin a phase
     * instead of ending one; requestLoadTurn clears it.
     */
    private boolean replacing;
    /**
     * Account id passed to requestKick; with no battle open, handleKick empties the lobby slot
     * that holds this id.
     */
    int selectedId;
    /**
     * sessionKey through race keep the inputs of requestChallenge until the server's key pair
     * arrives, because handleChallenge needs all of them to build the create-account request.
     * sessionKey is the nonce sent with the challenge and is hashed again in the second step.
     */
    private String sessionKey;
    private boolean newAccount;
    private String name;
    private String password;
    private String motto;
    private String title;
    private byte accountType;
    private byte race;
    /**
     * Raised by parseLogin when the server reports a value above MapData.serverConfigVersion;
     * handleLogin then sends the user to state 49, and handleInitSession clears it after static
     * data is read.
     */
    boolean needsUpdate;
    /**
     * Chooses how handleAddFriend returns: true refreshes the contact list, false raises
     * gameState.showScore instead.
     */
    private boolean forceReturn;
    /**
     * Command of the request in flight. processResponse routes the reply or the error by it, and
     * showNetworkError stays silent when it is the poll (22).
     */
    public byte currentCmd;
    /**
     * queuedCmd and queuedRequest form a one-slot queue: a request made while another is in flight
     * replaces any request already queued, and update() posts it once the network is idle.
     */
    public byte queuedCmd;
    /**
     * Body most recently posted; resetRequest(false) keeps it for a retry and resetRequest(true)
     * clears it.
     */
    public byte[] lastRequest;
    /**
     * Copy of the request that ran out of retries, posted again by retryLastRequest.
     */
    private byte[] savedRequest;
    /**
     * Body of a successful reply (status 200, non-empty), stored by storeResponse and consumed by
     * update(); the error paths read it again through parseErrorMessage.
     */
    public byte[] response;
    private byte[] pendingResponse;
    private int retryCount;
    public byte[] queuedRequest;
    /**
     * 0 idle, so new requests post at once; 1 waiting for a reply; 2 failed. Only postRequest,
     * markSuccess, markFailure and resetRequest change it.
     */
    public byte netState;
    private int statusCode;
    /**
     * Failed tries of the current request; update() retries while the count stays below 5, and a
     * timeout forces it to 5 so no retry follows.
     */
    public byte attempts;
    /**
     * Milliseconds spent waiting in state 1, summed from GameScreen.frameDelta; at 120000 the
     * request is failed.
     */
    public int waitedMs;
    /**
     * Status MessageSender gave when prepareSms opened the connection: 1 lets updateSms send once,
     * and a negative value makes it report failure once.
     */
    private int smsStatus;
    private int smsResultCode;
    private boolean smsSent;
    private String smsText;
    private String smsAddress;
    private MessageSender smsConnection;
    private String smsPhone;

    /**
     * Starts idle with no flags raised. Because out is static, creating an instance also discards
     * whatever another instance had written into the buffer.
     */
    public ServerProtocol(GameScreen app)
    {
        resending = false;
        kicked = false;
        banned = false;
        netState = 0;
        this.app = app;
        out = new StringBuffer();
        parser = new WbxmlParser();
    }

    /**
     * Returns true when the reply must go to the error path. The result stays true unless the root
     * (0) holds a header (1) whose id element parses to something other than -1, and it becomes
     * true again if a 195 element turns up before the scan ends. A missing root or header
     * therefore counts as an error.
     */
    public boolean parseError(byte data[])
    {
        boolean found = true;
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return found;
        }
        parser.nextSkippingWhitespace();
        pos = parser.findStartTag((short) 1);
        boolean done = false;
        boolean found2 = false;
        if(pos != -1)
        {
            parser.nextSkippingWhitespace();
            pos = parser.findStartTag(idAttr);
            if(pos != -1)
            {
                String text = parser.nextText();
                int id = GameCanvas2.parseInt(text, 0);
                if(id != -1)
                {
                    found = false;
                }
            }
            // Keeps reading until the root's end tag has been passed, and after that until a 195
            // element or token 1 has also been seen; a 195 element met before the end tag already
            // satisfies the second part.
            for(; !done || !found2 && !found;)
            {
                int currentToken = parser.nextSkippingWhitespace();
                if(parser.isStartTagNamed(currentToken, (short) 195))
                {
                    found = true;
                } else if(parser.isEndTagNamed(currentToken, (short) 0))
                {
                    done = true;
                } else if(currentToken == 1)
                {
                    found2 = true;
                }
            }

        }
        return found;
    }

    /**
     * Returns the text for the error ids of the reply's 195 elements, the last one winning. Text
     * 749 is the fallback when data is null, the root, header or header id is missing, or no 195
     * element appears; ids outside 0..75 give text 0. Ids 55 and 71 also tear down the open battle
     * and move the app to states 2 and 4.
     */
    public String parseErrorMessage(byte data[])
    {
        String message = null;
        boolean found = true;
        if(data != null)
        {
            parser.setInput(data);
            parser.nextSkippingWhitespace();
            int pos = parser.findStartTag((short) 0);
            if(pos != -1)
            {
                parser.nextSkippingWhitespace();
                pos = parser.findStartTag((short) 1);
                if(pos != -1)
                {
                    parser.nextSkippingWhitespace();
                    pos = parser.findStartTag(idAttr);
                    if(pos != -1)
                    {
                        String text = parser.nextText();
                        int id = GameCanvas2.parseInt(text, 0);
                        if(id != -1)
                        {
                            found = false;
                        }
                    }
                    if(!found)
                    {
                        boolean done = false;
                        // Reads until both the root's end tag and token 1 have been seen, so every
                        // 195 element of the reply is visited.
                        for(boolean found2 = false; !done || !found2;)
                        {
                            int currentToken = parser.nextSkippingWhitespace();
                            if(parser.isStartTagNamed(currentToken, (short) 195))
                            {
                                String errorCode = parser.getAttributeValue(idAttr);
                                // Attribute 15 takes the place of the '#' in the table text, e.g.
                                // a text "Wait # turns" with 15="3" becomes "Wait 3 turns".
                                String paramString = parser.getAttributeValue((short) 15);
                                int numericId = GameCanvas2.parseInt(errorCode, 0);
                                if(numericId >= 0 && numericId <= 75)
                                {
                                    message = app.textTable.getString(numericId);
                                    if(paramString != null)
                                    {
                                        message = StringUtils.replace(message, "#", paramString);
                                    }
                                    // Id 55: any open battle is stopped, dropped and its resources
                                    // reset before the change to state 2, and mode 2 becomes the
                                    // state to return to. kicked then keeps showError and
                                    // showTurnError from adding their own alert.
                                    if(numericId == 55)
                                    {
                                        kicked = true;
                                        app.mode = 2;
                                        if(app.battleView != null)
                                        {
                                            app.battleView.logic.setRunning(false);
                                            app.battleView = null;
                                            app.resources.reset();
                                        }
                                        app.changeState((byte) 2);
                                        app.needsRepaint = true;
                                    }
                                    // Id 71 does the same with mode and state 4, and also deletes
                                    // the battle's saved record from gameState before the battle
                                    // is dropped.
                                    if(numericId == 71)
                                    {
                                        banned = true;
                                        app.mode = 4;
                                        if(app.battleView != null)
                                        {
                                            app.battleView.logic.setRunning(false);
                                            app.gameState.removeRecord(app.battleView.id);
                                            app.battleView = null;
                                            app.resources.reset();
                                        }
                                        app.changeState((byte) 4);
                                        app.needsRepaint = true;
                                    }
                                } else
                                {
                                    message = app.textTable.getString(0);
                                }
                            } else if(parser.isEndTagNamed(currentToken, (short) 0))
                            {
                                done = true;
                            } else if(currentToken == 1)
                            {
                                found2 = true;
                            }
                        }

                    }
                }
            }
        }
        if(message == null)
        {
            message = app.textTable.getString(749);
        }
        return message;
    }

    /**
     * Returns the texts of elements 216 and 217 as a two-element array in that order, or null when
     * the root is missing or either text is absent or blank after trimming. handleChallenge mixes
     * both into the account hash.
     */
    public String[] parseKeyPair(byte data[])
    {
        boolean done = false;
        String keyPair[] = new String[2];
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return null;
        }
        for(boolean found2 = false; !done && !found2;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 216))
            {
                parser.nextContent();
                String text = parser.getText();
                keyPair[0] = text;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 217))
            {
                parser.nextContent();
                String text = parser.getText();
                keyPair[1] = text;
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found2 = true;
            }
        }

        if(keyPair[0] == null || keyPair[0].trim().equals("") || keyPair[1] == null || keyPair[1].trim().equals(""))
        {
            return null;
        } else
        {
            return keyPair;
        }
    }

    /**
     * Returns the name (82) and password (134) attributes of the last 205 element, or null when
     * none appears. These are the same attribute codes buildLogin sends, and handleCreateAccount
     * stores them as the login credentials.
     */
    public UserAccount parseAccount(byte data[])
    {
        boolean done = false;
        UserAccount record = null;
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return null;
        }
        for(boolean found = false; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 205))
            {
                String uname = parser.getAttributeValue((short) 82);
                String upass = parser.getAttributeValue((short) 134);
                record = new UserAccount();
                record.name = uname;
                record.password = upass;
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return record;
    }

    /**
     * Reads only the player list (59) of a start-game reply into app.battleView, which must not be
     * null because its tutorialActive is read. Attribute 124 of that element is the online bit
     * mask handed to applyPlayers. Returns true once the root's end tag is reached; an unreadable
     * player list stops the scan and gives false.
     */
    public boolean parseLoadPage(byte data[])
    {
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return false;
        }
        boolean found = false;
        boolean done = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 59))
            {
                String onlineStr = parser.getAttributeValue((short) 124);
                int flags = GameCanvas2.parseInt(onlineStr, 0);
                found = !parsePlayers(app.battleView.tutorialActive);
                if(!found)
                {
                    applyPlayers(app.battleView, flags);
                }
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return done;
    }

    /**
     * Rebuilds app.mapList from a game-list reply. Each 175 element starts a MapScreen; its 61
     * children become frames and its 47 children become bytes of data. An element's attributes can
     * only be read while the parser is on it, so params (124) and rules (11) wait in locals and
     * are applied when the next 175 element starts or, for the last entry, after the root's end
     * tag.
     */
    public boolean parseCourseList(byte data[])
    {
        MapScreen current = null;
        FrameData entryFrames[] = null;
        app.mapList.removeAllElements();
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return false;
        }
        boolean found = false;
        boolean done = false;
        Vector values = new Vector();
        short indices = 0;
        String params = null;
        String rules = null;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            // A new entry completes the previous one first: its collected 47 ids become data, then
            // applyFlags and grantFlags run with the attributes saved from its own start tag.
            if(parser.isStartTagNamed(currentToken, (short) 175))
            {
                if(current != null)
                {
                    byte types[] = new byte[values.size()];
                    for(int i = 0; i < types.length; i++)
                    {
                        types[i] = Byte.parseByte((String) values.elementAt(i));
                    }

                    current.data = types;
                    values.removeAllElements();
                    current.applyFlags(GameCanvas2.parseInt(params, 0));
                    MapScreen.app = app;
                    // Raising caching for each entry makes the end of this method hand
                    // gameState.cachedData to sendSession(7) once for the whole list.
                    app.gameState.caching = true;
                    current.grantFlags(GameCanvas2.parseInt(rules, 0));
                }
                current = new MapScreen();
                String id = parser.getAttributeValue(idAttr);
                String description = parser.getAttributeValue((short) 50);
                String deploy = parser.getAttributeValue((short) 63);
                String type = parser.getAttributeValue((short) 49);
                String mplayers = parser.getAttributeValue((short) 57);
                String turns = parser.getAttributeValue((short) 73);
                String kinds = parser.getAttributeValue((short) 161);
                String sideCodeStr = parser.getAttributeValue((short) 129);
                String host = parser.getAttributeValue((short) 56);
                String timer = parser.getAttributeValue((short) 206);
                String flag = parser.getAttributeValue((short) 211);
                params = parser.getAttributeValue((short) 124);
                rules = parser.getAttributeValue((short) 11);
                current.id = GameCanvas2.parseInt(id, 0);
                current.description = description;
                current.roundCount = GameCanvas2.parseInt(deploy, 0);
                current.sideType = (byte) GameCanvas2.parseInt(type, 0);
                current.activeSlot = (short) GameCanvas2.parseInt(mplayers, 0);
                current.maxTurns = (short) GameCanvas2.parseInt(turns, 0);
                current.setHost(GameCanvas2.parseInt(host, 0) != 0);
                current.hasTimer = GameCanvas2.parseInt(timer, 0) != 0;
                // tutorialActive is true whenever attribute 211 is present, whatever its value;
                // parseFrame then takes frame depths from MapData.sizeCodes.
                current.tutorialActive = flag != null;
                current.tag = parser.getAttributeValue((short) 2);
                // Only side type 1 gets a timer: attribute 58 is multiplied by 1000, so 45 becomes
                // 45000 ms.
                if(current.sideType == 1)
                {
                    current.timerMs = GameCanvas2.parseInt(parser.getAttributeValue((short) 58), 0) * 1000;
                }
                short mapCode = (short) GameCanvas2.parseInt(sideCodeStr, 0);
                int mapId = MapData.mapIdFor(mapCode);
                String sideName = MapData.sideNameFor(mapCode);
                byte sideIndex = MapData.sideIndexFor(mapCode);
                current.mapId = mapId;
                current.sideName = sideName;
                current.iconIndex = sideIndex;
                entryFrames = null;
                // Entries whose map code MapData cannot resolve are still built and collect their
                // 47 children, but they get no frame array and are not added to mapList, so they
                // are dropped when the next entry starts.
                if(mapId != -1)
                {
                    // The frame array is sized by attribute 161; 61 children beyond that count are
                    // parsed and then discarded.
                    entryFrames = new FrameData[GameCanvas2.parseInt(kinds, 0)];
                    current.frames = entryFrames;
                    app.mapList.addElement(current);
                }
                indices = 0;
                continue;
            }
            // Frames are numbered from 0 within the current entry, because indices goes back to 0
            // on each 175 element; this number is the slot passed to parseFrame.
            if(parser.isStartTagNamed(currentToken, (short) 61))
            {
                FrameData frame = parseFrame(indices, current.tutorialActive);
                if(entryFrames != null && indices < entryFrames.length)
                {
                    entryFrames[indices] = frame;
                }
                indices += 1;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 47))
            {
                String data2 = parser.getAttributeValue(idAttr);
                values.addElement(data2);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        // The last entry is completed only when the root's end tag was reached; after token 1 it
        // keeps what it had, without data or flags applied.
        if(done && current != null)
        {
            byte types[] = new byte[values.size()];
            for(int i = 0; i < types.length; i++)
            {
                String val = (String) values.elementAt(i);
                int typeValue = GameCanvas2.parseInt(val, 0);
                types[i] = (byte) typeValue;
            }

            current.data = types;
            current.applyFlags(GameCanvas2.parseInt(params, 0));
            MapScreen.app = app;
            app.gameState.caching = true;
            current.grantFlags(GameCanvas2.parseInt(rules, 0));
        }
        // Flushes the cache filled while parsing through sendSession(7, cachedData) and clears the
        // three cache fields so the next reply starts empty.
        if(app.gameState.caching)
        {
            ((GameCanvas2) (app)).sendSession(7, app.gameState.cachedData);
            app.gameState.caching = false;
            app.gameState.cachedData = null;
            app.gameState.loadBuffer = null;
        }
        return done;
    }

    /**
     * Builds one slot of a listed game from the current 61 element. A nonzero id means an occupied
     * slot: a UserAccount with name, score and banned flag, kind from 179, format from 49 and
     * colorMode 1. Id 0 means an open slot with format 4, colorMode from 131 and a null image.
     * depth is MapData.sizeCodes[index] when tagged and the index itself otherwise, so a tagged
     * index must be a valid sizeCodes position.
     */
    private FrameData parseFrame(int index, boolean tagged)
    {
        FrameData frame = new FrameData();
        UserAccount account = null;
        String idStr = parser.getAttributeValue(idAttr);
        String name = parser.getAttributeValue((short) 20);
        String score = parser.getAttributeValue((short) 55);
        String races = parser.getAttributeValue((short) 49);
        String levels = parser.getAttributeValue((short) 179);
        String banned = parser.getAttributeValue((short) 204);
        int id = GameCanvas2.parseInt(idStr, 0);
        if(id != 0)
        {
            account = new UserAccount();
            account.id = id;
            account.name = name;
            account.score = GameCanvas2.parseInt(score, 0);
            account.banned = GameCanvas2.parseInt(banned, 0) != 0;
            frame.kind = (byte) GameCanvas2.parseInt(levels, 0);
            frame.format = (byte) GameCanvas2.parseInt(races, 0);
            frame.colorMode = 1;
        } else
        {
            String orientation = parser.getAttributeValue((short) 131);
            frame.colorMode = (byte) GameCanvas2.parseInt(orientation, 0);
            frame.format = 4;
        }
        if(tagged)
        {
            frame.depth = MapData.sizeCodes[index];
        } else
        {
            frame.depth = (byte) index;
        }
        frame.image = account;
        return frame;
    }

    /**
     * Counterpart of parseCourseList for the search reply. It fills app.mapList with open games,
     * reads element 135 into layout.pendingCount and 74 into app.pageCount, and completes entries
     * with applyFlags only, without grantFlags or a cache flush. Entry fields are filled only when
     * the map code resolves; other entries are parsed and dropped.
     */
    public void parseOpenGames(byte data[])
    {
        MapScreen current = null;
        FrameData entryFrames[] = null;
        app.mapList.removeAllElements();
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return;
        }
        boolean found = false;
        boolean done = false;
        Vector values = new Vector();
        short indices = 0;
        String rules = null;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 135))
            {
                parser.nextContent();
                String acct = parser.getText();
                app.layout.pendingCount = GameCanvas2.parseInt(acct, 0);
            } else if(parser.isStartTagNamed(currentToken, (short) 175))
            {
                if(current != null)
                {
                    byte types[] = new byte[values.size()];
                    for(int i = 0; i < types.length; i++)
                    {
                        types[i] = Byte.parseByte((String) values.elementAt(i));
                    }

                    current.data = types;
                    values.removeAllElements();
                    current.applyFlags(GameCanvas2.parseInt(rules, 0));
                }
                current = new MapScreen();
                String id = parser.getAttributeValue(idAttr);
                String string2 = parser.getAttributeValue((short) 50);
                String string3 = parser.getAttributeValue((short) 185);
                String string4 = parser.getAttributeValue((short) 56);
                String string5 = parser.getAttributeValue((short) 161);
                String string6 = parser.getAttributeValue((short) 129);
                String string7 = parser.getAttributeValue((short) 206);
                String string8 = parser.getAttributeValue((short) 211);
                String string9 = parser.getAttributeValue((short) 140);
                rules = parser.getAttributeValue((short) 124);
                String string10 = parser.getAttributeValue((short) 2);
                short mapCode = (short) GameCanvas2.parseInt(string6, 0);
                int mapId = MapData.mapIdFor(mapCode);
                String sideName = MapData.sideNameFor(mapCode);
                byte sideIndex = MapData.sideIndexFor(mapCode);
                entryFrames = null;
                if(mapId != -1)
                {
                    current.id = GameCanvas2.parseInt(id, 0);
                    current.mapId = mapId;
                    current.sideName = sideName;
                    current.iconIndex = sideIndex;
                    current.description = string2;
                    current.maxTurns = (short) GameCanvas2.parseInt(string3, 0);
                    current.setHost(GameCanvas2.parseInt(string4, 0) != 0);
                    current.hasTimer = GameCanvas2.parseInt(string7, 0) != 0;
                    current.tutorialActive = string8 != null;
                    // Attribute 140 is the value buildNewGame sends as its level under the same
                    // code.
                    current.options = GameCanvas2.parseInt(string9, 0);
                    current.tag = string10;
                    entryFrames = new FrameData[GameCanvas2.parseInt(string5, 0)];
                    current.frames = entryFrames;
                    app.mapList.addElement(current);
                }
                indices = 0;
            } else if(parser.isStartTagNamed(currentToken, (short) 61))
            {
                FrameData frame = parseFrame(indices, current.tutorialActive);
                if(entryFrames != null && indices < entryFrames.length)
                {
                    entryFrames[indices] = frame;
                }
                indices += 1;
            } else if(parser.isStartTagNamed(currentToken, (short) 47))
            {
                String data2 = parser.getAttributeValue(idAttr);
                values.addElement(data2);
            } else if(parser.isStartTagNamed(currentToken, (short) 74))
            {
                parser.nextContent();
                String pages = parser.getText();
                app.pageCount = GameCanvas2.parseInt(pages, 0);
            } else if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
            } else if(currentToken == 1)
            {
                found = true;
            }
        }

        if(done && current != null)
        {
            byte types[] = new byte[values.size()];
            for(int i = 0; i < types.length; i++)
            {
                String val = (String) values.elementAt(i);
                int typeValue = GameCanvas2.parseInt(val, 0);
                types[i] = (byte) typeValue;
            }

            current.data = types;
            values.removeAllElements();
            current.applyFlags(GameCanvas2.parseInt(rules, 0));
        }
    }

    /**
     * Fills app.itemList from a friends or ranking reply and returns that same Vector, so the
     * caller's reference is cleared and refilled by the next call. It starts at the first token
     * without looking for the root and stops at the end tag of element 6. A 17 element adds stone,
     * population and iron to the account from the latest 61 element, so it must follow one.
     */
    public Vector parseUserList(byte data[])
    {
        app.itemList.removeAllElements();
        boolean found = false;
        boolean done = false;
        UserAccount account = null;
        parser.setInput(data);
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 61))
            {
                account = new UserAccount();
                String idStr = parser.getAttributeValue(idAttr);
                String nameStr = parser.getAttributeValue((short) 20);
                String scoreStr = parser.getAttributeValue((short) 55);
                // Attribute codes mean different things per element: 86, 94 and 138 are gold, wood
                // and food on a 61 element but stone, population and iron on a 17 element.
                String goldStr = parser.getAttributeValue((short) 86);
                String foodStr = parser.getAttributeValue((short) 138);
                String woodStr = parser.getAttributeValue((short) 94);
                String mapStr = parser.getAttributeValue((short) 89);
                String onlineStr = parser.getAttributeValue((short) 124);
                String banStr = parser.getAttributeValue((short) 204);
                int id = GameCanvas2.parseInt(idStr, 0);
                int score = GameCanvas2.parseInt(scoreStr, 0);
                int gold = GameCanvas2.parseInt(goldStr, 0);
                int food = GameCanvas2.parseInt(foodStr, 0);
                int wood = GameCanvas2.parseInt(woodStr, 0);
                int map = GameCanvas2.parseInt(mapStr, 0);
                account.id = id;
                account.name = nameStr;
                account.score = score;
                account.gold = gold;
                account.food = food;
                account.wood = wood;
                account.rankPoints = map;
                account.online = GameCanvas2.parseInt(onlineStr, 0) != 0;
                account.banned = GameCanvas2.parseInt(banStr, 0) != 0;
                app.itemList.addElement(account);
            } else if(parser.isStartTagNamed(currentToken, (short) 17))
            {
                String goldStr = parser.getAttributeValue((short) 86);
                String cashStr = parser.getAttributeValue((short) 94);
                String tournUnused = parser.getAttributeValue((short) 138);
                int g = GameCanvas2.parseInt(goldStr, 0);
                int c = GameCanvas2.parseInt(cashStr, 0);
                int t = GameCanvas2.parseInt(tournUnused, 0);
                account.stone = g;
                account.population = c;
                account.iron = t;
            } else if(parser.isStartTagNamed(currentToken, (short) 178))
            {
                parser.nextContent();
                String credits = parser.getText();
                // Element 178 is a single number for layout.cashAmount, and 74 is the page count
                // used for paging the list.
                app.layout.cashAmount = GameCanvas2.parseInt(credits, 0);
            } else if(parser.isStartTagNamed(currentToken, (short) 74))
            {
                parser.nextContent();
                String pages = parser.getText();
                app.pageCount = GameCanvas2.parseInt(pages, 0);
            } else if(parser.isEndTagNamed(currentToken, (short) 6))
            {
                done = true;
            } else if(currentToken == 1)
            {
                found = true;
            }
        }

        return app.itemList;
    }

    /**
     * Reads the own-account form from an account reply. It always returns an account, an empty one
     * when the root is missing. The text elements use the same codes (190, 93, 223, 154, 180, 65)
     * that buildUpdateAccount writes, so the values handleAccount puts on the form are sent back
     * unchanged when it is saved. Flags 223 and 180 are true only for the exact value 1.
     */
    public UserAccount parseProfile(byte data[])
    {
        UserAccount account = new UserAccount();
        boolean done = false;
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return account;
        }
        for(boolean found2 = false; !done && !found2;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 20))
            {
                parser.nextContent();
                account.name = parser.getText();
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 66))
            {
                parser.nextContent();
                account.motto = parser.getText();
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 190))
            {
                parser.nextContent();
                account.title = parser.getText();
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 93))
            {
                parser.nextContent();
                String raceStr = parser.getText();
                account.accountStatus = (byte) GameCanvas2.parseInt(raceStr, 0);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 223))
            {
                parser.nextContent();
                String activeStr = parser.getText();
                account.active = GameCanvas2.parseInt(activeStr, 0) == 1;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 154))
            {
                parser.nextContent();
                String accountTypeStr = parser.getText();
                account.race = (byte) GameCanvas2.parseInt(accountTypeStr, 0);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 180))
            {
                parser.nextContent();
                String vipStr = parser.getText();
                account.vip = GameCanvas2.parseInt(vipStr, 0) == 1;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 65))
            {
                parser.nextContent();
                String levelStr = parser.getText();
                account.level = (short) GameCanvas2.parseInt(levelStr, 0);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found2 = true;
            }
        }

        return account;
    }

    /**
     * Fills the heartbeat statics of GameCanvas. The interval (72) is given in seconds, so 30 sets
     * clockTicks to 30000.
     */
    private boolean parseHeartbeat(byte data[])
    {
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return false;
        }
        boolean found = false;
        boolean done = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 72))
            {
                parser.nextContent();
                String intervalStr = parser.getText();
                int secs = GameCanvas2.parseInt(intervalStr, 0);
                GameCanvas.clockTicks = secs * 1000;
                continue;
            }
            // Element 61 fills the saved step state: 5 into lastTimeMs, 82 into playerName, 135
            // into savedStep and 59 into savedIndex; handleHeartbeat then writes savedIndex and
            // savedStep into GameScreen.messages.
            if(parser.isStartTagNamed(currentToken, (short) 61))
            {
                String lastStr = parser.getAttributeValue((short) 5);
                String nameStr = parser.getAttributeValue((short) 82);
                String savedStr = parser.getAttributeValue((short) 135);
                String indexStr = parser.getAttributeValue((short) 59);
                int last = GameCanvas2.parseInt(lastStr, 0);
                int idx = GameCanvas2.parseInt(savedStr, 0);
                int index = GameCanvas2.parseInt(indexStr, 0);
                GameCanvas.lastTimeMs = last;
                GameCanvas.playerName = nameStr;
                GameCanvas.savedStep = (short) idx;
                GameCanvas.savedIndex = index;
                continue;
            }
            // Element 175 replaces playerName and sets at most one position, with 120 taking
            // precedence over 85 when both are present. Nothing here puts either position back to
            // -1, so handleHeartbeat also sees values left from earlier replies.
            if(parser.isStartTagNamed(currentToken, (short) 175))
            {
                String overrideStr = parser.getAttributeValue((short) 120);
                String defaultStr = parser.getAttributeValue((short) 85);
                GameCanvas.playerName = parser.getAttributeValue((short) 82);
                if(overrideStr != null)
                {
                    int ovr = GameCanvas2.parseInt(overrideStr, 0);
                    GameCanvas.overridePosition = ovr;
                    continue;
                }
                if(defaultStr != null)
                {
                    int def = GameCanvas2.parseInt(defaultStr, 0);
                    GameCanvas.defaultPosition = def;
                }
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return done;
    }

    /**
     * Applies a full battle state from a join or restore reply. Element 48 either refreshes the
     * open battle or, when gameState.busy is set, rebuilds it through createBattle; 59 lists the
     * players, 30 the units, 32 tile marks and 12 notifications. Returns true only when the root's
     * end tag is reached. A failed createBattle returns false at once, which also skips the cache
     * flush.
     */
    public boolean parseGameState(byte data[])
    {
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return false;
        }
        // alertOn and profileSent start lowered so only this reply's 67 and 12 elements can raise
        // them.
        app.alertOn = false;
        profileSent = false;
        boolean found = false;
        boolean done = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 46))
            {
                parser.nextContent();
                String phaseStr = parser.getText();
                app.savedMode = (byte) GameCanvas2.parseInt(phaseStr, 0);
                if(app.battleView != null)
                {
                    FrameData frame = app.battleView.logic.findFrame(app.playerId);
                    // With the player's frame in format 1, any phase other than 0 or 1 makes the
                    // app switch screens through forceSwitch.
                    if(frame != null && frame.format == 1 && app.savedMode != 0 && app.savedMode != 1)
                    {
                        app.forceSwitch = true;
                    }
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 67))
            {
                parser.nextContent();
                String dialogStr = parser.getText();
                app.alertOn = GameCanvas2.parseInt(dialogStr, 0) != 0;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 48))
            {
                String rawId = parser.getAttributeValue(idAttr);
                String name = parser.getAttributeValue((short) 50);
                String mapCod = parser.getAttributeValue((short) 49);
                String params = parser.getAttributeValue((short) 63);
                String levelStr = parser.getAttributeValue((short) 206);
                String wood = parser.getAttributeValue((short) 151);
                String food = parser.getAttributeValue((short) 159);
                String stone = parser.getAttributeValue((short) 209);
                String gold = parser.getAttributeValue((short) 210);
                String flag = parser.getAttributeValue((short) 211);
                String tower = parser.getAttributeValue((short) 212);
                String bestStr = parser.getAttributeValue((short) 194);
                String tag = parser.getAttributeValue((short) 2);
                String squeue = parser.getAttributeValue((short) 186);
                int kind = GameCanvas2.parseInt(mapCod, 0);
                int timer = GameCanvas2.parseInt(parser.getAttributeValue((short) 58), 0) * 1000;
                String focus = parser.getAttributeValue((short) 57);
                // Not busy: the open battle is kept and its header refreshed, and its units are
                // cleared from every tile so the 30 element can place them again. With no battle
                // open the scan stops here, so the reply counts as failed.
                if(!app.gameState.busy)
                {
                    if(app.battleView != null)
                    {
                        app.battleView.sideType = (byte) kind;
                        app.battleView.activeSlot = (short) GameCanvas2.parseInt(focus, 0);
                        app.battleView.roundCount = GameCanvas2.parseInt(params, 0);
                        app.battleView.hasTimer = GameCanvas2.parseInt(levelStr, 0) != 0;
                        app.battleView.costWood = GameCanvas2.parseInt(wood, 0);
                        app.battleView.costFood = GameCanvas2.parseInt(food, 0);
                        app.battleView.costStone = GameCanvas2.parseInt(stone, 0);
                        app.battleView.costGold = GameCanvas2.parseInt(gold, 0);
                        app.battleView.timerMs = timer;
                        app.battleView.applyTimer(GameCanvas2.parseInt(tower, 0));
                        // An absent attribute 194 gives -1 instead of a parsed value.
                        app.battleView.bestScore = bestStr != null ? GameCanvas2.parseInt(bestStr, 0) : -1;
                        app.battleView.stale = false;
                        app.battleView.logic.rebuildCache();
                        Cell tiles[][] = app.battleView.tiles;
                        for(int x = 0; x < tiles.length; x++)
                        {
                            for(int y = 0; y < tiles[x].length; y++)
                            {
                                Cell tile = tiles[x][y];
                                if(tile != null)
                                {
                                    tile.unitA = null;
                                    tile.unitB = null;
                                }
                            }

                        }

                        continue;
                    }
                    found = true;
                } else
                if(!createBattle(rawId, levelStr, name, focus, mapCod, params, wood, food, stone, gold, flag, tower, tag, timer, bestStr, squeue))
                {
                    return false;
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 59))
            {
                String onlineStr = parser.getAttributeValue((short) 124);
                int flags = GameCanvas2.parseInt(onlineStr, 0);
                // Dereferences app.battleView, so a 59 element requires a battle set up by an
                // earlier 48 element or a previous reply.
                found = !parsePlayers(app.battleView.tutorialActive);
                if(!found)
                {
                    applyPlayers(app.battleView, flags);
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 30))
            {
                found = !parseUnits();
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 12))
            {
                // The first notification of the reply loads the stored message lists 4 and 5 for
                // this battle before anything is added; profileSent then makes handleJoinGame save
                // the lists instead of loading them.
                if(!profileSent)
                {
                    profileSent = true;
                    app.gameState.loadMessages(app.battleView.id, (byte) 4);
                    app.gameState.loadMessages(app.battleView.id, (byte) 5);
                }
                app.gameState.caching = true;
                parseNotification(true);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 32))
            {
                found = !parseMarks();
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        // activeId points at the battle only when the whole reply was read.
        if(done && app.battleView != null)
        {
            app.activeId = app.battleView.id;
        }
        if(app.gameState.caching)
        {
            ((GameCanvas2) (app)).sendSession(7, app.gameState.cachedData);
            app.gameState.caching = false;
            app.gameState.cachedData = null;
            app.gameState.loadBuffer = null;
        }
        return done;
    }

    /**
     * Builds app.battleView from the current 48 element, so it must run while the parser is still
     * on that element; it reads attributes 65, 56, 60, 73 and 129 itself. If checkHash9 is set,
     * it fails before touching anything. An unknown map code fails only after the previous battle has
     * been released.
     */
    private boolean createBattle(String idStr, String timerFlag, String description, String focusIndex, String kindStr, String timeCostStr, String woodStr, String foodStr, String stoneStr, String goldStr, String tutorialStr, String timerStr, String tag, long timerValue, String bestScoreStr, String resetStr)
    {
        if(GameCanvas.checkHash9())
        {
            return false;
        }
        // The previous battle receives onEnter() and is released before any new attribute is read.
        if(app.battleView != null)
        {
            app.battleView.onEnter();
            app.battleView = null;
        }
        String canvasIndex = parser.getAttributeValue((short) 65);
        String side = parser.getAttributeValue((short) 56);
        String slotStr = parser.getAttributeValue((short) 60);
        String code = parser.getAttributeValue((short) 129);
        short mapCode = (short) GameCanvas2.parseInt(code, 0);
        int mapId = MapData.mapIdFor(mapCode);
        if(mapId == -1)
        {
            return false;
        }
        ((GameCanvas2) (app)).setLevel(mapId);
        // levelStartPosition is read after setLevel(mapId) and kept as the new battle's startPos.
        int startPosition = app.levelStartPosition;
        String sideName = MapData.sideNameFor(mapCode);
        // The board cells belong to gameState and are reused: the units of every cell are cleared
        // here and the same array becomes the new battle's tiles, so parseUnits fills them from
        // scratch.
        Cell grid[][] = app.gameState.cells;
        for(int x = 0; x < grid.length; x++)
        {
            if(grid[x] != null)
            {
                for(int y = 0; y < grid[x].length; y++)
                {
                    if(grid[x][y] != null)
                    {
                        Cell cell = grid[x][y];
                        cell.unitB = null;
                        cell.unitA = null;
                    }
                }

            }
        }

        boolean timed = GameCanvas2.parseInt(timerFlag, 0) != 0;
        app.battleView = new MapScreen(GameCanvas2.parseInt(idStr, 0), description, (short) GameCanvas2.parseInt(canvasIndex, 0), GameCanvas2.parseInt(side, 0) != 0, false, null, (short) GameCanvas2.parseInt(focusIndex, 0), (byte) GameCanvas2.parseInt(kindStr, 0), GameCanvas2.parseInt(timeCostStr, 0), null, mapId, sideName, (short) GameCanvas2.parseInt(slotStr, 0), null, timed);
        app.battleView.costWood = GameCanvas2.parseInt(woodStr, 0);
        app.battleView.costFood = GameCanvas2.parseInt(foodStr, 0);
        app.battleView.costStone = GameCanvas2.parseInt(stoneStr, 0);
        app.battleView.costGold = GameCanvas2.parseInt(goldStr, 0);
        // The presence of attribute 211 turns on both alternateText and tutorialActive.
        app.battleView.alternateText = app.battleView.tutorialActive = tutorialStr != null;
        app.battleView.applyTimer(GameCanvas2.parseInt(timerStr, 0));
        app.battleView.slot = (byte) app.lastIndex;
        app.battleView.tag = tag;
        if(grid != null)
        {
            app.battleView.tiles = grid;
        }
        app.battleView.timerMs = timerValue;
        app.battleView.maxTurns = (short) GameCanvas2.parseInt(parser.getAttributeValue((short) 73), 0);
        app.battleView.startPos = startPosition;
        app.battleView.bestScore = bestScoreStr != null ? GameCanvas2.parseInt(bestScoreStr, 0) : -1;
        app.battleView.needsReset = GameCanvas2.parseInt(resetStr, 0) != 0;
        return true;
    }

    /**
     * Places the frames read by parsePlayers into level.frames at each frame's slot (width), and
     * sets online from bit i of flags for the i-th frame in parse order. For example flags 5,
     * binary 101, marks the first and third listed players online whatever their slots. Each slot
     * value must be below the number of frames listed.
     */
    private void applyPlayers(MapScreen level, int flags)
    {
        int mask = 1;
        Vector frames = app.frameList;
        int active = frames.size();
        FrameData outgoing[] = level.frames;
        int len = 0;
        if(outgoing != null)
        {
            len = outgoing.length;
        }
        // An array of the same length is reused in place, so slots missing from this reply keep
        // their old frames; a different count gets a fresh array.
        if(len != active)
        {
            outgoing = new FrameData[active];
        }
        for(int i = 0; i < active; i++)
        {
            FrameData sd = (FrameData) frames.elementAt(i);
            outgoing[sd.width] = sd;
            if(sd != null && sd.image != null)
            {
                sd.image.online = (flags & mask) != 0;
            }
            mask <<= 1;
        }

        level.frames = outgoing;
    }

    /**
     * Applies a turn reply to the open battle, which must not be null: the 148 command list, the
     * 48 header with costs, timer and best score, and the 59 player list. Returns true only when
     * the root's end tag is reached.
     */
    public boolean parseTurnResult(byte data[])
    {
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return false;
        }
        boolean found = false;
        boolean done = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 148))
            {
                found = !parseCommands();
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 48))
            {
                String best = parser.getAttributeValue((short) 194);
                String wood = parser.getAttributeValue((short) 151);
                String food = parser.getAttributeValue((short) 159);
                String stone = parser.getAttributeValue((short) 209);
                String gold = parser.getAttributeValue((short) 210);
                String tower = parser.getAttributeValue((short) 212);
                String code = parser.getAttributeValue((short) 58);
                app.battleView.costWood = GameCanvas2.parseInt(wood, 0);
                app.battleView.costFood = GameCanvas2.parseInt(food, 0);
                app.battleView.costStone = GameCanvas2.parseInt(stone, 0);
                app.battleView.costGold = GameCanvas2.parseInt(gold, 0);
                app.battleView.applyTimer(GameCanvas2.parseInt(tower, 0));
                // Attribute 58 is multiplied by 1000, so 30 becomes a timer of 30000 ms.
                int secs = GameCanvas2.parseInt(code, 0);
                int timer = secs * 1000;
                app.battleView.timerMs = timer;
                int b = GameCanvas2.parseInt(best, 0);
                // The best score only rises here: a stored 120 with an incoming 90 stays 120.
                if(b > app.battleView.bestScore)
                {
                    app.battleView.bestScore = b;
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 59))
            {
                String onlineStr = parser.getAttributeValue((short) 124);
                int flags = GameCanvas2.parseInt(onlineStr, 0);
                found = !parsePlayers(app.battleView.tutorialActive);
                if(!found)
                {
                    applyPlayers(app.battleView, flags);
                }
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return done;
    }

    /**
     * Reads a 148 command list from the parser's current position into app.itemList and, if its
     * end tag is reached, copies it into battleView.pendingMoves. Every child element (164, 116,
     * 71, 132, 152, 31) attaches to the command of the latest 194 element, so it must follow one.
     */
    public boolean parseCommands()
    {
        boolean found = false;
        boolean done = false;
        MapCommand command = null;
        app.itemList.removeAllElements();
        for(; !found && !done;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 194))
            {
                String kindStr = parser.getAttributeValue(idAttr);
                String typeStr = parser.getAttributeValue((short) 143);
                byte kind = (byte) GameCanvas2.parseInt(kindStr, 0);
                byte type = (byte) GameCanvas2.parseInt(typeStr, 0);
                command = new MapCommand(kind);
                command.owner = type;
                // Only kind 15 carries the extra attribute 33 as its flag.
                if(kind == 15)
                {
                    command.flag = (byte) GameCanvas2.parseInt(parser.getAttributeValue((short) 33), 0);
                }
                app.itemList.addElement(command);
            } else if(parser.isStartTagNamed(currentToken, (short) 164))
            {
                String xStr = parser.getAttributeValue((short) 23);
                String yStr = parser.getAttributeValue((short) 24);
                String flagStr = parser.getAttributeValue((short) 25);
                short x = (short) GameCanvas2.parseInt(xStr, 0);
                short y = (short) GameCanvas2.parseInt(yStr, 0);
                boolean flag = GameCanvas2.parseInt(flagStr, 0) != 0;
                command.position = new GridPosition(x, y, flag);
            } else if(parser.isStartTagNamed(currentToken, (short) 116))
            {
                String xStr = parser.getAttributeValue((short) 23);
                String yStr = parser.getAttributeValue((short) 24);
                short x = (short) GameCanvas2.parseInt(xStr, 0);
                short y = (short) GameCanvas2.parseInt(yStr, 0);
                command.targetPosition = new GridPosition(x, y, false);
            } else if(parser.isStartTagNamed(currentToken, (short) 71))
            {
                parser.nextContent();
                String p1 = parser.getText();
                command.value = (short) GameCanvas2.parseInt(p1, 0);
            } else if(parser.isStartTagNamed(currentToken, (short) 132))
            {
                parser.nextContent();
                String p2 = parser.getText();
                command.targetValue = (short) GameCanvas2.parseInt(p2, 0);
            } else if(parser.isStartTagNamed(currentToken, (short) 152))
            {
                parser.nextContent();
                String amountStr = parser.getText();
                command.amount = (short) GameCanvas2.parseInt(amountStr, 0);
            } else if(parser.isStartTagNamed(currentToken, (short) 31))
            {
                // extras is created once per command and removedUnits is the same Vector, so both
                // names see every addition.
                if(command.extras == null)
                {
                    command.extras = new Vector();
                    command.removedUnits = command.extras;
                }
                String xStr = parser.getAttributeValue((short) 23);
                String yStr = parser.getAttributeValue((short) 24);
                String flagStr = parser.getAttributeValue((short) 25);
                short x = (short) GameCanvas2.parseInt(xStr, 0);
                short y = (short) GameCanvas2.parseInt(yStr, 0);
                boolean flag = GameCanvas2.parseInt(flagStr, 0) != 0;
                Object obj;
                // Kinds 12 and 10 list bare positions; every other kind lists full units with
                // their status counters, read under the same attribute codes parseUnits uses.
                if(command.kind != 12 && command.kind != 10)
                {
                    String typeStr = parser.getAttributeValue((short) 152);
                    String hpStr = parser.getAttributeValue((short) 34);
                    String xpStr = parser.getAttributeValue((short) 35);
                    String shieldStr = parser.getAttributeValue((short) 42);
                    String slowStr = parser.getAttributeValue((short) 36);
                    String experienceStr = parser.getAttributeValue((short) 44);
                    String highlightStr = parser.getAttributeValue((short) 41);
                    String stunStr = parser.getAttributeValue((short) 39);
                    String silenceStr = parser.getAttributeValue((short) 38);
                    String blindStr = parser.getAttributeValue((short) 40);
                    String freezeStr = parser.getAttributeValue((short) 37);
                    short type = (short) GameCanvas2.parseInt(typeStr, 0);
                    short hp = (short) GameCanvas2.parseInt(hpStr, 0);
                    short xp = (short) GameCanvas2.parseInt(xpStr, 0);
                    byte slow = (byte) GameCanvas2.parseInt(slowStr, 0);
                    short experience = (short) GameCanvas2.parseInt(experienceStr, 0);
                    boolean highlighting = GameCanvas2.parseInt(highlightStr, 0) != 0;
                    byte stun = (byte) GameCanvas2.parseInt(stunStr, 0);
                    byte shield = (byte) GameCanvas2.parseInt(shieldStr, 0);
                    byte silence = (byte) GameCanvas2.parseInt(silenceStr, 0);
                    byte blind = (byte) GameCanvas2.parseInt(blindStr, 0);
                    byte freeze = (byte) GameCanvas2.parseInt(freezeStr, 0);
                    Unit unit = new Unit(type, hp, new GridPosition(x, y, flag), false);
                    unit.setHp(xp);
                    unit.slowTurns = slow;
                    unit.setExperience(experience);
                    unit.highlighted = highlighting;
                    unit.stunTurns = stun;
                    unit.setShield(shield);
                    unit.silenceTurns = silence;
                    unit.blindTurns = blind;
                    unit.freezeTurns = freeze;
                    obj = unit;
                } else
                {
                    obj = new GridPosition(x, y, flag);
                }
                command.extras.addElement(obj);
            } else if(parser.isEndTagNamed(currentToken, (short) 148))
            {
                done = true;
            } else if(currentToken == 1)
            {
                found = true;
            }
        }

        if(done)
        {
            // Only a list that reached its end tag replaces pendingMoves; a list cut short by
            // token 1 leaves the previous moves in place.
            MapData.replaceContents(app.battleView.pendingMoves, app.itemList);
        }
        return done;
    }

    /**
     * Returns the id of the 48 element, or -1 when the root is missing. responseCode is cleared
     * first and then taken from attribute 214, so a reply without it leaves 0. handleSendStep
     * treats a result of 1 as success.
     */
    public byte parseStep(byte data[])
    {
        boolean found = false;
        boolean done = false;
        byte index = -1;
        responseCode = 0;
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return index;
        }
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 48))
            {
                String stepID = parser.getAttributeValue(idAttr);
                String responseStr = parser.getAttributeValue((short) 214);
                index = (byte) GameCanvas2.parseInt(stepID, 0);
                responseCode = (byte) GameCanvas2.parseInt(responseStr, 0);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return index;
    }

    /**
     * Applies a poll reply: notifications (12), the alert flag (67), element 18, the current turn
     * slot (10), a response code (214), a reset state (186) and battle flags (124). responseCode
     * and alertOn are cleared first so missing elements read as 0 and false. Returns true only
     * when the root's end tag is reached.
     */
    public boolean parseStatus(byte data[])
    {
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return false;
        }
        responseCode = 0;
        app.alertOn = false;
        boolean found = false;
        boolean done = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 12))
            {
                app.gameState.caching = true;
                parseNotification(true);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 67))
            {
                parser.nextContent();
                String dialogStr = parser.getText();
                app.alertOn = GameCanvas2.parseInt(dialogStr, 0) != 0;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 18))
            {
                parser.nextContent();
                String fastStr = parser.getText();
                // A nonzero 18 sets forceSwitch and, for side type 2, puts the battle back to
                // phase 0. The game is unpaused only when a battle is open and unfinished;
                // otherwise it is paused.
                if(GameCanvas2.parseInt(fastStr, 0) != 0)
                {
                    app.forceSwitch = true;
                    if(app.battleView != null && app.battleView.sideType == 2)
                    {
                        app.battleView.phase = 0;
                        app.battleView.phaseActive = false;
                    }
                    if(app.battleView != null && !app.battleView.logic.isFinished())
                    {
                        GameScreen.paused = false;
                        GameScreen.dirtyFlag = true;
                    } else
                    {
                        GameScreen.paused = true;
                        GameScreen.dirtyFlag = false;
                    }
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 10))
            {
                String myIdStr = parser.getAttributeValue(idAttr);
                if(app.battleView != null)
                {
                    short turn = (short) GameCanvas2.parseInt(myIdStr, 0);
                    // Only a change of the active slot matters here; the new slot is kept in
                    // selectedIndex for handlePoll.
                    if(turn != app.battleView.activeSlot)
                    {
                        selectedIndex = turn;
                        // A finished battle drops its command history and saved record and pauses
                        // instead of moving to the next slot.
                        if(app.battleView.logic.isFinished())
                        {
                            app.battleView.commandHistory.removeAllElements();
                            app.gameState.removeRecord(app.battleView.id);
                            GameScreen.paused = true;
                            continue;
                        }
                        if(!GameScreen.paused)
                        {
                            GameScreen.dirtyFlag = true;
                        }
                        // While GameScreen.firstRun is set the new slot is only remembered;
                        // otherwise it becomes activeSlot and, if that makes the player current,
                        // turnPending tells handleJoinGame to mark the battle loaded.
                        if(!GameScreen.firstRun)
                        {
                            app.battleView.activeSlot = turn;
                            if(app.battleView.logic.currentPlayer() == app.playerId)
                            {
                                app.turnPending = true;
                            }
                        }
                    }
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 214))
            {
                parser.nextContent();
                String responseStr = parser.getText();
                responseCode = (byte) GameCanvas2.parseInt(responseStr, 0);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 186))
            {
                parser.nextContent();
                if(app.battleView != null)
                {
                    String code = parser.getText();
                    byte state = (byte) GameCanvas2.parseInt(code, 0);
                    // A positive state resets the battle: history, the logic's queue and the saved
                    // record are cleared, the game pauses, and the state becomes the version of
                    // the player's frame, which findFrame must find.
                    if(state > 0)
                    {
                        app.battleView.needsReset = true;
                        app.battleView.commandHistory.removeAllElements();
                        app.battleView.logic.commandQueue.removeAllElements();
                        app.gameState.removeRecord(app.battleView.id);
                        GameScreen.paused = true;
                        app.battleView.logic.findFrame(app.playerId).version = state;
                    }
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 124))
            {
                if(app.battleView != null)
                {
                    parser.nextContent();
                    String text = parser.getText();
                    int flags = GameCanvas2.parseInt(text, 0);
                    app.battleView.applyFlags(flags);
                }
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        // Flushes notifications cached during this reply with sendSession(7) and clears the cache
        // fields.
        if(app.gameState.caching)
        {
            ((GameCanvas2) (app)).sendSession(7, app.gameState.cachedData);
            app.gameState.caching = false;
            app.gameState.cachedData = null;
            app.gameState.loadBuffer = null;
        }
        return done;
    }

    /**
     * Applies the reply to a submitted turn. It unpauses before parsing, so even an unreadable
     * reply leaves the game running, and element 18 can pause it again. Element 57 gives the rate
     * passed to applyDrag once the root's end tag is reached, 194 sets bestScore outright (unlike
     * parseTurnResult), and 214 becomes the count of the player's frame.
     */
    public boolean parseTurnEnd(byte data[])
    {
        parser.setInput(data);
        GameScreen.paused = false;
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return false;
        }
        short rate = 0;
        boolean found = false;
        boolean done = false;
        app.alertOn = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 67))
            {
                parser.nextContent();
                String dialogStr = parser.getText();
                app.alertOn = GameCanvas2.parseInt(dialogStr, 0) != 0;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 57))
            {
                parser.nextContent();
                String scoreStr = parser.getText();
                rate = (short) GameCanvas2.parseInt(scoreStr, 0);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 194))
            {
                parser.nextContent();
                if(app.battleView != null)
                {
                    app.battleView.bestScore = GameCanvas2.parseInt(parser.getText(), 0);
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 18))
            {
                parser.nextContent();
                String text = parser.getText();
                if(GameCanvas2.parseInt(text, 0) != 0)
                {
                    app.forceSwitch = true;
                    GameScreen.paused = true;
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 214))
            {
                parser.nextContent();
                String responseStr = parser.getText();
                byte response = (byte) GameCanvas2.parseInt(responseStr, 0);
                if(app.battleView != null)
                {
                    app.battleView.logic.findFrame(app.playerId).count = response;
                }
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        if(done && app.battleView != null)
        {
            app.battleView.applyDrag(rate);
        }
        return done;
    }

    /**
     * Reads 160 elements (id in idAttr, value in attribute 72) until the end tag of 141 and
     * returns true; it has no stop on token 1. Values 16, 18 and 29 are first put back to 2, 6 and
     * 6, so they take these values when the reply omits them, while the other config values keep
     * what they held.
     */
    public boolean parseConfig()
    {
        boolean done = false;
        MapData.configValue16 = 2;
        MapData.configValue18 = 6;
        MapData.configValue29 = 6;
        for(; !done;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 160))
            {
                applyConfigValue(parser.getAttributeValue(idAttr), parser.getAttributeValue((short) 72));
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 141))
            {
                done = true;
            }
        }

        return true;
    }

    /**
     * Reads the 172 block into a fixed 6 by 10 table. Each 125 element opens a category with its
     * label (88), and each following 162 element is a Record filed under the latest category.
     * After the end tag the keys become numbers: category "2" with record "7" lands at
     * entries[2][7], and the label of category n goes to MapData.labelNames[n]. Category keys must
     * be 0..5 and record keys 0..9.
     */
    public Record[][] parseRecords()
    {
        Record entries[][] = new Record[6][10];
        boolean done = false;
        Hashtable cat = new Hashtable();
        Hashtable label = new Hashtable();
        String id = null;
        for(; !done;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 125))
            {
                id = parser.getAttributeValue(idAttr);
                label.put(id, parser.getAttributeValue((short) 88));
                cat.put(id, new Hashtable());
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 162))
            {
                String id2 = parser.getAttributeValue(idAttr);
                String tx = parser.getAttributeValue((short) 108);
                String ty = parser.getAttributeValue((short) 75);
                String width = parser.getAttributeValue((short) 104);
                String toggle = parser.getAttributeValue((short) 146);
                Record r = new Record();
                r.x = (short) GameCanvas2.parseInt(tx, 0);
                r.y = (short) GameCanvas2.parseInt(ty, 0);
                r.width = (short) GameCanvas2.parseInt(width, 0);
                r.flags = (byte) GameCanvas2.parseInt(toggle, 0);
                Hashtable bucket = (Hashtable) cat.get(id);
                bucket.put(id2, r);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 172))
            {
                done = true;
            }
        }

        Enumeration outerKeys = cat.keys();
        for(; outerKeys.hasMoreElements();)
        {
            String catKey = (String) outerKeys.nextElement();
            Hashtable innerTable = (Hashtable) cat.get(catKey);
            Enumeration innerKeys = innerTable.keys();
            for(; innerKeys.hasMoreElements();)
            {
                String innerKey = (String) innerKeys.nextElement();
                Record r = (Record) innerTable.get(innerKey);
                entries[GameCanvas2.parseInt(catKey, 0)][GameCanvas2.parseInt(innerKey, 0)] = r;
            }

        }

        MapData.labelNames = new String[6];
        Enumeration labelKeys = label.keys();
        for(; labelKeys.hasMoreElements();)
        {
            String key = (String) labelKeys.nextElement();
            int index = GameCanvas2.parseInt(key, 0);
            String text = (String) label.get(key);
            MapData.labelNames[index] = text;
        }

        return entries;
    }

    /**
     * Reads the 96 block into ten item kinds indexed by id; ids of 10 or more are parsed but not
     * stored. Inside this block a 125 element adds one effect byte (176) to the item read last, so
     * it must follow a 162 element; the same code 125 opens a category in parseRecords.
     */
    public ItemKind[] parseItemKinds()
    {
        ItemKind types[] = new ItemKind[10];
        boolean done = false;
        ItemKind item = null;
        for(; !done;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 162))
            {
                String kindStr = parser.getAttributeValue(idAttr);
                String text = parser.getAttributeValue((short) 113);
                String effects = parser.getAttributeValue((short) 147);
                String resources = parser.getAttributeValue((short) 98);
                String upgrades = parser.getAttributeValue((short) 99);
                String structures = parser.getAttributeValue((short) 145);
                item = new ItemKind((byte) GameCanvas2.parseInt(kindStr, 0));
                item.description = text;
                item.isBuilding = GameCanvas2.parseInt(effects, 0) == 1;
                item.isCity = GameCanvas2.parseInt(resources, 0) == 1;
                item.canAttack = GameCanvas2.parseInt(upgrades, 0) == 1;
                item.level = (short) GameCanvas2.parseInt(structures, 0);
                item.computeIndex();
                // Byte.parseByte needs the id attribute as plain decimal text within -128..127.
                byte index = Byte.parseByte(kindStr);
                if(index < types.length)
                {
                    item.kind = index;
                    types[index] = item;
                }
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 96))
            {
                done = true;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 125))
            {
                String text = parser.getAttributeValue((short) 176);
                item.effects.addElement(new Byte((byte) GameCanvas2.parseInt(text, 0)));
            }
        }

        return types;
    }

    /**
     * Reads the 30 block into MapData.unitTypes, a 24-slot table created on first use; an existing
     * UnitType at the same index (attribute 111) is updated rather than replaced. Each 169 block
     * fills values of the unit read last from its 106 elements (index 87, value 126). Returns
     * without reading when GameCanvas.checkHash17() is true.
     */
    public void parseUnitTypes()
    {
        if(GameCanvas.checkHash17())
        {
            return;
        }
        if(MapData.unitTypes == null)
        {
            MapData.unitTypes = new UnitType[24];
        }
        UnitType unit = null;
        boolean done = false;
        for(; !done;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 31))
            {
                String id = parser.getAttributeValue(idAttr);
                String index = parser.getAttributeValue((short) 111);
                String text = parser.getAttributeValue((short) 113);
                String flag = parser.getAttributeValue((short) 131);
                String levelStr = parser.getAttributeValue((short) 179);
                String goldCost = parser.getAttributeValue((short) 95);
                String foodCost = parser.getAttributeValue((short) 114);
                String woodCost = parser.getAttributeValue((short) 139);
                String stoneCost = parser.getAttributeValue((short) 77);
                String buildtime = parser.getAttributeValue((short) 118);
                String repairtime = parser.getAttributeValue((short) 84);
                String minRange = parser.getAttributeValue((short) 181);
                String maxRange = parser.getAttributeValue((short) 136);
                String mount = parser.getAttributeValue((short) 78);
                String typeClass = parser.getAttributeValue((short) 102);
                String armor = parser.getAttributeValue((short) 119);
                String speed = parser.getAttributeValue((short) 168);
                String group = parser.getAttributeValue((short) 155);
                String flying = parser.getAttributeValue((short) 105);
                String group2 = parser.getAttributeValue((short) 183);
                String upkeep = parser.getAttributeValue((short) 92);
                String size = parser.getAttributeValue((short) 192);
                String walkable = parser.getAttributeValue((short) 133);
                String ammo = parser.getAttributeValue((short) 163);
                String attackRange = parser.getAttributeValue((short) 128);
                String moveType = parser.getAttributeValue((short) 167);
                String targetType = parser.getAttributeValue((short) 166);
                String attackStat = parser.getAttributeValue((short) 83);
                String level = parser.getAttributeValue((short) 91);
                String spawnUnit = parser.getAttributeValue((short) 112);
                String hidden = parser.getAttributeValue((short) 103);
                String ranged = parser.getAttributeValue((short) 107);
                String capturable = parser.getAttributeValue((short) 145);
                int idx = GameCanvas2.parseInt(index, 0);
                unit = MapData.unitTypes[idx];
                if(unit == null)
                {
                    unit = new UnitType();
                }
                // Short.parseShort needs the id attribute to be present and numeric.
                unit.typeId = Short.parseShort(id);
                unit.description = text;
                unit.tier = (byte) GameCanvas2.parseInt(flag, 0);
                unit.category = (byte) GameCanvas2.parseInt(levelStr, 0);
                unit.goldCost = (short) GameCanvas2.parseInt(goldCost, 0);
                unit.foodCost = (short) GameCanvas2.parseInt(foodCost, 0);
                unit.woodCost = (short) GameCanvas2.parseInt(woodCost, 0);
                unit.stoneCost = (short) GameCanvas2.parseInt(stoneCost, 0);
                unit.buildTime = (short) GameCanvas2.parseInt(buildtime, 0);
                unit.repairTime = (short) GameCanvas2.parseInt(repairtime, 0);
                unit.minRange = (short) GameCanvas2.parseInt(minRange, 0);
                unit.maxRange = (short) GameCanvas2.parseInt(maxRange, 0);
                unit.mounted = GameCanvas2.parseInt(mount, 0) == 1;
                // Fields follow attribute codes rather than local names: 102 feeds attack, 119
                // defense, 168 crushDamage, 155 bonusLevel, 183 group, 163 armor, 128 ammo, 83
                // attackRange, 91 requirement, 112 hidden, 103 capturable, 107 blessable and 145
                // level.
                unit.attack = (short) GameCanvas2.parseInt(typeClass, 0);
                unit.defense = (short) GameCanvas2.parseInt(armor, 0);
                unit.crushDamage = (short) GameCanvas2.parseInt(speed, 0);
                unit.bonusLevel = (byte) GameCanvas2.parseInt(group, 0);
                unit.flying = GameCanvas2.parseInt(flying, 0) == 1;
                unit.group = (byte) GameCanvas2.parseInt(group2, -1);
                unit.upkeep = (byte) GameCanvas2.parseInt(upkeep, 0);
                unit.size = (byte) GameCanvas2.parseInt(size, 0);
                unit.walkable = GameCanvas2.parseInt(walkable, 0) == 1;
                unit.armor = (byte) GameCanvas2.parseInt(ammo, 0);
                unit.ammo = (byte) GameCanvas2.parseInt(attackRange, 0);
                unit.moveType = (byte) GameCanvas2.parseInt(moveType, 0);
                unit.targetType = (byte) GameCanvas2.parseInt(targetType, 0);
                unit.attackRange = (byte) GameCanvas2.parseInt(attackStat, 0);
                unit.requirement = (short) GameCanvas2.parseInt(level, -1);
                unit.hidden = GameCanvas2.parseInt(spawnUnit, 0) == 1;
                unit.capturable = GameCanvas2.parseInt(hidden, 0) == 1;
                unit.blessable = GameCanvas2.parseInt(ranged, 0) == 1;
                unit.level = (short) GameCanvas2.parseInt(capturable, 0);
                // values is replaced for every 31 element, so a 169 block must follow its unit's
                // 31 element in the same reply for its values to stay.
                unit.values = new short[6];
                if(idx < MapData.unitTypes.length && idx >= 0)
                {
                    MapData.unitTypes[idx] = unit;
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 169))
            {
                boolean capped = false;
                for(; !capped;)
                {
                    int currentToken2 = parser.nextSkippingWhitespace();
                    if(parser.isStartTagNamed(currentToken2, (short) 106))
                    {
                        String index = parser.getAttributeValue((short) 87);
                        String value = parser.getAttributeValue((short) 126);
                        // The index from attribute 87 must be 0..5, the size of values.
                        unit.values[GameCanvas2.parseInt(index, 0)] = (short) GameCanvas2.parseInt(value, 0);
                        continue;
                    }
                    if(parser.isEndTagNamed(currentToken2, (short) 169))
                    {
                        capped = true;
                    }
                }

                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 30))
            {
                done = true;
            }
        }
    }

    /**
     * Returns the number in element 170, -1 when it or the root is missing, or 0 when
     * GameCanvas.checkHash17() is true. handleKick uses the result as the new active slot.
     */
    public int parseResultValue(byte data[])
    {
        if(GameCanvas.checkHash17())
        {
            return 0;
        }
        int amt = -1;
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return amt;
        }
        boolean done = false;
        boolean found = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 170))
            {
                parser.nextContent();
                String text = parser.getText();
                amt = GameCanvas2.parseInt(text, 10);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return amt;
    }

    /**
     * Rebuilds app.frameList from the parser's current position, one FrameData per 61 element,
     * until the end tag of 59 (true) or token 1 (false). width holds the slot from attribute 143,
     * which applyPlayers indexes by. A nonzero id makes an occupied slot with its account; id 0 an
     * empty slot with format 4, colorMode 3 and a null image. Tagged lists take depth from
     * MapData.sizeCodes at the slot.
     */
    public boolean parsePlayers(boolean tagged)
    {
        app.frameList.removeAllElements();
        boolean done = false;
        boolean found = false;
        for(; !found && !done;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 61))
            {
                String colorStr = parser.getAttributeValue((short) 143);
                String acctStr = parser.getAttributeValue(idAttr);
                String nameStr = parser.getAttributeValue((short) 20);
                String scoreStr = parser.getAttributeValue((short) 55);
                String raceStr = parser.getAttributeValue((short) 49);
                String formatStr = parser.getAttributeValue((short) 63);
                String portraitStr = parser.getAttributeValue((short) 47);
                String imageStr = parser.getAttributeValue((short) 69);
                String flag = parser.getAttributeValue((short) 214);
                String height = parser.getAttributeValue((short) 62);
                String bannedStr = parser.getAttributeValue((short) 204);
                String clickStr = parser.getAttributeValue((short) 130);
                String version = parser.getAttributeValue((short) 186);
                FrameData image = new FrameData();
                image.width = (short) GameCanvas2.parseInt(colorStr, 0);
                UserAccount account = null;
                int id = GameCanvas2.parseInt(acctStr, 0);
                if(id != 0)
                {
                    account = new UserAccount();
                    account.id = id;
                    account.name = nameStr;
                    account.score = GameCanvas2.parseInt(scoreStr, 0);
                    image.kind = (byte) GameCanvas2.parseInt(portraitStr, 0);
                    image.format = (byte) GameCanvas2.parseInt(raceStr, 0);
                    image.length = (byte) GameCanvas2.parseInt(formatStr, 0);
                    account.banned = GameCanvas2.parseInt(bannedStr, 0) != 0;
                    image.offset = GameCanvas2.parseInt(imageStr, 0);
                    image.height = (short) GameCanvas2.parseInt(height, 0);
                    image.count = (byte) GameCanvas2.parseInt(flag, 0);
                    account.muted = GameCanvas2.parseInt(clickStr, 0) != 0;
                    image.version = (byte) GameCanvas2.parseInt(version, 0);
                } else
                {
                    image.format = 4;
                    image.colorMode = 3;
                }
                if(tagged)
                {
                    image.depth = MapData.sizeCodes[image.width];
                } else
                {
                    image.depth = (byte) image.width;
                }
                image.image = account;
                app.frameList.addElement(image);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 59))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return done;
    }

    /**
     * Sets markValue (33) on the tile at x (23), y (24) for each 27 element up to the end of 32.
     * It returns false at once on a null tile, and the coordinates must lie inside
     * battleView.tiles.
     */
    public boolean parseMarks()
    {
        boolean found = false;
        boolean done = false;
        for(; !found && !done;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 27))
            {
                String xStr = parser.getAttributeValue((short) 23);
                String yStr = parser.getAttributeValue((short) 24);
                String btypeStr = parser.getAttributeValue((short) 33);
                int x = GameCanvas2.parseInt(xStr, 0);
                int y = GameCanvas2.parseInt(yStr, 0);
                int value = GameCanvas2.parseInt(btypeStr, 0);
                Cell tile = app.battleView.tiles[x][y];
                if(tile == null)
                {
                    return false;
                }
                tile.markValue = (short) value;
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 32))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return done;
    }

    /**
     * Places units from 31 and 29 elements on the open battle's tiles until the end tag of 30: 31
     * fills unitA, 29 fills unitB and marks the unit's position flagged. Every unit is also
     * appended to battleView.moves. A null tile returns false at once, with earlier units already
     * placed.
     */
    public boolean parseUnits()
    {
        boolean found = false;
        boolean done = false;
        for(; !found && !done;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 31) || parser.isStartTagNamed(currentToken, (short) 29))
            {
                String xStr = parser.getAttributeValue((short) 23);
                String yStr = parser.getAttributeValue((short) 24);
                int x = GameCanvas2.parseInt(xStr, 0);
                int y = GameCanvas2.parseInt(yStr, 0);
                String val1 = parser.getAttributeValue((short) 152);
                String val2 = parser.getAttributeValue((short) 34);
                String val3 = parser.getAttributeValue((short) 35);
                String val4 = parser.getAttributeValue((short) 36);
                String val5 = parser.getAttributeValue((short) 37);
                String val6 = parser.getAttributeValue((short) 38);
                String val7 = parser.getAttributeValue((short) 39);
                String val8 = parser.getAttributeValue((short) 40);
                String val9 = parser.getAttributeValue((short) 41);
                String val10 = parser.getAttributeValue((short) 42);
                String val11 = parser.getAttributeValue((short) 43);
                String val12 = parser.getAttributeValue((short) 44);
                Unit unit = new Unit((short) GameCanvas2.parseInt(val1, 0), (short) GameCanvas2.parseInt(val2, 0), new GridPosition(x, y, false));
                unit.setHp((short) GameCanvas2.parseInt(val3, 0));
                unit.slowTurns = (byte) GameCanvas2.parseInt(val4, 0);
                unit.freezeTurns = (byte) GameCanvas2.parseInt(val5, 0);
                unit.silenceTurns = (byte) GameCanvas2.parseInt(val6, 0);
                unit.stunTurns = (byte) GameCanvas2.parseInt(val7, 0);
                unit.blindTurns = (byte) GameCanvas2.parseInt(val8, 0);
                unit.highlighted = GameCanvas2.parseInt(val9, 0) != 0;
                unit.shield = (byte) GameCanvas2.parseInt(val10, 0);
                unit.moves = (byte) GameCanvas2.parseInt(val11, 0);
                unit.setExperience((short) GameCanvas2.parseInt(val12, 0));
                Cell tile = app.battleView.tiles[x][y];
                if(tile == null)
                {
                    return false;
                }
                if(parser.isStartTagNamed(currentToken, (short) 29))
                {
                    tile.unitB = unit;
                    unit.getPosition().flagged = true;
                } else
                {
                    tile.unitA = unit;
                }
                app.battleView.moves.addElement(unit);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 30))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return done;
    }

    /**
     * Fills record from a profile or add-friend reply and returns true only when the root's end
     * tag is reached. record is handed to app.setAccount before its fields are read. Lists 182 and
     * 177 refill record.messages and record.friends through parseUserVector, and element 47 sets
     * towers and also layout.statusText. Returns false without parsing when
     * GameCanvas.checkHash9() is true or data is null.
     */
    public boolean parseUserDetails(UserAccount record, byte data[])
    {
        if(GameCanvas.checkHash9())
        {
            return false;
        }
        if(data == null)
        {
            return false;
        }
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        boolean found = false;
        boolean done = false;
        if(pos != -1)
        {
            app.setAccount(record);
            for(; !done && !found;)
            {
                int currentToken = parser.nextSkippingWhitespace();
                if(parser.isStartTagNamed(currentToken, (short) 20))
                {
                    parser.nextContent();
                    String acct = parser.getText();
                    record.name = acct;
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, idAttr))
                {
                    parser.nextContent();
                    String id = parser.getText();
                    record.id = GameCanvas2.parseInt(id, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 55))
                {
                    parser.nextContent();
                    String score = parser.getText();
                    record.score = GameCanvas2.parseInt(score, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 7))
                {
                    parser.nextContent();
                    String rank = parser.getText();
                    record.rank = (short) GameCanvas2.parseInt(rank, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 100))
                {
                    parser.nextContent();
                    String gold = parser.getText();
                    record.gold = GameCanvas2.parseInt(gold, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 81))
                {
                    parser.nextContent();
                    String food = parser.getText();
                    record.food = GameCanvas2.parseInt(food, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 157))
                {
                    parser.nextContent();
                    String wood = parser.getText();
                    record.wood = GameCanvas2.parseInt(wood, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 159))
                {
                    parser.nextContent();
                    String wins = parser.getText();
                    record.wins = GameCanvas2.parseInt(wins, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 151))
                {
                    parser.nextContent();
                    String losses = parser.getText();
                    record.losses = GameCanvas2.parseInt(losses, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 156))
                {
                    parser.nextContent();
                    String avatarUrl = parser.getText();
                    record.avatarUrl = avatarUrl;
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 189))
                {
                    parser.nextContent();
                    String troops = parser.getText();
                    record.troops = GameCanvas2.parseInt(troops, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 80))
                {
                    parser.nextContent();
                    String ships = parser.getText();
                    record.ships = GameCanvas2.parseInt(ships, 0);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 47))
                {
                    record.towers = GameCanvas2.parseInt(parser.getAttributeValue(idAttr), 0);
                    String text = parser.getAttributeValue((short) 20);
                    app.layout.statusText = text;
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 182))
                {
                    parseUserVector(record.messages, (short) 182);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 177))
                {
                    parseUserVector(record.friends, (short) 177);
                    continue;
                }
                if(parser.isStartTagNamed(currentToken, (short) 17))
                {
                    String goldStr = parser.getAttributeValue((short) 86);
                    String cashStr = parser.getAttributeValue((short) 94);
                    String tournUnused = parser.getAttributeValue((short) 138);
                    int g = GameCanvas2.parseInt(goldStr, 0);
                    int c = GameCanvas2.parseInt(cashStr, 0);
                    int t = GameCanvas2.parseInt(tournUnused, 0);
                    record.stone = g;
                    record.population = c;
                    record.iron = t;
                    continue;
                }
                if(parser.isEndTagNamed(currentToken, (short) 0))
                {
                    done = true;
                    continue;
                }
                if(currentToken == 1)
                {
                    found = true;
                }
            }

        }
        return done;
    }

    /**
     * Reads a list of 61 entries until the end tag nextTag: an entry's online flag comes from
     * attribute 124 and its id, name (20) and score (55) from child elements, and the entry is
     * added when its 61 end tag is seen. Child elements must lie inside a 61 element, since they
     * write into the account that element created.
     */
    public boolean parseUserVector(Vector temp, short nextTag)
    {
        if(temp == null)
        {
            temp = new Vector();
        } else
        {
            temp.removeAllElements();
        }
        boolean found = false;
        boolean done = false;
        UserAccount userAccount = null;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 61))
            {
                String valueStr = parser.getAttributeValue((short) 124);
                userAccount = new UserAccount();
                userAccount.online = GameCanvas2.parseInt(valueStr, 0) != 0;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, idAttr))
            {
                parser.nextContent();
                String value = parser.getText();
                userAccount.id = GameCanvas2.parseInt(value, 0);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 20))
            {
                parser.nextContent();
                String value = parser.getText();
                userAccount.name = value;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 55))
            {
                parser.nextContent();
                String value = parser.getText();
                userAccount.score = GameCanvas2.parseInt(value, 0);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 61))
            {
                temp.addElement(userAccount);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, nextTag))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return done;
    }

    /**
     * Reads a login reply and returns true only when it carried the urlAttr element; handleLogin
     * treats false as a failed login. Element 5 is the player id; both it and the urlAttr text
     * (app.lastText) go into writeHeader for every later non-polling request. Element 122 raises
     * needsUpdate when above MapData.serverConfigVersion, and 182 refills
     * ScreenRenderer.markedRecords.
     */
    public boolean parseLogin(byte data[])
    {
        boolean hasStatus = false;
        // showIcon and needsUpdate are lowered first so only this reply can raise them.
        app.layout.showIcon = false;
        needsUpdate = false;
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return hasStatus;
        }
        boolean found = false;
        boolean done = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 5))
            {
                parser.nextContent();
                String text = parser.getText();
                app.playerId = GameCanvas2.parseInt(text, 0);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, urlAttr))
            {
                parser.nextContent();
                String text = parser.getText();
                app.lastText = text;
                hasStatus = true;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 215))
            {
                parser.nextContent();
                // Element 215 switches straight to state 78; handleLogin later checks for that
                // state and then only changes the return mode.
                app.changeState((byte) 78);
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 122))
            {
                parser.nextContent();
                String value = parser.getText();
                if(GameCanvas2.parseInt(value, 0) > MapData.serverConfigVersion)
                {
                    needsUpdate = true;
                }
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 205))
            {
                parser.nextContent();
                String text = parser.getText();
                app.layout.showIcon = GameCanvas2.parseInt(text, 0) == 1;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 200))
            {
                parser.getAttributeValue(idAttr);
                String val2 = parser.getAttributeValue((short) 201);
                String val3 = parser.getAttributeValue((short) 202);
                app.platformUrl = val3;
                // openUrlRequested is set only for the exact text "true" in attribute 201.
                app.openUrlRequested = val2.equals("true");
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 182))
            {
                parseUserVector(ScreenRenderer.markedRecords, (short) 182);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return hasStatus;
    }

    /**
     * Reads every 12 element of a chat reply through parseNotification(false), then flushes the
     * collected cache with sendSession(7), even when the root was not found.
     */
    public void parseNotifications(byte data[])
    {
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos != -1)
        {
            boolean found = false;
            boolean done = false;
            for(; !done && !found;)
            {
                int currentToken = parser.nextSkippingWhitespace();
                if(parser.isStartTagNamed(currentToken, (short) 12))
                {
                    app.gameState.caching = true;
                    parseNotification(false);
                    continue;
                }
                if(parser.isEndTagNamed(currentToken, (short) 0))
                {
                    done = true;
                    continue;
                }
                if(currentToken == 1)
                {
                    found = true;
                }
            }

        }
        if(app.gameState.caching)
        {
            ((GameCanvas2) (app)).sendSession(7, app.gameState.cachedData);
            app.gameState.caching = false;
            app.gameState.cachedData = null;
            app.gameState.loadBuffer = null;
        }
    }

    /**
     * Turns the current 12 element into a ServerEntry, hands it to app.setSession with its type
     * and marks the chat for rebuilding. When the argument is true and a battle is open, it also
     * moves the battle's phase flags and saves them with gameState.saveFlags.
     */
    private void parseNotification(boolean fromLogin)
    {
        String attName = parser.getAttributeValue(idAttr);
        String sess = parser.getAttributeValue((short) 13);
        String start = parser.getAttributeValue((short) 5);
        String freq = parser.getAttributeValue((short) 14);
        String name = parser.getAttributeValue((short) 15);
        String time = parser.getAttributeValue((short) 2);
        String elapsedStr = parser.getAttributeValue((short) 202);
        String typeStr = parser.getAttributeValue((short) 211);
        ServerEntry entry = new ServerEntry();
        // The id attribute goes through Long.parseLong and must be present; the time attribute (2)
        // may be absent or empty, which gives 0.
        entry.lastSeen = Long.parseLong(attName);
        entry.priority = GameCanvas2.parseInt(sess, 0);
        entry.count = GameCanvas2.parseInt(start, 0);
        entry.username = freq;
        entry.secret = name;
        long value = 0L;
        if(time != null && time.length() > 0)
        {
            value = Long.parseLong(time);
        }
        entry.sentAt = value;
        entry.createdAt = MapData.toDate(value);
        entry.url = elapsedStr;
        // The type is parsed with -1 as the second argument, and the branches below treat -1 as an
        // untyped entry.
        entry.type = (byte) GameCanvas2.parseInt(typeStr, -1);
        app.setSession(entry, entry.type);
        app.loggedIn = true;
        app.layout.rebuildChat = true;
        if(app.battleView != null && app.battleView.overlayActive)
        {
            app.layout.scrollToBottom = true;
        }
        if(fromLogin && app.battleView != null)
        {
            // A typed entry outside side type 2 moves the battle to phase 1: directly when an
            // overlay type is set, otherwise by prompting once, only when not already in phase 1,
            // and locking the phase.
            if(entry.type != -1 && app.battleView.sideType != 2)
            {
                if(app.battleView.overlayType != 0)
                {
                    app.battleView.phase = 1;
                    app.battleView.subPhase = 1;
                    app.battleView.phaseActive = true;
                } else
                {
                    if(app.battleView.phase != 1)
                    {
                        app.battleView.phaseActive = true;
                        ((GameCanvas2) (app)).showPrompt(app.resources.resourceId, 1025, 53);
                        app.battleView.phaseLocked = true;
                    }
                    app.battleView.subPhase = 1;
                }
                app.gameState.saveFlags(app.battleView);
            } else
            {
                // Otherwise an overlay goes back to phase 0 and queues it, and a tutorial battle
                // outside side type 2 prompts once unless already in phase 0.
                if(app.battleView.overlayType != 0)
                {
                    app.battleView.phase = 0;
                    app.battleView.subPhase = 0;
                    app.battleView.phaseQueued = true;
                } else
                if(app.battleView.tutorialActive && app.battleView.sideType != 2)
                {
                    if(app.battleView.phase != 0)
                    {
                        app.battleView.phaseQueued = true;
                        ((GameCanvas2) (app)).showPrompt(app.resources.resourceId, 1025, 53);
                        app.battleView.phaseLocked = true;
                    }
                    app.battleView.subPhase = 0;
                }
                app.gameState.saveFlags(app.battleView);
            }
        }
    }

    /**
     * Reads the static tables from app.pendingData: unit types (30), item kinds (96, also used as
     * stageTypes), the record table (172, also used as unitGrid and terrainTable) and config
     * values (141). Each sub-parser consumes up to its own end tag, so this loop resumes after the
     * block. It skips one token instead of searching for the root, and returns true only when the
     * root's end tag is reached.
     */
    public boolean parseStaticData()
    {
        boolean done = false;
        boolean found = false;
        parser.setInput(app.pendingData);
        parser.nextSkippingWhitespace();
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 30))
            {
                parseUnitTypes();
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 96))
            {
                MapData.itemKinds = parseItemKinds();
                MapData.stageTypes = MapData.itemKinds;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 172))
            {
                MapData.records = parseRecords();
                MapData.unitGrid = MapData.terrainTable = MapData.records;
                continue;
            }
            if(parser.isStartTagNamed(currentToken, (short) 141))
            {
                parseConfig();
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        return done;
    }

    /**
     * Stores one config value by its id; the id is cast to byte before the switch and unknown ids
     * are ignored. Id 9 is the version parseLogin compares against.
     */
    private void applyConfigValue(String aval, String vval)
    {
        int attrName = GameCanvas2.parseInt(aval, 0);
        switch((byte) attrName)
        {
        case 1:
            MapData.configValue1 = (byte) GameCanvas2.parseInt(vval, 0);
            break;

        case 2:
            MapData.configValue2 = (byte) GameCanvas2.parseInt(vval, 0);
            break;

        case 5:
            MapData.configValue5 = (byte) GameCanvas2.parseInt(vval, 0);
            break;

        case 6:
            MapData.configValue6 = (byte) GameCanvas2.parseInt(vval, 0);
            break;

        case 9:
            MapData.serverConfigVersion = (byte) GameCanvas2.parseInt(vval, 0);
            break;

        case 16:
            MapData.configValue16 = (byte) GameCanvas2.parseInt(vval, 0);
            break;

        case 18:
            MapData.configValue18 = (byte) GameCanvas2.parseInt(vval, 0);
            break;

        case 29:
            MapData.configValue29 = (byte) GameCanvas2.parseInt(vval, 0);
            break;

        default:
            break;
        }
    }

    // Tag codes map to a letter (lower case first, then upper case) plus an optional digit.
    public static String tagName(short code)
    {
        // Worked cases: code 61 gives big 1, small 9, so "j" plus digit 0, "j0"; code 194 gives
        // big 3, small 38, upper-case 'A' + 12, so "M2"; codes below 52 have no digit, e.g. 6 is
        // "g".
        short big = (short)(code / alphabetSize);
        short small = (short)(code % alphabetSize);
        short ch;
        if(small < alphabetSize / 2)
        {
            ch = (short)(97 + small);
        } else
        {
            ch = (short)(65 + small);
            ch -= alphabetSize / 2;
        }
        // Built in the shared GameScreen.logBuffer; the returned String is taken before any other
        // use of that buffer.
        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(String.valueOf((char)ch));
        if(big > 0)
        {
            GameScreen.logBuffer.append(big - 1);
        }
        return GameScreen.logBuffer.toString();
    }

    /**
     * Reverse of tagName for names of one letter and at most one digit: "j0" gives 52 * 1 + 9 =
     * 61. Returns -1 for null; the string must not be empty.
     */
    public static short tagCode(String param)
    {
        if(param == null)
        {
            return -1;
        }
        short char0 = (short)param.charAt(0);
        short code = 0;
        if(param.length() == 2)
        {
            short num = (short)((short)(param.charAt(1)) - 48);
            num++;
            code = (short)(alphabetSize * num);
        }
        short small;
        if(char0 >= 97)
        {
            small = (short)(char0 - 97);
        } else
        {
            small = (short)(char0 - 65);
            small += alphabetSize / 2;
        }
        code += small;
        return code;
    }

    /**
     * Writes <name>value</name> into out, e.g. code 13 with value 5 gives "<n>5</n>".
     */
    public static void writeByteElement(short code, byte value)
    {
        openTag(code);
        out.append(value);
        closeTag(code);
    }

    /**
     * The text is "true" or "false".
     */
    public static void writeBooleanElement(short code, boolean value)
    {
        openTag(code);
        out.append(value);
        closeTag(code);
    }

    /**
     * StringBuffer writes a null text as "null".
     */
    public static void writeElement(short code, String text)
    {
        openTag(code);
        out.append(text);
        closeTag(code);
    }

    public static void writeElement(short code, int value)
    {
        openTag(code);
        out.append(value);
        closeTag(code);
    }

    public static void writeElement(short code, long value)
    {
        openTag(code);
        out.append(value);
        closeTag(code);
    }

    public static void writeNumber(short code, int value)
    {
        writeElement(code, value);
    }

    /**
     * Same output as writeByteElement.
     */
    public static void writeRequestHeader(short code, byte value)
    {
        writeByteElement(code, value);
    }

    /**
     * Writes "<name>" without attributes; elements that carry attributes are written character by
     * character in buildPoll, buildLoadGame and buildLoadTurn.
     */
    public static void openTag(short code)
    {
        out.append('<');
        out.append(tagName(code));
        out.append('>');
    }

    public static void closeTag(short code)
    {
        out.append('<');
        out.append('/');
        out.append(tagName(code));
        out.append('>');
    }

    /**
     * Writes header element 1: the command byte under idAttr and, unless polling is true, the
     * player id (5) and the login text under urlAttr, or 0 while no text is held. buildLogin and
     * buildShareRequest pass true.
     */
    public void writeHeader(byte command, boolean polling)
    {
        openTag((short) 1);
        writeByteElement(idAttr, command);
        if(!polling)
        {
            writeElement((short) 5, app.playerId);
            if(app.getLastText() == null)
            {
                writeElement(urlAttr, 0);
            } else
            {
                writeElement(urlAttr, app.getLastText());
            }
        }
        closeTag((short) 1);
    }

    /**
     * Writes the full header; when GameCanvas.checkHash9() is true it writes nothing, so the
     * request leaves without a header.
     */
    public void writeCommand(byte command)
    {
        if(GameCanvas.checkHash9())
        {
            return;
        } else
        {
            writeHeader(command, false);
            return;
        }
    }

    /**
     * After a readable heartbeat reply, advances menuState, restarts the heartbeat timer and
     * writes savedIndex and savedStep into the GameScreen.messages entries at MapData.typeTwo and
     * typeFour. If a position was reported, dialog 64 opens with text 657 for an override or 658
     * for a default position, the player's name in place of '#'; the override is checked first.
     */
    public void handleHeartbeat(byte cmd[])
    {
        if(parseHeartbeat(cmd))
        {
            GameCanvas.menuState++;
            GameCanvas.lastTick = 0;
            String label = StringUtils.replace((String)GameScreen.messages.elementAt(MapData.typeTwo), "#", new StringBuffer().append(GameCanvas.savedIndex).toString());
            // Removing and then inserting at the same index replaces the entry while keeping the
            // order of the list.
            GameScreen.messages.removeElementAt(MapData.typeTwo);
            GameScreen.messages.insertElementAt(label, MapData.typeTwo);
            GameScreen.messages.removeElementAt(MapData.typeFour);
            GameScreen.messages.insertElementAt(new StringBuffer().append(GameCanvas.savedStep).toString(), MapData.typeFour);
            if(GameCanvas.overridePosition != -1)
            {
                GameScreen.logBuffer.setLength(0);
                GameScreen.logBuffer.append(app.textTable.getString(657));
                if(GameCanvas.playerName != null)
                {
                    StringUtils.replaceAll(GameScreen.logBuffer, "#", GameCanvas.playerName);
                }
                app.showDialog((byte) 64, GameScreen.logBuffer.toString(), app.textTable.getString(356), app.textTable.getString(159), app.textTable.getString(160), (byte) 1);
                return;
            }
            if(GameCanvas.defaultPosition != -1)
            {
                GameScreen.logBuffer.setLength(0);
                GameScreen.logBuffer.append(app.textTable.getString(658));
                if(GameCanvas.playerName != null)
                {
                    StringUtils.replaceAll(GameScreen.logBuffer, "#", GameCanvas.playerName);
                }
                app.showDialog((byte) 64, GameScreen.logBuffer.toString(), app.textTable.getString(356), app.textTable.getString(159), app.textTable.getString(160), (byte) 1);
                return;
            }
        }
    }

    /**
     * Request 30: element 72 carries menuState and element 5 the savedTime unless that is -1.
     */
    public void buildHeartbeat()
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 30);
        openTag((short) 6);
        writeByteElement((short) 72, GameCanvas.menuState);
        if(GameCanvas.savedTime != -1L)
        {
            writeElement((short) 5, GameCanvas.savedTime);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 22. For a battle that is not multiplayer it adds an empty element 7 with the battle
     * id, e.g. <h d="42" />; when app.showSession is set it adds element 8 whose attribute 13
     * holds the battle id, or -1 with no battle.
     */
    public void buildPoll()
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 22);
        openTag((short) 6);
        if(app.battleView != null && !app.battleView.multiplayer)
        {
            out.append('<');
            out.append(tagName((short) 7));
            out.append(' ');
            out.append(tagName(idAttr));
            out.append('=');
            out.append('"');
            out.append(app.battleView.id);
            out.append('"');
            out.append(' ');
            out.append('/');
            out.append('>');
        }
        if(app.showSession)
        {
            out.append('<');
            out.append(tagName((short) 8));
            out.append(' ');
            int id;
            if(app.battleView != null)
            {
                id = app.battleView.id;
            } else
            {
                id = -1;
            }
            out.append(tagName((short) 13));
            out.append('=');
            out.append('"');
            out.append(id);
            out.append('"');
            out.append(' ');
            out.append(' ');
            out.append('/');
            out.append('>');
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 23 carries only the header; its reply is the static data read by handleInitSession.
     */
    public void buildInitSession()
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 23);
        closeTag((short) 0);
    }

    /**
     * Request 25: target id (13), sender (5), text (15) and, unless cron is -1, element 211.
     */
    public void buildChat(int id, int score, String values, byte cron)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 25);
        openTag((short) 6);
        writeElement((short) 13, id);
        writeElement((short) 5, score);
        writeElement((short) 15, values);
        if(cron != -1)
        {
            writeByteElement((short) 211, cron);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 29: the level under 13 and, when a start position is given or multiplayer is set, an
     * empty element 194 with idAttr and attribute 213; start 77 with multiplayer gives <M2 d="77"
     * f3="1" />. A start position of -1 leaves idAttr out.
     */
    public void buildLoadGame(int level, long startPosition, boolean multiplayer)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 29);
        openTag((short) 6);
        writeElement((short) 13, level);
        if(startPosition != -1L || multiplayer)
        {
            out.append('<');
            out.append(tagName((short) 194));
            out.append(' ');
            if(startPosition != -1L)
            {
                out.append(tagName(idAttr));
                out.append('=');
                out.append('"');
                out.append(startPosition);
                out.append('"');
                out.append(' ');
            }
            if(multiplayer)
            {
                out.append(tagName((short) 213));
                out.append('=');
                out.append('"');
                out.append(1);
                out.append('"');
                out.append(' ');
            }
            out.append('/');
            out.append('>');
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 32: like buildLoadGame, except element 194 carries only the step and element 5
     * carries the third argument.
     */
    public void buildLoadTurn(int capColor, long step, int donation)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 32);
        openTag((short) 6);
        writeElement((short) 13, capColor);
        if(step != -1L)
        {
            out.append('<');
            out.append(tagName((short) 194));
            out.append(' ');
            out.append(tagName(idAttr));
            out.append('=');
            out.append('"');
            out.append(step);
            out.append('"');
            out.append(' ');
            out.append('/');
            out.append('>');
        }
        writeElement((short) 5, donation);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 15: the account under 5, with element 17 written as true only when enable is set.
     */
    public void buildProfileRequest(int flag, boolean enable)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 15);
        openTag((short) 6);
        writeElement((short) 5, flag);
        if(enable)
        {
            writeBooleanElement((short) 17, true);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 5: elements 144 and 67 appear with value 1 only when their flags are set, followed
     * by the game id (13) and polling as a true or false element 19.
     */
    public void buildJoinGame(int selected, boolean polling, boolean dialog, boolean popup)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 5);
        openTag((short) 6);
        if(dialog)
        {
            writeElement((short) 144, 1);
        }
        if(popup)
        {
            writeElement((short) 67, 1);
        }
        writeElement((short) 13, selected);
        writeBooleanElement((short) 19, polling);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 7: game id, the player's slot under 143, and 68 = 1 when onlyIfClicked is set.
     */
    public void buildSendStep(int selected, byte command, boolean onlyIfClicked)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 7);
        openTag((short) 6);
        writeElement((short) 13, selected);
        writeByteElement((short) 143, command);
        if(onlyIfClicked)
        {
            writeElement((short) 68, 1);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 20 with a header that leaves out the player id and login text, because writeHeader
     * is told polling. The body carries username (82), secret (134), client type (187), the app's
     * VersionNumber property (127) and fixed values under 199 and 182.
     */
    public void buildLogin(String username, String secret)
    {
        out.setLength(0);
        openTag((short) 0);
        writeHeader((byte) 20, true);
        openTag((short) 6);
        writeElement((short) 82, username);
        writeElement((short) 134, secret);
        writeByteElement((short) 187, app.clientType);
        writeElement((short) 127, ((GameCanvas2) (app)).getMIDlet().getAppProperty("VersionNumber"));
        writeElement((short) 199, 8502);
        writeElement((short) 182, 1);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 17: app.getCounter() under 110, then 207 and 17 with value 1 when their flags are
     * set.
     */
    public void buildFriendsRequest(boolean active, boolean external)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 17);
        openTag((short) 6);
        writeElement((short) 110, app.getCounter());
        if(active)
        {
            writeElement((short) 207, 1);
        }
        if(external)
        {
            writeElement((short) 17, 1);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 18. useAltTag keeps the flag for handleRanking, and the body adds 207 = 1 for the
     * alternate list.
     */
    public void buildRankingRequest(boolean disabled)
    {
        useAltTag = disabled;
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 18);
        openTag((short) 6);
        writeElement((short) 110, app.getCounter());
        if(disabled)
        {
            writeElement((short) 207, 1);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 14 carries only the header.
     */
    public void buildAccountRequest()
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 14);
        closeTag((short) 0);
    }

    /**
     * Request 21 carries only the header.
     */
    public void buildLogoutRequest()
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 21);
        closeTag((short) 0);
    }

    /**
     * Request 11 carries only the header.
     */
    public void buildGameListRequest()
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 11);
        closeTag((short) 0);
    }

    /**
     * Request 31 sends the client nonce under 219.
     */
    public void buildChallengeRequest(String hash)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 31);
        openTag((short) 6);
        writeElement((short) 219, hash);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 12. With create false the profile fields (name, password, title, status, race) come
     * first; with create true they are left out, so the nulls a guest challenge passes are not
     * written. Key, salt, device id and hash are written in every case.
     */
    public void buildCreateAccount(boolean create, String name, String password, String motto, String title, byte status, byte race, String key, String salt, String hash, String deviceId)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 12);
        openTag((short) 6);
        if(!create)
        {
            writeElement((short) 20, name);
            writeElement((short) 134, password);
            writeElement((short) 190, title);
            writeByteElement((short) 93, status);
            writeByteElement((short) 154, race);
        }
        writeElement((short) 219, key);
        writeElement((short) 218, salt);
        writeElement((short) 221, deviceId);
        writeElement((short) 220, hash);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 13. fname (14) is sent only when changing, and 223 and 180 appear as 1 only when
     * set; the other values are written under the codes parseProfile reads.
     */
    public void buildUpdateAccount(boolean changing, String fname, String lname, String via, String referral, String info, byte bday, boolean single, byte bmonth, boolean online, short weight)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 13);
        openTag((short) 6);
        if(changing)
        {
            writeElement((short) 14, fname);
        }
        writeElement((short) 134, lname);
        writeElement((short) 90, via);
        writeElement((short) 190, info);
        writeByteElement((short) 93, bday);
        if(single)
        {
            writeElement((short) 223, 1);
        }
        writeByteElement((short) 154, bmonth);
        if(online)
        {
            writeElement((short) 180, 1);
        }
        writeElement((short) 65, weight);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 10 sends speed, volume and pan only when they differ from 5, 1 and 0; handleError
     * and cancelRequest put back the saved values when the search fails or is abandoned.
     */
    public void buildSearchRequest()
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 10);
        openTag((short) 6);
        writeElement((short) 110, app.getCounter());
        if(app.speedSetting != 5)
        {
            writeByteElement((short) 224, app.speedSetting);
        }
        if(app.volumeSetting != 1)
        {
            writeByteElement((short) 206, app.volumeSetting);
        }
        if(app.panSetting != 0)
        {
            writeByteElement((short) 211, app.panSetting);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 4; a negative type leaves element 143 out, and requestInviteReply passes -1.
     */
    public void buildInviteReply(int flag, byte badge, short type)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 4);
        openTag((short) 6);
        writeElement((short) 13, flag);
        writeByteElement((short) 179, badge);
        if(type >= 0)
        {
            writeElement((short) 143, type);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 2: the game under 13 and 208 = 1 when loading.
     */
    public void buildLeaveGame(int code, boolean loading)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 2);
        openTag((short) 6);
        writeElement((short) 13, code);
        if(loading)
        {
            writeElement((short) 208, 1);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 3 for the game in code.
     */
    public void buildGameInfo(int code)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 3);
        openTag((short) 6);
        writeElement((short) 13, code);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 1. Optional elements: 206 = 0 unless personal, 56 = 0 unless render, 211 = 1 when
     * tracking. Element 193 lists 179 values 1, 2 and 3 for the set entries of slots; index 0 is
     * not read. Element 59 gets size - 1 player entries; kind -4 is sent as 1, and each kind-1
     * entry takes the next name from slotList, so kinds {1, 0, -4} with size 4 put slotList[0] and
     * slotList[1] into the first and third entries.
     */
    public void buildNewGame(String name, short flags, byte category, short level, boolean render, boolean slots[], byte kinds[], short size, Vector slotList, boolean personal, boolean tracking)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 1);
        openTag((short) 6);
        writeElement((short) 20, name);
        writeElement((short) 129, flags);
        writeElement((short) 140, level);
        if(!personal)
        {
            writeElement((short) 206, 0);
        }
        if(!render)
        {
            writeElement((short) 56, 0);
        }
        if(tracking)
        {
            writeElement((short) 211, 1);
        }
        openTag((short) 193);
        if(slots[1])
        {
            writeByteElement((short) 179, (byte) 1);
        }
        if(slots[2])
        {
            writeByteElement((short) 179, (byte) 2);
        }
        if(slots[3])
        {
            writeByteElement((short) 179, (byte) 3);
        }
        closeTag((short) 193);
        writeByteElement((short) 174, category);
        openTag((short) 59);
        byte k = 0;
        for(int i = 0; i < size - 1; i++)
        {
            openTag((short) 61);
            byte code = kinds[i];
            if(code == -4)
            {
                code = 1;
            }
            writeByteElement((short) 131, code);
            if(code == 1)
            {
                String val = (String)slotList.elementAt(k);
                writeElement((short) 20, val);
                k++;
            }
            closeTag((short) 61);
        }

        closeTag((short) 59);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 27 sends the friend's text under 130; buildRemoveFriend sends request 28 with a
     * number under the same code.
     */
    public void buildAddFriend(String hash)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 27);
        openTag((short) 6);
        writeElement((short) 130, hash);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    public void buildRemoveFriend(int hash)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 28);
        openTag((short) 6);
        writeElement((short) 130, hash);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 6: game id and level under 143.
     */
    public void buildStartGame(int ftype, byte level)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 6);
        openTag((short) 6);
        writeElement((short) 13, ftype);
        writeByteElement((short) 143, level);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 8: game id (13) and the selected account under 115.
     */
    public void buildKickPlayer(int flag, int selected)
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 8);
        openTag((short) 6);
        writeElement((short) 13, flag);
        writeElement((short) 115, selected);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 9: battle id, roundCount (63) and the battle's commandHistory inside element 148,
     * each MapCommand emitting itself with its index; 67 = 1 is added while app.restoring is set.
     */
    public void buildTurn()
    {
        out.setLength(0);
        openTag((short) 0);
        writeCommand((byte) 9);
        openTag((short) 6);
        writeElement((short) 13, app.battleView.id);
        writeElement((short) 63, app.battleView.roundCount);
        openTag((short) 148);
        int len = app.battleView.commandHistory.size();
        for(int i2 = 0; i2 < len; i2++)
        {
            MapCommand temp = (MapCommand)app.battleView.commandHistory.elementAt(i2);
            temp.emit(i2);
        }

        closeTag((short) 148);
        if(app.restoring)
        {
            writeElement((short) 67, 1);
        }
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Request 34, with a header lacking player id and login text, as in buildLogin.
     */
    public void buildShareRequest(String uname, String pass)
    {
        out.setLength(0);
        openTag((short) 0);
        writeHeader((byte) 34, true);
        openTag((short) 6);
        writeElement((short) 20, uname);
        writeElement((short) 190, pass);
        closeTag((short) 6);
        closeTag((short) 0);
    }

    /**
     * Returns true when it had to create a new parser, which happens after handleLogout released
     * the old one.
     */
    public boolean ensureParser()
    {
        if(parser == null)
        {
            parser = new WbxmlParser();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Asks for the static data (request 23), shows wait state 3 with 346 as next state, and sets
     * mode 2 as the state to return to.
     */
    public void startSession()
    {
        buildInitSession();
        sendCommand((byte) 23);
        app.changeState((byte) 3);
        nextState = 346;
        app.mode = 2;
    }

    /**
     * Parses the static tables from the reply kept in app.pendingData. On success the same bytes
     * go to sendSession(1) and the app moves to state 4, or to a pending state if one was waiting;
     * otherwise text 108 is shown. pendingData is cleared in both cases.
     */
    public void handleInitSession(byte cmd[])
    {
        app.pendingData = cmd;
        if(parseStaticData())
        {
            ((GameCanvas2) (app)).sendSession(1, app.pendingData);
            app.changeState((byte) 4);
            needsUpdate = false;
            if(app.hasPendingChange)
            {
                app.changeState(app.pendingMode);
                app.closeDialog();
                app.hasPendingChange = false;
            }
            System.gc();
        } else
        {
            app.showAlert((byte) 5, app.textTable.getString(108));
        }
        app.pendingData = null;
    }

    /**
     * Applies a poll reply. With a battle open it works out whether selectedIndex is the player's
     * own slot, warns once per battle (logic.warned) when the server's alert flag is set, the
     * battle is unfinished, no message is open and the slot is not the player's, and applies the
     * response code unless the game is paused.
     */
    public void handlePoll(byte cmd[])
    {
        if(GameCanvas.checkHash9())
        {
            return;
        }
        if(!parseStatus(cmd))
        {
            return;
        }
        if(app.loggedIn)
        {
            app.needsRepaint = true;
            app.gameState.refreshLists();
        }
        if(app.battleView != null)
        {
            FrameData images[] = app.battleView.frames;
            int active = 0;
            if(selectedIndex >= 0 && selectedIndex < images.length)
            {
                // The frame at that slot must hold an account for this comparison.
                active = images[selectedIndex].image.id == app.playerId ? 1 : 0;
            }
            if(MapScreen.app.alertOn && !app.battleView.logic.warned && !app.battleView.logic.isFinished() && !app.battleView.messageOpen && active == 0)
            {
                app.battleView.logic.warned = true;
                app.battleView.showMessage((byte) 55, MapScreen.app.textTable.getString(629), MapScreen.app.textTable.getString(356), MapScreen.app.textTable.getString(159), MapScreen.app.textTable.getString(160), (byte) 1);
            }
            if(!GameScreen.paused)
            {
                applyResponseCode();
            }
        }
    }

    /**
     * Only codes 2 and 4 are copied into the count of the player's frame; other codes leave it as
     * it was.
     */
    public void applyResponseCode()
    {
        if(app.battleView != null && (responseCode == 2 || responseCode == 4))
        {
            app.battleView.logic.findFrame(app.playerId).count = responseCode;
        }
    }

    /**
     * Request 32. replacing is cleared so the reply, through handleLoadTurn and handleLoadGame,
     * ends the phase; the app returns to mode 1 with next state 353.
     */
    public void requestLoadTurn(int battleId, long phase, int slot)
    {
        replacing = false;
        app.forceSwitch = false;
        buildLoadTurn(battleId, phase, slot);
        sendCommand((byte) 32);
        app.mode = 1;
        app.changeState((byte) 3);
        nextState = 353;
        GameScreen.dirtyFlag = false;
    }

    /**
     * A turn load is answered like a game load.
     */
    public void handleLoadTurn(byte cmd[])
    {
        handleLoadGame(cmd);
    }

    /**
     * Request 29. Only a replacing load shows the wait screen (state 3, next 352); otherwise the
     * current screen stays while the reply is awaited.
     */
    public void requestLoadGame(int slot, long current, boolean replace)
    {
        app.forceSwitch = false;
        replacing = replace;
        buildLoadGame(slot, current, replace);
        sendCommand((byte) 29);
        app.mode = 1;
        if(replace)
        {
            app.changeState((byte) 3);
            nextState = 352;
        }
        GameScreen.dirtyFlag = false;
    }

    /**
     * Applies a load reply to the open battle and does nothing without one. It notes the format of
     * the player's frame before parsing (1 if there is no frame) and compares it afterwards: a
     * change to any format other than 0 or 1 goes into savedMode with forceSwitch, e.g. 1 before
     * and 3 after gives savedMode 3. A replacing load begins a phase, any other ends one; both are
     * skipped when parsing fails or pendingMoves is null.
     */
    public void handleLoadGame(byte cmd[])
    {
        if(app.battleView == null)
        {
            return;
        }
        app.changeState(app.mode);
        byte previous = 1;
        FrameData frame = app.battleView.logic.findFrame(app.playerId);
        if(frame != null)
        {
            previous = frame.format;
        }
        if(parseTurnResult(cmd) && app.battleView.pendingMoves != null)
        {
            if(replacing)
            {
                app.battleView.logic.beginPhase();
                return;
            }
            GameScreen.dirtyFlag = false;
            byte temp = 1;
            FrameData frame2 = app.battleView.logic.findFrame(app.playerId);
            if(frame2 != null)
            {
                temp = frame2.format;
            }
            if(previous != temp && temp != 1 && temp != 0)
            {
                app.savedMode = temp;
                app.forceSwitch = true;
            }
            app.battleView.logic.endPhase();
        }
    }

    /**
     * Request 5. multiplayer, immediate and update fill buildJoinGame's polling, dialog and popup
     * positions. joining stays set only when polling shows the wait screen, so only then does
     * handleJoinGame dispose the old battle's resources.
     */
    public void requestJoinGame(int id, boolean multiplayer, boolean immediate, boolean update, boolean polling)
    {
        app.forceSwitch = false;
        joining = true;
        buildJoinGame(id, multiplayer, immediate, update);
        sendCommand((byte) 5);
        if(polling)
        {
            app.changeState((byte) 3);
        } else
        {
            joining = false;
        }
        nextState = 339;
        GameScreen.paused = false;
    }

    /**
     * Game list without setting gameState.shopOpen.
     */
    public void requestGameList()
    {
        requestGames(false);
    }

    /**
     * Request 11. The return mode is 4 when gameState.exitRequested is set and the current state
     * otherwise; update() clears shopOpen after the reply.
     */
    public void requestGames(boolean resume)
    {
        app.gameState.shopOpen = resume;
        buildGameListRequest();
        sendCommand((byte) 11);
        app.mode = app.gameState.exitRequested ? ((byte) (4)) : app.getState();
        app.changeState((byte) 3);
        nextState = 327;
    }

    /**
     * Request 10 with the current state as return mode and next state 330.
     */
    public void requestSearch()
    {
        buildSearchRequest();
        sendCommand((byte) 10);
        app.mode = app.getState();
        app.changeState((byte) 3);
        nextState = 330;
    }

    /**
     * Request 21. handleError also runs handleLogout for this command, so the local logout
     * completes even when the server answers with an error.
     */
    public void requestLogout()
    {
        buildLogoutRequest();
        sendCommand((byte) 21);
        app.changeState((byte) 3);
        nextState = 344;
        app.mode = 41;
    }

    /**
     * Sends an invite reply without element 143, unless GameCanvas.checkHash9() is true.
     */
    public void requestInviteReply(int id, byte message)
    {
        if(GameCanvas.checkHash9())
        {
            return;
        } else
        {
            sendInviteReply(id, message, (short) -1);
            return;
        }
    }

    /**
     * activeId is set to the game before the reply arrives.
     */
    public void sendInviteReply(int id, byte message, short delay)
    {
        buildInviteReply(id, message, delay);
        sendCommand((byte) 4);
        app.activeId = id;
        app.mode = app.getState();
        app.changeState((byte) 3);
        nextState = 331;
    }

    /**
     * The reply's content is not read; only alert 39 is shown.
     */
    public void handleInviteReply(byte cmd[])
    {
        app.showAlert((byte) 39, app.textTable.getString(285), app.textTable.getString(356));
    }

    /**
     * Request 6. app.restoring is cleared here, so later turn replies go through the normal path
     * of handleTurn.
     */
    public void requestStartGame(int id, byte code)
    {
        buildStartGame(id, code);
        sendCommand((byte) 6);
        app.restoring = false;
        app.mode = app.getState();
        app.changeState((byte) 3);
        nextState = 332;
    }

    /**
     * Outside a battle, or with subMode other than 1, it only goes to state 4; otherwise it reads
     * the player list into the battle and restarts the level with title text 219.
     */
    public void handleStartGame(byte cmd[])
    {
        if(app.battleView == null || app.subMode != 1)
        {
            app.changeState((byte) 4);
        } else
        {
            parseLoadPage(cmd);
            app.pendingTitle = app.textTable.getString(219);
            app.gameState.restartLevel();
        }
    }

    /**
     * Applies the full state of a join or restore reply. On success it reinitialises the battle
     * (onExit, state 0, onLoad, refreshBoard), loads stored orders, and either saves the message
     * lists that arrived (profileSent) or loads the stored ones with flags. A restore
     * (gameState.busy) enters the battle at state 1. If the player is current, stored orders are
     * replayed and the random seed restored from their timestamp; otherwise the stored record is
     * dropped. A failed parse shows text 0 unless paused.
     */
    public void handleJoinGame(byte cmd[])
    {
        if(app.battleView != null && joining)
        {
            app.battleView.disposeResources();
        }
        app.forceSwitch = false;
        if(parseGameState(cmd))
        {
            GameScreen.paused = false;
            if(app.battleView != null)
            {
                // A locked battle stops here, after the state was applied but before any
                // reinitialisation.
                if(app.battleView.logic.isLocked())
                {
                    return;
                }
                app.battleView.onExit();
                app.battleView.setState((byte) 0);
                app.battleView.onLoad();
                app.battleView.logic.refreshBoard();
                Vector orders = app.gameState.loadOrders(app.battleView);
                if(profileSent)
                {
                    app.gameState.saveMessages(app.battleView.id, app.reportsHistory, (byte) 4);
                    if(app.battleView.tutorialActive)
                    {
                        app.gameState.saveMessages(app.battleView.id, app.reportsQueue, (byte) 5);
                    }
                } else
                {
                    app.gameState.loadMessages(app.battleView.id, (byte) 4);
                    app.gameState.loadMessages(app.battleView.id, (byte) 5);
                    app.gameState.loadFlags(app.battleView);
                }
                if(app.gameState.busy)
                {
                    app.resources.release();
                    app.battleView.enterBattle();
                    app.changeState((byte) 1);
                }
                if(app.turnPending)
                {
                    app.battleView.markedLoaded = true;
                    app.turnPending = false;
                }
                // currentFrame() must hold an account for this check.
                if(app.battleView.logic.currentFrame().image.id == app.playerId)
                {
                    if(!app.battleView.applyOrders(orders))
                    {
                        return;
                    }
                    if(orders != null && orders.size() > 0)
                    {
                        long flag = app.gameState.getTimestamp(app.battleView.id);
                        // A zero timestamp leaves MapData.seed unchanged.
                        if(flag != 0L)
                        {
                            MapData.seed = flag;
                        }
                    }
                    app.battleView.mode = 2;
                } else
                {
                    app.gameState.removeRecord(app.battleView.id);
                }
                app.battleView.loading = false;
                app.battleView.logic.setReady(true);
                app.battleView.logic.finishLoad();
                app.battleView.logic.warned = app.alertOn;
            }
            if(app.forceSwitch)
            {
                app.battleView.mode = 1;
            }
            return;
        }
        if(!GameScreen.paused)
        {
            app.showAlert((byte) 5, app.textTable.getString(0));
        }
    }

    /**
     * Ends the session locally: clears pending work, releases the parser, which processResponse
     * recreates, goes to state 41 and clears lastText, so headers send 0 until the next login.
     */
    public void handleLogout()
    {
        ((GameCanvas2) (app)).clearPending();
        releaseParser();
        app.changeState((byte) 41);
        app.lastText = null;
        app.keepOpen = false;
        app.loggedOut = true;
        app.loginStage = 0;
        app.sessionActive = false;
    }

    /**
     * Request 8; the target's id is kept in selectedId for handleKick.
     */
    public void requestKick(int id, int captain)
    {
        buildKickPlayer(id, captain);
        sendCommand((byte) 8);
        app.changeState((byte) 3);
        nextState = 348;
        selectedId = captain;
    }

    /**
     * In a battle, the reply's value becomes the active slot and the current frame is set to
     * format 4; if at most one frame is then not in format 4, victoryPending is raised, e.g. three
     * frames with two in format 4 leaves one. Outside a battle, the lobby slot holding selectedId
     * is emptied and state 51 shown.
     */
    public void handleKick(byte cmd[])
    {
        if(app.battleView != null)
        {
            int id = parseResultValue(cmd);
            app.battleView.logic.currentFrame().format = 4;
            app.battleView.activeSlot = (short)id;
            app.battleView.resetSelection();
            app.changeState((byte) 1);
            GameScreen.paused = true;
            app.battleView.dirty = true;
            int allyCount = 0;
            int i = 0;
            for(int len = app.battleView.frames.length; i < len; i++)
            {
                if(app.battleView.frames[i].format != 4)
                {
                    allyCount++;
                }
            }

            if(allyCount <= 1)
            {
                app.battleView.victoryPending = true;
            }
        } else
        {
            FrameData images[] = app.layout.mainList.frames;
            int i = 0;
            for(int len = images.length; i < len; i++)
            {
                FrameData image = images[i];
                if(image != null && image.image != null && image.image.id == selectedId)
                {
                    images[i].image = null;
                    images[i].colorMode = 0;
                    images[i].format = 0;
                }
            }

            app.changeState((byte) 51);
        }
    }

    /**
     * Request 1 built from the app's new-game form fields; mode 46, next state 341. Command 1 is
     * not retried after a network failure.
     */
    public void requestNewGame()
    {
        buildNewGame(app.promptText, app.shortE, app.spareByteK, app.sectionId, app.spareFlagQ, app.enabledFlags, app.byteBuffer, app.shortD, app.getDialogList(), app.spareFlagZ, app.spareFlagPa);
        sendCommand((byte) 1);
        app.changeState((byte) 3);
        nextState = 341;
        app.mode = 46;
    }

    /**
     * Shows alert 40 and resets the form options; the reply's content is not read.
     */
    public void handleNewGame(byte msg[])
    {
        app.needsRepaint = true;
        app.showAlert((byte) 40, app.textTable.getString(281), app.textTable.getString(356));
        app.resetOptions();
    }

    /**
     * Clears the game's stored record, message lists 4 and 5 and flags before sending request 2,
     * and removes layout.mainList from mapList, so these are gone even if the server refuses the
     * leave.
     */
    public void requestLeaveGame(int slot, boolean polling)
    {
        app.gameState.removeRecord(slot);
        app.gameState.clearMessages(slot, (byte) 4);
        app.gameState.clearMessages(slot, (byte) 5);
        app.gameState.removeFlags(slot);
        buildLeaveGame(slot, polling);
        sendCommand((byte) 2);
        app.closeDialog();
        app.mapList.removeElement(app.layout.mainList);
        app.mode = app.getState();
        app.changeState((byte) 3);
        nextState = 343;
    }

    /**
     * In a battle (mode 1) the confirmation appears inside it; otherwise the battle is dropped
     * unless the app returns to mode 64, and the confirmation is an alert.
     */
    public void handleLeaveGame(byte msg[])
    {
        app.needsRepaint = true;
        if(app.mode == 1 && app.battleView != null)
        {
            app.changeState((byte) 1);
            app.battleView.showMessage((byte) 19, app.textTable.getString(277), app.textTable.getString(276), null, null, (byte) 0);
        } else
        {
            if(app.mode != 64 && app.battleView != null)
            {
                app.battleView = null;
            }
            app.changeState(app.mode);
            app.showAlert((byte) 19, app.textTable.getString(277), app.textTable.getString(276));
        }
    }

    /**
     * Request 3 for the selected game, closing any dialog first; mode 51 and next state 342.
     */
    public void requestGameInfo(int captainId)
    {
        app.closeDialog();
        buildGameInfo(captainId);
        sendCommand((byte) 3);
        app.activeId = captainId;
        app.changeState((byte) 3);
        nextState = 342;
        app.mode = 51;
    }

    /**
     * Reads the player list of the selected game (layout.mainList) from the parser's start without
     * a root check. A readable list is placed with applyPlayers and state 70 shown; an unreadable
     * list or token 1 goes to state 4.
     */
    public void handleGameInfo(byte cmd[])
    {
        app.activeId = app.layout.mainList.id;
        parser.setInput(cmd);
        boolean found = false;
        boolean done = false;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 59))
            {
                String onlineStr = parser.getAttributeValue((short) 124);
                int flags = GameCanvas2.parseInt(onlineStr, 0);
                found = parsePlayers(app.layout.mainList.tutorialActive);
                if(found)
                {
                    applyPlayers(app.layout.mainList, flags);
                    app.changeState((byte) 70);
                } else
                {
                    app.changeState((byte) 4);
                    done = true;
                }
            } else if(currentToken == 1)
            {
                app.changeState((byte) 4);
                done = true;
            }
        }

    }

    /**
     * Request 13 with return mode 10 and next state 349.
     */
    public void requestUpdateAccount(boolean bot, String hash, String vars, String values, String kind, String essence, byte name, boolean registered, byte status, boolean onlib, short rating)
    {
        buildUpdateAccount(bot, hash, vars, values, kind, essence, name, registered, status, onlib, rating);
        sendCommand((byte) 13);
        app.changeState((byte) 3);
        nextState = 349;
        if(bot)
        {
            app.mode = 10;
        } else
        {
            app.mode = 10;
        }
    }

    /**
     * Stores the name from layout.pendingText and, only when layout.subtitleText is non-empty, a
     * new password; credentials are saved before the confirmation alert.
     */
    public void handleUpdateAccount(byte cmd[])
    {
        app.loginName = app.layout.pendingText;
        if(app.layout.subtitleText != null && app.layout.subtitleText.length() > 0)
        {
            app.loginPassword = app.layout.subtitleText;
        }
        app.layout.showIcon = false;
        app.gameState.saveCredentials();
        app.layout.titleText = "";
        app.changeState(app.mode);
        app.needsRepaint = true;
        app.showAlert((byte) 8, app.textTable.getString(283), app.textTable.getString(356));
        app.inputLocked = false;
    }

    /**
     * First step of account creation: the form is kept in fields, a fresh nonce is sent as request
     * 31, and handleChallenge takes over when the key pair arrives.
     */
    public void requestChallenge(boolean signup, String name, String password, String motto, String title, byte id, byte race)
    {
        sessionKey = GameCanvas2.createNonce();
        newAccount = signup;
        this.name = name;
        this.password = password;
        this.motto = motto;
        this.title = title;
        accountType = id;
        this.race = race;
        buildChallengeRequest(sessionKey);
        sendCommand((byte) 31);
        app.mode = app.getState();
        app.changeState((byte) 3);
        nextState = 324;
    }

    /**
     * Builds the proof for account creation from the server's key pair: a salt from the current
     * time and a random long, then a hash over sessionKey, the second key, the salt, the first key
     * and a device id in that order. The device id comes from a system property, or "0" when it is
     * unset. Request 12 is sent from inside the reply handler, hence resending.
     */
    public void handleChallenge(byte cmd[])
    {
        if(GameCanvas.checkHash17())
        {
            return;
        }
        String data[] = parseKeyPair(cmd);
        if(data != null)
        {
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(new Date().getTime());
            GameScreen.logBuffer.append(MapData.randomSource.nextLong());
            String salt = GameScreen.logBuffer.toString();
            GameScreen.logBuffer.setLength(0);
            GameScreen.logBuffer.append(sessionKey);
            GameScreen.logBuffer.append(data[1]);
            GameScreen.logBuffer.append(salt);
            GameScreen.logBuffer.append(data[0]);
            String uuid = System.getProperty("com.javaground.decaf.hal.iPhone.h");
            if(uuid == null)
            {
                uuid = "0";
            }
            GameScreen.logBuffer.append(uuid);
            String hashString = GameScreen.logBuffer.toString();
            String hash = new Hasher().hash(hashString);
            app.changeState(app.mode);
            resending = true;
            requestCreateAccount(newAccount, name, password, motto, title, accountType, race, sessionKey, salt, hash, uuid);
        } else
        {
            app.showAlert((byte) 5, app.textTable.getString(673));
        }
    }

    /**
     * create is true, so buildCreateAccount leaves the null profile fields out.
     */
    public void requestGuestChallenge()
    {
        requestChallenge(true, null, null, null, null, (byte) 0, (byte) 0);
    }

    /**
     * Request 12, sharing next state 324 with the challenge.
     */
    private void requestCreateAccount(boolean create, String name, String password, String motto, String title, byte status, byte race, String key, String salt, String hash, String deviceId)
    {
        buildCreateAccount(create, name, password, motto, title, status, race, key, salt, hash, deviceId);
        sendCommand((byte) 12);
        app.mode = app.getState();
        app.changeState((byte) 3);
        nextState = 324;
    }

    /**
     * A reply with credentials (205) stores and saves them and moves to state 69. Otherwise the
     * app goes to state 2, saves what the user typed (pendingText, titleText) and clears the form.
     * Both paths clear slots 2, 4 and 5 and the cached data and record the credentials as the
     * saved login, which handleLogin compares against.
     */
    public void handleCreateAccount(byte cmd[])
    {
        UserAccount temp = parseAccount(cmd);
        if(temp != null)
        {
            app.loginName = temp.name;
            app.loginPassword = temp.password;
            app.gameState.saveCredentials();
            app.changeState((byte) 69);
        } else
        {
            app.changeState((byte) 2);
            app.loginName = app.layout.pendingText;
            app.loginPassword = app.layout.titleText;
            app.layout.pendingText = "";
            app.layout.titleText = "";
            app.layout.footerText = "";
            app.layout.labelText = "";
            app.layout.hintText = "";
            app.gameState.saveCredentials();
            app.showAlert((byte) 6, app.textTable.getString(282), app.textTable.getString(356));
        }
        ((GameCanvas2) (app)).clearSlot(2);
        ((GameCanvas2) (app)).clearSlot(4);
        ((GameCanvas2) (app)).clearSlot(5);
        app.gameState.resetCachedData();
        app.savedLoginName = app.loginName;
        app.savedLoginPassword = app.loginPassword;
    }

    /**
     * A chat without element 211.
     */
    public void sendChat(int id, int sub, String xval)
    {
        sendChatWithType(id, sub, xval, (byte) -1);
    }

    /**
     * Null or blank text sends nothing.
     */
    public void sendChatWithType(int id, int sub, String text, byte category)
    {
        if(text == null || text.trim().equals(""))
        {
            return;
        }
        buildChat(id, sub, text, category);
        sendCommand((byte) 25);
    }

    /**
     * Sends the text typed into the open battle's chat, then closes the chat.
     */
    public void closeChat()
    {
        if(app.battleView != null)
        {
            sendChat(app.battleView.id, app.playerId, app.battleView.playerName);
            app.battleView.stopOverlay();
        }
    }

    /**
     * Request 34; returns without sending when GameCanvas.checkHash17() is true.
     */
    public void requestShare(String fname, String lname)
    {
        if(GameCanvas.checkHash17())
        {
            return;
        }
        buildShareRequest(fname, lname);
        sendCommand((byte) 34);
        app.mode = app.getState();
        app.changeState((byte) 3);
        nextState = 354;
    }

    /**
     * Shows alert 70; the reply's content is not read.
     */
    public void handleShare(byte cmd[])
    {
        app.showAlert((byte) 70, app.textTable.getString(355), app.textTable.getString(356));
    }

    /**
     * Chat replies carry notifications; after they are read the lists are refreshed.
     */
    public void handleChat(byte cmd[])
    {
        parseNotifications(cmd);
        app.gameState.refreshLists();
        app.needsRepaint = true;
    }

    /**
     * Completes a login. A reply without urlAttr shows the server's error. A requested platform
     * URL sends the app to state 2 and stops before the session is marked active. Otherwise
     * needsUpdate restores the saved credentials and goes to state 49; a pending state change
     * comes next; failing both, the app goes to state 4, or fetches the game list when an exit was
     * requested. A login name different from the saved one clears slots 2, 4, 5 and cached data.
     */
    public void handleLogin(byte cmd[])
    {
        if(!parseLogin(cmd))
        {
            String errmsg = parseErrorMessage(response);
            app.showAlert((byte) 5, errmsg);
            return;
        }
        // fullSync is set before any of the branches below.
        app.gameState.fullSync = true;
        if(app.platformUrl != null && app.platformUrl.length() > 0 && app.openUrlRequested)
        {
            app.changeState((byte) 2);
            return;
        }
        app.loginStage = 1;
        app.loggedOut = false;
        if(needsUpdate)
        {
            if(!app.savedLoginName.equals(app.loginName))
            {
                app.accountChanged = true;
                ((GameCanvas2) (app)).clearSlot(2);
                ((GameCanvas2) (app)).clearSlot(4);
                ((GameCanvas2) (app)).clearSlot(5);
                app.gameState.resetCachedData();
            }
            app.loginName = app.savedLoginName;
            app.loginPassword = app.savedLoginPassword;
            app.changeState((byte) 49);
            app.gameState.saveCredentials();
            app.gameState.exitRequested = false;
        } else
        if(app.hasPendingChange)
        {
            // In state 78, entered through parseLogin's element 215, only the return mode changes
            // and that screen stays.
            if(app.getState() == 78)
            {
                app.mode = app.pendingMode;
            } else
            {
                app.changeState(app.pendingMode);
            }
            app.closeDialog();
            app.hasPendingChange = false;
        } else
        {
            if(!app.savedLoginName.equals(app.loginName))
            {
                app.accountChanged = true;
                ((GameCanvas2) (app)).clearSlot(2);
                ((GameCanvas2) (app)).clearSlot(4);
                ((GameCanvas2) (app)).clearSlot(5);
                app.gameState.resetCachedData();
                app.loginName = app.savedLoginName;
                app.loginPassword = app.savedLoginPassword;
            }
            if(app.getState() == 78)
            {
                app.mode = 4;
            } else
            if(app.gameState.exitRequested)
            {
                // requestGameList is sent from inside the reply handler, so resending stops
                // update() from resetting it.
                resending = true;
                app.setCallback(null);
                requestGameList();
                app.gameState.exitRequested = false;
            } else
            {
                app.changeState((byte) 4);
            }
            app.gameState.saveCredentials();
        }
        app.sessionActive = true;
        app.reportsHistory.removeAllElements();
        app.reportsQueue.removeAllElements();
        app.gameState.onLoginComplete();
    }

    /**
     * parseErrorMessage reads the stored response, not the argument of a handler.
     */
    public void showLoginError()
    {
        String errmsg = parseErrorMessage(response);
        app.showAlert((byte) 5, errmsg);
    }

    /**
     * Gives the battle screen back and shows the error inside the battle with text 154.
     */
    public void showLoadGameError()
    {
        if(app.battleView != null)
        {
            app.battleView.dirty = true;
            GameScreen.dirtyFlag = false;
            app.changeState(app.mode);
            String errmsg = parseErrorMessage(response);
            app.battleView.showMessage((byte) 60, errmsg, app.textTable.getString(154), null, null, (byte) 0);
        }
    }

    /**
     * Counts frameDelta into lastTick while below clockTicks and sends a heartbeat once clockTicks
     * is reached, or at once whenever menuState is 0; with clockTicks 0 only the second case
     * applies. menuState is raised to at least 1 before sending. With clockTicks 30000 and 50 ms
     * frames one heartbeat goes out every 600 updates, as sendHeartbeat restarts lastTick.
     */
    public void updateHeartbeat()
    {
        if(GameCanvas.clockTicks == 0 || GameCanvas.clockTicks != 0 && GameCanvas.lastTick < GameCanvas.clockTicks)
        {
            GameCanvas.lastTick += GameScreen.frameDelta;
            if(GameCanvas.clockTicks != 0 && GameCanvas.clockTicks != 0 && GameCanvas.lastTick >= GameCanvas.clockTicks || GameCanvas.menuState == 0)
            {
                if(GameCanvas.menuState < 0)
                {
                    GameCanvas.menuState = 0;
                }
                if(GameCanvas.menuState == 0)
                {
                    GameCanvas.menuState = 1;
                }
                sendHeartbeat();
            }
        }
    }

    /**
     * With a savedTime the heartbeat waits on screen (state 3, next 341, mode 77); otherwise it
     * goes out in the background with pingState 1.
     */
    public void sendHeartbeat()
    {
        GameCanvas.lastTick = 0;
        buildHeartbeat();
        if(GameCanvas.savedTime != -1L)
        {
            app.changeState((byte) 3);
            nextState = 341;
            app.mode = 77;
        } else
        {
            app.mode = 4;
            app.pingState = 1;
        }
        sendCommand((byte) 30);
    }

    /**
     * While a session is active and GameScreen.turnCounter is positive, lastTurn collects
     * frameDelta, and past turnCounter a poll is tried. lastTurn is reset only when a poll is
     * sent, so a blocked poll is tried again on every call.
     */
    public void updatePoll()
    {
        if(app.sessionActive && GameScreen.turnCounter > 0)
        {
            GameScreen.lastTurn += GameScreen.frameDelta;
            if(GameScreen.lastTurn > GameScreen.turnCounter)
            {
                pollIfIdle();
            }
        }
    }

    /**
     * Polling is allowed only with input unlocked and either state 1 showing an idle battle
     * (screen 0, no sub-screen or message, not resolving, not paused) or state 60. selectedIndex
     * is synced to the active slot on every call, so parseStatus can detect a change of turn.
     */
    public void pollIfIdle()
    {
        boolean permed = !app.inputLocked && (app.getState() == 1 && app.battleView != null && app.battleView.screenState == 0 && !app.battleView.subScreenOpen && !app.battleView.messageOpen && !app.battleView.logic.resolving && !app.battleView.paused || app.getState() == 60);
        if(app.battleView != null)
        {
            selectedIndex = app.battleView.activeSlot;
        }
        if(permed)
        {
            GameScreen.lastTurn = 0;
            sendPoll();
        }
    }

    /**
     * While another request is in flight, enqueueRequest drops a poll instead of queuing it.
     */
    public void sendPoll()
    {
        buildPoll();
        sendCommand((byte) 22);
    }

    /**
     * An empty value shows alert text 77 and sends nothing. pageCount goes back to the saved value
     * before sending, and from a dialog the dialog is closed and the return mode set to 64.
     */
    public void requestAddFriend(String value, boolean dialog)
    {
        forceReturn = dialog;
        if(value != null && value.length() > 0)
        {
            app.pageCount = app.savedPageCount;
            buildAddFriend(value);
            sendCommand((byte) 27);
            app.mode = app.getState();
            app.changeState((byte) 3);
            nextState = 347;
            if(dialog)
            {
                app.closeDialog();
                app.mode = 64;
            }
        } else
        {
            app.showAlert((byte) 4, app.textTable.getString(77));
        }
    }

    /**
     * A readable reply inserts the new friend into ScreenRenderer.markedRecords at its sorted
     * position.
     */
    public void handleAddFriend(byte cmd[])
    {
        UserAccount temp = new UserAccount();
        if(parseUserDetails(temp, cmd))
        {
            MapData.insertSorted(temp, ScreenRenderer.markedRecords);
        }
        app.needsRepaint = true;
        if(forceReturn)
        {
            app.changeState(app.mode);
            app.gameState.refreshContacts(false);
        } else
        {
            app.changeState(app.mode);
            app.gameState.showScore = true;
        }
    }

    /**
     * Request 28 with next state 347.
     */
    public void requestRemoveFriend(int captainId)
    {
        buildRemoveFriend(captainId);
        sendCommand((byte) 28);
        // handleRemoveFriend goes back to (and refreshes) the list it was asked from
        app.mode = app.getState();
        app.changeState((byte) 3);
        nextState = 347;
    }

    /**
     * Removes ScreenRenderer.defaultRecord from the contact list and, in modes 54, 23 and 73, from
     * the rows on screen. Mode 23 then reloads the friends list and mode 73 the alternate ranking,
     * each sent from inside the handler with resending set. Returns at once when
     * GameCanvas.checkHash17() is true.
     */
    public void handleRemoveFriend(byte cmd[])
    {
        if(GameCanvas.checkHash17())
        {
            return;
        }
        ScreenRenderer.markedRecords.removeElement(ScreenRenderer.defaultRecord);
        if(app.mode == 54 || app.mode == 23 || app.mode == 73)
        {
            app.screenRenderer.rowItems.removeElement(ScreenRenderer.defaultRecord);
            app.gameState.showScore = true;
        }
        app.changeState(app.mode);
        if(app.gameState.showScore)
        {
            if(app.mode == 23)
            {
                app.setTab(0);
                resending = true;
                app.protocol.requestFriendsFor((byte) 23, false, 337);
                app.gameState.showScore = false;
            } else
            if(app.mode == 73 && app.gameState.showScore)
            {
                app.setTab(0);
                resending = true;
                app.protocol.requestAltRanking();
                app.gameState.showScore = false;
            }
        }
    }

    /**
     * Both fields must be non-empty, with alert texts 77 and 78 otherwise. Request 20; coming from
     * state 69 the app returns to 16 with the callback cleared.
     */
    public void requestLogin(String fname, String lname)
    {
        if(fname != null && fname.length() != 0)
        {
            if(lname != null && lname.length() != 0)
            {
                app.loginStage = 1;
                buildLogin(fname, lname);
                sendCommand((byte) 20);
                app.mode = app.getState();
                if(app.mode == 69)
                {
                    app.mode = 16;
                    app.setCallback(null);
                }
                app.changeState((byte) 3);
                nextState = 345;
            } else
            {
                app.showAlert((byte) 4, app.textTable.getString(78));
            }
        } else
        {
            app.showAlert((byte) 4, app.textTable.getString(77));
        }
    }

    /**
     * Request 17 without flags; handleFriends opens state 22 on the reply.
     */
    public void requestFriends()
    {
        app.mode = app.getState();
        pendingCmd = 22;
        buildFriendsRequest(false, false);
        sendCommand((byte) 17);
        app.changeState((byte) 3);
        nextState = 333;
    }

    /**
     * Like requestFriends but with the caller's target state and next state; the request adds 207
     * and, when active, 17.
     */
    public void requestFriendsFor(byte servId, boolean active, int nextState)
    {
        app.mode = app.getState();
        pendingCmd = servId;
        buildFriendsRequest(true, active);
        sendCommand((byte) 17);
        app.changeState((byte) 3);
        this.nextState = nextState;
    }

    /**
     * Switches to the state kept in pendingCmd before filling the rows.
     */
    public void handleFriends(byte cmd[])
    {
        app.changeState(pendingCmd);
        app.layout.rowItems = parseUserList(cmd);
    }

    /**
     * Request 18 for the normal ranking, next state 334.
     */
    public void requestRanking()
    {
        app.mode = app.getState();
        buildRankingRequest(false);
        sendCommand((byte) 18);
        app.changeState((byte) 3);
        nextState = 334;
    }

    /**
     * Request 18 for the alternate ranking, next state 335.
     */
    public void requestAltRanking()
    {
        app.mode = app.getState();
        buildRankingRequest(true);
        sendCommand((byte) 18);
        app.changeState((byte) 3);
        nextState = 335;
    }

    /**
     * useAltTag, set by the request, decides between states 73 and 24.
     */
    public void handleRanking(byte cmd[])
    {
        if(useAltTag)
        {
            app.changeState((byte) 73);
        } else
        {
            app.changeState((byte) 24);
        }
        app.layout.rowItems = parseUserList(cmd);
    }

    /**
     * Request 15 with next state 325.
     */
    public void requestProfile(int value, boolean dialog)
    {
        buildProfileRequest(value, dialog);
        sendCommand((byte) 15);
        app.changeState((byte) 3);
        nextState = 325;
    }

    /**
     * Reuses ScreenRenderer.selectedRecord, creating it when absent. A profile counts only when it
     * was read to the end and holds both a name and an avatarUrl. In a battle (mode 1) the battle
     * view shows state 9 on success or 4 on failure; elsewhere state 15 opens, or the app returns
     * to its mode with an alert.
     */
    public void handleProfile(byte cmd[])
    {
        if(ScreenRenderer.selectedRecord == null)
        {
            ScreenRenderer.selectedRecord = new UserAccount();
        }
        boolean found = parseUserDetails(ScreenRenderer.selectedRecord, cmd);
        if(!isProfileComplete())
        {
            found = false;
        }
        if(found)
        {
            if(app.mode != 1)
            {
                app.changeState((byte) 15);
            } else
            {
                app.changeState((byte) 1);
                app.battleView.setState((byte) 9);
            }
        } else
        if(app.mode != 1)
        {
            app.changeState(app.mode);
            app.showAlert((byte) 5, "Error retrieving profile.");
        } else
        {
            app.changeState((byte) 1);
            app.battleView.setState((byte) 4);
            app.showAlert((byte) 5, "Error retrieving profile.");
        }
    }

    /**
     * ScreenRenderer.selectedRecord must not be null.
     */
    public boolean isProfileComplete()
    {
        if(ScreenRenderer.selectedRecord.name != null && ScreenRenderer.selectedRecord.avatarUrl != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Request 14; mode 11 and next state 326.
     */
    public void requestAccount()
    {
        buildAccountRequest();
        sendCommand((byte) 14);
        app.changeState((byte) 3);
        nextState = 326;
        app.mode = 11;
    }

    /**
     * Copies the account form into layout fields; the password fields are left blank and an absent
     * motto or title becomes an empty string.
     */
    public void handleAccount(byte cmd[])
    {
        app.changeState((byte) 10);
        UserAccount user = parseProfile(cmd);
        app.layout.pendingText = user.name;
        app.layout.subtitleText = "";
        app.layout.hintText = "";
        app.layout.footerText = user.motto == null ? "" : user.motto;
        app.layout.labelText = user.title == null ? "" : user.title;
        app.layout.pageStep = user.accountStatus;
        app.layout.needsRedraw = user.active;
        app.layout.rowCount = user.race;
        app.layout.fullScreen = user.vip;
        app.layout.scrollX = user.level;
    }

    /**
     * On a readable list, progress is reset when more active entries are stored than
     * app.entryLimit, where -1 disables the check, and state 62 shows the list.
     */
    public void handleGameList(byte cmd[])
    {
        if(!parseCourseList(cmd))
        {
            app.showAlert((byte) 5, app.textTable.getString(108));
        } else
        {
            if(app.entryLimit != -1 && app.gameState.countActiveEntries() > app.entryLimit)
            {
                app.resetProgress();
            }
            app.changeState((byte) 62);
        }
    }

    /**
     * Drops games the player already belongs to. They are collected first and removed in a second
     * pass, so removal does not shift the indices of the loop over mapList.
     */
    public void handleSearch(byte cmd[])
    {
        Vector temp = new Vector();
        parseOpenGames(cmd);
        temp.removeAllElements();
        int i = 0;
        for(int len = app.mapList.size(); i < len; i++)
        {
            MapScreen ls = (MapScreen)app.mapList.elementAt(i);
            if(ls.logic.indexOfPlayer(app.playerId) != -1)
            {
                temp.addElement(ls);
            }
        }

        i = 0;
        for(int len = temp.size(); i < len; i++)
        {
            MapScreen ls = (MapScreen)temp.elementAt(i);
            app.mapList.removeElement(ls);
        }

        app.changeState((byte) 19);
    }

    /**
     * Marks the battle loading, builds and sends request 9, which is not retried after a network
     * failure, and shows a waiting alert with text 397.
     */
    public void submitTurn()
    {
        app.battleView.loading = true;
        app.protocol.buildTurn();
        app.battleView.mode = 1;
        app.protocol.sendCommand((byte) 9);
        app.mode = 1;
        String errmsg = app.textTable.getString(397);
        app.showAlert((byte) -1, errmsg, app.textTable.getString(110), null, null, (byte) 1, true);
    }

    /**
     * After a submitted turn the stored record is removed. A restore rebuilds the battle through
     * handleJoinGame with gameState.busy set, so parseGameState calls createBattle. Otherwise the
     * turn-end values are applied and the turn state reset, and the timer restarts at maxTurns
     * minutes, e.g. 5 gives 300000 ms. app.battleView must be open, which dispatchResponse checks.
     */
    public void handleTurn(byte cmd[])
    {
        if(app.battleView != null)
        {
            app.gameState.removeRecord(app.battleView.id);
        }
        if(app.restoring)
        {
            app.battleView.loading = false;
            app.battleView.logic.setDialog(false, false);
            app.gameState.busy = true;
            app.protocol.handleJoinGame(cmd);
        } else
        {
            app.protocol.parseTurnEnd(cmd);
            app.battleView.refreshUnits();
            app.battleView.logic.setReady(true);
            app.battleView.dirty = true;
            app.battleView.logic.lastFromTile = null;
            app.battleView.logic.lastToTile = null;
            app.battleView.logic.resetLayout();
            app.battleView.timerMs = app.battleView.maxTurns * 60 * 1000;
            app.battleView.commandHistory.removeAllElements();
            app.battleView.checkpoint = 0;
            app.battleView.loading = false;
            app.battleView.dirty = true;
            System.gc();
        }
        app.battleView.loaded = false;
    }

    /**
     * Gives control back to the player (mode 2, not loading). parseErrorMessage runs before the
     * check, so kick or ban ids in this same reply already suppress the alert.
     */
    public void showTurnError()
    {
        if(app.battleView != null)
        {
            app.battleView.mode = 2;
            app.battleView.loading = false;
            app.battleView.dirty = true;
            String errmsg = parseErrorMessage(response);
            if(!kicked && !banned)
            {
                app.showAlert((byte) 5, errmsg);
            }
        }
    }

    /**
     * Request 7 with the player's slot; multiplayer becomes element 68 and picks next state 350 or
     * 351.
     */
    public void requestSendStep(boolean multiplayer)
    {
        buildSendStep(app.battleView.id, app.battleView.logic.indexOfPlayer(app.playerId), multiplayer);
        sendCommand((byte) 7);
        app.changeState((byte) 3);
        if(multiplayer)
        {
            setNextState(350);
        } else
        {
            setNextState(351);
        }
        app.mode = 1;
    }

    /**
     * Answers a pending draw offer with a step request (7) that carries the answer.
     */
    public void respondDraw(boolean accept)
    {
        requestSendStep(accept);
    }

    /**
     * Sends the turn whose end first declined a draw offer (MapScreen.leaveTurn).
     */
    public void clearOrders()
    {
        submitTurn();
    }

    /**
     * Reads the step result from response. Result 1 applies the response code, returns to the
     * battle and turns a pending flag into a shown one; any other result polls at once, sent from
     * inside the handler with resending set.
     */
    public void handleSendStep(byte cmd[])
    {
        if(app.battleView != null)
        {
            if(parseStep(response) == 1)
            {
                applyResponseCode();
                app.changeState((byte) 1);
                if(app.battleView.pendingFlag)
                {
                    app.battleView.pendingFlag = false;
                    app.battleView.showFlag = true;
                }
            } else
            {
                app.changeState((byte) 1);
                resending = true;
                sendPoll();
            }
        }
    }

    /**
     * Routes a successful reply by the command it answers. Cache fields are cleared first so only
     * this reply's notifications are flushed, and every reply is scanned for 198 server entries
     * before its handler runs. Unknown codes are ignored, and a turn reply (9) is handled only
     * with a battle open.
     */
    public void dispatchResponse(byte cmd[], int code)
    {
        app.gameState.cachedData = null;
        app.gameState.loadBuffer = null;
        app.gameState.caching = false;
        parseServerEntries(cmd);
        switch(code)
        {
        case 27:
            handleAddFriend(cmd);
            break;

        case 17:
            handleFriends(cmd);
            break;

        case 18:
            handleRanking(cmd);
            break;

        case 22:
            handlePoll(cmd);
            break;

        case 30:
            handleHeartbeat(cmd);
            break;

        case 6:
            handleStartGame(cmd);
            break;

        case 7:
            handleSendStep(cmd);
            break;

        case 28:
            handleRemoveFriend(cmd);
            break;

        case 2:
            handleLeaveGame(cmd);
            break;

        case 14:
            handleAccount(cmd);
            break;

        case 5:
            handleJoinGame(cmd);
            break;

        case 1:
            handleNewGame(cmd);
            break;

        case 8:
            handleKick(cmd);
            break;

        case 3:
            handleGameInfo(cmd);
            break;

        case 25:
            handleChat(cmd);
            break;

        case 4:
            handleInviteReply(cmd);
            break;

        case 20:
            handleLogin(cmd);
            break;

        case 9:
            if(app.battleView != null)
            {
                handleTurn(cmd);
            }
            break;

        case 10:
            handleSearch(cmd);
            break;

        case 11:
            handleGameList(cmd);
            break;

        case 34:
            handleShare(cmd);
            break;

        case 31:
            handleChallenge(cmd);
            break;

        case 29:
            handleLoadGame(cmd);
            break;

        case 23:
            handleInitSession(cmd);
            break;

        case 32:
            handleLoadTurn(cmd);
            break;

        case 12:
            handleCreateAccount(cmd);
            break;

        case 21:
            handleLogout();
            break;

        case 13:
            handleUpdateAccount(cmd);
            break;

        case 15:
            handleProfile(cmd);
            break;

        default:
            break;
        }
    }

    /**
     * Collects the 198 elements of any reply into ServerEntry objects (id, text 15, time 2,
     * attribute 202). When at least one is found, an array of that size goes to app.setServerList,
     * app.pendingReports is filled from the list up to its length, and MapData.sortEntries sorts
     * it.
     */
    private void parseServerEntries(byte data[])
    {
        parser.setInput(data);
        parser.nextSkippingWhitespace();
        int pos = parser.findStartTag((short) 0);
        if(pos == -1)
        {
            return;
        }
        boolean found = false;
        boolean done = false;
        Vector buffer = null;
        for(; !done && !found;)
        {
            int currentToken = parser.nextSkippingWhitespace();
            if(parser.isStartTagNamed(currentToken, (short) 198))
            {
                String attName = parser.getAttributeValue(idAttr);
                String sess = parser.getAttributeValue((short) 15);
                String time = parser.getAttributeValue((short) 2);
                String elapsedStr = parser.getAttributeValue((short) 202);
                ServerEntry entry = new ServerEntry();
                entry.lastSeen = Long.parseLong(attName);
                entry.secret = sess;
                long value = 0L;
                if(time != null && time.length() > 0)
                {
                    value = Long.parseLong(time);
                }
                entry.createdAt = MapData.toDate(value);
                entry.url = elapsedStr;
                if(buffer == null)
                {
                    buffer = new Vector();
                }
                buffer.addElement(entry);
                continue;
            }
            if(parser.isEndTagNamed(currentToken, (short) 0))
            {
                done = true;
                continue;
            }
            if(currentToken == 1)
            {
                found = true;
            }
        }

        if(buffer != null && buffer.size() > 0)
        {
            app.setServerList(new ServerEntry[buffer.size()]);
            for(int i = 0; i < app.pendingReports.length; i++)
            {
                app.pendingReports[i] = (ServerEntry)buffer.elementAt(i);
            }

            MapData.sortEntries(app.pendingReports, false);
        }
    }

    /**
     * Error path for the command in flight: load game, turn and login have their own messages, and
     * logout completes locally anyway. A failed search puts back the saved speed, volume and pan;
     * any other command except -1 gets the generic alert.
     */
    public void handleError(int previous)
    {
        switch(previous)
        {
        case 29:
            showLoadGameError();
            break;

        case 9:
            showTurnError();
            break;

        case 21:
            handleLogout();
            break;

        case 20:
            showLoginError();
            break;

        default:
            if(previous == 10)
            {
                app.volumeSetting = app.savedVolume;
                app.panSetting = app.savedPan;
                app.speedSetting = app.savedSpeed;
            }
            if(previous != -1)
            {
                showError();
            }
            break;
        }
    }

    /**
     * parseErrorMessage may raise kicked itself, in which case its screen change stands and no
     * alert is added.
     */
    public void showError()
    {
        String errmsg = parseErrorMessage(response);
        if(!kicked)
        {
            app.showAlert((byte) 5, errmsg);
        }
    }

    /**
     * processResponse recreates the parser through ensureParser before the next reply is read.
     */
    public void releaseParser()
    {
        parser = null;
    }

    public int getNextState()
    {
        return nextState;
    }

    public void setNextState(int state)
    {
        nextState = state;
    }

    /**
     * Adds the byte count to elapsedTime and sets app.serverClock to current, which both callers
     * pass as 5000.
     */
    public void addTraffic(long elapsed, long current)
    {
        elapsedTime += elapsed;
        app.serverClock = current;
    }

    /**
     * Converts the text in out one char per byte through Windows1252Codec, so the byte array is as
     * long as the string and request text must fit that code page.
     */
    public void sendCommand(byte command)
    {
        String text = out.toString();
        byte data[] = new byte[text.length()];
        int len = text.length();
        for(int i = 0; i < len; i++)
        {
            data[i] = Windows1252Codec.toCp1252Byte(text.charAt(i));
        }

        enqueueRequest(data, command);
    }

    /**
     * Idle: post now and remember the command in currentCmd. Busy: any command except the poll
     * (22) takes the single queue slot, replacing what was queued, and a poll while busy is
     * dropped.
     */
    public void enqueueRequest(byte data[], byte command)
    {
        if(netState != 0 && command != 22)
        {
            queuedCmd = command;
            queueRequest(data);
        } else
        if(netState == 0)
        {
            currentCmd = command;
            postRequest(data);
        }
    }

    public void processResponse(byte data[])
    {
        // parseError decides whether the normal handler or the error handler runs for the command
        // that was in flight. A logout released the parser.
        ensureParser();
        boolean hasError = parseError(data);
        // Any open dialog is closed before the handler runs, so handlers can open their own.
        app.closeDialog();
        if(!hasError)
        {
            dispatchResponse(data, currentCmd);
        } else
        {
            handleError(currentCmd);
        }
    }

    /**
     * No dialog for a failed poll. In list modes (22, 23, 24, 54, 19) the saved tab is restored
     * before retry dialog 3 opens.
     */
    public void showNetworkError()
    {
        if(currentCmd != 22)
        {
            if(app.mode == 22 || app.mode == 23 || app.mode == 24 || app.mode == 54 || app.mode == 19)
            {
                app.setTab(app.getSavedTab());
            }
            app.showDialog((byte) 3, app.textTable.getString(280), app.textTable.getString(108), app.textTable.getString(278), app.textTable.getString(279), (byte) 1);
        }
    }

    /**
     * Advances the request state machine. Idle with a reply: handle it and reset unless a handler
     * posted a new request, then post a queued request if there is one. Failed: repost the same
     * bytes for retryable commands while attempts stays below 5, else keep the request for
     * retryLastRequest and show the network dialog. Waiting: after 120000 ms fail with attempts
     * forced to 5, so the next call gives up. SMS sending advances on every call.
     */
    public void update()
    {
        if(netState == 0)
        {
            if(response != null)
            {
                ((GameCanvas2) (app)).clearPending();
                processResponse(response);
                if(!resending)
                {
                    resetRequest(true);
                }
                resending = false;
                app.gameState.shopOpen = false;
            }
            if(queuedRequest != null)
            {
                currentCmd = queuedCmd;
                // The queued request becomes the one in flight, so its command takes over
                // currentCmd.
                postRequest(queuedRequest);
                queuedRequest = null;
            }
        } else
        if(netState == 2)
        {
            attempts++;
            // attempts is counted before the test: failures 1 to 4 repost, the fifth gives up, and
            // commands 9, 20 and 1 give up on the first.
            if(attempts < 5 && isRetryable(currentCmd))
            {
                resetRequest(false);
                postRequest(lastRequest);
            } else
            {
                savedRequest = lastRequest;
                ((GameCanvas2) (app)).clearPending();
                showNetworkError();
                resetRequest(true);
                app.gameState.shopOpen = false;
            }
        } else
        if(netState == 1)
        {
            if(waitedMs < 120000)
            {
                waitedMs += GameScreen.frameDelta;
            } else
            {
                attempts = 5;
                markFailure();
            }
        }
        updateSms();
    }

    /**
     * One slot only; a second call replaces the first request.
     */
    public void queueRequest(byte request[])
    {
        queuedRequest = request;
    }

    /**
     * Resets all counters and reposts the request kept when retries ran out; currentCmd still
     * names that command, so its reply goes to the same handler.
     */
    public void retryLastRequest()
    {
        resetRequest(true);
        postRequest(savedRequest);
    }

    /**
     * Abandons the request: returns to app.mode unless in state 79, puts back the page count in
     * list states and the saved search settings in state 19, then resets everything.
     */
    public void cancelRequest()
    {
        ((GameCanvas2) (app)).clearPending();
        if(app.getState() != 79)
        {
            app.changeState(app.mode);
        }
        if(app.getState() == 22 || app.getState() == 23 || app.getState() == 24 || app.getState() == 54 || app.getState() == 19)
        {
            app.pageCount = app.savedPageCount;
        }
        if(app.getState() == 19)
        {
            app.volumeSetting = app.savedVolume;
            app.panSetting = app.savedPan;
            app.speedSetting = app.savedSpeed;
        }
        resetRequest(true);
    }

    /**
     * With ready false, lastRequest and attempts survive so update() can repost and keep counting.
     */
    public void resetRequest(boolean ready)
    {
        response = null;
        pendingResponse = null;
        retryCount = 0;
        waitedMs = 0;
        netState = 0;
        statusCode = 0;
        if(ready)
        {
            lastRequest = null;
            attempts = 0;
        }
    }

    /**
     * Status 200 with netState 0 lets the next update() handle the stored reply.
     */
    private void markSuccess()
    {
        statusCode = 200;
        netState = 0;
    }

    /**
     * Status -13 with netState 2; update() retries or reports on its next call.
     */
    private void markFailure()
    {
        statusCode = -13;
        netState = 2;
    }

    /**
     * Marks the request in flight and posts it to the servlet/CommandServlet path under the
     * ServerAddressHTTP app property, with keep-alive, Expires and Content-Length headers. The
     * body stays in lastRequest for retries.
     */
    private void postRequest(byte request[])
    {
        netState = 1;
        lastRequest = request;
        String url = new StringBuffer(String.valueOf(((GameCanvas2) (app)).getMIDlet().getAppProperty("ServerAddressHTTP"))).append("servlet/CommandServlet").toString();
        if(request != null)
        {
            String cl = new StringBuffer("\r\nContent-Length: ").append(request.length).toString();
            ((GameCanvas2) (app)).postData(url, new StringBuffer("Connection: keep-alive\r\nExpires: Thu, 01 Dec 2030 16:00:00 GMT").append(cl).toString(), request);
            addTraffic(request.length, 5000L);
        }
    }

    /**
     * Only HTTP 200 with a non-empty body counts as a reply; everything else becomes state 2 for
     * update() to retry or report.
     */
    public void onResponse(int responseStatus, byte bytes[])
    {
        addTraffic(bytes != null ? bytes.length : 0, 5000L);
        if(responseStatus == 200)
        {
            storeResponse(bytes);
        } else
        {
            markFailure();
        }
    }

    /**
     * An empty or null body with status 200 is also a failure.
     */
    private void storeResponse(byte bytes[])
    {
        if(bytes != null && bytes.length > 0)
        {
            response = bytes;
            markSuccess();
        } else
        {
            markFailure();
        }
    }

    /**
     * Sends the prepared SMS once when the connection reported status 1, records the sender's
     * status afterwards and shows text 743 with the number; a negative status shows text 744 once
     * instead. smsSent limits either to once per prepareSms.
     */
    private void updateSms()
    {
        if(smsStatus == 1 && !smsSent)
        {
            TextMessage msg = (TextMessage)smsConnection.newMessage("text");
            ((Message) (msg)).setAddress(smsAddress);
            msg.setPayloadText(smsText);
            smsConnection.send(msg);
            smsResultCode = smsConnection.getStatus();
            smsSent = true;
            String errmsg = StringUtils.replace(app.textTable.getString(743), "#", smsPhone);
            app.showAlert((byte) 76, errmsg, app.textTable.getString(356));
        } else
        if(smsStatus < 0 && !smsSent)
        {
            smsSent = true;
            String errmsg = StringUtils.replace(app.textTable.getString(744), "#", smsPhone);
            app.showAlert((byte) 76, errmsg, app.textTable.getString(154));
        }
    }

    public void prepareSms(String body, String address)
    {
        resetSms();
        if(body != null && address != null)
        {
            smsText = body;
            smsAddress = new StringBuffer("sms://").append(address).toString();
            smsPhone = address;
            smsConnection = MessageSender.open(smsAddress);
            smsStatus = smsConnection.getStatus();
        }
    }

    /**
     * Closes the connection before dropping it and lowers smsSent so a new prepareSms can send
     * again.
     */
    public void resetSms()
    {
        smsText = null;
        smsAddress = null;
        if(smsConnection != null)
        {
            smsConnection.close();
        }
        smsConnection = null;
        smsStatus = 0;
        smsResultCode = 0;
        smsSent = false;
    }

    /**
     * Every command is retried except 9 (buildTurn), 20 (buildLogin) and 1 (buildNewGame).
     */
    private boolean isRetryable(byte code)
    {
        if(code != 9 && code != 20 && code != 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Code 3 is "d" and 4 is "e"; with 52 letters, codes 0..51 are single letters and higher codes
     * gain a digit.
     */
    static 
    {
        idAttr = (short)3;
        urlAttr = (short)4;
        alphabetSize = (short)52;
    }

    /**
     * Callback entry points: an HTTP reply goes to onResponse, and onSessionReady abandons the
     * current request through cancelRequest.
     */
    public void onHttpResponse(int responseStatus, byte bytes[]) { onResponse(responseStatus, bytes); }
    public void onSessionReady() { cancelRequest(); }

    /**
     * Aliases under other names: orderUnit sends a profile request, finishTurn a kick and skipTurn
     * a turn load.
     */
    public void orderUnit(int id, boolean dialog) { requestProfile(id, dialog); }
    public void finishTurn(int id, int player) { requestKick(id, player); }
    public void skipTurn(int id, long token, int player) { requestLoadTurn(id, token, player); }

    // MapScreen's names for these members (one-line aliases).
    public void startLesson(int slot, long current, boolean replace) { requestLoadGame(slot, current, replace); }
    public void startCourseSync(boolean multiplayer) { requestSendStep(multiplayer); }
    public void handleUnsyncedMode() { submitTurn(); }
    public void startSaveRequest(int id, byte code) { requestStartGame(id, code); }

    // ListMenu's names for these members (one-line aliases).
    public void requestRankings() { requestSearch(); }
    public void requestList(byte servId, boolean active, int nextState) { requestFriendsFor(servId, active, nextState); }
}
