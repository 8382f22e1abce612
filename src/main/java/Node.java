/**
 * Linked list cell holding an integer index, an arbitrary payload and the next cell.
 */
class Node {
    int index;
    Object payload;
    Node next;
}
