/*
 * Stores cache entries in a SQLite table named cacheTable, on top of the queue-capable manager, by
 * routing the cache helper interface through the base class's Select, Insert, Update and Delete
 * wrappers. getCacheItemContentValues turns CacheItem objects into column values, and the nested
 * CacheTableColumns rebuilds them from rows; its constant names tie the schema, the filters and
 * the mapping together. The table has to exist before any cache call, and onCreate makes it
 * together with the queue table. Dates are stored as MAIN_FORMAT text, so age cutoffs and
 * newest-first ordering are string comparisons.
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
 * <p>
 * Inherits from {@link DatabaseDataManagerWithQueue} and {@link ICacheDatabaseHelper}.
 * Provides cache and queue facilities.
 * </p>
 * 
 */
public abstract class DatabaseDataManagerCacheQueue extends
		DatabaseDataManagerWithQueue implements ICacheDatabaseHelper<SQLiteDatabase>{

	
	/**
	 * <p>
	 * Constructor
	 * </p>
	 * @param context : The owner context
	 * @param name : The database name
	 * @param factory : The cursor factory
	 * @param DBVersion : the database version
	 */
	public DatabaseDataManagerCacheQueue(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int DBVersion) {
		super(context, name, factory, DBVersion);
	}
	
	/**
	 * <p>
	 * Constructor
	 * </p>
	 * @param context : The owner context
	 * @param name : The database name
	 * @param DBVersion : the database version
	 */
	public DatabaseDataManagerCacheQueue(Context context, String name,
			 int DBVersion) {
		super(context, name, null, DBVersion);
	}
	
	/**
	 * <p>Returns the {@link ContentValues} of a {@link CacheItem}</p>
	 * @param cacheItem : The cache item used to produce the {@link ContentValues}
	 * @return the {@link ContentValues} for insertion into the database
	 */
	protected ContentValues getCacheItemContentValues(CacheItem cacheItem) {
		// The id column is never put, so inserts let SQLite assign it through AUTOINCREMENT and
		// updates leave an existing row's id unchanged.
		ContentValues retrieved = new ContentValues();
		retrieved.put(
				CacheTableColumns.content, cacheItem.getContent());
		retrieved.put(
				CacheTableColumns.contentType, cacheItem.getContentType());
		retrieved.put(CacheTableColumns.contentChecksum,
				cacheItem.getContentChecksum());
		// The date is stored as unquoted MAIN_FORMAT text; a null date becomes the text "null",
		// which getDateFromCursorField reads back as null.
		retrieved.put(
				CacheTableColumns.retrievalDate, FixParameter(cacheItem.getRetrievalDate(), DataTypes.date));
		retrieved.put(CacheTableColumns.parameters, cacheItem.getParameters());
		retrieved.put(
				CacheTableColumns.parameterChecksum, cacheItem.getParameterChecksum());
		return retrieved;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creation runs the parent's setup first, then adds the queue and cache tables on the same
		// handle that SQLiteOpenHelper passes in when the database is first created.
		super.onCreate(db);
		createQueueTable(db);
		createCacheTable(db);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Vector<CacheItem> getCacheItems(int contentType,
			String parametersChecksum) {
		Vector<CacheItem> retrieved = new Vector<CacheItem>();
		// Both filters are bound as arguments, so an entry is returned only when its content type
		// and its parameter checksum both match.
		String where = CacheTableColumns.contentType + " = ? AND " + CacheTableColumns.parameterChecksum + " = ?";
		Cursor c = Select( CacheTableColumns.cacheTableName, CacheTableColumns.getQueueTableColumnMap(), CacheTableColumns.cacheTableSelectColumns, where, new String[]{String.valueOf(contentType), parametersChecksum}, null, null, null);
		if(c != null){
			// A new cursor sits before its first row, so moveToNext visits every row; with no
			// cursor the result is an empty vector.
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
		// Rows are matched by id alone; the return is the count of changed rows, so 0 means no row
		// has that id.
		return Update(CacheTableColumns.cacheTableName, getCacheItemContentValues(cacheItem), CacheTableColumns.id + " = ?", new String[]{String.valueOf(cacheItem.getId())});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int deleteCacheItem(CacheItem cacheItem) {
		return Delete(CacheTableColumns.cacheTableName, CacheTableColumns.id + " = ?", new String[]{String.valueOf(cacheItem.getId())});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int deleteCacheItems(int topN, int contentType) {
		// Keeps the topN newest rows of one content type and deletes the rest of that type; e.g. 5
		// rows of type 2 with topN 3 keeps the 3 latest retrieval dates and returns 2. The content
		// type is bound twice because the outer filter and the subquery each hold a placeholder,
		// and rows of other types are not touched.
		String where = CacheTableColumns.contentType + " = ? AND " + CacheTableColumns.id + " not in (Select " + CacheTableColumns.id + " from "+ CacheTableColumns.cacheTableName + " Where " + CacheTableColumns.contentType +" = ? Order by " + CacheTableColumns.retrievalDate + " DESC LIMIT " + topN + " )";
		return Delete(CacheTableColumns.cacheTableName, where, new String[]{String.valueOf(contentType), String.valueOf(contentType)});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int deleteCacheItems(Date olderThan, int contentType) {
		
		// MAIN_FORMAT writes zero-padded fields from year down to second, so comparing the stored
		// text with < orders rows by time.
		String where = CacheTableColumns.retrievalDate + " < ?  AND " + CacheTableColumns.contentType + " = ? ";
		return Delete(CacheTableColumns.cacheTableName, where, new String[]{FixParameter(olderThan, DataTypes.date),String.valueOf(contentType)});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long insertCacheItem(CacheItem cacheItem) {
		// content is passed as the null-column hack that SQLiteDatabase.insert uses if the values
		// are empty; the returned id is -1 on failure.
		return Insert(CacheTableColumns.cacheTableName, getCacheItemContentValues(cacheItem), DatabaseDataManagerCacheQueue.CacheTableColumns.content);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createCacheTable(SQLiteDatabase db) {
		StringBuilder strQuery = new StringBuilder();
		// IF NOT EXISTS lets this run again on an existing database without failing.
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
		 * Builds the identity projection map on the first call and reuses it afterwards, so each
		 * listed column name maps to itself in queries.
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
		 * Reads the row at the cursor's current position; an int read that throws gives 0, a SQL
		 * NULL string gives an empty string, and a null or unparsable date gives null.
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
