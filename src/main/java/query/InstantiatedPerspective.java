/*
 * Holds a perspective's fixed-size array of child filter nodes, a lazily sorted copy of that
 * array, and the term list inherited from the parent perspective, and derives Fisher exact test
 * statistics from node counts. setNode fills slots and marks the sorted copy stale. addNode later
 * copies and sorts under the owner's sort lock once relevant counts exist. computeStats and
 * quantileAt walk the nodes in index order, accumulating relevant and total counts. getStats
 * builds a per-filter test from a filter's counts against its parent's or the owner's, refreshing
 * only when the owner's generation changes.
 */
package query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import selnoNix.MadUtil;
import selnoNix.PrintArray;

/**
 * Computes and maintains the statistics 
 * of a perspective.
 */
class InstantiatedPerspective implements Serializable{
    protected String name;
	
   int nodeCount = 0;
   /**
    * computeStats returns null when this equals computeTotalCount; without a query
    * computeTotalCount returns this very field, so statistics are then always null.
    */
   int totalCount = -1;
   /**
    * Owner generation at which getStats last refreshed statsCache.
    */
   private int lastGeneration = 0;
   int generation = -1;
   /**
    * Refilled only on a generation change, so it reflects the filter given to the first getStats
    * call after each change.
    */
   private JSci.maths.statistics.FisherExactTest statsCache;
   String ownerKey;
   FilterModel owner;
   
   int depthLimit = 0;
   boolean ready = false;
   Filter[] nodes;
   Filter[] sortedNodes;
   /**
    * Cleared by every setNode and set again only after addNode sorts.
    */
   boolean sortedValid;
   NodeSplit subPerspective;
   
   //used by sortNodes
   static final Comparator primaryComparator = new CountComparator();
   /**
    * sortNodes uses primaryComparator when the owner has a query and this one otherwise.
    */
   static final Comparator secondaryComparator = new OrderComparator();
   
   /**
    * Copies ownerKey, owner and the parent's terms array reference; capacity stays zero and the
    * node arrays stay null until setCapacity.
    */
   InstantiatedPerspective(final Filter node){
      final InstantiatedPerspective p = node.parent.perspective;
      ownerKey = p.ownerKey;
      terms = p.terms;
      owner = p.owner;
   }
   
	/**
	 * Requires a node with a parent whose perspective is already configured.
	 */
	InstantiatedPerspective(final Filter node, final int nodes, final int depth, String name) {
      assert node != null;
      assert node.parent != null : node;
      final InstantiatedPerspective p = node.parent.perspective;
      ownerKey = p.ownerKey;
      terms = p.terms;
      owner = p.owner;
      
      this.name = name;
      setCapacity(nodes, depth);
   }
   /**
    * Root form: terms come from a raw string that configure splits.
    */
   InstantiatedPerspective(final int nodes, final int depth, String name, String ownerKey, String terms, final FilterModel owner) {
      this.name = name;
      setCapacity(nodes, depth);
      configure(ownerKey,terms,owner);
   }
   final synchronized void configure(final String ownerKey, final String terms,final FilterModel owner){
      this.owner = owner;
      this.ownerKey = ownerKey;
		this.terms = MadUtil.splitSemicolons(terms);
      // A single term gains its negation as a second entry, so "red" becomes "red" and " NOT red".
      if(this.terms.length == 1){
         this.terms = (String[])MadUtil.append(this.terms," NOT "+this.terms[0],String.class);
      }
   }
   
   
	/**
	 * Reallocates, dropping all stored nodes, only when the count changes; an unchanged count
	 * keeps the old arrays and the old depthLimit.
	 */
	final void setCapacity(final int nodes, final int depth){
		if(nodes != nodeCount){
			assert depth > 0 : depth;
			nodeCount = nodes;
			this.nodes = new Filter[nodeCount];
			this.sortedNodes = new Filter[nodeCount];
			depthLimit = depth;
		}
	}
   
   String[] terms;

	/**
	 * The node argument is not used; the p-value comes from the whole perspective, or 1.0 when
	 * computeStats yields null.
	 */
	final synchronized double getProbability(final Filter node){
		final JSci.maths.statistics.FisherExactTest stats = computeStats();
		if(stats == null)
			return 1.0;
		return stats.pValue();
	}
   
