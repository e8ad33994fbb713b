package query;

import java.util.ArrayList;
import java.util.List;

/** A node of the query tree: a Filter, a FilterSet or (at the root) null. */
public class QueryNode {
   public final QueryNode parent;
   public final List children = new ArrayList();
   private final Object item;

   QueryNode(Object item, QueryNode parent) {
      this.item = item;
      this.parent = parent;
      if (parent != null)
         parent.children.add(this);
   }

   public Object getItem() {
      return item;
   }
}
