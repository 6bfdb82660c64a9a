/*
 * Names the table, the content URI and the column names of stored card records. It also turns a
 * cursor row into a BLiveTagServiceData by reading each column by name through
 * DatabaseDataManager. The cursor must already sit on the row to convert.
 */
package ralmetix.MyFair.services;

import android.database.Cursor;

import ralmetix.AndroidHelper.database.DatabaseDataManager;

public class BCardContract {

    public static final String BCARDTABLENAME = "BCardInfo";
    public static final String CONTENT_URI_TABLE =
            "content://com.itnint.blivetag/scans";

    /**
     * Column name constants, used as the keys when reading cursor fields.
     */
    public class BCard {
        public static final String _ID = "_ID";
        public static final String BLIVETAGID = "BLiveTagID";
        public static final String EVENTID = "EventID";
        public static final String SCANDATE = "ScanDate";
        public static final String CARDDATA = "CardData";
        public static final String DATATYPE = "DataType";
        public static final String COMPANYID = "CompanyID";
        public static final String CREATEDATE = "CreateDate";
    }

    /**
     * Each column is read in its own try block, so a missing or unreadable column leaves only that
     * property unset. The failure is printed rather than thrown, and the remaining columns are
     * still read.
     */
    public static BLiveTagServiceData bCardCursorToBLiveTagServiceData
            (Cursor cursor) {
        BLiveTagServiceData blivetag = new BLiveTagServiceData();
        try {
            blivetag.setBLiveTagID(DatabaseDataManager
                    .getStringFromCursorField(cursor, BCard.BLIVETAGID));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            blivetag.setEventID((DatabaseDataManager.getStringFromCursorField
                    (cursor, BCard
                            .EVENTID)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            blivetag.setScanDate((DatabaseDataManager.getDateFromCursorField
                    (cursor, BCard
                            .SCANDATE)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // CardData is read as raw bytes rather than text.
            blivetag.setCardData((DatabaseDataManager.getByteArrayFromCursorField
                    (cursor, BCard
                            .CARDDATA)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // DataType is the only column read as an int; the other text columns are read as
            // strings and the two date columns as dates.
            blivetag.setDataType((DatabaseDataManager.getIntFromCursorField
                    (cursor, BCard
                            .DATATYPE)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            blivetag.setCompanyID((DatabaseDataManager.getStringFromCursorField
                    (cursor, BCard
                            .COMPANYID)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            blivetag.setCreateDate((DatabaseDataManager.getDateFromCursorField
                    (cursor, BCard
                            .CREATEDATE)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The _ID column is not read into the result.
        return blivetag;
    }
}