	final synchronized int rankOf(final Filter a, final double percentile) {
		//calls computeStats Here
		final JSci.maths.statistics.FisherExactTest stats = computeStats();
		if(stats == null)
			return 0;
      //Compute the rank 
		return -stats.quantile(percentile);
	}

   /**
    * A single instance refilled by every computeStats call, so getProbability and rankOf are
    * synchronized to keep one caller's values from being overwritten mid-read.
    */
   private final JSci.maths.statistics.FisherExactTest sharedStats = new JSci.maths.statistics.FisherExactTest();

	/**
	 * Recompute the Statistics if the corpus has changed. The corpus
	 * changes when the totalCount differs from the computed total count.
	 *
	 * @return null if corpus is unchanged or there's insufficient data on the
	 *								correspondence, otherwise this perspective's statistics.
	 */
	final JSci.maths.statistics.FisherExactTest computeStats() {
		int totalc = computeTotalCount();
		if (totalCount == totalc){
			return null;
		}
		else {
			// Index of the node where running totalCount passes half; for totals 30, 40, 30 and
			// totalCount 100, half is 50 and the result 1.5 truncates to 1.
			int tc = (int) quantileAt(0, 1);
			if (tc < 0) return null;
			int tre = 0;
			int rem = 0;
			// Sums relevant and non-relevant counts of the nodes before the median; a negative
			// relevant count means counts are unavailable, so null is returned.
			for (int cx = 0; cx < tc; ++cx) {
				Filter node = nodes[cx];
				int relCount;
				if ((relCount = node.getRelevantCount()) < 0)
					return null;
				tre += relCount;
				rem += node.totalCount - relCount;
			}
			Filter node = nodes[tc];

			int relCount = node.getRelevantCount();

			int totCount = node.totalCount;
			// In the example, node 1 has totalCount 40, giving aCount 60.
			int aCount = totalCount - totCount;

			int ccount = totalc - relCount;

			int total2 = tre + rem;

			// Zero or equal margins return null instead of filling the test.
			if (ccount == 0 || total2 == 0 || ccount == aCount || total2 == aCount) {
				return null;
			}
			else {
				assert aCount > 0: this+" "+node+" "+totalCount+" "+node.totalCount;
				assert ccount > 0: this+" "+node+" "+totalc+" "+relCount;
				sharedStats.set(aCount, ccount, total2, tre);
            return sharedStats;
			}
		}
	}


   public final JSci.maths.statistics.FisherExactTest getStats(final Filter f){
      if(statsCache == null)
         statsCache = new JSci.maths.statistics.FisherExactTest();
      // Counts are re-read only when the owner's generation moved on.
      if(lastGeneration != owner.generation){
         if(owner.isComputed() && owner.hasQuery()){
            final int hCount=f.totalCount,hTotal=f.count;
            final int ntotalc;
            final int a0Count;
            Filter parent;
            // A root filter is compared against the owner's counts instead of a parent's.
            if((parent = f.parent) != null){
               a0Count = parent.totalCount;
               ntotalc = parent.count;
               assert a0Count >= hCount : f+".totalCount("+hCount+") > "+f.parent+" .totalCount("+a0Count+") "+owner.isComputed();
            }
            else{
               a0Count = owner.totalCount;
               ntotalc = owner.count;
               assert a0Count >= hCount : f+".totalCount("+hCount+") > query.totalCount("+a0Count+") "+owner.isComputed();
            }
            // Resets when the population is not larger than both samples or any count is
            // non-positive or negative.
            if(a0Count <=  ntotalc || a0Count <=  hCount || ntotalc <= 0 || hCount <= 0 || hTotal < 0){
               statsCache.reset();
            }
            else{
               try{
                  assert ntotalc >= hTotal: this+" "+a0Count+" "+ntotalc+" "+hCount+" "+hTotal;
                  assert hCount >= hTotal: this+" "+a0Count+" "+ntotalc+" "+hCount+" "+hTotal; 
                  statsCache.set(a0Count,ntotalc,hCount,hTotal);
               }
               catch(final JSci.maths.statistics.OutOfRangeException e){
                  System.err.println(toString());
                  e.printStackTrace();
               }
            }
         }
         else{
            statsCache.reset();
         }
         // Recorded even after a failure, so no retry happens until the next generation.
         lastGeneration = owner.generation;
      }
      return statsCache;
   }
   
