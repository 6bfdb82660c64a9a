/*
 * Logs network traffic as one TrafficRecord per calendar day, alongside the queue and cache tables
 * it inherits. getTodaysRecord is synchronized and keeps the current day's record in a field: it
 * loads the record from the database on first use or after the date changes, or builds a new one
 * that carries over yesterday's totals. The add methods change a record in memory and then persist
 * it with createOrUpdate. onCreate creates the queue, cache and traffic tables in that order, and
 * the query methods return records for a date range or up to a date.
 */
package ralmetix.AndroidHelper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ralmetix.AndroidHelper.webservices.ITrafficLogger;
import ralmetix.AndroidHelper.webservices.TrafficRecord;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class ORMDbHelperCacheQueueTraffic extends ORMDatabaseHelperCacheQueue implements ITrafficLogger<ConnectionSource> {
	
	/**
	 * Holds the current day's record between calls. getTodaysRecord replaces it once its callDate
	 * is no longer today.
	 */
	private TrafficRecord todaysRecord;
	
	public ORMDbHelperCacheQueueTraffic(Context context, String databaseName, int DBVersion) {
		super(context, databaseName, DBVersion);
	}

	@Override
	public void createTrafficLogTable(ConnectionSource db)
	{
		try 
		{
			// createTable, unlike createTableIfNotExists, throws when the table already exists.
			// The exception is caught and printed here.
			TableUtils.createTable(db, TrafficRecord.class);
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}
	@Override
	public synchronized TrafficRecord getTodaysRecord()
	{
		// 86,400,000 ms.
		long millisInADay = 1000 * 60 * 60 * 24; // 1000 ms * 60 seconds * 60 minutes * 24 hours
		
		Date today = new Date();
		// today becomes midnight of the current day in the default time zone, to the second.
		// yesterday is exactly 24 hours before that.
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		Date yesterday = new Date(today.getTime() - millisInADay);

		TrafficRecord yesterdaysRecord = null;
		Dao<TrafficRecord, Integer> trafficDao = null;
		
		try {
			trafficDao = getDao(TrafficRecord.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// On the first call nothing is cached, so the record is looked up in the database by
		// callDate.
		if (todaysRecord == null)
		{
			if (trafficDao != null)
			{
				try 
				{
					PreparedQuery<TrafficRecord> q = trafficDao.queryBuilder().where().eq("callDate", today).prepare();
					todaysRecord = trafficDao.queryForFirst(q);
				} catch (SQLException e) 
				{
					e.printStackTrace();
				}
			}
			if (trafficDao != null)
			{
				try {
					PreparedQuery<TrafficRecord> q = trafficDao.queryBuilder().where().eq("callDate", yesterday).prepare();
					yesterdaysRecord = trafficDao.queryForFirst(q);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			// No stored record for today, so a new one is built. Its last two constructor
			// arguments take yesterday's total incoming and outgoing byte counts, or 0 when
			// yesterday has no stored row.
			if (todaysRecord == null)
				todaysRecord = new TrafficRecord(0, today, 0, 0, yesterdaysRecord != null ? yesterdaysRecord.getTotalIncomingByteCount() : 0L, yesterdaysRecord != null ? yesterdaysRecord.getTotalOutgoingByteCount() : 0L);
		}
		else if (!DateUtils.isToday(todaysRecord.getCallDate().getTime()))
		{
			yesterdaysRecord = todaysRecord;
			
			// Cleared so that a failed or empty lookup leads to a new record below.
			todaysRecord = null;
			if (trafficDao != null)
			{
				try {
					PreparedQuery<TrafficRecord> q = trafficDao.queryBuilder().where().eq("callDate", today).prepare();
					todaysRecord = trafficDao.queryForFirst(q);
				} catch (SQLException e) {
					e.printStackTrace();
				}			
			}
			if (trafficDao != null)
			{
				try {
					PreparedQuery<TrafficRecord> q = trafficDao.queryBuilder().where().eq("callDate", yesterday).prepare();
					TrafficRecord storedYesterday = trafficDao.queryForFirst(q);
					// A stored row for yesterday takes precedence over the stale cached record.
					// The cached record is the fallback only when none is found.
					if (storedYesterday != null)
						yesterdaysRecord = storedYesterday;
				} catch (SQLException e) {
					e.printStackTrace();
				}			
			}
			if (todaysRecord == null)
			{
				// The new record is not saved here. It reaches the database only through
				// updateOrCreateTrafficRecord.
				todaysRecord = new TrafficRecord(0, today, 0, 0, yesterdaysRecord != null ? yesterdaysRecord.getTotalIncomingByteCount() : 0L, yesterdaysRecord != null ? yesterdaysRecord.getTotalOutgoingByteCount() : 0L);
			}
		}
		
		
		return todaysRecord;
	}
	@Override
	public List<TrafficRecord> getPeriodTrafficRecords(Date dateFrom, Date dateTill) {
		List<TrafficRecord> result = null;
		try {
			Dao<TrafficRecord, Integer> trafficDao = getDao(TrafficRecord.class);
			
			QueryBuilder<TrafficRecord, Integer> q = trafficDao.queryBuilder();
			Where<TrafficRecord, Integer> where= q.where();
			where.between("callDate", dateFrom, dateTill);
			PreparedQuery<TrafficRecord> o = where.prepare();
			result = trafficDao.query(o);
			
		} catch (SQLException e1) {
			e1.printStackTrace();
		}			
		// Null if the DAO lookup or the query threw.
		return result;
	}
	
	@Override
	public int getTotalIncomingTraffic() {
		return 0;
	}
	@Override
	public int getTotalOutgoingTraffic() {
		return 0;
	}
	@Override
	public boolean addIncomingByteCount(TrafficRecord record, long byteCount) {
		// Changes the caller's record in place and then saves it. The boolean is the result of the
		// save.
		record.addIncomingByteCount(byteCount);
		return updateOrCreateTrafficRecord(record);
	}
	@Override
	public boolean addOutgoingByteCount(TrafficRecord record, long byteCount) {
		record.addOutgoingByteCount(byteCount);
		return updateOrCreateTrafficRecord(record);
	}
	/* (non-Javadoc)
	 * @see ralmetix.AndroidHelper.webservices.ITrafficLogger#updateOrCreateTrafficRecord(ralmetix.AndroidHelper.webservices.TrafficRecord)
	 */
	@Override
	public boolean updateOrCreateTrafficRecord(TrafficRecord record) {
		boolean result = false;
		try {
			Dao<TrafficRecord, Integer> dao = getDao(TrafficRecord.class);
			// createOrUpdate inserts the record when no row with its id exists and updates that
			// row otherwise. Any exception at all, not only SQLException, makes the result false.
			Dao.CreateOrUpdateStatus cu = dao.createOrUpdate(record);
			result = cu.isCreated() || cu.isUpdated();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		super.onCreate(db, connectionSource);
		createTrafficLogTable(connectionSource);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		
	}
	/* (non-Javadoc)
	 * @see ralmetix.AndroidHelper.webservices.ITrafficLogger#getTrafficRecordsUpToDate(java.util.Date, boolean)
	 */
	@Override
	public List<TrafficRecord> getTrafficRecordsUpToDate(Date dateTill,
			boolean sent) {
		List<TrafficRecord> result = null;
		try {
			Dao<TrafficRecord, Integer> trafficDao = getDao(TrafficRecord.class);
			// Sorted by callDate, oldest first.
			Where<TrafficRecord, Integer> where = trafficDao.queryBuilder().orderBy("callDate", true).where();
			where.lt("callDate", dateTill).and();
			// sent true returns records that have a sentDate, and false returns records whose
			// sentDate is null.
			if (sent)
				where.isNotNull("sentDate");
			else
				where.isNull("sentDate");
			PreparedQuery<TrafficRecord> o = where.prepare();
			result = trafficDao.query(o);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
}
