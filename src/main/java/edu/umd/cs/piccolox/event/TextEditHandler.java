/*
 * Edits PStyledText nodes in place by laying a single Swing text component over the canvas. A
 * press on a styled text node edits that node, and a press on empty camera space first creates a
 * node at the click. startEditing shares the node's document with the component, places the
 * component over the node's text, adds a listener that resizes the component after each change,
 * and replays the press so the caret follows the click. stopEditing undoes this, deletes the node
 * if its text is empty and otherwise syncs it. Because every press calls stopEditing first, at
 * most one node is active at a time.
 */
package edu.umd.cs.piccolox.event;

import edu.umd.cs.piccolo.PCamera;
import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolox.nodes.PStyledText;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public final class TextEditHandler extends PBasicInputEventHandler {
   /**
    * One component is reused for every node; it is hidden whenever nothing is being edited.
    */
   protected JTextComponent textComponent;
   protected DocumentListener documentListener;
   /**
    * Null when no node is being edited; stopEditing does nothing in that case.
    */
   protected PStyledText activeNode;
   protected PCanvas canvas;

   public TextEditHandler(PCanvas canvas, JTextComponent component) {
      this.canvas = canvas;
      this.attachTextComponent(component);
   }

   private void attachTextComponent(JTextComponent component) {
      this.textComponent = component;
      // A null layout lets setLocation and setSize place the component directly, without the
      // canvas's layout manager moving it.
      this.canvas.setLayout(null);
      this.canvas.add(this.textComponent);
      this.textComponent.setVisible(false);
      this.documentListener = this.createDocumentListener();
   }

   /**
    * All three callbacks only defer a resize; the listener is attached to a document only while
    * its node is active.
    */
   private DocumentListener createDocumentListener() {
      return new DocumentListener() {
         public final void removeUpdate(DocumentEvent event) {
            TextEditHandler.this.scheduleUpdateSize();
         }

         public final void insertUpdate(DocumentEvent event) {
            TextEditHandler.this.scheduleUpdateSize();
         }

         public final void changedUpdate(DocumentEvent event) {
            TextEditHandler.this.scheduleUpdateSize();
         }
      };
   }

   private PStyledText createEditNode() {
      PStyledText node = new PStyledText();
      // The document comes from the component's own editor kit, so its type matches what the
      // component edits.
      Document document = this.textComponent.getUI().getEditorKit(this.textComponent).createDefaultDocument();
      if (document instanceof StyledDocument) {
         boolean hasFamily = document.getDefaultRootElement().getAttributes().isDefined(StyleConstants.FontFamily);
         boolean hasSize = document.getDefaultRootElement().getAttributes().isDefined(StyleConstants.FontSize);
         // If either the font family or the size is missing from the root element's attributes,
         // both are taken from the component's font and set on every paragraph. A 12-point
         // component font gives FontSize 12.
         if (!hasFamily || !hasSize) {
            // fall back to the text component's font
            Font font = this.textComponent.getFont();
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            attributes.addAttribute(StyleConstants.FontFamily, font.getFamily());
            attributes.addAttribute(StyleConstants.FontSize, new Integer(font.getSize()));
            ((StyledDocument)document).setParagraphAttributes(0, document.getLength(), attributes, false);
         }
      }

      node.setDocument(document);
      return node;
   }

   public final void mousePressed(PInputEvent event) {
      PNode pickedNode = event.getPickedNode();
      // The current edit is finished before the picked node is examined, even when the press lands
      // on that same node.
      this.stopEditing();
      if (pickedNode instanceof PStyledText) {
         this.startEditing(event, (PStyledText)pickedNode);
      } else if (pickedNode instanceof PCamera) {
         PStyledText newNode = this.createEditNode();
         Insets insets = newNode.getInsets();
         this.canvas.getLayer().addChild(newNode);
         // The node's insets are subtracted, so its text begins at the click point rather than its
         // border.
         newNode.translate(event.getPosition().getX() - insets.left, event.getPosition().getY() - insets.top);
         this.startEditing(event, newNode);
      }

   }

   private void startEditing(final PInputEvent event, PStyledText node) {
      Insets insets = node.getInsets();
      // The text origin is the node position plus its insets; it goes from node coordinates to
      // global and then to the top camera's view, which is where the component is placed on the
      // canvas.
      Point2D location = new Point2D.Double(node.getX() + insets.left, node.getY() + insets.top);
      node.localToGlobal(location);
      event.getTopCamera().viewToLocal(location);
      this.textComponent.setDocument(node.getDocument());
      this.textComponent.setVisible(true);
      // The component's border insets shift it up and left, so its text area lines up with the
      // node's text instead of its border.
      insets = this.textComponent.getBorder().getBorderInsets(this.textComponent);
      this.textComponent.setLocation((int)location.getX() - insets.left, (int)location.getY() - insets.top);
      this.scheduleUpdateSize();
      this.scheduleStartEditing(event);
      this.canvas.repaint();
      node.setEditing(true);
      node.getDocument().addDocumentListener(this.documentListener);
      this.activeNode = node;
   }

   public final void stopEditing() {
      if (this.activeNode != null) {
         this.activeNode.getDocument().removeDocumentListener(this.documentListener);
         this.activeNode.setEditing(false);
         // An empty document deletes the node from the scene; otherwise the node is updated from
         // the edited document.
         if (this.activeNode.getDocument().getLength() == 0) {
            this.activeNode.removeFromParent();
         } else {
            this.activeNode.syncWithDocument();
         }

         this.textComponent.setVisible(false);
         this.canvas.repaint();
         this.activeNode = null;
      }

   }

   private void scheduleStartEditing(final PInputEvent event) {
      // replay the press on the shown text component so the caret lands at the click
      SwingUtilities.invokeLater(new Runnable() {
         public final void run() {
            // The nested invokeLater puts the replay behind what was already queued and also
            // behind anything queued while the outer runnable runs.
            SwingUtilities.invokeLater(new Runnable() {
               public final void run() {
                  // 501 is MouseEvent.MOUSE_PRESSED and 16 is BUTTON1_MASK. The canvas point minus
                  // the component location gives a component-relative point, so a click at
                  // (150,80) on a component at (140,70) arrives at (10,10).
                  MouseEvent press = new MouseEvent(TextEditHandler.this.textComponent, 501, event.getWhen(), event.getModifiers() | 16, (int)(event.getCanvasPosition().getX() - TextEditHandler.this.textComponent.getX()), (int)(event.getCanvasPosition().getY() - TextEditHandler.this.textComponent.getY()), 1, false);
                  TextEditHandler.this.textComponent.dispatchEvent(press);
               }
            });
         }
      });
   }

   public final void updateSize() {
      if (this.activeNode != null) {
         Dimension size = this.textComponent.getPreferredSize();
         Insets nodeInsets = this.activeNode.getInsets();
         Insets componentInsets = this.textComponent.getInsets();
         int width;
         // Width comes from the preferred size when the node fits its text; otherwise it is the
         // node width without the node insets, plus the component insets and 3. A node 200 wide
         // with left/right insets of 5 and component insets of 2 gives 200-10+4+3=197.
         if (this.activeNode.getConstrainWidthToTextWidth()) {
            width = (int)size.getWidth();
         } else {
            width = (int)(this.activeNode.getWidth() - nodeInsets.left - nodeInsets.right + (double)componentInsets.left + (double)componentInsets.right + 3.0);
         }

         size.setSize((double)width, size.getHeight());
         this.textComponent.setSize(size);
         // Preferred size is read again after the width is applied, so the height comes from the
         // component at its new width.
         size = this.textComponent.getPreferredSize();
         int height;
         if (this.activeNode.getConstrainHeightToTextHeight()) {
            height = (int)size.getHeight();
         } else {
            height = (int)(this.activeNode.getHeight() - nodeInsets.top - nodeInsets.bottom + (double)componentInsets.top + (double)componentInsets.bottom + 3.0);
         }

         size.setSize((double)width, (double)height);
         this.textComponent.setSize(size);
      }

   }

   /**
    * Deferred so the resize runs after the document change has finished being processed.
    */
   protected final void scheduleUpdateSize() {
      SwingUtilities.invokeLater(new Runnable() {
         public final void run() {
            TextEditHandler.this.updateSize();
         }
      });
   }
}
