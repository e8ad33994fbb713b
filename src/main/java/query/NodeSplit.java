/*
 * Keeps two arrays of filters keyed by a boolean side. Each add or remove assigns the array
 * returned by MadUtil, new nodes go to the front, and the asserts only check membership on the
 * side named. A node can therefore sit on both sides, and size then counts it twice.
 */
package query;

import selnoNix.MadUtil;

/**
 * A <code>NodeSplit</code> splits a collection of nodes into a first collection satisfying some
 * property and a second collection not satisfying that property.
 */
class NodeSplit {
	/**
	 * Starting empty rather than null lets counts and lookups work before any add.
	 */
	Filter[] trueNodes = new Filter[0];
	Filter[] falseNodes = new Filter[0];

	final void removeNode(Filter node, boolean side) {
		assert containsNode(node,side) : node+" "+side;
		if(side){
			trueNodes = (Filter[])MadUtil.removeElement(trueNodes,node,Filter.class);
		}
		else{
			falseNodes = (Filter[])MadUtil.removeElement(falseNodes,node,Filter.class);
		}
	}

   final void addNode(Filter node, boolean side) {
      assert node != null;
      assert !containsNode(node,side);
      if(side){
         trueNodes = (Filter[])MadUtil.prepend(trueNodes,node,Filter.class);
      }
      else{
         falseNodes = (Filter[])MadUtil.prepend(falseNodes,node,Filter.class);
      }
   }
   
   public final int countNodes(final boolean side){
      return getNodes(side).length;
   }
   public final int size(){
      return countNodes(true) + countNodes(false);
   }
      
   public final boolean hasAnyNodes(){
      return hasNodes(true) || hasNodes(false);
   }
   public final boolean hasNodes(final boolean side){
      return getNodes(side).length > 0;
   }
   
   /**
    * The index is relative to the chosen side's array.
    */
   final Filter getNode(final int index, final boolean side) {
      return getNodes(side)[index];
   }
   final Filter[] getNodes(final boolean side){
      return side ? trueNodes : falseNodes;
   }
   final boolean containsNode(final Filter node, final boolean side) {
      return MadUtil.contains(getNodes(side),node);
   }
   
   /**
    * True-side nodes come first, followed by false-side nodes.
    */
   final Filter[] getAllNodes(){
      return (Filter[])MadUtil.concatArrays(trueNodes,falseNodes,Filter.class);
   }
}
