/*
 * Passes a lock, and optionally a check interval, straight through to the QueueMonitor base class.
 */
package ralmetix.MyFair.db;

import ralmetix.AndroidHelper.queue.QueueMonitor;

public class MyFairQueueMonitor extends QueueMonitor {

    public MyFairQueueMonitor(Object lock) {
        super(lock);
    }

    public MyFairQueueMonitor(Object lock, long checkInterval) {
        super(lock, checkInterval);
    }
}
