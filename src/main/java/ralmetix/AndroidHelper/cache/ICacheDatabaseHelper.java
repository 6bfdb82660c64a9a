package ralmetix.AndroidHelper.cache;

import java.util.Date;
import java.util.List;

/**
 * Storage of cached web service responses. T is the database handle type that createCacheTable
 * receives.
 */
public interface ICacheDatabaseHelper<T> {
	void createCacheTable(T db);

	/**
	 * Rows of the content type stored under the parameter checksum; never null.
	 */
	List<CacheItem> getCacheItems(int contentType, String parametersChecksum);

	long insertCacheItem(CacheItem item);

	int updateCacheItem(CacheItem item);

	int deleteCacheItem(CacheItem item);

	/**
	 * Keeps the newest numberOfItemsToKeep rows (by retrieval date) of the content type.
	 */
	int deleteCacheItems(int numberOfItemsToKeep, int contentType);

	/**
	 * Deletes the rows of the content type retrieved before olderThan.
	 */
	int deleteCacheItems(Date olderThan, int contentType);
}
