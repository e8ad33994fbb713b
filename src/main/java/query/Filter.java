package query;

import java.util.BitSet;
import java.util.Vector;

import selnoNix.MadUtil;

/**
 * A facet (no parent) or a facet value. Its own perspective holds its children, and the
 * perspective's split holds the children applied positively (true) and negatively (false).
 */
public class Filter {
   /** The database id, stable across sessions. */
   public final int id;
   public Filter parent;
   InstantiatedPerspective perspective;
   /** Items having it in the collection (or restricted set), and those that satisfy the query; -1 unknown. */
   public int totalCount = -1, count = -1;
   public Object definition;
   final FilterModel owner;
   final String name;
   final int order;
   /** Its items (and its descendants'), by index into the model's item ids. */
   final BitSet items = new BitSet();

   Filter(FilterModel owner, int id, String name, int order) {
      this.owner = owner;
      this.id = id;
      this.name = name;
      this.order = order;
   }

   public int getRelevantCount() {
      return owner.hasQuery() ? count : totalCount;
   }

   public FilterModel getOwner() {
      return owner;
   }

   public String getName() {
      return name;
   }

   public String getLabel() {
      return name;
   }

   /** Counts are known once the model is loaded, so ctx need not be refreshed. */
   public String getLabel(viz.Refreshable ctx) {
      return getLabel();
   }

   public String toString() {
      return getLabel();
   }

   /** 2 if the query's items have it significantly more often than its parent's items, 0 if less often, else 1. */
   public int getAlignment() {
      return isMarked(true) ? 2 : isMarked(false) ? 0 : 1;
   }

   public boolean isMarked(boolean positive) {
      final double p = pValue();
      final int pc = parent == null ? owner.count : parent.count, pt = parent == null ? owner.totalCount : parent.totalCount;
      return p >= 0 && p < 0.05 && !owner.suppressed && (long) count * pt > (long) totalCount * pc == positive;
   }

   public boolean isSelected(boolean positive) {
      return parent != null && parent.perspective.getSubPerspective().containsNode(this, positive);
   }

   /** Its data is loaded with the model. */
   public void resolve() {
   }

   public int getCount() {
      return count;
   }

   public int count() {
      return count;
   }

   /** The p-value of its count against its parent's (-1 unknown). */
   public double pValue() {
      synchronized (owner) {
         return perspective.getStats(this).pValue();
      }
   }

   /** The child at the median of the items satisfying the query (relevant) or of all its items; null if none. */
   public Filter median(boolean relevant) {
      synchronized (owner) {
         final double q = perspective.nodeCount == 0 || perspective.totalCount <= 0 ? -1
               : perspective.quantileAt(relevant ? 1 : 0, relevant ? 0 : 1);
         return q < 0 ? null : perspective.nodes[(int) q];
      }
   }

   /** The p-value of the query's shift of the median among its children. */
   public double medianPValue() {
      synchronized (owner) {
         return perspective.nodeCount == 0 ? -1 : perspective.getProbability(this);
      }
   }

   public double getRatio() {
      return totalCount > 0 && count >= 0 ? (double) count / totalCount : 0;
   }

   public boolean isDisplayed() {
      return totalCount != 0;
   }

   public int weight() {
      return Math.max(1, totalCount);
   }

   public int sortOrder() {
      return order;
   }

   public boolean isActive() {
      return hasChildren();
   }

   public boolean hasChildren() {
      return perspective.nodeCount > 0;
   }

   /** The number of levels of values below it. */
   public int depth() {
      return perspective.depthLimit;
   }

   /** Its children in their natural order; a copy. */
   public Filter[] children() {
      return perspective.nodes == null ? new Filter[0] : perspective.nodes.clone();
   }

   /** The children applied with that polarity, and with deep their descendants too. */
   public Filter[] getNodes(boolean deep, boolean positive) {
      Filter[] r = perspective.getSubPerspective().getNodes(positive);
      for (int i = 0; deep && i < perspective.nodeCount; i++)
         r = (Filter[]) MadUtil.concatArrays(r, perspective.nodes[i].getNodes(true, positive), Filter.class);
      return r;
   }

   /**
    * Text items: itself if withSelf, then for each non-null rel[i] the term terms[i] (the
    * perspective's terms if null) and rel[i], e.g. " X or Y NOT Z".
    */
   public Vector describe(Vector[] rel, boolean withSelf, String[] terms) {
      if (terms == null)
         terms = perspective.terms;
      final Vector v = new Vector();
      if (withSelf)
         v.add(this);
      for (int i = 0; i < rel.length; i++)
         if (rel[i] != null) {
            v.add(terms[i]);
            v.addAll(rel[i]);
         }
      return v;
   }

   /** True if f is this filter or one of its ancestors. */
   public boolean dependsOn(Filter f) {
      for (Filter g = this; g != null; g = g.parent)
         if (g == f)
            return true;
      return false;
   }
}
