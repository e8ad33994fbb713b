package selnoNix;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** Thread that processes objects that are put in a {@link #queue}; 
	When work is processed, the thread waits until another object is
	enqueued, until {@link #shutdown()}. Subclass this and
	override {@link #process(Object)}, {@link #takeNext()},
	or all of these, to optimize processing of work enqueued from other
	threads.
*/
public class WorkQueueThread extends Thread {
	/**
	 * Null means shut down. It is replaced or read under this object's lock in the synchronized
	 * methods.
	 */
	protected List queue;
	protected final boolean unique;
	/**
	 * True only while process runs on the worker thread.
	 */
	protected boolean busy = false;

	public WorkQueueThread( String name, int threadPriorityHigher ) {
		this( name, null, true, threadPriorityHigher );
	}

	public WorkQueueThread( String name, Object[] startQueue, boolean unique,
		int threadPriorityHigher )
	{
		this.unique = unique;
		setName( name );
		if ( startQueue == null )
			startQueue = new Object[0];
		// Copied into a LinkedList because Arrays.asList is fixed-size and cannot take add or
		// remove.
		this.queue = new LinkedList( Arrays.asList( startQueue ));
		// The priority must stay within Thread's MIN_PRIORITY..MAX_PRIORITY, or setPriority
		// throws.
		if ( threadPriorityHigher != 0 )
			setPriority( getPriority() +threadPriorityHigher );
	}
	
	/** Adds <code>obj</code> unless {@link #unique} is set and the
		{@link #queue} already contains it; returns whether it was added.
	*/
	public final synchronized boolean enqueue( Object obj ) {
		boolean added;
		// Must not be called after shutdown, when queue is null. The uniqueness check is a linear
		// equals scan.
		if ( added = (!unique || !queue.contains( obj )) ) {
			queue.add( obj );
			this.notify();
		}
		return added;
	}

	/** Waits for work, then removes and returns the first element of the 
		queue, or null after {@link #shutdown()}. 
	*/
	protected synchronized Object takeNext() {
		Object obj = null;
		// isQueueEmpty is false once queue is null, so shutdown ends the wait. Interrupts are
		// ignored, and only shutdown stops the thread.
		while ( isQueueEmpty() ) {
			try {
				wait();
			} catch ( InterruptedException e ) {}
		}

		if ( queue != null ) {
			assert !queue.isEmpty();
			obj = queue.remove( 0 );
			assert obj != null;
		}
		return obj;
	}

	/** Returns true if the queue exists and holds no work.
	*/
	public final boolean isQueueEmpty() {
		// Not synchronized itself. takeNext calls it while holding the lock.
		return ((queue != null) && queue.isEmpty());
	}
	
	/** Is this thread already done with current work? */
	public final boolean isIdle() {
		return ((busy == false) && (queue != null) && queue.isEmpty());
	}
	
	/** Discards the queue and wakes the thread so that it exits.
	*/
	public synchronized void shutdown() {
		if ( queue != null ) {
			MadUtil.printStdout( "...exiting "+ getName() );
			// Pending work is discarded. The null queue is the signal that makes takeNext return
			// null.
			queue = null;
			this.notify();
		}
	}

	/** Calls {@link #process(Object)} for each element taken from the queue
		until {@link #takeNext()} returns null, then calls {@link #shutdown()}.
	*/
	public void run() {
		Object arg;
		// An exception in process is logged and the loop continues, so one failure does not stop
		// the worker.
		while ( (arg = takeNext()) != null ) {
			try {
				busy = true;
				process( arg );
			} catch ( Throwable t ) {
				System.err.println( "Ignoring exception in "
					+ this +":" + t );
				t.printStackTrace();
			}
			busy = false;
		}
		// Harmless if shutdown has already run, since the queue is already null.
		shutdown();
	}

	/** Override this to process each element in the queue.
	 */
	public void process( Object obj ) {}
}
