/*
 * A FIFO queue of untyped objects backed by a LinkedList: offer appends at the tail, and the other
 * methods read or take the head. On an empty queue, element and remove throw
 * NoSuchElementException, while peek and poll return null.
 */
package bralazo.utility;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class LinkedListQueue {
    private List<Object> list = new LinkedList<Object>();

    public Object element() {
        if (!this.list.isEmpty()) {
            return this.list.get(0);
        } else {
            throw new NoSuchElementException();
        }
    }

    public boolean offer(Object o) {
        this.list.add(o);
        return true;
    }

    public Object peek() {
        if (!this.list.isEmpty()) {
            return this.list.get(0);
        } else {
            return null;
        }
    }

    public synchronized Object poll() {
        if (!this.list.isEmpty()) {
            // Reading and removing the head both happen under the object's lock, so two callers of
            // poll or remove cannot take the same element.
            Object o = this.list.get(0);
            this.list.remove(0);
            return o;
        } else {
            return null;
        }
    }

    public synchronized Object remove() {
        if (!this.list.isEmpty()) {
            Object o = this.list.get(0);
            this.list.remove(0);
            return o;
        } else {
            throw new NoSuchElementException();
        }
    }

    public synchronized int size() {
        return this.list.size();
    }
}
