package com.hp.mcps.runner;

import java.io.Serializable;
import java.util.Vector;

/**
 * This class is also similar to the LinkedList class.
 * The methods provide the same functionality.
 * <br>
 */
public class newLinkedList implements Serializable {

    private Vector ll = new Vector();

    public void add(Object obj) {
        ll.addElement(obj);
    }

    public int size() {
        return ll.size();

    }

    public Object get(int index) {
        return ll.elementAt(index);
    }

    public void remove(int index) {
        ll.removeElementAt(index);
    }

    public int indexOf(Object obj) {
        return ll.indexOf(obj);
    }

    public void clear()
     {
        ll.removeAllElements();
     }
    /**
     * Copies into the caller's array and returns that same array. An array that is too small, or a
     * non-Thread element, throws.
     */
    public Thread[] toArray(Thread[] e)
    {
       ll.copyInto(e);
       return e;
    }
    
}
