/*
 * Keeps cached items in one SQLite table, cacheTable, by mapping CacheItem objects onto the base
 * manager's generic Select, Insert, Update and Delete calls. Outgoing items become column values
 * through getCacheItemContentValues, and query rows become items again through the nested
 * CacheTableColumns class, whose constant names tie the schema, the filters and the mapping
 * together. Only the cache table is created here, inside onCreate, so every cache call depends on
 * that creation having run.
 */
package ralmetix.AndroidHelper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ralmetix.AndroidHelper.cache.CacheItem;
import ralmetix.AndroidHelper.cache.ICacheDatabaseHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * 
 * 
 * @description Responsible for storing values of a cache item in the
 *              application.
 * 
 */
public abstract class DatabaseDataManagerWithCache extends
		DatabaseDataManager implements ICacheDatabaseHelper<SQLiteDatabase>{

	
	/**
	 * Fills every column except id, which SQLite assigns on insert; FixParameter turns the
	 * retrieval date into unquoted MAIN_FORMAT text, so stored values compare in time order.
	 */
	protected ContentValues getCacheItemContentValues(CacheItem cacheItem) {
		ContentValues retrieved = new ContentValues();
		retrieved.put(
				CacheTableColumns.content, cacheItem.getContent());
		retrieved.put(
				CacheTableColumns.contentType, cacheItem.getContentType());
		retrieved.put(CacheTableColumns.contentChecksum,
				cacheItem.getContentChecksum());
		retrieved.put(
				CacheTableColumns.retrievalDate, FixParameter(cacheItem.getRetrievalDate(), DataTypes.date));
		retrieved.put(CacheTableColumns.parameters, cacheItem.getParameters());
		retrieved.put(
				CacheTableColumns.parameterChecksum, cacheItem.getParameterChecksum());
		return retrieved;
	}

	/**
	 * <p>
	 * Constructor
	 * </p>
	 * 
	 * @param context
	 * @param name
	 * @param factory
	 * @param DBVersion
	 */
	public DatabaseDataManagerWithCache(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int DBVersion) {
		super(context, name, factory, DBVersion);
	}
	
	/**
	 * <p>
	 * Constructor
	 * </p>
	 * 
	 * @param context
	 * @param name
	 * @param DBVersion
	 */
	public DatabaseDataManagerWithCache(Context context, String name,
			 int DBVersion) {
		// Passing null selects the platform's default cursor factory.
		super(context, name, null, DBVersion);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the cache table is created; a subclass that overrides this without calling it gets
		// no cache table.
		createCacheTable(db);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Vector<CacheItem> getCacheItems(int contentType,
			String parametersChecksum) {
		Vector<CacheItem> retrieved = new Vector<CacheItem>();
		String where = CacheTableColumns.contentType + " = ? AND " + CacheTableColumns.parameterChecksum + " = ?";
		// Content type and parameter checksum are bound parameters, so an item is returned only if
		// both match exactly.
		Cursor c = Select( CacheTableColumns.cacheTableName, CacheTableColumns.getQueueTableColumnMap(), CacheTableColumns.cacheTableSelectColumns, where, new String[]{String.valueOf(contentType), parametersChecksum}, null, null, null);
		if(c != null){
			// Each row becomes a new CacheItem in cursor order; since no sort order is given, that
			// order is whatever SQLite returns.
			for(;c.moveToNext();){
				retrieved.addElement(CacheTableColumns.getCacheItemFromCursor(c));
			}
			c.close();
		}
		return retrieved;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int updateCacheItem(CacheItem cacheItem) {
		// Every column is rewritten from the item, and the row is found by id; 0 comes back when
		// no row has that id.
		return Update(CacheTableColumns.cacheTableName, getCacheItemContentValues(cacheItem), CacheTableColumns.id + " = ?", new String[]{String.valueOf(cacheItem.getId())});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int deleteCacheItem(CacheItem cacheItem) {
		// Deletes at most one row because id is the primary key, so the result is 1 or 0.
		return Delete(CacheTableColumns.cacheTableName, CacheTableColumns.id + " = ?", new String[]{String.valueOf(cacheItem.getId())});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int deleteCacheItems(int topN, int contentType) {
		// The subquery lists the ids of the topN rows of this type with the latest retrieval
		// dates, and every other row of that type is deleted; e.g. topN 0 gives an empty list, so
		// all rows of that type go.
		String where = CacheTableColumns.contentType + " = ? AND " + CacheTableColumns.id + " not in (Select " + CacheTableColumns.id + " from "+ CacheTableColumns.cacheTableName + " Where " + CacheTableColumns.contentType +" = ? Order by " + CacheTableColumns.retrievalDate + " DESC LIMIT " + topN + " )";
		return Delete(CacheTableColumns.cacheTableName, where, new String[]{String.valueOf(contentType), String.valueOf(contentType)});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int deleteCacheItems(Date olderThan, int contentType) {
		
		// The cutoff goes through FixParameter, so it has the same text form as the stored dates
		// and < can compare them as strings in time order.
		String where = CacheTableColumns.retrievalDate + " < ?  AND " + CacheTableColumns.contentType + " = ? ";
		return Delete(CacheTableColumns.cacheTableName, where, new String[]{FixParameter(olderThan, DataTypes.date),String.valueOf(contentType)});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long insertCacheItem(CacheItem cacheItem) {
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails; content is named as the
		// null-column hack.
		return Insert(CacheTableColumns.cacheTableName, getCacheItemContentValues(cacheItem), DatabaseDataManagerWithCache.CacheTableColumns.content);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createCacheTable(SQLiteDatabase db) {
		StringBuilder strQuery = new StringBuilder();
		// IF NOT EXISTS keeps a repeat call from failing when the table is already there.
		strQuery.append("CREATE TABLE IF NOT EXISTS \n");
		strQuery.append(CacheTableColumns.cacheTableName);
		strQuery.append(" ( ");
		strQuery.append(CacheTableColumns.id);
		strQuery.append(" INTEGER PRIMARY KEY AUTOINCREMENT, \n");
		strQuery.append(CacheTableColumns.content);
		strQuery.append(" TEXT, \n");
		strQuery.append(CacheTableColumns.retrievalDate);
		strQuery.append(" DATETIME, \n");
		strQuery.append(CacheTableColumns.contentType);
		strQuery.append(" INTEGER, \n");
		strQuery.append(CacheTableColumns.contentChecksum);
		strQuery.append(" TEXT, \n");
		strQuery.append(CacheTableColumns.parameters);
		strQuery.append(" TEXT, \n");
		strQuery.append(CacheTableColumns.parameterChecksum);
		strQuery.append(" TEXT )");
		db.execSQL(strQuery.toString());
	}

	/**
	 * <p>
	 * Represents a static column map for the Cache table.
	 * </p>
	 * 
	 * 
	 */
	protected static class CacheTableColumns {
		protected static final String cacheTableName = "cacheTable";
		protected static final String id = "id";
		protected static final String content = "content";
		protected static final String retrievalDate = "retrievalDate";
		protected static final String contentType = "contentType";
		protected static final String parameters = "parameters";
		protected static final String parameterChecksum = "parameterChecksum";
		protected static final String contentChecksum = "contentChecksum";
		protected static HashMap<String, String> cacheTableColumnMap;
		
		/**
		 * Fills the static identity map on the first call only; later calls return the same
		 * instance.
		 */
		protected static HashMap<String, String> getQueueTableColumnMap() {
			if (cacheTableColumnMap == null) {
				cacheTableColumnMap = new HashMap<String, String>();
				cacheTableColumnMap.put(id, id);
				cacheTableColumnMap.put(content, content);
				cacheTableColumnMap.put(retrievalDate, retrievalDate);
				cacheTableColumnMap.put(contentType, contentType);
				cacheTableColumnMap.put(parameterChecksum, parameterChecksum);
				cacheTableColumnMap.put(parameters, parameters);
				cacheTableColumnMap.put(contentChecksum, contentChecksum);
			}
			return cacheTableColumnMap;
		}

		protected static String[] cacheTableSelectColumns = new String[] {
				id, content, retrievalDate, contentType, parameters,
				parameterChecksum, contentChecksum };

		/**
		 * Builds an item from the current row only and leaves the cursor where it is; a failed int
		 * read yields 0, and a date column holding NULL or "null" yields a null date.
		 */
		public static CacheItem getCacheItemFromCursor(Cursor cursor) {
			CacheItem retrieved = new CacheItem(getIntFromCursorField(cursor, CacheTableColumns.contentType), 
					getStringFromCursorField(cursor, CacheTableColumns.content), 
					getStringFromCursorField(cursor, CacheTableColumns.parameters), true);
			retrieved.setId(getIntFromCursorField(cursor, CacheTableColumns.id));
			retrieved.setRetrievalDate(getDateFromCursorField(cursor, CacheTableColumns.retrievalDate));
			return retrieved;
		}
	}

	
}
