package selnoNix;

/** A type of work queue that takes all enqueued work at once as
	an array. When idling, it waits.
*/
public class BatchWorker extends WorkQueueThread {
		
	public BatchWorker( String name, int threadPriorityHigher ) {
		super( name, null, true, threadPriorityHigher );
	}
	
	/** Gets all the elements in queue.
	*/
	protected final synchronized Object takeNext() {
		// Returns a snapshot array of all pending items in enqueue order. It returns null after
		// shutdown.
		Object arg [] = null;
		while ( isQueueEmpty() ) {
			try {
				wait();
			} catch ( InterruptedException e ) {}
		}

		if ( queue != null ) {
			arg = queue.toArray();
			assert arg != null;
			queue.clear();
		}
		return arg;
	}
}
