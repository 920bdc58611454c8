/*
 * Copies the elements of an ElementIterable into Java collections: toCollection does the copying
 * loop, toArrayList gives it a fresh ArrayList, and toList passes that list on for read-only use.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

abstract class CollectionUtilsKt extends CollectionBase {
   /**
    * Adds items in iteration order and returns the same destination it was given, so duplicates
    * follow the destination's own add rules and an empty source leaves it unchanged.
    */
   public static final Collection toCollection(ElementIterable $this$toCollection, Collection destination) {
      Intrinsics.checkNotNullParameter($this$toCollection, "<this>");
      Intrinsics.checkNotNullParameter(destination, "destination");
      Iterator iterator = $this$toCollection.iterator();

      while(iterator.hasNext()) {
         Object item = iterator.next();
         destination.add(item);
      }

      return destination;
   }

   public static List toList(ElementIterable $this$toList) {
      Intrinsics.checkNotNullParameter($this$toList, "<this>");
      // The result comes from Kotlin's optimizeReadOnlyList, so callers should treat it as
      // read-only.
      return CollectionsKt.optimizeReadOnlyList(toArrayList($this$toList));
   }

   public static final List toArrayList(ElementIterable $this$toArrayList) {
      Intrinsics.checkNotNullParameter($this$toArrayList, "<this>");
      return (List)toCollection($this$toArrayList, new ArrayList());
   }
}
