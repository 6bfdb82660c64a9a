package ralmetix.AndroidHelper.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * This class can be used to keep the database of an application together.
 * 
 */
/**
 * <p>
 * The {@link DatabaseDataManager} class contains methods to execute common
 * operations on a SQLLite database like insert,update,delete and select
 * operations. It also contains static methods for reading data from a
 * {@link Cursor}.
 * </p>
 * <p>
 * The {@link DatabaseDataManager} class implements the Template design pattern,
 * you should inherit from this class to create your data manager.
 * </p>
 * 
 */
public abstract class DatabaseDataManager extends SQLiteOpenHelper {

	public enum DataTypes {
		date, bool
	};

	/**
	 * <p>
	 * DateFormat used when inserting date parameters into a database
	 * </p>
	 * 
	 */
	public final static String MAIN_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * <p>
	 * Fixes a paramater such as a date in order for it to be used in
	 * {@link #Insert(String, ContentValues, String)} ,
	 * {@link #Update(String, ContentValues, String, String[])} and
	 * {@link #Select(String, HashMap, String[], String, String[], String, String, String)}
	 * or when using {@link #SelectRaw(String, String[])}
	 * </p>
	 * 
	 * @param value
	 *            : The parameter to be fixed
	 * @param type
	 *            : {@link DatabaseDataManager.DataTypes}
	 * @return : the fixed parameter, or "null" if the value is null
	 */
	public static final String FixParameter(Object value, DataTypes type) {
		String retrieved = null;
		// A null value becomes the four-letter text null, not SQL NULL. getDateFromCursorField
		// reads that text back as an absent date.
		if (value == null)
			retrieved = "null";
		else if (type == DataTypes.bool)
			retrieved = "'" + value + "'";
		else if (type == DataTypes.date) {
			// MAIN_FORMAT fields are zero-padded and run from year down to second. The stored text
			// therefore sorts and compares in time order, which the cache deletes rely on through
			// ORDER BY and <.
			SimpleDateFormat sdf = new SimpleDateFormat(MAIN_FORMAT);
			try {
				// A formatted date is returned without the single quotes every other branch adds.
				retrieved = sdf.format(value);
			} catch (Exception e) {
				// format(Object) also accepts a Number, taken as milliseconds since the epoch. Any
				// other object throws and lands here.
				e.printStackTrace();
				// not a formattable date, quote it like any other value
				retrieved = "'" + value + "'";
			}
		} else {
			retrieved = "'" + value + "'";
		}

		return retrieved;
	}

	/**
	 * <p>
	 * Retrieves a date from a {@link Cursor}.
	 * </p>
	 * 
	 * @param cursor
	 *            : The {@link Cursor} to read from
	 * @param ColumnName
	 *            : The column name in the cursor which represents the date
	 * @return : a date instance or null if there is nothing in the column
	 */
	public static final Date getDateFromCursorField(Cursor cursor,
			String ColumnName) {
		SimpleDateFormat sdf = new SimpleDateFormat(MAIN_FORMAT);
		Date retrieved = null;
		// Both SQL NULL and the literal text null written by FixParameter for a null date give a
		// null result.
		String strToParse = cursor.getString(cursor.getColumnIndex(ColumnName));
		if (strToParse == null || strToParse.equalsIgnoreCase("null"))
			retrieved = null;
		else {
			try {
				retrieved = sdf.parse(cursor.getString(cursor
						.getColumnIndex(ColumnName)));
			} catch (ParseException e) {
				// Text not in MAIN_FORMAT leaves the result null, and the stack trace is the only
				// sign of it.
				e.printStackTrace();
			}
		}
		return retrieved;
	}

	/**
	 * <p>
	 * Retrieves a string from a {@link Cursor}.
	 * </p>
	 * 
	 * @param cursor
	 *            : The {@link Cursor} to read from
	 * @param ColumnName
	 *            : The column name in the cursor which contains the needed
	 *            string
	 * @return : a string or null if there is an error
	 */
	public static final String getStringFromCursorField(Cursor cursor,
			String ColumnName) {
		String retrieved;
		try {
			// SQL NULL gives an empty string. Null is returned only when the read itself throws.
			if (!cursor.isNull(cursor.getColumnIndex(ColumnName)))
				retrieved = cursor.getString(cursor.getColumnIndex(ColumnName));
			else
				retrieved = "";
		} catch (Exception e) {
			retrieved = null;
		}

		return retrieved;
	}

	/**
	 * <p>
	 * Retrieves a byte array from a {@link Cursor}.
	 * </p>
	 * 
	 * @param cursor
	 *            : The {@link Cursor} to read from
	 * @param ColumnName
	 *            : The column name in the cursor which contains the needed byte
	 *            array
	 * @return : a byte array or null if there is an error
	 */
	public static final byte[] getByteArrayFromCursorField(Cursor cursor,
			String ColumnName) {
		byte[] retrieved;
		try {
			int columnIndex = cursor.getColumnIndex(ColumnName);
			// Unlike the string reader, SQL NULL gives null here rather than an empty value.
			if (!cursor.isNull(columnIndex))
				retrieved = cursor.getBlob(columnIndex);
			else
				retrieved = null;
		} catch (Exception e) {
			retrieved = null;
		}

		return retrieved;
	}

	/**
	 * 
	 * <p>
	 * Retrieves an Integer from a {@link Cursor}.
	 * </p>
	 * 
	 * @param cursor
	 *            : The {@link Cursor} to read from
	 * @param ColumnName
	 *            : The column name in the cursor which contains the needed
	 *            Integer
	 * @return : an int or 0 if there is an error
	 */
	public static final int getIntFromCursorField(Cursor cursor,
			String ColumnName) {
		int retrieved = 0;
		int colIndex = cursor.getColumnIndex(ColumnName);
		try {
			// Any failed read leaves 0, so a failure can't be told apart from a stored zero.
			retrieved = cursor.getInt(colIndex);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return retrieved;
	}

	/**
	 * <p>
	 * Retrieves a Long from a {@link Cursor}.
	 * </p>
	 * 
	 * @param cursor
	 *            : The {@link Cursor} to read from
	 * @param ColumnName
	 *            : The column name in the cursor which contains the needed Long
	 * @return : A long or 0 if there is an error
	 */
	public static final long getLongFromCursorField(Cursor cursor,
			String ColumnName) {
		long retrieved = 0;
		int colIndex = cursor.getColumnIndex(ColumnName);
		try {
			// As with the int reader, a failed read and a stored zero both give 0.
			retrieved = cursor.getLong(colIndex);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return retrieved;
	}

	/**
	 * <p>
	 * Retrieves an UUID from a {@link Cursor}.
	 * </p>
	 * 
	 * @param cursor
	 *            : The {@link Cursor} to read from
	 * @param ColumnName
	 *            : The column name in the cursor which contains the needed UUID
	 * @return : The needed UUID or null if there is an error
	 */
	public static final UUID getUUIDFromCursorField(Cursor cursor,
			String ColumnName) {
		UUID retrieved = null;
		try {
			// A NULL column or text that isn't a UUID throws inside fromString and is mapped to
			// null.
			retrieved = UUID.fromString(cursor.getString(cursor
					.getColumnIndex(ColumnName)));
		} catch (Exception e) {
			retrieved = null;
		}
		return retrieved;
	}

	/**
	 * <p>
	 * Retrieves a Double from a {@link Cursor}.
	 * </p>
	 * 
	 * @param cursor
	 *            : The {@link Cursor} to read from
	 * @param ColumnName
	 *            : The column name in the cursor which contains the needed
	 *            Double
	 * @return : The needed Double or 0.0 if there was an error
	 */
	public static final double getDoubleFromCursorField(Cursor cursor,
			String ColumnName) {
		double retrieved;
		try {
			// Any failure gives 0.0, indistinguishable from a stored zero.
			retrieved = cursor.getDouble(cursor.getColumnIndex(ColumnName));
		} catch (Exception e) {
			retrieved = 0.0;
		}
		return retrieved;
	}

	/**
	 * <p>
	 * Retrieves a Boolean from a {@link Cursor}.
	 * </p>
	 * 
	 * @param cursor
	 *            : The {@link Cursor} to read from
	 * @param ColumnName
	 *            : The column name in the cursor which contains the needed
	 *            boolean
	 * @return : The needed Boolean or false if there is an error
	 */
	public static final boolean getBooleanFromCursorField(Cursor cursor,
			String ColumnName) {

		boolean retrieved = false;
		try {
			int columnIndex = cursor.getColumnIndex(ColumnName);
			// Stripping quotes undoes the quoting FixParameter adds to bool values, so stored
			// 'true' reads as true. A NULL column throws here and leaves false. Any text other
			// than true, ignoring case, also gives false.
			retrieved = Boolean.parseBoolean(cursor.getString(columnIndex)
					.replace("'", "").trim());
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return retrieved;
	}

	/**
	 * <p>
	 * Creates an instance of {@link DatabaseDataManager}
	 * </p>
	 * 
	 * @param context
	 *            : The calling application context
	 * @param name
	 *            : The name of the database
	 * @param DBVersion
	 *            : The database version number
	 */

	public DatabaseDataManager(Context context, String name, int DBVersion) {
		// SQLiteOpenHelper rejects a version below 1. The database is opened on the first
		// get...Database call, which is where onCreate or onUpgrade run.
		super(context, name, null, DBVersion);
		this.context = context;
	}

	/**
	 * <p>
	 * Creates an instance of {@link DatabaseDataManager}
	 * </p>
	 * 
	 * @param context
	 *            : The calling application context
	 * @param name
	 *            : The name of the database
	 * @param factory
	 *            : The cursor factory, or null for the default one
	 * @param DBVersion
	 *            : The database version number
	 */
	public DatabaseDataManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int DBVersion) {
		super(context, name, factory, DBVersion);
		this.context = context;
	}

	/**
	 * <p>
	 * Queries a table with the column map set to the parameter.
	 * </p>
	 * 
	 * @param tableName
	 *            : The name of the table to read from
	 * @param columnMap
	 *            : The column map represents the column names of the table
	 * @param columns
	 *            : The columns to read from the table
	 * @param where
	 *            : The where clause
	 * @param whereParams
	 *            : The where clause parameters
	 * @param groupBy
	 *            : The group by clause
	 * @param havingclause
	 *            : The having clause
	 * @param sortOrder
	 *            : The sort order used to sort the data
	 * @return a {@link Cursor} containing the requested data
	 */
	public final Cursor Select(String tableName,
			HashMap<String, String> columnMap, String[] columns, String where,
			String[] whereParams, String groupBy, String havingclause,
			String sortOrder) {
		return Select(tableName, columnMap, columns, where, whereParams,
				groupBy, havingclause, sortOrder, false);
	}

	/**
	 * Set by both constructors for use by subclasses.
	 */
	protected Context context;

	/**
	 * <p>
	 * Queries a table with the column map and the distinct flag as
	 * parameters.
	 * </p>
	 * 
	 * @param tableName
	 *            : The name of the table to read from
	 * @param columnMap
	 *            : The column map represents the column names of the table
	 * @param columns
	 *            : The columns to read from the table
	 * @param where
	 *            : The where clause
	 * @param whereParams
	 *            : The where clause parameters
	 * @param GroupBy
	 *            : The group by clause
	 * @param havingclause
	 *            : The having clause
	 * @param sortOrder
	 *            : The sort order used to sort the data
	 * @param distinct
	 *            : Distinct flag
	 * @return a {@link Cursor} containing the requested data
	 */
	public final Cursor Select(String tableName,
			HashMap<String, String> columnMap, String[] columns, String where,
			String[] whereParams, String GroupBy, String havingclause,
			String sortOrder, boolean distinct) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tableName);
		// With a projection map set, every requested column name must be a key of columnMap, or
		// the builder rejects the query. Null columns selects all mapped columns.
		qb.setProjectionMap(columnMap);
		qb.setDistinct(distinct);
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = qb.query(database, columns, where, whereParams, GroupBy,
				havingclause, sortOrder);
		// A cursor with no rows is closed here but still returned, not replaced with null.
		if (cursor == null) {
			cursor = null;
		} else if (cursor.getCount() < 1) {
			closeCursor(cursor);
		}

		return cursor;
	}

	private void closeCursor(Cursor cr) {
		cr.close();
	}

	/**
	 * <p>
	 * Executes a raw select statement
	 * </p>
	 * 
	 * @param queryStatement
	 *            : The query to be executed
	 * @param parameters
	 *            : Query parameters
	 * @return a {@link Cursor} containing the requested data
	 */
	public final Cursor SelectRaw(String queryStatement, String[] parameters) {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = null;
		if (database != null) {
			// The parameters bind in order to the ? placeholders in queryStatement, as text.
			cursor = database.rawQuery(queryStatement, parameters);
			if (cursor == null) {
				cursor = null;
			} else if (cursor.getCount() < 1) {
				closeCursor(cursor);
			}
		}
		return cursor;
	}

	/**
	 * <p>
	 * Inserts data into a table
	 * </p>
	 * 
	 * @param table
	 *            : The table name
	 * @param contentValue
	 *            : The data to be insert
	 * @param columnHack
	 *            : The column hack
	 * @return : The id of the inserted row, or -1 when operation fails.
	 */
	public final long Insert(String table, ContentValues contentValue,
			String columnHack) {
		SQLiteDatabase database = getWritableDatabase();
		// columnHack names a column set to NULL when contentValue is empty, since SQLite rejects
		// an INSERT with no columns. A failed insert returns -1 instead of throwing.
		long id = database.insert(table, columnHack, contentValue);
		return id;
	}

	/**
	 * <p>
	 * Inserts or updates data into a table depending if the data already exists
	 * </p>
	 * 
	 * @param table
	 *            : The table name
	 * @param contentValue
	 *            : The data to be insert
	 * @param columnHack
	 *            : The column hack
	 * @return : The id of the inserted row, or -1 when operation fails.
	 */
	@SuppressLint("NewApi")
	public final long insertOrUpdate(String table, ContentValues contentValue,
			String columnHack) {
		SQLiteDatabase database = getWritableDatabase();
		// On a UNIQUE or PRIMARY KEY conflict the existing row is deleted and the new one
		// inserted. Columns absent from contentValue take their defaults rather than keeping the
		// old values.
		long id = database.insertWithOnConflict(table, columnHack, contentValue,
				SQLiteDatabase.CONFLICT_REPLACE);
		return id;
	}

	/**
	 * <p>
	 * Deletes data from a table
	 * </p>
	 * 
	 * @param table
	 *            : The table name
	 * @param where
	 *            : The delete where clause
	 * @param whereParams
	 *            : The where clause parameters
	 * @return : The number of deleted rows
	 */
	public final int Delete(String table, String where, String[] whereParams) {
		SQLiteDatabase db = getWritableDatabase();

		// A null where deletes every row of the table.
		int effectedCount = db.delete(table, where, whereParams);

		return effectedCount;
	}

	/**
	 * <p>
	 * Updates data in a table
	 * </p>
	 * 
	 * @param table
	 *            : The table name
	 * @param contentValue
	 *            : The new data
	 * @param where
	 *            : The update where clause
	 * @param whereParams
	 *            : The where clause parameters
	 * @return : The number of affected rows
	 */
	public int Update(String table, ContentValues contentValue, String where,
			String[] whereParams) {
		SQLiteDatabase database = getWritableDatabase();
		// A null where updates every row of the table.
		return database.update(table, contentValue, where, whereParams);
	}

	/**
	 * <p>
	 * Returns a scalar {@link Long} as a result of a statement like
	 * max,min,count, sum and average
	 * </p>
	 * 
	 * @param scalarQuery
	 *            : The scalar query to be executed
	 * @return the scalar result, or 0 if the query fails
	 */
	public long selectScalarFunction(String scalarQuery) {
		long retrieved = 0;
		SQLiteDatabase db = getReadableDatabase();
		// The statement is compiled outside the try, so a malformed query throws rather than
		// returning 0.
		SQLiteStatement compileStatement = db.compileStatement(scalarQuery);
		try {
			// A query yielding no row throws SQLiteDoneException, which is swallowed, leaving 0.
			retrieved = compileStatement.simpleQueryForLong();
		} catch (Exception ex) {

		} finally {
			compileStatement.close();
		}
		return retrieved;
	}

	/**
	 * <p>
	 * Returns a scalar {@link String} from executing a select statement
	 * </p>
	 * 
	 * @param scalarQuery
	 *            : The scalar query to be executed
	 * @return the scalar result, or null if the query fails
	 */
	public String selectScalarFunctionString(String scalarQuery) {
		String retrieved = null;
		SQLiteDatabase db = getReadableDatabase();
		SQLiteStatement compileStatement = db.compileStatement(scalarQuery);
		try {
			// No row, or a NULL result, leaves null.
			retrieved = compileStatement.simpleQueryForString();
		} catch (Exception ex) {

		} finally {
			compileStatement.close();
		}
		return retrieved;
	}

	/**
	 * <p>
	 * Creates the database.
	 * </p>
	 * 
	 * @param db
	 *            : The {@link SQLiteDatabase} instance of the database
	 */
	@Override
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * <p>
	 * Responsible for conducting database upgrades.
	 * </p>
	 * 
	 * @param db
	 *            : The {@link SQLiteDatabase} instance of the database
	 * @param oldVersion
	 *            : Old db version
	 * @param newVersion
	 *            : The new db version
	 */
	@Override
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion);

}
