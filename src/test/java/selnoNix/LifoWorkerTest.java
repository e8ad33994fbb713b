/*
 * Checks that a LifoWorker given several requests while its process call is blocked later
 * processes only the newest one.
 */
package selnoNix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class LifoWorkerTest {

	@Test
	void keepsOnlyNewestRequestWhileBusy() throws Exception {
		CountDownLatch started = new CountDownLatch( 1 ), release = new CountDownLatch( 1 ), done = new CountDownLatch( 1 );
		List processed = new CopyOnWriteArrayList();
		// process records each request, then blocks on release, so the later requests arrive while
		// the worker is busy.
		LifoWorker worker = new LifoWorker( "test", 0 ) {
			public void process( Object obj ) {
				processed.add( obj );
				started.countDown();
				try {
					release.await();
				} catch ( InterruptedException e ) {}
				if ( "d".equals( obj ) )
					done.countDown();
			}
		};
		worker.setDaemon( true );
		worker.start();
		worker.enqueue( "a" );
		// Waiting here ensures a is inside process before b, c and d are queued.
		assertTrue( started.await( 5, TimeUnit.SECONDS ) );
		worker.enqueue( "b" );
		worker.enqueue( "c" );
		worker.enqueue( "d" );
		release.countDown();
		assertTrue( done.await( 5, TimeUnit.SECONDS ) );
		// b and c were superseded by d while a blocked, so they never reach process.
		assertEquals( List.of( "a", "d" ), processed );
	}
}
