/*
 * A LinkedList that trims from the front after each add(Object) and after setMaxSize. Example:
 * with maxSize 3 and [a, b, c], adding d leaves [b, c, d].
 */
package com.ralrolor.mobihelp.data;

import java.util.LinkedList;

/**
 * Keeps the newest maxSize elements: adding past the bound drops the oldest.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class BoundedList extends LinkedList {
    private int maxSize;

    BoundedList() {
        this(Integer.MAX_VALUE);
    }

    BoundedList(int maxSize) {
        this.maxSize = maxSize;
    }

    void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        trim();
    }

    @Override
    public boolean add(Object element) {
        super.add(element);
        // add always returns true, even when the oldest element is dropped by the trim.
        trim();
        return true;
    }

    private void trim() {
        while (size() > maxSize) {
            removeFirst();
        }
    }
}
