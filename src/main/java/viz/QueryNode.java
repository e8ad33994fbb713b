/*
 * Text node that shows a Filter, a FilterSet or a String, and turns clicks into integer state
 * passed to Art or to a SelectionTest. createWithOptions first gets the underline flag from
 * hasTarget, then createOrReuse builds the label text with describe. That text is compared with
 * nodes in a soft cache keyed by the query object, and a detached match is reused instead of
 * building a new node. setLabel and updateLabel pick the text paint and then redraw the marker
 * icons and arrows. Input events go through computeEventState, which adds icon bits, and then into
 * dispatch, dispatchAt or handleRelease.
 */
package viz;

import edu.umd.cs.piccolo.event.PInputEvent;

import gui.StrokedShape;

import java.awt.Paint;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import query.Filter;
import query.FilterSet;

public class QueryNode extends gui.WrappedText implements InputHandler, Refreshable {
  /**
   * Passed to Art when labels and paints are built; it defaults to the node itself.
   */
  protected Refreshable root;
  /**
   * When true, release() leaves Art's hold in place.
   */
  protected boolean locked;
  public Filter query;
  public FilterSet queryItem;
  protected gui.LabeledButton hitIcon;
  protected StrokedShape upArrow;
  protected gui.LabeledButton icon;
  protected StrokedShape downArrow;
  protected Art art;
  private Paint paint;
  boolean showIcons, selectable;
  public boolean isAnnotated;
  /**
   * Used when the node is unannotated and the event yields 0; with -1, dispatchAt returns false
   * unless the handler takes the event.
   */
  int defaultState = -1;
  /**
   * Stays -1 when no position is given; createOrReuse forces -1 for non-Filter queries.
   */
  double xPos = -1, yPos = -1;
  SelectionTest handler;
  /**
   * Set at the end of createOrReuse and passed to createPaint by refresh.
   */
  private boolean initialized;
  
  /**
   * Shared by every node; both constructors attach it.
   */
  static final ClickHandler clickHandler = (ClickHandler) InputTool.create(true);
  /**
   * Hashtable from each query object to the list of nodes built for it; the collector may clear it
   * at any time.
   */
  private static transient SoftReference cache;

  /**
   * Drops the whole cache, so later calls build fresh nodes.
   */
  static void buildAttributedText() {
    cache = null;
  }
  
  /**
   * No position, icons, handler or root, so defaultListener is passed when the text is built.
   */
  static QueryNode create(Object q, Art art) {
    return createWithOptions(q, art, -1, -1, false, false, false,
			     null, 0, null, -1, null);
  }

  static synchronized QueryNode createWithOptions(Object q, Art art,
						  double x, double y, boolean mainNode, boolean addIcons,
						  boolean locked,
						  SelectionTest onPick, int align, Paint textPaint,
						  int defaultState, Refreshable root) {
    // hasTarget repeats the annotation test from createOrReuse, so a node is underlined exactly
    // when it is annotated.
    return
      createOrReuse(q, art, x, y, mainNode, addIcons, locked, onPick, align, textPaint, defaultState, root,
		    hasTarget(q, addIcons, onPick));
  }

