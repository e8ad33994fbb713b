package query;

import selnoNix.MadUtil;

/**
 * A <code>NodeSplit</code> splits a collection of nodes into a first collection satisfying some
 * property and a second collection not satisfying that property.
 */
class NodeSplit {
	/**
	 * Both arrays start empty rather than null, so counts, lookups and getAllNodes work before any
	 * node is placed.
	 */
	Filter[] trueNodes = new Filter[0];
	Filter[] falseNodes = new Filter[0];

	final void removeNode(Filter fav, boolean ck) {
		assert containsNode(fav,ck) : fav+" "+ck;
		if(ck){
			trueNodes = (Filter[])MadUtil.removeElement(trueNodes,fav,Filter.class);
		}
		else{
			falseNodes = (Filter[])MadUtil.removeElement(falseNodes,fav,Filter.class);
		}
	}

   final void addNode(Filter fav, boolean ck) {
      assert fav != null;
      assert !containsNode(fav,ck);
      if(ck){
         trueNodes = (Filter[])MadUtil.prepend(trueNodes,fav,Filter.class);
      }
      else{
         falseNodes = (Filter[])MadUtil.prepend(falseNodes,fav,Filter.class);
      }
   }
   
   public final int countNodes(final boolean bl){
      return getNodes(bl).length;
   }
   public final int size(){
      return countNodes(true) + countNodes(false);
   }
      
   public final boolean hasAnyNodes(){
      return hasNodes(true) || hasNodes(false);
   }
   public final boolean hasNodes(final boolean bl){
      return getNodes(bl).length > 0;
   }
   
   final Filter getNode(final int ix, final boolean bl) {
      return getNodes(bl)[ix];
   }
   /**
    * Returns the stored array itself, not a copy, so callers must not write into it.
    */
   final Filter[] getNodes(final boolean bl){
      return bl ? trueNodes : falseNodes;
   }
   final boolean containsNode(final Filter a, final boolean bl) {
      return MadUtil.contains(getNodes(bl),a);
   }
   
   /**
    * Builds a new array with the true-side nodes first, followed by the false-side nodes.
    */
   final Filter[] getAllNodes(){
      return (Filter[])MadUtil.concatArrays(trueNodes,falseNodes,Filter.class);
   }
}
