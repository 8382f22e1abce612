/**
 * Table from int keys to objects: a fixed number of buckets, each a chain of Nodes.
 */
public class IntHashtable {
    private Node[] buckets;

    public IntHashtable(int size) {
        buckets = new Node[size > 0 ? size : 1];
    }

    private int bucketOf(int key) {
        return (key & 0x7fffffff) % buckets.length;
    }

    public Object get(int key) {
        for (Node n = buckets[bucketOf(key)]; n != null; n = n.next) {
            if (n.index == key) {
                return n.payload;
            }
        }
        return null;
    }

    /**
     * Replaces the value of a key already present; otherwise adds the key.
     */
    public void put(int key, Object value) {
        int b = bucketOf(key);
        for (Node n = buckets[b]; n != null; n = n.next) {
            if (n.index == key) {
                n.payload = value;
                return;
            }
        }
        Node n = new Node();
        n.index = key;
        n.payload = value;
        n.next = buckets[b];
        buckets[b] = n;
    }
}
