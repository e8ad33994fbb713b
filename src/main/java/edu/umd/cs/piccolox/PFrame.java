/*
 * Builds a Swing frame that hosts a PCanvas on a given screen device and switches between a
 * decorated window and full-screen mode. The two shorter constructors fill in an empty title, the
 * default screen device and, when none is given, a new canvas. Entering full screen installs a key
 * listener on the canvas, and Escape calls back into setFullScreenMode(false), which removes that
 * listener. After construction, initialized() and repaint() run later on the event thread, so
 * subclasses override initialized() for setup that should follow the frame's creation.
 */
package edu.umd.cs.piccolox;

import edu.umd.cs.piccolo.PCanvas;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PFrame extends JFrame {
   /**
    * Either the canvas passed to the constructor or a new PCanvas; it must be assigned before
    * setFullScreenMode runs, because the escape listener is added to it.
    */
   public PCanvas canvas;
   private GraphicsDevice screenDevice;
   /**
    * Non-null only while full-screen mode has a listener installed; keeping the instance lets
    * removeEscapeListener detach the same object.
    */
   private EventListener escapeKeyListener;

   public static void main(String[] args) {
      new PFrame();
   }

   public PFrame() {
      this("", false, null);
   }

   public PFrame(String title, boolean fullScreen, PCanvas canvas) {
      this(title, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice(), fullScreen, canvas);
   }

   public PFrame(String title, GraphicsDevice device, boolean fullScreen, PCanvas canvas) {
      super(title, device.getDefaultConfiguration());
      this.screenDevice = device;

      try {
         // The display mode is read once, and an InternalError from that read is printed so
         // construction still goes on.
         this.screenDevice.getDisplayMode();
      } catch (InternalError e) {
         e.printStackTrace();
      }

      // getDefaultBounds is overridable; by default the frame sits at (100,100) and is 400 by 400.
      this.setBounds(this.getDefaultBounds());
      this.setBackground(null);

      try {
         // 3 is JFrame.EXIT_ON_CLOSE, so closing this frame ends the application.
         this.setDefaultCloseOperation(3);
      } catch (SecurityException e) {
         // closing the application may be denied by a security manager
         ;
      }

      if (canvas == null) {
         this.canvas = new PCanvas();
      } else {
         this.canvas = canvas;
      }

      this.getContentPane().add(this.canvas);
      this.validate();
      // This has to follow the canvas assignment, since the full-screen branch adds a key listener
      // to this.canvas.
      this.setFullScreenMode(fullScreen);
      this.canvas.requestFocus();
      // Deferred to the event queue, so initialized() runs only after the events queued during
      // construction.
      SwingUtilities.invokeLater(new Runnable() {
         public final void run() {
            PFrame.this.initialized();
            PFrame.this.repaint();
         }
      });
   }

   public Rectangle getDefaultBounds() {
      return new Rectangle(100, 100, 400, 400);
   }

   public void initialized() {
   }

   public final void setFullScreenMode(boolean fullScreen) {
      // The frame is disposed first because AWT allows setUndecorated only while a frame is not
      // displayable; the window is then rebuilt with the new decoration.
      if (fullScreen) {
         this.installEscapeListener();
         if (this.isDisplayable()) {
            this.dispose();
         }

         this.setUndecorated(true);
         this.setResizable(false);
         this.screenDevice.setFullScreenWindow(this);
         if (this.screenDevice.isDisplayChangeSupported()) {
            this.applyBestDisplayMode(this.screenDevice);
         }

         this.validate();
      } else {
         this.removeEscapeListener();
         if (this.isDisplayable()) {
            this.dispose();
         }

         this.setUndecorated(false);
         this.setResizable(true);
         // Passing null leaves full-screen mode, and setVisible(true) shows the frame that was
         // disposed just above.
         this.screenDevice.setFullScreenWindow(null);
         this.validate();
         this.setVisible(true);
      }
   }

   protected final void applyBestDisplayMode(GraphicsDevice device) {
      DisplayMode mode = this.findMatchingDisplayMode(device);
      if (mode != null) {
         device.setDisplayMode(mode);
      }
   }

   /**
    * Takes candidates in order and returns the first one whose width, height and bit depth all
    * equal a mode the device lists; refresh rate is not compared, and null means no match.
    */
   protected final DisplayMode findMatchingDisplayMode(GraphicsDevice device) {
      Collection candidates = currentDisplayModes(device);
      Iterator iterator = candidates.iterator();

      while(iterator.hasNext()) {
         DisplayMode candidate = (DisplayMode)iterator.next();
         DisplayMode[] available = device.getDisplayModes();

         for(int i = 0; i < available.length; ++i) {
            if (available[i].getWidth() == candidate.getWidth() && available[i].getHeight() == candidate.getHeight() && available[i].getBitDepth() == candidate.getBitDepth()) {
               return candidate;
            }
         }
      }

      return null;
   }

   /**
    * Holds only the device's current mode, so applyBestDisplayMode can do no more than reapply the
    * resolution already in use.
    */
   protected static Collection currentDisplayModes(GraphicsDevice device) {
      ArrayList modes = new ArrayList();
      modes.add(device.getDisplayMode());
      return modes;
   }

   public final void installEscapeListener() {
      // Removing any previous listener first keeps repeated calls from stacking several Escape
      // handlers on the canvas.
      this.removeEscapeListener();
      this.escapeKeyListener = new KeyAdapter() {
         public final void keyPressed(KeyEvent event) {
            // 27 is KeyEvent.VK_ESCAPE.
            if (event.getKeyCode() == 27) {
               PFrame.this.setFullScreenMode(false);
            }

         }
      };
      this.canvas.addKeyListener((KeyListener)this.escapeKeyListener);
   }

   public final void removeEscapeListener() {
      if (this.escapeKeyListener != null) {
         this.canvas.removeKeyListener((KeyListener)this.escapeKeyListener);
         this.escapeKeyListener = null;
      }

   }
}
