package app.collections;

import java.util.Iterator;

/**
 * A sequence of elements that the collection helpers copy into collections.
 */
public class ElementIterable implements Iterable {

    private final Iterable elements;

    public ElementIterable(Iterable elements) {
        this.elements = elements;
    }

    @Override
    public Iterator iterator() {
        return elements.iterator();
    }
}
