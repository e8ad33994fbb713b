package viz;

import java.awt.Color;
import java.awt.Paint;
import java.util.Iterator;
import java.util.Vector;

import selnoNix.MadUtil;
import selnoNix.PrintArray;

import query.Filter;
import query.FilterSet;

/**
 * Used to render a paragraph of text.
 */
public class TextBlock extends gui.PanNode implements Refreshable {

    /** Marks the next filter label for pluralization. */
    public static final Character PREFIX_MARKER = new Character('s');

    /** Used to encode line breaks in the Vector of text items. */
    public static final Character NEWLINE_MARKER = new Character('\n');

    /*
     * Character codes used to encode state changes in the Vector of text
     * items.
     */
    public static final Character DEFAULT_COLOR_MARKER = new Character('c');

    public static final Character NORMAL_MARKER = new Character('b');

    public static final Character ITALIC_MARKER = new Character('i');

    Art art;

    Paint background;

    Vector items = new Vector();

    private double extraWidth = -1;

    private double extraHeight = -1;

    private double layoutWidth;

    private double layoutHeight;

    int alignment = -1;

    double alignX;

    double alignY;

    public boolean overflowed;

    public boolean multiLine = false;

    public boolean wordWrap = false;

    private boolean enabled;

    private float justifyFactor = 0F;

    boolean dimmed;

    Paint textPaint;

    private boolean pickable;

    /**
     * Passed to the query nodes created for filters.
     */
    public int highlightIndex = -1;

    /**
     * A Refreshable which, if set, is used in place of this TextBlock as the
     * context of created nodes and labels.
     */
    public Refreshable renderContext;

    /**
     * Creates this node with the specified Art instance and the default paint
     * used for plain strings.
     * 
     * @param art
     * @param background
     * @param dimmed
     */
    public TextBlock(Art art, Paint background, boolean dimmed) {
        this.background = background;
        this.art = art;
        this.dimmed = dimmed;
    }

    /**
     * Sets the text content for this object as a sequence of strings, filters,
     * filter sets, colors and the marker characters of this class. Adjacent
     * strings are merged.
     * 
     * @param items
     */
    public final void setItems(final Vector items) {
        // Adjacent Strings are merged in the caller's Vector itself, which is then kept by
        // reference. For example, ["a", "b", Color] becomes ["ab", Color].
        boolean lastItemWasString = false;
        for (int i = 0; i < items.size(); i++) {
            final Object o = items.get(i);
            assert (o != null) : PrintArray.printArrayString(items);
            final boolean currentItemIsString = o instanceof String;
            if (currentItemIsString && lastItemWasString) {
                // After joining into the previous slot, i steps back so the same index is read
                // again; a third String in a row then joins the same entry.
                items.set(i - 1, (String) items.get(i - 1) + (String) items.get(i));
                items.remove(i--);
            }
            lastItemWasString = currentItemIsString;
        }
        this.items = items;
    }

    /**
     * Passes the enabled flag to all child text nodes.
     * 
     * @param isEnabled
     */
    public final void setChildrenEnabled(final boolean isEnabled) {
        enabled = isEnabled;
        for (int i = 0; i < getChildrenCount(); i++) {
            ((gui.WrappedText) getChild(i)).setUnderline(enabled);
        }
    }

    public final void setPickable(final boolean pickable) {
        super.setPickable(pickable);
        // The flag is only read when layoutSegment creates nodes, so existing nodes see it at the
        // next layout.
        this.pickable = pickable;
    }

    final Refreshable resolveContext() {
        if (renderContext == null) return this;
        else return renderContext;
    }

    /**
     * Lays out the items in the current size, using multiple lines if the
     * height allows two lines and all items fit; otherwise a single line is
     * used. Sets the height of this node to the content height and returns it.
     * 
     * @return
     */
    public final double layoutAuto() {
        double width;
        // multiLine must be set before computeLayout, since layoutLines reads it at each
        // NEWLINE_MARKER. With lineHeight 14, a getHeight() of 27 gives a single line.
        if (getHeight() < art.lineHeight * 2) {
            multiLine = false;
            width = computeLayout();
        } else {
            multiLine = true;
            width = computeLayout();
            // An overflowing multi-line layout is rerun as one line, which may still overflow.
            if (overflowed) {
                multiLine = false;
                width = computeLayout();
            }
        }
        // The value is the content height returned by layoutLines, not a width.
        setHeight(width);
        return width;
    }

    public final double computeLayout() {
        return layoutLines(getWidth(), getHeight());
    }

