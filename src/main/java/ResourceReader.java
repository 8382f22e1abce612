/*
 * Reads entries from paged resource packs, where an index's bits above the low 10 pick a page and
 * the low 10 bits pick an entry in it. selectPage loads a page's header through openPage and
 * readHeader. The header gives per-entry sizes and kinds and, when hasAlpha is set, the whole data
 * block in pageData. Entry accessors then either slice pageData at an offset summed from earlier
 * sizes, or read a separate part file when the page is not held in memory. currentPage is static,
 * so all instances share which page counts as loaded, while the header arrays belong to each
 * instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader {
    /**
     * -1 means no header is loaded; readHeader sets it to 0 on a read, and selectPage then
     * overwrites it with the requested page.
     */
    protected static int currentPage = -1;
    protected boolean hasAlpha;
    protected boolean inMemory;
    protected int[] sizes;
    protected byte[] pageData;
    protected byte[] kinds;
    private static StringBuffer pathBuffer = new StringBuffer(8);

    public Image loadImage(int arg, byte[] palette) {
        selectPage(arg);
        // Example: arg 2053 selects page 2053 >> 10 = 2 and entry 2053 & 1023 = 5.
        int index = arg & 1023;
        byte[] data = getData(index);
        int start = offsetOf(index);

        // createImage works on the bytes as left by this first swapChunk call, and the identical
        // call after it runs once the image exists.
        ResourceLoader.swapChunk(data, start, palette);
        Image image = ResourceLoader.createImage(data, start, sizes[index]);
        ResourceLoader.swapChunk(data, start, palette);

        return image;
    }

    public byte[] loadBytes(int index) {
        selectPage(index);
        index &= 1023;
        ResourceLoader.reset();
        // The entry gets its own array sized from the header, in either mode.
        byte[] entry = new byte[sizes[index]];
        if (inMemory) {
            System.arraycopy(pageData, offsetOf(index), entry, 0, entry.length);
        } else {
            readEntry(index, entry);
        }
        return entry;
    }

    /**
     * Opens the entry's part file, named from currentPage and index, and fills the whole array.
     * Read errors are rethrown as RuntimeException, and errors from close are ignored.
     */
    protected void readEntry(int index, byte[] entry) {
        DataInputStream s = openResource(getResourcePath(currentPage, index));
        try {
            try {
                s.readFully(entry, 0, entry.length);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    public DataInputStream openStream(int index) {
        selectPage(index);
        index &= 1023;
        return ResourceLoader.streamOf(getData(index),
                offsetOf(index),
                sizes[index]);
    }


    /**
     * Expects an index already masked to the page. It sums the sizes of all earlier entries; for
     * example, sizes {10, 20, 5} and index 2 give 30. Out of memory it is 0, because each entry
     * then comes as its own array.
     */
    public int offsetOf(int index) {
        int result = 0;
        if (inMemory) {
            while (--index >= 0) {
                result += sizes[index];
            }
        } else
            result = 0;
        return result;
    }

    public byte getKind(int index) {
        selectPage(index);
        return kinds[index & 1023];
    }

    public int getSize(int index) {
        selectPage(index);
        return sizes[index & 1023];
    }

    /**
     * In memory this is the shared page block, to be read at offsetOf; otherwise it is a fresh
     * array holding only this entry.
     */
    public byte[] getData(int index) {
        selectPage(index);
        if (inMemory)
            return pageData;
        else
            return loadBytes(index);
    }

    /**
     * Page 0 never triggers a reload. Any other new page first clears the header, then loads the
     * page if it is positive. Exceptions are swallowed and currentPage is still set, so a page
     * that failed to load is not retried until a different page is selected.
     */
    public void selectPage(int index) {
        int page = index >> 10;

        if (page != 0 && page != currentPage) {
            readHeader(null);

            if (page > 0) {
                try {
                    ResourceLoader.reset();

                    // openPage switches on in-memory mode, so the header read below also fills
                    // pageData.
                    DataInputStream is = openPage(page);
                    if (is != null) {
                        readHeader(is);
                        is.close();
                    }
                    ResourceLoader.reset();
                    ResourceLoader.reset();
                } catch (Exception e) {
                }
            }

            currentPage = page;
        }
    }

    void onPageChanged() {

    }

    /**
     * A firstLoadNumber of 0 forces in-memory mode before the header is read; any other value
     * keeps the current flags.
     */
    public final boolean load(DataInputStream s, int firstLoadNumber) {
        if (firstLoadNumber == 0) {
            inMemory = true;
            hasAlpha = true;
        }

        return readHeader(s);
    }

    /**
     * Expects a layout byte whose low bit chooses 2 or 4 size bytes per entry, then a 16-bit entry
     * count, big-endian sizes, and one kind byte per entry. With hasAlpha set, an int length and
     * that many data bytes follow. A null stream or any read error returns false, leaving the
     * fields cleared or partly filled.
     */
    public boolean readHeader(DataInputStream is) {
        sizes = null;
        kinds = null;
        pageData = null;
        onPageChanged();
        ResourceLoader.reset();

        if (is == null) {
            currentPage = -1;
            return false;
        }
        currentPage = 0;

        try {
            // Low bit 0 gives (0+1)<<1 = 2 bytes per size; low bit 1 gives 4.
            int sizeBytesPerEntry = ((is.read() & 0x1) + 1) << 1;
            int numEntries = is.readChar();
            byte[] sizeBytes = new byte[sizeBytesPerEntry * numEntries];

            is.readFully(sizeBytes);
            sizes = new int[numEntries];

            int dataSize = 0;
            for (int index = 0, i = 0; i < numEntries; i++) {
                for (int j = sizeBytesPerEntry - 1; j >= 0; j--) {
                    // The most significant byte comes first: bytes 0x01, 0x02 with 2 bytes per
                    // entry give 0x0102 = 258.
                    sizes[i] |= (sizeBytes[index] & 0xFF) << (j << 3);
                    index++;
                }
                dataSize += sizes[i];
            }

            kinds = new byte[numEntries];
            is.readFully(kinds);

            if (hasAlpha) {
                // The block length comes from the stream itself, not from the summed sizes.
                pageData = new byte[is.readInt()];
                is.readFully(pageData);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public DataInputStream openResource(String name) {
        InputStream is = GameCanvas.openResource(getClass(), name);
        return ((is != null) ? new DataInputStream(is) : null);
    }

    public DataInputStream openPage(int pageNumber) {
        inMemory = true;
        hasAlpha = true;
        String pageFile = getResourcePath(pageNumber, -1);
        return openResource(pageFile);
    }

    protected String getResourcePath(int pageNumber, int index) {
        return buildPath(pageNumber, index, null);
    }

    /**
     * Builds "/RP", then a, then "part" and b unless b is -1, then "." and the extension, which
     * defaults to "rp". The numbers are written by GameCanvas2.appendNumber. The static buffer is
     * shared by every instance and rewritten on each call.
     */
    protected String buildPath(int a, int b, String ext) {
        pathBuffer.setLength(0);
        pathBuffer.append('/').append("RP");
        GameCanvas2.appendNumber(pathBuffer, a);

        if (b != -1) {
            pathBuffer.append("part");
            GameCanvas2.appendNumber(pathBuffer, b);
        }
        pathBuffer.append('.');

        if (ext == null)
            ext = "rp";

        pathBuffer.append(ext);
        return pathBuffer.toString();
    }
}
