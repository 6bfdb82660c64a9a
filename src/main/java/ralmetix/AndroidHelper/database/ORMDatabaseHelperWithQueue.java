/*
 * Stores QueueItem objects through an ORMLite DAO that is looked up once in the constructor and
 * shared by every method. Reads return items sorted by priority, highest first, then by creation
 * date, split by the processed flag. Writes map onto DAO update, delete and createIfNotExists, and
 * a SQLException is printed and reported as -1. onCreate creates the queue table, and subclasses
 * that add more tables call it first.
 */
package ralmetix.AndroidHelper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ralmetix.AndroidHelper.queue.IQueueDatabaseHelper;
import ralmetix.AndroidHelper.queue.QueueItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public abstract class ORMDatabaseHelperWithQueue extends ORMDatabaseHelper implements IQueueDatabaseHelper<ConnectionSource>
{

	/**
	 * Has the object cache disabled so each query reads current rows. Stays null if getDao throws.
	 */
	private Dao<QueueItem, Integer> queueDao;

	public ORMDatabaseHelperWithQueue(Context context, String databaseName, int dbVersion) {
		super(context, databaseName, dbVersion);
		try {
			queueDao = getDao(QueueItem.class);
			queueDao.setObjectCache(false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Vector<QueueItem> getQueueItems()
	{
		List<QueueItem> items = null;
		try 
		{
			// When the helper is not open no query runs, and an empty Vector is returned.
			if (isOpen())
			{
				QueryBuilder<QueueItem, Integer> qb = queueDao.queryBuilder();
				// Raw ordering: higher priority first, then earlier createDate first.
				qb.orderByRaw("priority DESC, createDate");
				items = qb.where().eq("processed", false).query();				
			}
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		// Copies the list into a Vector because the interface returns Vector.
		return items != null ? new Vector<QueueItem>(items) : new Vector<QueueItem>();
	}
	/**
	 * Unlike getQueueItems, this skips the isOpen check and returns null, not an empty list, when
	 * the query throws.
	 */
	public List<QueueItem> getQueueItemsProcessed()
	{
		List<QueueItem> items = null;
		try 
		{
			QueryBuilder<QueueItem, Integer> qb = queueDao.queryBuilder();
			qb.orderByRaw("priority DESC, createDate");
			items = qb.where().eq("processed", true).query();
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		return items;
	}
	@Override
	public int updateQueueItem(QueueItem item)
	{
		int result = -1;
		try {
			result = queueDao.update(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	public int deleteQueueItem(QueueItem item)
	{
		int result = -1;
		try {
			// The result is 1 whenever delete does not throw, whatever number of rows it removed.
			queueDao.delete(item);
			result = 1;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public long insertQueueItem(QueueItem item)
	{
		long result = -1;
		
		try 
		{
			// Inserts only when the item's id is not already stored. The returned value is the id
			// on the item after the call.
			queueDao.createIfNotExists(item);
			result = item.getId();
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		return result;
	}
	@Override
	public void createQueueTable (ConnectionSource db)
	{
		try {
			TableUtils.createTableIfNotExists(db, QueueItem.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Creates only the queue table. ORMDatabaseHelperCacheQueue calls this through super
		// before it adds the cache table.
		createQueueTable(connectionSource);
	}
}
