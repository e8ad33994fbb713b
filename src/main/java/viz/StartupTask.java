/*
 * Runs Art's preparation off the event thread, then queues Art's update task on Swing's thread.
 */
package viz;

import javax.swing.SwingUtilities;

final class StartupTask extends selnoNix.SelfScheduledTask {
  protected Art art;

  StartupTask(Art art) {
    super("StartupTask", 0);
    this.art = art;
  }
  
  public final void processTask() {
    art.prepare();
    SwingUtilities.invokeLater(art.getUpdateTask());
  }
}
