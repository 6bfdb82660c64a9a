/*
 * Storage contract for queue items, parameterised by the database handle type used to create the
 * table.
 */
package ralmetix.AndroidHelper.queue;

import java.util.Vector;

public interface IQueueDatabaseHelper<T> {
	void createQueueTable(T db);

	Vector<QueueItem> getQueueItems();

	long insertQueueItem(QueueItem queueItem);

	int updateQueueItem(QueueItem queueItem);

	int deleteQueueItem(QueueItem queueItem);
}
