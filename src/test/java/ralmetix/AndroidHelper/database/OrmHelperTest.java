package ralmetix.AndroidHelper.database;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralmetix.AndroidHelper.cache.CacheItem;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.db.MyFairDBManager;

/**
 * The ORMLite helper chain (ORMDatabaseHelper ... MyFairDBManager) on Robolectric's SQLite: the
 * queue's read order and the cache's trimming rules.
 */
@RunWith(RobolectricTestRunner.class)
public class OrmHelperTest {

	private static final long NOW = 1700000000000L;

	@Test
	public void queueReturnsUnprocessedItemsByPriorityThenAge() {
		MyFairDBManager db = new MyFairDBManager(RuntimeEnvironment.getApplication());
		db.insertQueueItem(new QueueItem("CO1", "low", 10, new Date(NOW - 9000), null, 1, false));
		db.insertQueueItem(new QueueItem("CO1", "high-new", 50, new Date(NOW), null, 1, false));
		db.insertQueueItem(new QueueItem("CO1", "high-old", 50, new Date(NOW - 5000), null, 1, false));
		db.insertQueueItem(new QueueItem("CO1", "done", 90, new Date(NOW), null, 1, true));

		List<String> order = new ArrayList<String>();
		for (QueueItem item : db.getQueueItems())
			order.add(item.getContent());
		assertEquals("[high-old, high-new, low]", order.toString());
	}

	@Test
	public void cacheKeepsTheNewestRowsOfAContentType() {
		MyFairDBManager db = new MyFairDBManager(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 4; i++)
			db.insertCacheItem(new CacheItem(0, 390, "row" + i, new Date(NOW + i * 1000), "q", true));
		db.insertCacheItem(new CacheItem(0, 40, "other", new Date(NOW), "q", true));
		String key = CacheItem.calculateChecksum("q");

		db.deleteCacheItems(2, 390);
		List<String> kept = new ArrayList<String>();
		for (CacheItem item : db.getCacheItems(390, key))
			kept.add(item.getContent());
		java.util.Collections.sort(kept);
		assertEquals("[row3, row4]", kept.toString());
		assertEquals(1, db.getCacheItems(40, key).size());

		// Expiry: strictly older rows go.
		db.deleteCacheItems(new Date(NOW + 4000), 390);
		assertEquals("row4", db.getCacheItems(390, key).get(0).getContent());
		assertEquals(1, db.getCacheItems(390, key).size());
	}
}
