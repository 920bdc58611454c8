/*
 * Checks three small helpers: the Kotlin iterable-to-collection conversions applied to
 * ElementIterable, SuppressHelper's reflective addSuppressed, and the data-binding mapper's
 * dependency list.
 */
package app.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.suppress.SuppressHelper;

import com.galvonex.prepaidcard.DataBinderMapperImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void collectionConversions() {
        // An empty source yields the shared empty-list instance itself, one element a list equal
        // to a singleton, and three elements a new ArrayList that keeps order and duplicates.
        assertSame(CollectionsKt.emptyList(), CollectionUtilsKt.toList(new ElementIterable(new ArrayList<>())));
        assertEquals(Collections.singletonList("a"), CollectionUtilsKt.toList(new ElementIterable(Arrays.asList("a"))));
        List many = CollectionUtilsKt.toList(new ElementIterable(Arrays.asList("a", "b", "a")));
        assertEquals(Arrays.asList("a", "b", "a"), many);
        assertTrue(many instanceof ArrayList);
        HashSet set = new HashSet();
        // toCollection fills and returns the very set it is given, so the two equal elements
        // collapse into one entry.
        assertSame(set, CollectionUtilsKt.toCollection(new ElementIterable(Arrays.asList("a", "a")), set));
        assertEquals(1, set.size());
        NullPointerException e = assertThrows(NullPointerException.class, () -> CollectionUtilsKt.toArrayList(null));
        // The null receiver fails Kotlin's parameter check, whose message names the receiver as
        // <this>.
        assertTrue(e.getMessage().contains("<this>"));
    }

    @Test
    public void addSuppressedAddsTheSecondExceptionToTheFirst() {
        Exception cause = new Exception("cause");
        Exception other = new IllegalStateException("other");
        new SuppressHelper().addSuppressed(cause, other);
        assertArrayEquals(new Throwable[]{other}, cause.getSuppressed());
        // what the reflective call throws comes out as it is, wrapper included
        Exception e = assertThrows(java.lang.reflect.InvocationTargetException.class,
                () -> new SuppressHelper().addSuppressed(cause, null));
        // Throwable.addSuppressed rejects null with a NullPointerException, which arrives as the
        // cause of the reflection wrapper.
        assertTrue(e.getCause() instanceof NullPointerException);
    }

    @Test
    public void theDataBinderMapperDependsOnTheBaseAdaptersMapper() {
        List dependencies = new DataBinderMapperImpl().collectDependencies();
        // Exactly one dependency: the base adapters library's mapper.
        assertEquals(1, dependencies.size());
        assertTrue(dependencies.get(0) instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
    }
}
