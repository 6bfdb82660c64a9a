/*
 * Keeps a queue of QueueItem rows in a plain SQLite table through the inherited Select, Update,
 * Delete and Insert helpers. QueueTableColumns holds the column names, a map of those names built
 * on first use, and the conversion from a cursor row to a QueueItem. getQueueItemContentValues
 * builds the row values that both insertQueueItem and updateQueueItem write. onCreate creates the
 * table on a new database, and getQueueItems reads rows filtered on the sent column, highest
 * priority first and then by creation date.
 */
package ralmetix.AndroidHelper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ralmetix.AndroidHelper.queue.IQueueDatabaseHelper;
import ralmetix.AndroidHelper.queue.QueueItem;

import java.util.HashMap;
import java.util.Vector;

public abstract class DatabaseDataManagerWithQueue extends DatabaseDataManager implements IQueueDatabaseHelper<SQLiteDatabase> 
{
	
	public DatabaseDataManagerWithQueue(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int DBVersion) {
		super(context, name, factory, DBVersion);
	}

	public DatabaseDataManagerWithQueue(Context context, String name, int DBVersion) {
		super(context, name, null, DBVersion);
	}
	
	@Override
	public Vector<QueueItem> getQueueItems()
	{
		Vector<QueueItem> queueItems = new Vector<QueueItem>();
		Cursor c = null;
		// The sort puts higher priority first, and within equal priority the earlier createDate
		// first, because SQL sorts ascending by default. For example, priorities 1, 5, 5 come back
		// as the two 5s, oldest first, then the 1.
		c = Select(QueueTableColumns.queueTableName, QueueTableColumns.getQueueTableColumnMap(), QueueTableColumns.queueTableSelectColumns, "sent = ?", new String[] {String.valueOf("'false'")}, null, null, "priority DESC, createDate");
		// A null cursor leaves the vector empty, so callers always get a non-null Vector. The
		// cursor is closed only after every row has been copied out.
		if (c != null) {
			while(c.moveToNext())
				queueItems.addElement(QueueTableColumns.getQueueItemFromCursor(c));
			c.close();
		}
		return queueItems;
	}
	@Override
	public int updateQueueItem(QueueItem item)
	{
		// Matches the row by its id column and returns whatever Update returns, normally the
		// number of rows changed.
		return Update(QueueTableColumns.queueTableName, getQueueItemContentValues(item), "id = ?", new String[] {String.valueOf(item.getId())});
	}
	@Override
	public int deleteQueueItem(QueueItem item)
	{
		// Matches on id only, so the rest of the item's fields play no part in choosing the row.
		return Delete(QueueTableColumns.queueTableName, "id = ?", new String[] {String.valueOf(item.getId())});
	}
	
	/**
	 * The id is never put into the values. On insert the AUTOINCREMENT column assigns it, and on
	 * update the row keeps its existing id.
	 */
	protected ContentValues getQueueItemContentValues(QueueItem item)
	{
		ContentValues values = new ContentValues();
		values.put(QueueTableColumns.content, item.getContent());
		values.put(QueueTableColumns.createDate, FixParameter(item.getCreateDate(), DataTypes.date));
		values.put(QueueTableColumns.priority, item.getPriority());
		values.put(QueueTableColumns.itemType, item.getItemType());
		values.put(QueueTableColumns.lastAttemptDate, FixParameter(item.getLastAttemptDate(), DataTypes.date));
		// The item's processed flag is stored in the column named sent, so the two names refer to
		// the same value.
		values.put(QueueTableColumns.sent, FixParameter(item.isProcessed(), DataTypes.bool));
		return values;
	}
	@Override
	public long insertQueueItem(QueueItem item)
	{
		return Insert(QueueTableColumns.queueTableName, getQueueItemContentValues(item), "");
	}
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Creates only the queue table. A subclass that overrides onCreate must call this or
		// create the table itself.
		createQueueTable(db);
	}
	
	@Override
	public void createQueueTable (SQLiteDatabase db)
	{
		StringBuilder table = new StringBuilder(); 
		table.append("CREATE TABLE IF NOT EXISTS \n");
		table.append(QueueTableColumns.queueTableName);
		table.append(" ( ");
		table.append(QueueTableColumns.id);
		// AUTOINCREMENT keeps ids rising, so a deleted row's id is not reused.
		table.append(" INTEGER PRIMARY KEY AUTOINCREMENT, \n");
		table.append(QueueTableColumns.content);
		table.append(" TEXT, \n");
		table.append(QueueTableColumns.createDate);
		table.append(" DATETIME, \n");
		table.append(QueueTableColumns.priority);
		table.append(" INTEGER, \n");
		table.append(QueueTableColumns.itemType);
		table.append(" INTEGER, \n");
		table.append(QueueTableColumns.sent);
		table.append(" BOOLEAN, \n");
		table.append(QueueTableColumns.lastAttemptDate);
		table.append(" DATETIME )");

		// Because of IF NOT EXISTS, calling this again on a database that already has the table
		// changes nothing.
		db.execSQL(table.toString());
	}
	
	protected static class QueueTableColumns {
		protected final static String queueTableName 			= "queueTable";
		protected final static String id    					= "id";
		protected final static String content    				= "content";
		protected final static String createDate				= "createDate";
		protected final static String priority					= "priority";
		protected final static String itemType					= "itemType";
		protected final static String sent						= "sent";
		protected final static String lastAttemptDate			= "lastAttemptDate";
		

		/**
		 * Built on the first call to getQueueTableColumnMap and reused after that. Each column
		 * name maps to itself.
		 */
		protected static HashMap<String,String> queueTableColumnMap;
		protected static String[] queueTableSelectColumns = {id, content, createDate, priority, itemType, lastAttemptDate, sent};
		protected static HashMap<String,String> getQueueTableColumnMap()
		{
			if (queueTableColumnMap == null)
			{
				queueTableColumnMap = new HashMap<String,String>();
				queueTableColumnMap.put(id, id);
				queueTableColumnMap.put(content, content);
				queueTableColumnMap.put(createDate, createDate);
				queueTableColumnMap.put(priority, priority);
				queueTableColumnMap.put(itemType, itemType);
				queueTableColumnMap.put(lastAttemptDate, lastAttemptDate);
				queueTableColumnMap.put(sent, sent);
			}
			return queueTableColumnMap;
		}
		/**
		 * Expects the cursor to be on a row already, as it is inside the moveToNext loop in
		 * getQueueItems. content goes to the constructor and every other column is set afterwards.
		 */
		public static QueueItem getQueueItemFromCursor(Cursor c)
		{
			QueueItem i = new QueueItem(getStringFromCursorField(c, QueueTableColumns.content));
			i.setId(getIntFromCursorField(c, QueueTableColumns.id));
			i.setCreateDate(getDateFromCursorField(c, QueueTableColumns.createDate));
			i.setPriority(getIntFromCursorField(c, QueueTableColumns.priority));
			i.setItemType(getIntFromCursorField(c, QueueTableColumns.itemType));
			i.setLastAttemptDate(getDateFromCursorField(c, QueueTableColumns.lastAttemptDate));
			i.setProcessed(getBooleanFromCursorField(c, QueueTableColumns.sent));
			return i;
		}
	}
}
