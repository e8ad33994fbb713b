package selnoNix;

/** This type of work queue thread does not take any parameters or
	return anything unlike most of the other ways the enqueued work 
	may be run. Also, by definition, {@link #enqueueSelf()} defined
	here always enqueues itself <em>only once</em>. When {@link 
	#run()}, it instead only processes {@link #processTask()}. 
*/
public class SelfScheduledTask extends LifoWorker {
	public SelfScheduledTask( String name, int threadPriorityHigher ) {
		super( name, threadPriorityHigher );
	}
	
	/** Enqueue a request to perform the <pre
	><code>public void {@link #processTask()}</code></pre>
	@return true if not already enqueued.
	*/
	public final synchronized boolean enqueueSelf() {
		// LifoWorker passes unique = true, so this can be queued only once while pending. After
		// takeNext clears the queue, it can be queued again.
		return enqueue( this );
	}
	
	/**
	 * The queued object is always this task, so it is ignored.
	 */
	public final void process( Object obj ) {
		processTask();
	}

	public void processTask() {}
}
