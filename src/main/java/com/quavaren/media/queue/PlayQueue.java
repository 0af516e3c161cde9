/*
 * Keeps one shared cursor over a list of queue items for the whole process. Reads of the cursor
 * and every move lock on the instance, so the bounds check and the change of position act as one
 * step. The position starts at -1, before the first item, so current() returns null until
 * moveToNext() first succeeds.
 */
package com.quavaren.media.queue;

import java.util.List;

public class PlayQueue {

    /**
     * volatile is needed for the double-checked locking below, so another thread never sees a
     * half-built instance.
     */
    private static volatile PlayQueue instance;

    private List<QueueItem> _items;
    private int _position = -1;

    private PlayQueue() {
        super();
    }

    public static PlayQueue getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (PlayQueue.class) {
                if (instance == null) {
                    instance = new PlayQueue();
                }
            }
        }
        return instance;
    }

    public int getPosition() {
        synchronized (this) {
            return _position;
        }
    }

    public boolean hasNext() {
        synchronized (this) {
            // With 3 items this is true at positions -1, 0 and 1, and false at 2, the last index.
            return ((_items != null) && (_position < (_items.size() - 1)));
        }
    }

    public boolean hasPrevious() {
        synchronized (this) {
            // Position 0 has no earlier item, so this needs a position of at least 1.
            return ((_items != null) && (_items.size() > 0) && (_position > 0));
        }
    }

    public boolean moveToNext() {
        synchronized (this) {
            // This repeats the hasNext() test inside the same lock as the increment, so no other
            // thread can move the cursor between the check and the change.
            boolean canMove = ((_items != null) && (_position < (_items.size() - 1)));
            if (canMove) {
                _position++;
            }
            return canMove;
        }
    }

    public boolean moveToPrevious() {
        synchronized (this) {
            boolean canMove = ((_items != null) && (_items.size() > 0) && (_position > 0));
            if (canMove) {
                _position--;
            }
            return canMove;
        }
    }

    public QueueItem current() {
        synchronized (this) {
            // This returns null rather than throwing while the position is still -1 or lies past
            // the end of the list.
            return (((_items != null) && (_position >= 0) && (_position < _items.size())) ? _items.get(_position) : null);
        }
    }
}