  /**
   * Reuses a cached node only if its parent is null and it has the same art, text and underline flag;
   * otherwise it builds one and adds it to the cache. Non-Filter queries always get align 1 and
   * position -1.
   */
  static synchronized QueryNode createOrReuse(Object q, Art art,
					      double x, double y, boolean mainNode, boolean addIcons,
					      boolean locked,
					      SelectionTest onPick, int align, Paint textPaint,
					      int defaultState, Refreshable root, boolean underlined) {
    Filter filter = null;
    FilterSet node = null;
    if (q instanceof Filter) {
      filter = (Filter)q;
      // Icons only appear on a filter with a parent; updateIcons reads query.parent.
      addIcons = (addIcons && (filter.parent != null));
    } else {
      align = 1;
      x = y = -1;
      assert !mainNode;
      assert !addIcons;
      if (q instanceof FilterSet)
	node = (FilterSet) q;
      else {
	assert q instanceof String: q;
	// Strings get no pick handler, so they are never annotated.
	onPick = null;
      }
    }

    // The text is built before the lookup because it is part of the match key.
    String desc = describe(art, filter, q, x, y, align, true, mainNode, addIcons, false,
			   root == null? defaultListener: root);
    boolean isAnnotated = addIcons || onPick != null || node != null;
    QueryNode node2 = null;
    Hashtable lookupTbl;
    // A cleared soft reference returns null, so a new empty table replaces it.
    if (cache == null || (lookupTbl = (Hashtable) cache.get()) == null)
      cache = new SoftReference(lookupTbl = new Hashtable());
    List nodes;
    if ((nodes = (List) lookupTbl.get(q)) != null) {
      // The loop stops at the first match; with two detached nodes of equal text, the earlier one
      // in the list is reused.
      for (Iterator it = nodes.iterator(); it.hasNext() && node2 == null; ) {
	QueryNode test = (QueryNode) it.next();
	// Nodes still attached to a parent are in use and are skipped.
	if (test.getParent() == null &&
	    art == test.art &&
	    desc.equals(test.getText()) &&
	    underlined == test.underlined) {
	  (node2 = test).setConstrainWidthToTextWidth(true);
	  test.setConstrainHeightToTextHeight(false);
	  test.resetLabel();
	  // Only Filter queries can have x > 0, because the other kinds were forced to -1, so this
	  // cast holds.
	  if (x > 0) {
	    test.setText(test.art.formatLabel((Filter) q, x, y, align,
					       true, mainNode, addIcons, false, test));
	  }
	}
      }
    } else lookupTbl.put(q, nodes = new ArrayList());
    if (node2 == null) {
      // Entries are never removed from a list here; only clearing the cache drops them.
      nodes.add(node2 = new QueryNode(q, art, x, y, mainNode));
      node2.showIcons = addIcons;
      node2.setUnderline(underlined);
      if (q != null) {
	node2.setLabel(align);
	// If text built without a root contains '?', it is built again with the new node as root.
	if (root == null && desc.indexOf('?') >= 0)
	  desc = describe(art, filter, q, x, y, align, true, mainNode, addIcons, false, node2);
	node2.setText(desc);
      }
    }
    // Everything from here on applies to reused and new nodes alike.
    node2.root = root == null? node2: root;
    node2.isAnnotated = isAnnotated;
    node2.setLabelPaint(textPaint);
    node2.defaultState = defaultState;
    node2.locked = locked;
    node2.handler = onPick;
    node2.initialized = true;
    return node2;
  }

  /**
   * selectable receives mainNode from createOrReuse.
   */
  private QueryNode(Object q, Art art, double xPos, double yPos, boolean selectable) {
    super(art.font);
    if (q instanceof Filter) {
      query = (Filter) q;
    } else if (q instanceof FilterSet) {
      queryItem = (FilterSet) q;
    }
    this.art = art;
    this.xPos = xPos;
    this.yPos = yPos;
    this.selectable = selectable;
    setConstrainHeightToTextHeight(false);
    setHeight(art.lineHeight);
    wrapLines = false;
    addInputEventListener(clickHandler);
  }
  
  /**
   * For subclasses: the node has no query and is its own root.
   */
  protected QueryNode(Art art, double xPos, double yPos) {
    super(art.font);
    this.art = art;
    this.xPos = xPos;
    this.yPos = yPos;
    root = this;
    setConstrainHeightToTextHeight(false);
    setHeight(art.lineHeight);
    wrapLines = false;
    addInputEventListener(clickHandler); 
 }

