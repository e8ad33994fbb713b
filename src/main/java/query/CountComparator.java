package query;

import selnoNix.ReverseKeyComparator;

/** Sorts filters by relevant count, highest first. */
class CountComparator extends ReverseKeyComparator {
   public int sortKey(Object o) {
      return ((Filter) o).getRelevantCount();
   }
}
