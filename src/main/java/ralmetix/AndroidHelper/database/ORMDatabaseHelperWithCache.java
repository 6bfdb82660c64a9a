/*
 * Keeps a cache of CacheItem rows on top of the base ORMLite helper, with no queue. Each method
 * wraps one DAO or query-builder call, prints any SQLException, and falls back to -1 or an empty
 * list. The DAO is looked up once in the constructor and shared by every method. onCreate creates
 * only the cache table, and the two deleteCacheItems overloads trim one content type by count or
 * by age.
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

public abstract class ORMDatabaseHelperWithCache extends ORMDatabaseHelper implements ICacheDatabaseHelper<ConnectionSource> {

	/**
	 * Set in the constructor with the ORMLite object cache off, so reads always build fresh
	 * objects. It remains null if getDao throws.
	 */
	private Dao<CacheItem, Integer> cacheDao;

	public ORMDatabaseHelperWithCache(Context context, String databaseName, int DBVersion) {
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
			// A row matches only when both its contentType and its parameterChecksum are equal to
			// the arguments.
			items = builder.where().eq("contentType", contentType).and().eq("parameterChecksum", parametersChecksum).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// An exception leaves items null, and an empty Vector is returned in its place.
		return items != null ? items : (new Vector<CacheItem>());
	}

	@Override
	public int updateCacheItem(CacheItem item) {
		int result = -1;
		try {
			// Returns the DAO's updated-row count, or -1 if the update threw.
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
			// Reports 1 whenever delete did not throw, even if no row matched the item.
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
				// Only creates the row if the item's id is not already stored. The result is the
				// id the item holds after the call.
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
			// Orders this content type by retrievalDate descending, skips the newest
			// numberOfItemsToKeep and selects only ids. SQLite needs a LIMIT before an OFFSET,
			// hence the very large limit. With 7 items and 5 to keep, the 2 oldest ids are
			// selected.
			innerQueryBuilder.orderBy("retrievalDate", false).limit(999999999999999999L).offset((long)numberOfItemsToKeep).selectColumns("id").where().eq("contentType", contentType);
			// Removes the rows whose id appears in that subquery, which are the items beyond the
			// newest ones kept.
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
			// Strictly older than olderThan and of the given content type. A row with exactly that
			// date survives.
			PreparedDelete<CacheItem> pd = (PreparedDelete<CacheItem>) deleteBuilder.where().lt("retrievalDate", olderThan).and().eq("contentType", contentType).prepare();
			result = cacheDao.delete(pd);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see ralmetix.AndroidHelper.database.ORMDatabaseHelper#onCreate(android.database.sqlite.SQLiteDatabase, com.j256.ormlite.support.ConnectionSource)
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Does not call the parent's onCreate. Only the cache table is created here.
		createCacheTable(connectionSource);
	}

}