  /**
   * The same reduction as in createOrReuse, run first to get the underline flag that is part of
   * the cache key.
   */
  private static boolean hasTarget(Object q, boolean addIcons, SelectionTest onPick) {
    Filter filter = null;
    FilterSet node = null;
    if (q instanceof Filter) {
      filter = (Filter) q;
      addIcons = (addIcons && filter.parent != null);
    } else {
      assert !addIcons;
      if (q instanceof FilterSet)
	node = (FilterSet) q;
      else {
	assert q instanceof String: q;
	onPick = null;
      }
    }

    return addIcons || onPick != null || node != null;
  }

   /**
    * Filters are formatted by Art with the position and flags; any other object uses toString.
    */
   static String describe(Art art, Filter filter, Object q, double xPos, double yPos, int align,
			 boolean multiple, boolean wholePlay, boolean showIcons, boolean extF, Refreshable root) {
    String desc = null;
    if (filter != null) {
      desc = art.formatLabel(filter, xPos, yPos, align, multiple, wholePlay, showIcons, extF, root);
    } else
      desc = q.toString();
    
    return desc;
  }

  /**
   * The paint is recomputed from position and flags, then set through setLabelPaint so the icons
   * update too.
   */
  public final void refresh() {
    setLabelPaint(art.createPaint(query, xPos, yPos, initialized, selectable, showIcons, true, root));
  }

  /**
   * A non-null paint overrides Art's default in setLabel; null brings the default back.
   */
  final void setLabelPaint(Paint paint) {
    this.paint = paint;
    updateLabel();
  }
  
  final void resetLabel() {
    setLabel(1);
  }
  
  public final void refreshLabel() {
    updateLabel();
  }

  protected final void updateLabel() {
    // Filters use their own alignment; other queries use 1.
    setLabel(query != null? query.getAlignment(): 1);
  }

  /**
   * align is only used when no explicit paint is set.
   */
  protected final void setLabel(int align) {
    if (paint != null)
      setTextPaint(paint);
    else
      setTextPaint(art.createPaint(query, align, queryItem));
    updateIcons();
  }

  /**
   * Width of one icon slot: 60% of the line height rounded up, so lineHeight 20 gives 12.
   * adjustModifiers uses it for hit areas.
   */
  final double getLineBreakMeasurer() {
    return Math.ceil(art.lineHeight * .6);
  }
  
  final void updateIcons() {
    if (showIcons && query.parent != null) {
      double fSz, iconSz, gap = art.lineHeight / 8;
      fSz = getLineBreakMeasurer();
      // With fSz 12 this gives ceil(7.9999992) = 8, and p centres the icon, for example (20 - 8) /
      // 2 = 6.
      iconSz = Math.ceil(fSz * 0.6666666);
      gap = Math.round(gap);
      // Both buttons are built once, hidden: hitIcon in the second slot at x = fSz and icon at x =
      // 0.
      if (hitIcon == null) {
	double p = (art.lineHeight - iconSz) / 2;
	hitIcon = new gui.LabeledButton(fSz, p, iconSz, iconSz, null, .8F, Art.hitIconColor);
	hitIcon.setVisible(false);
	addChild(hitIcon);
	icon = new gui.LabeledButton(0, p, iconSz, iconSz, null, .8F, Art.iconColor);
	icon.setVisible(false);
	addChild(icon);
      }
      boolean b = query.isMarked(true);
      if (query.parent != null) {
	// An existing arrow is only shown or hidden; a new arrow is built the first time its mark is
	// set.
	if (upArrow != null) {
	  upArrow.setVisible(b);
	} else if (b) {
	  upArrow = new StrokedShape();
	  upArrow.setStroke(null);
	  upArrow.setPaint(Art.upArrowColor);
	// Outline in a 600-unit design space, scaled to the font size below
	float x[] = {22, 0, 58, 93, 106, 138, 417, 450, 456, 112, 69, 22};
	float y[] = {376, 193, 133, 132, 150, 261, 0, 0, 73, 415, 415, 376};
	upArrow.setPathToPolyline(x, y);
	upArrow.setScale(art.lineHeight / 600.0);
	// The up arrow sits in the second slot; the down arrow is placed at x = 0.
	upArrow.setOffset(fSz, gap);
	addChild(upArrow);
	}
      }
      b = query.isMarked(false);
      if (downArrow != null) {
	downArrow.setVisible(b);
      } else if (b) {
	downArrow = new StrokedShape();
	downArrow.setStroke(null);
	downArrow.setPaint(Art.downArrowColor);
	float x[] = {0, 100, 27, 90, 178, 316, 370, 232, 321, 228, 153, 60, 0};
	float y[] = {355, 229, 72, 24, 147, 0, 61, 220, 334, 411, 321, 441, 358};
	downArrow.setPathToPolyline(x, y);
	downArrow.setScale(art.lineHeight / 600.0);
	downArrow.setOffset(0, gap);
	addChild(downArrow);
      }
    }
  }

