/*
 * Keeps an ordered list of child elements and mirrors each child's slot into the child's own
 * index. Insertions and removals therefore renumber every child after the changed slot. Each
 * inserting method also makes this list the child's parent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class ChildList extends Group {
    private Vector items;

    public ChildList() {
        addFlags(1024);
        this.items = new Vector();
    }

    public void load(DataInputStream in) throws EOFException, IOException {
    }

    public final void append(Element element) {
        element.parent = this;
        this.items.addElement(element);
        // The index is the last slot after the add.
        element.setIndex(this.items.size() - 1);
    }

    /**
     * The anchor must belong to this list and carry its current slot, because the new position is
     * read from it.
     */
    public final void insertAfter(Element element, Element anchor) {
        int idx;
        element.parent = this;
        element.setIndex(anchor.getIndex() + 1);
        // When the anchor is last, the new child goes at the end and no other index changes.
        if (anchor.getIndex() == this.items.size() - 1) {
            this.items.addElement(element);
            return;
        }
        this.items.insertElementAt(element, anchor.getIndex() + 1);
        int n = this.items.size();
        for (idx = element.getIndex() + 1; idx < n; idx++) {
            Element e = (Element) this.items.elementAt(idx);
            e.setIndex(e.getIndex() + 1);
        }
    }

    /**
     * The new child takes the anchor's slot: with A0 B1 C2, inserting X before B gives A0 X1 B2
     * C3.
     */
    public final void insertBefore(Element element, Element anchor) {
        int idx;
        element.parent = this;
        element.setIndex(anchor.getIndex());
        this.items.insertElementAt(element, anchor.getIndex());
        int n = this.items.size();
        for (idx = element.getIndex() + 1; idx < n; idx++) {
            Element e = (Element) this.items.elementAt(idx);
            e.setIndex(e.getIndex() + 1);
        }
    }

    /**
     * Children after the removed slot move down by one. The removed child's own index and parent
     * are left unchanged.
     */
    public final void removeAt(int index) {
        int idx;
        this.items.removeElementAt(index);
        int n = this.items.size();
        for (idx = index; idx < n; idx++) {
            Element e = (Element) this.items.elementAt(idx);
            e.setIndex(e.getIndex() - 1);
        }
    }


    public final Element getFirstChild() {
        if (this.items.size() == 0) {
            return null;
        }
        return (Element) this.items.firstElement();
    }

    public final Element getLastChild() {
        if (this.items.size() == 0) {
            return null;
        }
        return (Element) this.items.lastElement();
    }

    public final Element getPrevious(int index) {
        // Returns the child one slot before index, or null when index is 0 or past the end.
        if (--index < 0 || index >= this.items.size()) {
            return null;
        }
        return (Element) this.items.elementAt(index);
    }

    public final Element getNext(int index) {
        // Returns the child one slot after index; an index of -1 or of the last slot yields null.
        if (++index == 0 || index >= this.items.size()) {
            return null;
        }
        return (Element) this.items.elementAt(index);
    }
}
