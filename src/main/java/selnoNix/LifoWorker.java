package selnoNix;

/** A type of work queue that, when it takes work, only takes the most
	recently enqueued object and discards the rest. When idling, it waits.
*/
public class LifoWorker extends WorkQueueThread {
		
	public LifoWorker( String name, int threadPriorityHigher ) {
		super( name, null, true, threadPriorityHigher );
	}
	
	/** Only returns the last enqueued object in the queue. All elements in
		the queue are deleted. This is a sort of "undo" that ensures only latest work is performed.
	*/
	protected final synchronized Object takeNext() {
		// Returns null once shutdown has set queue to null. isQueueEmpty is false then, so the
		// wait loop ends.
		Object obj = null;
		while ( isQueueEmpty() ) {
			try {
				wait();
			} catch ( InterruptedException e ) {}
		}

		if ( queue != null ) {
			// Only the newest item is returned. The older items are dropped by the clear below and
			// are never processed.
			obj = queue.get( queue.size() -1 );
			assert obj != null;
			
			queue.clear();
		}
		return obj;
	}
}