  final int computeEventState(PInputEvent event) {
    // Only annotated nodes read mouse modifiers; others start from 0 and may fall back to
    // defaultState.
    int state = isAnnotated? event.getModifiersEx(): 0;
    state = adjustModifiers(state, event.getPositionRelativeTo(this).getX());
    if (!isAnnotated && state == 0)
      state = defaultState;
    return state;
  }

  /** Clicks over the icon area change the state bits: the second icon sets 0x80,
   * the first sets 0x4000 and clears 0x80.
   */
  final int adjustModifiers(int state, double x) {
    // With fSz 12 the icon area is x < 24: x = 15 sets 0x80, and x = 5 sets 0x4000 and clears
    // 0x80.
    if (showIcons && x < (getLineBreakMeasurer() * 2)) {
      if (x > (getLineBreakMeasurer()))
	state |= 0x80;
      else state = (state | 0x4000) & ~0x80;
    }
    return state;
  }
    
  public boolean handleEventAt(boolean pressed, int state, PInputEvent event) {
    // The state is recomputed from the event itself, including icon bits, and the passed value is
    // not used.
    return dispatch(pressed, computeEventState(event));
  }

  /** Lets the selection handler take the event first; otherwise applies it to the
   * filter or item and returns whether the state is non-negative.
   */
  public final boolean dispatch(boolean examples, int state) {
    boolean test = (handler != null) && handler.canSelectWith(this, examples, state);
    if (test) {
      return true;
    } else if (query != null) {
      art.applyToFilter(query, examples, state);
    } else if (queryItem != null) {
      art.applyToItem(queryItem, examples);
    } else return false;
    // For example, state -1 is still applied to the filter, but the call returns false.
    return state >= 0;
  }

  public boolean handleEvent(PInputEvent event) {
    return dispatchAt(computeEventState(event));
  }

  /** Returns true if the selection handler took the event or the state is non-negative. */
  public final boolean dispatchAt(int state) {
    // The handler gets the first chance; if it declines, a negative state does nothing.
    if (handler != null && handler.canSelect(this, state))
      return true;
    if (state >= 0) {
      if (query != null) {
	// Filters go to dispatchFilter and then applyAt, in that order; items go to pickItem.
	art.dispatchFilter(6, query, state);
	art.applyAt(query, state);
      } else if (queryItem != null) {
	art.pickItem(queryItem);
      }
      return true;
    }
    return false;
  }
  
  public final void release() {
    if (!locked)
      art.releaseHold();
  }
  
  public final void handleRelease(PInputEvent event) {
    int state = computeEventState(event);
    // Unless the handler accepts a drag with this state, Art records the state as selected.
    if (handler == null || !handler.canDrag(this, state))
      art.setSelected(state, true);
  }

  /**
   * Shared root passed to describe when no root is given.
   */
  static final Refreshable defaultListener = new TextBlock(null, null, false);
}
