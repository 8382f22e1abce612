import java.util.Vector;

public class WbxmlParser {
    public static final String[] TYPE_NAMES = {
            "START_DOCUMENT",
            "END_DOCUMENT",
            "START_TAG",
            "END_TAG",
            "TEXT",
            "CDSECT",
            "ENTITY_REF",
            "IGNORABLE_WHITESPACE",
            "PROCESSING_INSTRUCTION",
            "COMMENT",
            "DOCDECL"
    };
    private int emptyOffset = 0;
    private int prefixOffset = 1;
    private int uriOffset = 2;
    private boolean hasNamespaces;
    private int depth = 0;
    private int attributeCount;
    private Vector tableStack = new Vector();
    private int version;
    private int flags;
    private String name;
    private String text;
    private Object value;
    private int tokenCode;
    private int type;
    private boolean pendingEndTag;
    private boolean whitespaceOnly;
    private ByteArrayReader reader;
    private byte[] stringTable;
    /*-- namespace stuff --*/
    private String[] namespacePrefixes;
    private String[] namespaceUris;
    /* -- token stuff -- */
    private String[] tagNames;
    private IntHashtable stringCache = null;
    /* -- element stuff */
    private String[] elementStack = new String[16];
    private String[] spareStack = new String[8];
    private int[] depthStack = new int[4];
    private String[] attributes = new String[16];
    private String namespaceUri;
    private String namespacePrefix;
    private int peekedToken = -2;

    /**
     * Returns the body text of a text element
     *
     * @return the body text
     */
    public String getText() {
        if (GameCanvas.checkHash17()) {
            return null;
        }
        return text;
    }

    /**
     * Returns the name of the parser's current element. The return value for
     * entity references is unspecified.
     *
     * @return the name of the current element
     */
    public String getName() {
        if (GameCanvas.checkNameHash()) {
            return null;
        }
        return name;
    }

    /**
     * A convenience method which checks if the given type is a start tag and
     * the current element name decodes to the specified tag number.
     *
     * @param type      the type to match
     * @param expectedTagNumber the tag number to match
     * @return <code>true</code> if it is a start tag of the given tag number,
     *         <code>false</code> otherwise.
     */
    public boolean isStartTagNamed(int type, short expectedTagNumber) {
        return type == 2 // START_TAG
                && TagCodec.decodeTag(getName()) == expectedTagNumber;
    }

    /**
     * A convenience method which checks if the given type is an end tag and
     * the current element name decodes to the specified tag number.
     *
     * @param type      the type to match
     * @param expectedTagNumber the tag number to match
     * @return <code>true</code> if it is an end tag of the given tag number.
     */
    public boolean isEndTagNamed(int type, short expectedTagNumber) {
        return type == 3 // END_TAG
                && TagCodec.decodeTag(getName()) == expectedTagNumber;
    }

    /**
     * Returns the value of the specified attribute. If the attribute is not
     * found, null is returned.
     *
     * @return the attribute value
     */
    public String getAttributeValue(short expectedTagNumber) {
        int i = (attributeCount << 2) - 4;

        while (i >= 0) {
            if (TagCodec.decodeTag(attributes[i + 2]) == expectedTagNumber) {
                return attributes[i + 3];
            }
            i -= 4;
        }
        return null;
    }

    /**
     * Reads tokens until an event not above CDSECT is reached, joining
     * consecutive text parts. A CDSECT event is reported as TEXT.
     *
     * @return the current event code.
     */
    public int nextContent() {
        whitespaceOnly = true;
        int eventType = 9999;
        while (true) {
            String oldText = text;
            readToken();

            if (type < eventType) {
                eventType = type;
            }
            if (eventType <= 5) { // CDSECT
                if (eventType >= 4) { // TEXT
                    if (oldText != null) {
                        if (text == null) {
                            text = oldText;
                        } else {
                            text = oldText + text;
                        }
                    }
                    switch (peekToken()) {
                        case 2:
                        case 3:
                        case 4:
                        case 68:
                        case 131:
                        case 132:
                        case 196:
                            continue;
                        default:
                            break;
                    }
                }
                type = eventType;
                if (type > 4) {
                    type = 4;
                }
                return type;
            }
        }
    }

