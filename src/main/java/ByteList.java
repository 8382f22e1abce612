//  Used for carrying pressed keys across frame updates
class ByteList {
    /**
     * Backing array starts with 16 slots and doubles whenever an add would run past it; only the
     * first size entries are meaningful.
     */
    byte[] data = new byte[16];
    int size = 0;

    public ByteList() {
    }

    public void add(byte item) {
        if (size >= data.length) {
            grow();
        }
        data[size] = item;
        size++;
    }

    public void addAll(ByteList source) {
        // Doubles as many times as needed, so appending 20 bytes to a list of 10 held in 16 slots
        // grows the array once, to 32.
        while (source.size() + size >= data.length) {
            grow();
        }
        System.arraycopy(source.data, 0, data, size, source.size());
        size += source.size();
    }

    public boolean contains(byte item) {
        boolean result = false;
        for (int i = 0; i < size; i++) {
            if (data[i] == item) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Zeros the whole backing array, not just the used part, and keeps its current capacity.
     */
    public void clear() {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
        size = 0;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    private void grow() {
        byte[] newData = new byte[data.length << 1];
        System.arraycopy(data, 0, newData, 0, data.length);
        data = newData;
    }
}