	/*
	 * Returns the fractional index into nodes at which the weighted running
	 * count first exceeds half of the weighted total, or -1 if none.
	 */
	public final double quantileAt(final int t, final int q) {
      int u=0;
      if(t != 0){
         u = computeTotalCount();
         if(u <= 0)
            return -1;
      }
		// Integer division; the field totalCount is used for the q part while the loop sums node
		// totalCounts.
		final int half = (q * totalCount + t * u) / 2;
		int rem = 0;
		for (int i = 0; i < nodeCount; ++i) {

			Filter cr = nodes[i];
			final int incr = t * cr.getRelevantCount() + q * cr.totalCount;
			rem += incr;
			if (rem > half) {
				// Fraction of this node's increment needed to reach half; 70 running against half
				// 50 with increment 40 gives 0.5.
				final double dr = (1.0 - (double) (rem - half) / incr);
				assert !Double.isNaN(dr) : cr+" "+half+" "+incr;
				return (double) i + dr;
			}
		}
		// Reached only if the weighted sum never exceeds half, for example with no nodes.
		assert false: this+" "+t+" "+q+" "+half+" "+rem;
		return -1;
	}
   
	final void setNode(final int index, final Filter node) {
		assert node != null : this;
		assert index < nodeCount : node +" "+index+" "+nodeCount;
		assert nodes != null : node +" "+nodeCount;
      assert nodes.length == nodeCount : node +" "+nodes.length+" "+nodeCount;
      // Any change to nodes invalidates the sorted copy until the next addNode refills and resorts it.
      sortedValid=false;
      // A null first slot tells addNode to recopy nodes; without it the stale sorted array would
      // be resorted instead of refreshed.
      sortedNodes[0] = null;
		nodes[index] = node;
	}
   
	/**
	 * The node is not stored; it only gates sorting on its relevant count being non-negative.
	 */
	public final void addNode(final Filter node) {
		if(!sortedValid && node.getRelevantCount() >= 0){
         assert owner.containsFilter(node) : node;
         synchronized(owner.sortLock){
            if(sortedNodes[0] == null)
               System.arraycopy(nodes,0,sortedNodes,0,nodeCount);
            sortNodes(sortedNodes);
            sortedValid = true;
            assert isSorted(sortedNodes): this+" "+sortedValid+" "+node.getRelevantCount()+" "+node.getOwner().hasQuery();
         }
      }
      else{
         assert isSorted(sortedNodes): this+" "+sortedValid+" "+node.getRelevantCount()+" "+node.getOwner().hasQuery();
      }
	}
   
   final boolean isSorted(final Filter[] sn){
      // Starting at MAX_VALUE lets the first node pass; any later increase in relevant count fails
      // the check.
      int prev= Integer.MAX_VALUE;
      for (int i = 0; i < nodeCount; ++i){
         final Filter fav = sn[i];
         assert fav != null: this+" "+nodeCount+" "+PrintArray.printArrayString(sn);
         final int nv = fav.getRelevantCount();
         if(nv > prev){
            MadUtil.printStderr((Object)(" NOT SORTED!!! "+this+"."+fav+" "+nv+" "+fav.totalCount+" "+sn[i-1]+" "+prev+" "+sn[i-1].totalCount));
            return false;
         }
         prev = nv;
      }   
      return true;
   }
   
   public final void sortNodes(final Filter[] sn){
      assert !MadUtil.hasDuplicates(sn): PrintArray.printArrayString(sn);
      final Comparator c = owner.hasQuery() ? primaryComparator : secondaryComparator;
      assert MadUtil.countOccurrences((Object[])sn,null) == 0: this+" "+MadUtil.countOccurrences((Object[])sn,null)+" / "+sn.length;
      Arrays.sort(sn,c);
   }      
      
	/**
	 * With a query, sums each node's count; otherwise returns the stored totalCount.
	 */
	final int computeTotalCount() {
      if(owner.hasQuery()){
         int sum = 0;
         for (int i = 0; i < nodeCount; ++i){
            sum += nodes[i].count;
         }
         return sum;
      }
      else{
         return totalCount;
      }
	}

	final NodeSplit getSubPerspective() {
		if (subPerspective == null){
			subPerspective = new NodeSplit();
      }
		return subPerspective;
	}
	/**
	 * The next getSubPerspective call then creates a fresh empty split.
	 */
	final void clearSubPerspective() {
		subPerspective = null;
	}

   public String toString() {
      return "<InstantiatedPerspective "+name + ">";
   }
}
