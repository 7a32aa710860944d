/*
 * Keeps entries in order at most one per key, with constant-time lookup and removal by key. A
 * doubly linked list between two sentinel nodes holds the order and a HashMap from key to node
 * holds the index; every insert, unlink and clear updates both, and size is read from the map.
 * Adding an entry whose key is already present drops the old entry and places the new one at the
 * chosen end.
 */
package io.zalnetia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class KeyedDeque<K> implements Iterable<Keyed<K>> {
    private final Map<K, Node<K>> index = new HashMap<>();
    private final Node<K> head = new Node<>(null);
    private final Node<K> tail = new Node<>(null);

    public KeyedDeque() {
        head.next = tail;
        tail.prev = head;
    }

    private Node<K> insertNode(Keyed<K> item, Node<K> successor) {
        // Create new entry
        var newNode = new Node<>(item);
        // Remove entry of same name
        if (index.get(item.getKey()) == successor) {
            // If the same-keyed node is the very node we would insert before, it is about to be
            // unlinked, so link before its successor instead; addFirst(A2) on a deque holding only
            // A1 with the same key then links before tail, leaving just A2.
            successor = successor.next;
        }
        // Must run before the index put below, otherwise it would find the new node, which is not
        // linked yet, and try to unlink it.
        removeByKey(item.getKey());
        // Add to index last
        index.put(item.getKey(), newNode);
        // Link in
        var before = successor.prev;
        before.next = newNode;
        successor.prev = newNode;
        newNode.next = successor;
        newNode.prev = before;
        return newNode;
    }

    public void addFirst(Keyed<K> item) {
        insertNode(item, head.next);
    }

    public void addLast(Keyed<K> item) {
        insertNode(item, tail);
    }

    private Keyed<K> unlinkNode(Node<K> node) {
        var removedValue = node.entry;
        // The index entry is found through the node's own entry key; the unlinked node keeps its
        // old prev and next links, but nothing reaches it any more.
        var removed = index.remove(removedValue.getKey());
        if (removed == null) {
            return null;
        }
        var next = node.next;
        var prev = node.prev;
        prev.next = next;
        next.prev = prev;
        return removedValue;
    }

    public Keyed<K> removeByKey(K k) {
        var node = index.get(k);
        if (node == null) {
            return null;
        }
        return unlinkNode(node);
    }

    public Keyed<K> pollFirst() {
        var first = head.next;
        // Sentinels hold a null entry, so a null entry here means head.next is the tail and the
        // deque is empty.
        if (first == null || first.entry == null) {
            return null;
        } else {
            return unlinkNode(first);
        }
    }

    /**
     * The first entry, left in place; null when the deque is empty.
     */
    public Keyed<K> getKey() {
        return head.next.entry;
    }

    public boolean containsEntry(Keyed<K> entry) {
        // Matches by key only, so a different entry with an equal key counts as contained.
        return index.containsKey(entry.getKey());
    }

    public boolean containsKey(K k) {
        return index.containsKey(k);
    }

    public Keyed<K> getByKey(K k) {
        var node = index.get(k);
        if (node == null) {
            return null;
        }
        return node.entry;
    }

    public void clear() {
        head.next = tail;
        tail.prev = head;
        index.clear();
    }

    public int size() {
        return index.size();
    }

    @Override
    public Iterator<Keyed<K>> iterator() {
        // Iteration starts on the head sentinel and stops before the tail; remove is not supported
        // and changes made during iteration are not detected.
        return new NodeIterator<>(head, tail);
    }

    private static class NodeIterator<K> implements Iterator {

        private Node<K> current;
        private final Node<K> sentinel;

        NodeIterator(Node<K> first, Node<K> sentinel) {
            this.current = Objects.requireNonNull(first);
            this.sentinel = Objects.requireNonNull(sentinel);
        }

        @Override
        public boolean hasNext() {
            return current.next != sentinel;
        }

        public Keyed<K> advance() {
            this.current = this.current.next;
            return this.current.entry;
        }

        @Override
        public Object next() {
            return advance();
        }
    }

    private static class Node<K> {
        Keyed<K> entry;
        Node<K> prev;
        Node<K> next;

        Node(Keyed<K> entry) {
            this.entry = entry;
        }
    }
}