    /**
     * Like nextContent(), but skips over one whitespace-only text event.
     *
     * @return the current event code.
     */
    public int nextSkippingWhitespace() {
        nextContent();
        if (type == 4 && whitespaceOnly) {
            nextContent();
        }
        return type;
    }

    /**
     * Call nextContent() and return the text if the event is text.
     * If the current event is no text, then an empty string is returned.
     *
     * @return the text of this tag, or the empty string no text is present.
     */
    public String nextText() {
        String result;

        if (nextContent() == 4) {
            result = getText();
            nextContent();
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Returns 0 if the current element is a start tag whose name decodes to
     * the given tag number, <code>-1</code> otherwise.
     */
    public int findStartTag(short expectedTagNumber) {
        return (type != 2 || expectedTagNumber != TagCodec.decodeTag(getName())) ? -1
                : 0;
    }

    /**
     * Resets the parser and reads the WBXML header and string table from the
     * given bytes.
     *
     * @param bs the input data
     */
    public void setInput(byte[] bs) {
        /* -- init -- */
        namespacePrefixes = null;

        namespaceUris = null;
        tagNames = null;
        stringTable = null;
        stringCache = null;
        hasNamespaces = false;
        depth = 0;
        elementStack = new String[16];
        spareStack = new String[8];
        depthStack = new int[4];
        attributeCount = 0;
        attributes = new String[16];
        peekedToken = -2;
        tableStack = new Vector();
        version = 0;
        flags = 0;
        namespaceUri = null;
        namespacePrefix = null;
        name = null;
        text = null;
        value = null;
        tokenCode = 0;
        type = 0;
        pendingEndTag = false;
        whitespaceOnly = false;

        /* -- parsing input -- */
        reader = new ByteArrayReader(bs);
        version = readByte();
        flags = readInt();
        if (flags == 0)
            readInt();
        readInt();
        int len = readInt();
        if (len < 0) {
            len = 0;
        } else if (len > bs.length) {
            len = bs.length;
        }

        stringTable = new byte[len];
        for (int r, off = 0; off < len; off += r) {
            r = reader.read(stringTable, off, len - off);
            if (r <= 0)
                break;
        }

        selectTable(0, true);
        selectTable(0, false);
    }

    private void selectTable(int page, boolean tagOrAttr) {
        if (page < 0 || tableStack.size() < page * 3 + 3) {
            return;
        }

        if (tagOrAttr) {
            tagNames = (String[]) tableStack.elementAt(page * 3
                    + emptyOffset);
        } else {
            namespacePrefixes = (String[]) tableStack.elementAt(page * 3
                    + prefixOffset);
            namespaceUris = (String[]) tableStack.elementAt(page * 3 + uriOffset);
        }
    }

    /* -- token stuff -- */
    private final void readToken() {
        if (type == 3) { // END_TAG
            depth--;
        }

        if (pendingEndTag) {
            type = 3;
            pendingEndTag = false;
            return;
        }

        text = null;
        namespaceUri = null;
        name = null;

        int token = peekToken();

        while (token == 0) { // SWITCH_PAGE
            peekedToken = -2;
            selectTable(readByte(), true);
            token = peekToken();
        }

        peekedToken = -2;

        switch (token) {
            case -1: // end of input
                type = 1; // END_DOCUMENT
                break;
            case 1: // END_TAG token
                int i = (depth - 1) << 2;
                type = 3;
                namespacePrefix = elementStack[i];
                namespaceUri = elementStack[i + 1];
                name = elementStack[i + 2];
                break;
            case 2: // entity
                type = 6; // ENTITY_REF
                char ch = (char) readInt();
                text = new StringBuffer().append(ch).toString();
                name = new StringBuffer("#")
                        .append((int) ch)
                        .toString();
                break;
            case 3: // TEXT string token follows
                type = 4;
                text = readText();
                break;
            case 64:
            case 65:
            case 66:
            case 128:
            case 129:
            case 130:
            case 192:
            case 193:
            case 194:
            case 195:
                type = 64;
                tokenCode = token;
                value = readValue(token);
                break;
            case 131: // string table reference
                type = 4;
                text = readTableString();
                whitespaceOnly = text.trim().length() == 0;
                break;
            case 67:
                break;
            default:
                // only start tags remain.
                readStartTag(token);
        }
    }

    /**
     * Handles WBXML terminal tags with a value instead of string word.
     */
    public Object readValue(int tokenCode) {
        if (GameCanvas.checkHash17())
            return null;

        switch (tokenCode) {
            case 64:
            case 65:
            case 66:
                return readText();

            case 128:
            case 129:
            case 130:
                return new Integer(readInt());
            case 192:
            case 193:
            case 194:
                return null;
            case 195:
                int len = readInt();
                ByteOutputBuffer pixelData = new ByteOutputBuffer();
                while (len > 0) {
                    int b = reader.read();
                    if (b == -1) {
                        break;
                    }
                    pixelData.write(b);
                    len--;
                }
                return pixelData.toByteArray();
        }
        return null;
    }

    /**
     * Processes all attributes and adds them to the <code>attributes</code>
     * array.
     */
    public void readAttributes() {
        int attr = readByte();
        int attrIdx = 0;
        while (attr != 1 && attr != -1) { // END
            while (attr == 0) { // SWITCH_PAGE
                selectTable(readByte(), false);
                attr = readByte();
            }
            String vString = lookupString(namespacePrefixes, attr); // attribute start token
            int j = vString == null ? -1 : vString.indexOf('=');
            StringBuffer tmp;
            if (j == -1) {
                tmp = new StringBuffer();
            } else {
                tmp = new StringBuffer(vString.substring(j + 1));
                vString = vString.substring(0, j);
            }
            attr = readByte(); // attribute value token
            while (attr > 128 || attr == 0 || attr == 2 || attr == 3 || attr == 131
                    || (attr >= 64 && attr <= 66) || (attr >= 128 && attr <= 130)) {
                switch (attr) {
                    case 0:
                        selectTable(readByte(), false);
                        break;
                    case 2:
                        tmp.append((char) readInt());
                        break;
                    case 3:
                        tmp.append(readText());
                        break;
                    case 64:
                    case 65:
                    case 66:
                    case 128:
                    case 129:
                    case 130:
                    case 192:
                    case 193:
                    case 194:
                    case 195:
                        tmp.append(formatPlaceholder(attr, readValue(attr)));
                        break;
                    case 131:
                        tmp.append(readTableString());
                        break;
                    default:
                        tmp.append(lookupString(namespaceUris, attr));
                        break;
                }
                attr = readByte();
            }
            // --
            attributes = ensureCapacity(attributes, attrIdx + 4);
            attributes[attrIdx++] = "";
            attributes[attrIdx++] = null;
            attributes[attrIdx++] = vString; // name
            attributes[attrIdx++] = tmp.toString();
            attributeCount++;
        }
    }

    private int peekToken() {
        if (peekedToken == -2)
            peekedToken = reader.read();
        return peekedToken;
    }

    protected String formatPlaceholder(int wordEnum, Object _value) {
        return new StringBuffer("$(").append(_value).append(")").toString();
    }

    /**
     * Fixes a table index offset and loads the string entry from the provided
     * table. Does all basic validations.
     *
     * @param tab
     *            the table to look up in
     * @param word
     *            the token
     * @return decoded string, or null if it is not in the table
     */
    String lookupString(String[] tab, int word) {
        int stringId = (word & 0x7f) - 5;
        if (stringId == -1) {
            tokenCode = -1;
            return readTableString();
        }
        if (stringId < 0 || tab == null || stringId >= tab.length || tab[stringId] == null) {
            return null;
        }
        tokenCode = stringId + 5;
        return tab[stringId];
    }

    void readStartTag(int token) {
        type = 2; // START_TAG
        name = lookupString(tagNames, token & 63);

        /* -- read attributes -- */
        attributeCount = 0;
        if ((token & 128) != 0) {
            readAttributes();
        }
        /* -- process end of tag flag -- */
        pendingEndTag = (token & 64) == 0;

        /* -- create element entry -- */
        int i = depth++ << 2;
        elementStack = ensureCapacity(elementStack, i + 4);
        elementStack[i + 3] = name;

        if (depth >= depthStack.length) {
            int[] d2 = new int[depth + 4];
            System.arraycopy(depthStack, 0, d2, 0, depthStack.length);
            depthStack = d2;
        }

        depthStack[depth] = depthStack[depth - 1];

        for (int j = attributeCount - 1; j > 0; j--) {
            for (int k = 0; k < j; k++) {

            }
        }
        namespacePrefix = "";
        elementStack[i] = namespacePrefix;
        elementStack[i + 1] = namespaceUri;
        elementStack[i + 2] = name;
    }

    private final String[] ensureCapacity(String[] arr, int required) {
        if (arr.length >= required) {
            return arr;
        }

        String[] bigger = new String[required + 16];

        System.arraycopy(arr, 0, bigger, 0, arr.length);
        return bigger;
    }

    /* -- basic byte/int reading -- */

    /**
     * Returns -1 on EOF, or the next byte value as int otherwise.
     *
     * @return next byte from the input stream.
     */
    int readByte() {
        return reader.read();
    }

    /**
     * Returns an encoded integral value. So far only values Encoded as Multi
     * Byte Integer values are supported.
     *
     * @return read int value.
     */
    int readInt() {
        int next;
        int result = 0;
        do {
            next = readByte();
            if (next == -1) {
                return result;
            }
            result = result << 7 | next & 0x7f;
        } while ((next & 0x80) != 0);
        return result;
    }

    /**
     * Reads a 0 terminated text part and returns it as a string.
     *
     * @return buffer content as string.
     */
    String readText() {
        ByteOutputBuffer buffer = new ByteOutputBuffer();
        boolean ws = true;
        for (; ; ) {
            int val = reader.read();
            if (val == '\0' || val == -1) {
                break;
            }
            if (val > ' ')
                ws = false;
            buffer.write(val);
        }
        whitespaceOnly = ws;
        byte[] bs = buffer.toByteArray();
        StringBuffer sb = new StringBuffer();
        for (byte b : bs) {
            sb.append(Windows1252Codec.toChar(b));
        }
        String val = sb.toString();
        System.out.println(val);
        return val;
    }

    /**
     * Read a 0 terminated string from the string table.
     *
     * @return the string at the offset read from the input
     */
    String readTableString() {
        int start = readInt();
        // check cache for already read entries.
        if (stringCache == null) {
            stringCache = new IntHashtable(16);
        }

        String o = (String) stringCache.get(start);

        if (o == null) {
            int from = (start >= 0 && start <= stringTable.length) ? start : stringTable.length;
            int stop = from;
            while (stop < stringTable.length && stringTable[stop] != '\0') {
                stop++;
            }
            byte[] tmp = new byte[stop - from];
            System.arraycopy(stringTable, from, tmp, 0, stop - from);
            StringBuffer sb = new StringBuffer();
            for (byte b : tmp) {
                sb.append(Windows1252Codec.toChar(b));
            }
            o = sb.toString();
            stringCache.put(start, o);
            return o;
        }
        return o;
    }
}
