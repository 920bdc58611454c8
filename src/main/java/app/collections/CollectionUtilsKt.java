package app.collections;

import checks.NullChecks;
import lists.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

abstract class CollectionUtilsKt extends CollectionBase {
   public static final Collection toCollection(ElementIterable $this$toCollection, Collection destination) {
      NullChecks.checkParameter($this$toCollection, "<this>");
      NullChecks.checkParameter(destination, "destination");
      Iterator iterator = $this$toCollection.iterator();

      while(iterator.hasNext()) {
         Object item = iterator.next();
         destination.add(item);
      }

      return destination;
   }

   public static List toList(ElementIterable $this$toList) {
      NullChecks.checkParameter($this$toList, "<this>");
      return ListUtils.optimize(toArrayList($this$toList));
   }

   public static final List toArrayList(ElementIterable $this$toArrayList) {
      NullChecks.checkParameter($this$toArrayList, "<this>");
      return (List)toCollection($this$toArrayList, new ArrayList());
   }
}