    public final void refresh() {
        // Repeats the last layout with the bounds stored by layoutLines, whatever the size is now.
        layoutLines(layoutWidth, layoutHeight);
    }

    /**
     * Generates a plaintext String using newline characters to encode line
     * breaks.
     * 
     * @param text
     * @return
     */
    public static String toPlainText(final Vector text) {
        return toText(text, null);
    }

    /**
     * Generates a text String using newline characters to encode line breaks;
     * filter labels are generated using the given context object, if any.
     * 
     * @param text
     * @param context
     * @return
     */
    public static String toText(final Vector text, final Refreshable context) {

        boolean labelPrefix = false;
        final Iterator items = text.iterator();
        Object item;
        final StringBuffer textBuffer = new StringBuffer();

        while (items.hasNext()) {
            // Markers are matched by identity, so only these shared constants count; an equal
            // Character made elsewhere is ignored. Colors, style markers and FilterSets add
            // nothing to the text.
            if ((item = items.next()) == PREFIX_MARKER) {
                // A prefix marker applies to the next Filter only, so two in a row, or one before
                // a String, break that rule.
                assert !labelPrefix;
                labelPrefix = true;
            } else if (item == NEWLINE_MARKER) {
                textBuffer.append("\n");
            } else if (item instanceof String) {
                assert !labelPrefix;
                textBuffer.append(item);
            } else if (item instanceof Filter) {
                final Filter f = (Filter) item;

                /* Generate the String representation of this Filter. */
                final String label;
                if (context == null) {
                    label = f.getLabel();
                } else {
                    label = f.getLabel(context);
                }
                textBuffer.append(label);

                /* Pluralize the filter label if labelPrefix is set. */
                if (labelPrefix) {
                    // Called right after the label is appended, so the label is at the end of the
                    // buffer.
                    MadUtil.pluralize(textBuffer);
                    labelPrefix = false;
                }
            }
        }
        return textBuffer.toString();
    }

    /**
     * Lays out the items as text nodes within the given width and height.
     * Returns the height of the content.
     * 
     * @param width
     * @param height
     * @return
     */
    public final double layoutLines(final double width, final double height) {
        // Stored so refresh() can repeat this layout.
        layoutWidth = width;
        layoutHeight = height;

        removeAllChildren();

        /* Return immediately if the text block has no width. */
        if (width <= 0D) {
            overflowed = items.size() > 0;
            return 0D;
        }
        overflowed = false;

        /* Render the items. */
        gui.WrappedText textNode;
        double x = 0D;
        double y = 0D;
        final Iterator items = this.items.iterator();
        Object item;
        boolean isLabel = false;
        // Plain strings use background until a Color item; DEFAULT_COLOR_MARKER returns to it.
        Paint prevColor = background;
        int style = 1;
        String lbl;
        Filter q = null;
        // Once a segment does not fit, all remaining items, markers included, are dropped.
        while (items.hasNext() && !overflowed) {
            if ((item = items.next()) == PREFIX_MARKER) {
                assert !isLabel;

                /* Flag the next item as a label to pluralize. */
                isLabel = true;
            } else if (item == NEWLINE_MARKER) {
                // In single-line mode newlines are ignored and the next segment follows on the
                // same line.
                if (multiLine) {

                    /*
                     * Adjust the x-positions for rendered items, if needed.
                     */
                    justifyLine(width);

                    /* Reset layout to start of next line. */
                    x = 0D;
                    y += art.lineHeight;
                }
            } else if (item == NORMAL_MARKER) {
                style = 1;
            } else if (item == ITALIC_MARKER) {
                style = 2;
            } else if (item == DEFAULT_COLOR_MARKER) {
                prevColor = background;
            } else if (item instanceof Color) {
                prevColor = (Color) item;
            } else {
                Paint color;
                // Cleared so String and FilterSet segments are not created as filter nodes.
                q = null;
                if (item instanceof String) {
                    assert !isLabel;
                    lbl = (String) item;
                    color = prevColor;
                } else if (item instanceof FilterSet) {
                    lbl = item.toString();
                    color = art.getFilterSetPaint((FilterSet) item);
                } else {
                    assert item instanceof Filter : item + PrintArray.printArrayString(this.items);
                    q = (Filter) item;

                    lbl = art.formatLabel(q, -1D, -1D, false, dimmed, dimmed, false, resolveContext());

                    /* Set color associated with this Filter. */
                    color = art.getFilterPaint(q);
                }

                /* Pluralize labels where isLabel is true. */
                if (isLabel) {
                    lbl = MadUtil.pluralize(lbl);
                    isLabel = false;
                }

                /* Create and position the node. */
                textNode = layoutSegment(lbl, q, x, y, width, height, color, style, null);
                // Null when the text was empty or did not fit; the position then stays where it
                // was.
                if (textNode != null) {

                    /*
                     * Determine the starting position for the next object to be
                     * rendered.
                     */
                    y = textNode.getYOffset();
                    x = textNode.getXOffset() + Math.ceil(textNode.getWidth());
                }
            }
        }

        /*
         * Apply any extra spacing, justification and alignment before
         * returning.
         */
        applyExtraSpacing();
        // Lines ended by NEWLINE_MARKER were justified already; this covers the last line. Extra
        // spacing was measured before this shift.
        justifyLine(width);
        alignContent();
        // y is the top of the last line, so two lines at lineHeight 14 give 28.
        return y + art.lineHeight;
    }

