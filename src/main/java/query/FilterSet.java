package query;

import java.util.BitSet;

/** A named set of items: the items matching a search (its cluster), or the current result. */
public class FilterSet {
   /** The search it stands for, or null. */
   public final String search;
   /** Its items in the collection (or restricted set), and how many of them satisfy the filters. */
   public int size, count;
   /** The p-value of that overlap; -1 unknown. */
   public double pValue = -1;
   /** A disabled cluster does not restrict the result. */
   public boolean enabled = true;
   final String name;
   final BitSet items;

   FilterSet(String name, String search, BitSet items) {
      this.name = name;
      this.search = search;
      this.items = items;
   }

   public String toString() {
      return name;
   }
}
