package ralmetix.AndroidHelper.queue;

import android.util.Log;

import java.util.Vector;

/**
 * Worker that sleeps on the shared lock. On each notify it loads items from dbHelper and passes
 * them to processItem and then handleProcessResult. QueueMonitor, when given the same lock,
 * supplies the periodic wake-ups.
 */
public abstract class QueueManager implements Runnable {

	public QueueManager(IQueueDatabaseHelper<?> databaseHelper, Object lock) {
		this.dbHelper = databaseHelper;
		this.lock = lock;
	}

	public QueueManager(IQueueDatabaseHelper<?> databaseHelper, Object lock, boolean debugLog) {
		this.dbHelper = databaseHelper;
		this.lock = lock;
		this.debugLog = debugLog;
	}
	
	private boolean finish = false;
	private boolean debugLog = false;
	private boolean active = false;
	
	protected IQueueDatabaseHelper<?> dbHelper;
	private Object lock;

	@Override
	public void run() {
		setIsActive(true);
		if (debugLog)
			Log.i(getClass().getCanonicalName(),
					"======================================Queue Manager Started===============================");
		// -1 means no item has failed. It cannot clash with a real priority because priorities are
		// never negative.
		int lastUnprocessedPriority = -1;
		while (!shouldFinish()) {
			synchronized (lock) {
				try {
					// A notify sent while this thread is not waiting is lost, so the next round
					// starts only on the monitor's next notify. An interrupt also just starts a
					// round.
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (debugLog)
				Log.i(getClass().getCanonicalName(),
						"======================================Queue Processing Started===============================");

			// The queue may have been stopped while waiting for the lock to be
			// notified, so check again before processing
			if (shouldFinish()) {
				setIsActive(false);
				return;
			}

            Vector<QueueItem> queueItems = dbHelper.getQueueItems();
			lastUnprocessedPriority = -1;
			if (queueItems != null) {
                // The cut-off below only works as intended if getQueueItems returns items highest
                // priority first.
                for (QueueItem queueItem : queueItems) {
					// If a higher priority item could not be processed, items
					// with lower priority are left for a later round
					if (lastUnprocessedPriority != -1 && lastUnprocessedPriority > queueItem.getPriority()) {
						lastUnprocessedPriority = -1;
						break;
					}

					// Processing an item may take some time, so check for
					// stopping the queue before every next item
					if (shouldFinish()) {
						setIsActive(false);
						return;
					}

					// Items processed here always get finalize set to false.
					boolean succeeded = processItem(queueItem, false);
					handleProcessResult(queueItem, succeeded, false);
					if (!succeeded) {
						lastUnprocessedPriority = queueItem.getPriority();
					}
				}
                // The vector is emptied after the round.
                queueItems.clear();
			}
			if (debugLog) {
				Log.i(getClass().getCanonicalName(),
						"======================================Queue Processing Ended===============================");
			}
		}
		setIsActive(false);
		if (debugLog) {
			Log.i(getClass().getCanonicalName(),
					"======================================Queue Manager Finished===============================");
		}
	}

	/**
	 * Only raises the flag. A thread blocked in wait() notices it after its next notify.
	 */
	public synchronized void stopQueue() {
		finish = true;
	}

	public synchronized boolean shouldFinish() {
		return finish;
	}

	public synchronized void startQueue() {
		finish = false;
	}

	/**
	 * Adds a queue item to the queue for later processing
	 * 
	 * @param queueItem
	 *            Item to add to the queue
	 * @return Result of inserting the item through the database helper
	 */
	public long addToQueue(QueueItem queueItem) {
		return dbHelper.insertQueueItem(queueItem);
	}

	public synchronized boolean isActive() {
		return active;
	}
	
	private synchronized void setIsActive(boolean active) {
		this.active = active;
	}
	
	public abstract boolean processItem(QueueItem queueItem, boolean finalize);

	public abstract void handleProcessResult(QueueItem queueItem, boolean processResult, boolean finalize);
}
