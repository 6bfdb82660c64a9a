/*
 * Adds a cache of CacheItem rows, through an ORMLite DAO, to the queue helper it extends. Each
 * operation catches SQLException and prints it: counts come back as -1 and lists as empty.
 * onCreate first lets the parent create the queue table and then creates the cache table. The two
 * deleteCacheItems overloads trim one content type, either down to the newest N items by
 * retrievalDate or by removing items older than a given date.
 */
package ralmetix.AndroidHelper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ralmetix.AndroidHelper.cache.CacheItem;
import ralmetix.AndroidHelper.cache.ICacheDatabaseHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public abstract class ORMDatabaseHelperCacheQueue extends ORMDatabaseHelperWithQueue implements ICacheDatabaseHelper<ConnectionSource> {

	/**
	 * Set in the constructor with ORMLite's object cache turned off, so each query builds new
	 * objects from the stored rows. It stays null if getDao throws.
	 */
	private Dao<CacheItem, Integer> cacheDao;

	public ORMDatabaseHelperCacheQueue(Context context, String databaseName, int DBVersion) {
		super(context, databaseName, DBVersion);
		try {
			cacheDao = getDao(CacheItem.class);
			cacheDao.setObjectCache(false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see ralmetix.AndroidHelper.cache.ICacheDatabaseHelper#getCacheItems(int, java.lang.String)
	 */
	@Override
	public List<CacheItem> getCacheItems(int contentType, String parametersChecksum) {
		List<CacheItem> items = null;
		try {
			QueryBuilder<CacheItem, Integer> builder = cacheDao.queryBuilder();
			// Both conditions must match: the content type and the parameter checksum.
			items = builder.where().eq("contentType", contentType).and().eq("parameterChecksum", parametersChecksum).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// items is null only when the query threw, and an empty Vector is returned in that case.
		return items != null ? items : (new Vector<CacheItem>());
	}

	@Override
	public int updateCacheItem(CacheItem item) {
		// -1 marks an exception. Otherwise this is the count of updated rows returned by the DAO.
		int result = -1;
		try {
			result = cacheDao.update(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see ralmetix.AndroidHelper.cache.ICacheDatabaseHelper#deleteCacheItem(ralmetix.AndroidHelper.cache.CacheItem)
	 */
	@Override
	public int deleteCacheItem(CacheItem item) {
		int result = -1;
		try {
			cacheDao.delete(item);
			// Set to 1 whenever delete returns without throwing, whatever number of rows it
			// removed.
			result = 1;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public long insertCacheItem(CacheItem item) {
			long result = -1;
			try {
				// Inserts only if no row with the item's id exists yet. The id is then read from
				// the item itself, not from the call's return value.
				cacheDao.createIfNotExists(item);
				result = item.getId();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return result;
		}

	/* (non-Javadoc)
	 * @see ralmetix.AndroidHelper.cache.ICacheDatabaseHelper#createCacheTable(com.j256.ormlite.support.ConnectionSource)
	 */
	@Override
	public void createCacheTable(ConnectionSource db) {
		try {
			TableUtils.createTableIfNotExists(db, CacheItem.class);
		} catch (SQLException e) {
			e.printStackTrace();
	}
	}

	/* (non-Javadoc)
	 * @see ralmetix.AndroidHelper.cache.ICacheDatabaseHelper#deleteCacheItems(int, int)
	 */
	@Override
	public int deleteCacheItems(int numberOfItemsToKeep, int contentType) {
		int result = -1;
		try {
			DeleteBuilder<CacheItem, Integer> deleteBuilder = cacheDao.deleteBuilder();
			QueryBuilder<CacheItem, Integer> innerQueryBuilder = cacheDao.queryBuilder();
			// Selects the ids of this content type, newest retrievalDate first, after skipping the
			// first numberOfItemsToKeep. SQLite accepts OFFSET only with a LIMIT, which is why the
			// huge limit is there. With 12 items and 10 to keep, the ids of the 2 oldest are
			// selected.
			innerQueryBuilder.orderBy("retrievalDate", false).limit(999999999999999999L).offset((long)numberOfItemsToKeep).selectColumns("id").where().eq("contentType", contentType);
			// Deletes every row whose id is in that subquery. If there are no more items than the
			// number to keep, nothing is deleted.
			PreparedDelete<CacheItem> preparedDelete = (PreparedDelete<CacheItem>) deleteBuilder.where().in("id", innerQueryBuilder).prepare(); 
			result = cacheDao.delete(preparedDelete);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see ralmetix.AndroidHelper.cache.ICacheDatabaseHelper#deleteCacheItems(java.util.Date, int)
	 */
	@Override
	public int deleteCacheItems(Date olderThan, int contentType) {
		int result = -1;
		try {
			DeleteBuilder<CacheItem, Integer> deleteBuilder = cacheDao.deleteBuilder();
			// The comparison is strictly less than, so an item whose retrievalDate equals
			// olderThan is kept.
			PreparedDelete<CacheItem> pd = (PreparedDelete<CacheItem>) deleteBuilder.where().lt("retrievalDate", olderThan).and().eq("contentType", contentType).prepare();
			result = cacheDao.delete(pd);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// The parent creates the queue table before the cache table is created here.
		super.onCreate(db, connectionSource);
		createCacheTable(connectionSource);
	}
	
}
