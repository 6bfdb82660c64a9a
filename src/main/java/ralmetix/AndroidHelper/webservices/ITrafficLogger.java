/*
 * Storage contract for per-day traffic records, parameterised by database handle: it adds incoming
 * and outgoing byte counts, returns totals and today's record, and queries records by date.
 */
package ralmetix.AndroidHelper.webservices;

import java.util.Date;
import java.util.List;

public interface ITrafficLogger<T> {
	void createTrafficLogTable(T db);

	int getTotalIncomingTraffic();

	int getTotalOutgoingTraffic();

	TrafficRecord getTodaysRecord();

	boolean updateOrCreateTrafficRecord(TrafficRecord record);

	boolean addOutgoingByteCount(TrafficRecord trafficRecord, long byteCount);

	boolean addIncomingByteCount(TrafficRecord record, long byteCount);

	List<TrafficRecord> getTrafficRecordsUpToDate(Date startDate, boolean orderDescending);

	List<TrafficRecord> getPeriodTrafficRecords(Date startDate, Date endDate);

}