    final gui.WrappedText layoutSegment(final String segmentText, final Filter q, final double x,
            final double y, final double maxWidth, final double maxHeight, final Paint color,
            final int style, final Filter[] suppressed) {

        gui.WrappedText resultNode = null;

        // Empty text creates no node and does not count as overflow.
        if (segmentText.length() > 0) {
            // A line is placed only if it ends within maxHeight. With lineHeight 14 and maxHeight
            // 30, tops 0 and 14 fit but 28 overflows.
            if (y + art.lineHeight <= maxHeight) {
                String fittedText = segmentText;
                QueryNode segmentNode;

                /* Create the node. */
                if (q != null) {
                    // Index 0 exists because the text is non-empty; a leading space marks a dimmed
                    // node as warned.
                    final boolean warned = dimmed
                            && fittedText.charAt(0) == "       ".charAt(0);
                    segmentNode = QueryNode.createOrReuse(q, art, -1D, -1D, dimmed, warned, false,
                            null, 0, textPaint, highlightIndex, resolveContext(), enabled);
                    segmentNode.isAnnotated = pickable;

                    // Only replaced when different, since a reused node may already hold this
                    // text.
                    if (!fittedText.equals(segmentNode.getText())) {
                        segmentNode.setText(fittedText);
                    }
                } else {
                    // The allowed width is the room left on the line plus one line height.
                    // maxWidth 200, x 150 and lineHeight 14 give 64.
                    segmentNode = QueryNode.createOrReuse(fittedText, art, -1D, maxWidth - x
                            + art.lineHeight, false, false, false, null, 0, color, -1,
                            resolveContext(), enabled);
                }

                /* Attach and position. */
                addChild(segmentNode);
                segmentNode.setOffset(x, y);

                /* Adjust text if this node exceeds maxWidth. */
                if (x + segmentNode.getWidth() > maxWidth) {

                    /* Clip the text label to fit the allowed width. */
                    segmentNode.setConstrainWidthToTextWidth(false);
                    // The node is narrowed to the room left, and its wrapped text is what fits on
                    // this line.
                    segmentNode.setWidth(maxWidth - x);
                    fittedText = segmentNode.getWrappedText();

                    /* Attempt to trim the label back to a word boundary. */
                    int spaceIndex;
                    // Trims only when a word was cut, i.e. the next character of the full text is
                    // not a space, and a space exists after index 0. "big red dog" clipped to "big
                    // red d" becomes "big red".
                    if (wordWrap
                            && segmentNode.getText().charAt(fittedText.length()) != ' '
                            && (spaceIndex = fittedText.lastIndexOf(' ')) > 0) {

                        /* Set the adjusted label without restoring width. */
                        fittedText = fittedText.substring(0, spaceIndex);
                        segmentNode.setConstrainWidthToTextWidth(true);
                        segmentNode.setText(fittedText);
                    }
                }

                /* Render text remaining (if any). */
                if (fittedText != segmentText) {

                    /*
                     * The entire label cannot be rendered on the current line;
                     * continue rendering the rest on the next line.
                     */
                    if (fittedText.length() == 0) {
                        // Nothing fit on this line, so this node is not returned; the remainder
                        // starts on the next line.
                        removeChild(segmentNode);
                        segmentNode = null;
                    }

                    // The current line is complete, so it is justified before continuing.
                    justifyLine(maxWidth);

                    // One space at the break is skipped so the next line does not start with it.
                    // "big red dog" fitted to "big red" continues with "dog".
                    final int nextIndex = fittedText.length()
                            + (segmentText.charAt(fittedText.length()) == ' ' ? 1 : 0);
                    // Recurses once per extra line, at x 0, and returns the last line's node so
                    // the caller continues after it.
                    resultNode = layoutSegment(segmentText.substring(nextIndex), q, 0D,
                            y + art.lineHeight, maxWidth, maxHeight, color, style, suppressed);
                }
                // Also reached when the continuation overflowed, so the caller then continues from
                // this line's node.
                if (resultNode == null) resultNode = segmentNode;
            } else {
                overflowed = true;
            }
        }
        return resultNode;
    }

