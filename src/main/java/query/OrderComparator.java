package query;

import selnoNix.ReverseKeyComparator;

/** Sorts filters by total count, highest first, and equal counts in their natural order. */
class OrderComparator extends ReverseKeyComparator {
   public int sortKey(Object o) {
      return ((Filter) o).totalCount;
   }

   public int compare(Object o1, Object o2) {
      final int c = super.compare(o1, o2);
      return c != 0 ? c : ((Filter) o1).sortOrder() - ((Filter) o2).sortOrder();
   }
}
