package viz;

import java.util.Vector;

import query.FilterModel;

/** Worker thread that hands queued (int, String, int) entries to the filter model. */
final class ActionPrinter
  extends selnoNix.WorkQueueThread {
  protected FilterModel log;

  public ActionPrinter(FilterModel log) {
    super("ActionPrinter", null, false, 0);
    this.log = log;
  }
  
  /**
   * Each item must be a Vector holding Integer, String, Integer at indexes 0 to 2. Other types
   * throw ClassCastException.
   */
  public final void process(Object item) {
    Vector v; Integer tmp; int n;
    tmp = (Integer) ((v = (Vector) item).get(0));
    n = tmp.intValue();
    tmp = (Integer) v.get(2);
    log.record(n, (String)v.get(1), tmp.intValue());
  }
}
