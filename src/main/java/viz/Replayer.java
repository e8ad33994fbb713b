/*
 * Replays logged operations at their recorded pace. advance runs the next step once it is due and
 * the host loader has finished. It then moves to the next line, sets the next due time from the
 * gap between that line's time and the previous line's, and posts replayNextOp to the event
 * thread. Otherwise a one-shot Swing timer calls advance again, either after the remaining delay
 * or after 100 ms while loading continues.
 */
package viz;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import selnoNix.MadUtil;
import selnoNix.SelfScheduledTask;

final class Replayer extends SelfScheduledTask {
	private String[] operations;
	private int position;
	private long nextDue = 0L;
	private Art art;
	private Timer timer = new Timer(100, new ActionListener() {
		public final void actionPerformed(ActionEvent ae) {
			advance();
		}
	});

	public Replayer(Art art, String[] lines) {
		super("Replayer", 0);
		this.operations = lines;
		this.art = art;
		timer.setRepeats(false);
	}

	public final void run() {
		position = 0;
		nextDue = now();
		super.run();
	}

	public final void processTask() {
		advance();
	}

	final void advance() {
		if (position < operations.length) {
			long now = now();
			long delay;
			// Steps due within 10 ms are run now instead of being rescheduled.
			if ((delay = nextDue - now) <= 10L) {
				art.prepareReplayStep();
				if (art.host.loader.isFinished()) {
					position++;
					if (position < operations.length) {
						String fields[] = MadUtil.splitCommas(operations[position]);
						String last[] = MadUtil.splitCommas(operations[position - 1]);
						// the first field of each logged operation is a time in seconds
						delay = 1000 * (Integer.parseInt(fields[0]) - Integer.parseInt(last[0]));
						nextDue = now + delay;
						MadUtil.printStdout((Object) ("replayOp " + (position - 1) + " delay = " + delay));
					}
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							artOf(Replayer.this).replayNextOp();
						}
					});
				} else {
					// not ready yet; try again shortly
					timer.setInitialDelay(100);
					timer.restart();
					return;
				}
			} else {
				timer.setInitialDelay((int) delay);
				timer.restart();
				return;
			}
		}
		return;
	}

	private static long now() {
		return new Date().getTime();
	}

	/** true once every operation has been passed */
	final boolean isDone() {
		return position >= operations.length;
	}

	final String[] previousOp() {
		return MadUtil.splitCommas(operations[position - 1]);
	}

	static Art artOf(Replayer self) {
		return self.art;
	}
}