    /**
     * Shifts the nodes on the last line by the justification factor of the
     * width remaining on that line.
     * 
     * @param contentWidth
     */
    private void justifyLine(final double contentWidth) {
        double y;
        final int count;
        // Does nothing while justifyFactor is 0.
        if (justifyFactor != 0F && (count = getChildrenCount()) > 0) {

            /*
             * Locate the physical end of the line to be aligned, and compute
             * the exact x-position adjustment needed.
             */
            final edu.umd.cs.piccolo.PNode lastNode;
            // The line is every node whose getYOffset() equals that of the last node exactly.
            y = (lastNode = getChild(count - 1)).getYOffset();
            final double adjustment = contentWidth
                    - (lastNode.getXOffset() + Math.ceil(lastNode.getWidth()));

            /* Perform alignment. */
            final double dx = justifyFactor == 0.5F ? Math.round(adjustment / 2D) : adjustment;
            edu.umd.cs.piccolo.PNode node;
            for (int i = 0; i < count; i++) {
                if ((node = getChild(i)).getYOffset() == y) node.setOffset(node.getXOffset() + dx, y);
            }
        }
    }

    public final void setExtraSpacing(final int width, final int height) {
        // A negative value disables that spacing; both start at -1.
        extraWidth = width;
        extraHeight = height;
    }

    /**
     * Sets the size of this node to the size of the layout content plus the
     * extra spacing, for each extra spacing that is set.
     */
    private void applyExtraSpacing() {
        if (extraWidth >= 0 || extraHeight >= 0) {
            double rightOffset, bottomOffset;
            final double spaceRequired = 0D;
            // Extents start at 0, so with no nodes the size is just the extra spacing.
            double right = spaceRequired, bottom = spaceRequired;
            edu.umd.cs.piccolo.PNode content;
            for (int i = 0; i < getChildrenCount(); i++) {
                // The right edge uses the ceiling of getWidth(), as layout does. A node at 10 with 33.2
                // gives 44, and extraWidth 4 then gives 48.
                if ((rightOffset = (content = getChild(i)).getXOffset()
                        + Math.ceil(content.getWidth())) > right) right = rightOffset;
                if ((bottomOffset = content.getYOffset() + content.getHeight()) > bottom) bottom = bottomOffset;
            }

            if (extraWidth >= 0) setWidth(right + extraWidth);
            if (extraHeight >= 0) setHeight(bottom + extraHeight);
        }
    }

    final void alignContent() {
        switch (alignment) {
        case 6:
            setOffset(alignX, alignY - getHeight());
            break;
        case 7:
            // The width is truncated before halving: a getWidth() of 101.7 gives 101 / 2 = 50.
            setOffset(alignX - ((int) getWidth()) / 2, alignY - getHeight());
            break;
        default:
            // Any alignment other than 6 or 7 leaves the position unchanged.
            assert alignment == -1;
        }
    }

    /**
     * Refreshes the labels of the child nodes showing the specified Filter.
     * Has no effect if none exist.
     * 
     * @param q
     */
    public final void clearHitsFor(final Filter q) {
        QueryNode node;
        for (int i = 0; i < getChildrenCount(); i++) {
            if (getChild(i) instanceof QueryNode) {
                // Matches by identity, so only nodes holding this exact Filter instance are
                // refreshed.
                if ((node = (QueryNode) getChild(i)).query == q) {
                    node.refreshLabel();
                }
            }
        }
    }

    /**
     * Refreshes the labels of the child nodes showing the specified FilterSet.
     * Has no effect if none exist.
     * 
     * @param set
     */
    public final void clearFeatureHits(final FilterSet set) {
        QueryNode node;
        for (int i = 0; i < getChildrenCount(); i++) {
            if (getChild(i) instanceof QueryNode) {
                // Matches by identity, as in clearHitsFor.
                if ((node = (QueryNode) getChild(i)).queryItem == set)
                    node.refreshLabel();
            }
        }
    }
}
