/*
 * Opens the app's SQLite database through an ORMLite-based helper, creates its tables on first
 * run, migrates older schemas one version at a time, and hands out DAOs plus a few ready-made
 * queries over queue items, answer sets, leads, content and traffic records. Each DAO getter
 * creates its DAO on the first call and keeps it in a field, and the migrations and queries all
 * obtain DAOs through these getters. Errors are printed and swallowed everywhere, so callers see
 * null, 0 or false instead of an exception. The last migration step adds lead and answer-set
 * columns and then calls updateLeadsInfoOnDBUpgrade, which fills those columns from existing rows.
 */
package ralmetix.MyFair.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ralmetix.AndroidHelper.cache.CacheItem;
import ralmetix.AndroidHelper.database.ORMDbHelperCacheQueueTraffic;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.AndroidHelper.webservices.TrafficRecord;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.model.ActivationResult;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.AnswerSetInfo;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.CategoryInfo;
import ralmetix.MyFair.model.ContentCategory;
import ralmetix.MyFair.model.ContentInfo;
import ralmetix.MyFair.model.DBQuestionnaireAnswer;
import ralmetix.MyFair.model.DBQuestionnaireItem;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.model.OptionalAnswer;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.Questionnaire;
import ralmetix.MyFair.model.QuestionnaireQuestion;
import ralmetix.MyFair.model.RawSampleInfo;
import ralmetix.MyFair.model.SubscriptionInfo;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Relies on getDao, getContext and updateOrCreateTrafficRecord inherited from the base helper;
 * this class adds the app's own tables, migrations and queries.
 */
public class MyFairDBManager extends ORMDbHelperCacheQueueTraffic{
	
	// name of database
	private static final String DATABASE_NAME = "MyFairReaderDB";
	/**
	 * Passed to the base helper together with the name. onUpgrade has migration steps for old
	 * versions 1 through 21, so raising this value needs a new case at the end of that switch.
	 */
	private static final int DATABASE_VERSION = 22;
	
	/**
	 * DAO cache: each field stays null until its getter succeeds once, and a failed getDao leaves
	 * it null so the next call tries again.
	 */
	private Dao<DBQuestionnaireAnswer, UUID> dbQuestionnaireAnswerDao;
	private Dao<DBQuestionnaireItem, UUID> dbQuestionnaireItemDao;
	private Dao<BCardInfo, String> BCardInfoDao;
	private Dao<LeadInfo, UUID> leadInfoDao;	
	private Dao<PhotoAnswer, Integer> photoAnswerDao;
	private Dao<Answer, Integer> answerDao;
	private Dao<ActivationResult, String> activationInfoDao;
	private Dao<OptionalAnswer, UUID> optionalAnswerDao;
	private Dao<Question, UUID> questionDao;
	private Dao<Questionnaire, UUID> questionnaireDao;
	private Dao<QuestionnaireQuestion, Long> questionnaireQuestionDao;
	private Dao<ContentCategory, Integer> contentCategoryDao;
	private Dao<CategoryInfo, Integer> categoryInfoDao;
	private Dao<RawSampleInfo, String> rawSampleDao;
	private Dao<EventInfo, String> eventInfoDao;
	private Dao<AnswerSetInfo, UUID> answerSetDao;
	private Dao<SubscriptionInfo, Integer> subscriptionInfoDao;
	private Dao<QueueItem, Integer> queueItemDao;
	private Dao<TrafficRecord, Integer> trafficRecordDao;
	private Dao<ContentInfo, UUID> contentInfoDao;

	
	public MyFairDBManager(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// The base helper's onCreate runs before any of this class's own tables are created.
		super.onCreate(database, connectionSource);
		try{
			// createTableIfNotExists lets this run against a database that already has some of
			// these tables without failing. One try covers all seventeen calls, so an SQLException
			// skips every table after the one that failed.
			TableUtils.createTableIfNotExists(connectionSource, DBQuestionnaireAnswer.class);			
			TableUtils.createTableIfNotExists(connectionSource, DBQuestionnaireItem.class);
			TableUtils.createTableIfNotExists(connectionSource, BCardInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, LeadInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, PhotoAnswer.class);
			TableUtils.createTableIfNotExists(connectionSource, QuestionnaireQuestion.class);
			TableUtils.createTableIfNotExists(connectionSource, Questionnaire.class);
			TableUtils.createTableIfNotExists(connectionSource, AnswerSetInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, RawSampleInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, EventInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, ActivationResult.class);
			TableUtils.createTableIfNotExists(connectionSource, SubscriptionInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, OptionalAnswer.class);
			TableUtils.createTableIfNotExists(connectionSource, Question.class);
			TableUtils.createTableIfNotExists(connectionSource, ContentInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, ContentCategory.class);
			TableUtils.createTableIfNotExists(connectionSource, CategoryInfo.class);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// each step falls through to the next, applying all later migrations
		try{
			// There is no break in any case and no case above 21. An old version of 19 runs cases
			// 19, 20 and 21 and then the base onUpgrade. An old version of 0, or of 22 or more,
			// skips straight to the base onUpgrade.
			switch(oldVersion){
			case 1:
			{
				// Each step has its own try, so a failed statement (for example a column that
				// already exists) skips only the rest of that step, and the later steps still run.
				try{
					// The table is created before the ALTER that follows it. If creation throws,
					// the SubscriptionID column is not added either.
					TableUtils.createTableIfNotExists(connectionSource, SubscriptionInfo.class);
					// executeRaw runs the SQL text as written. The DAO only supplies the
					// connection, so the table named in the string is the one that gets altered.
					getEventInfoDao().executeRaw("ALTER TABLE EventInfo ADD COLUMN SubscriptionID NUMERIC;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 2:
			{
				try{					
					getBCardInfoDao().executeRaw("ALTER TABLE BCardInfo ADD COLUMN PhotoFilename TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN PhotoFilename TEXT;");
				}catch(Exception e){
						e.printStackTrace();
				}
			}
			case 3:
			{
				try{					
					getBCardInfoDao().executeRaw("ALTER TABLE BCardInfo ADD COLUMN Processed BOOLEAN;");					
				}catch(Exception e){
						e.printStackTrace();
				}
			}
			case 4:
			{
				try{
					getBCardInfoDao().executeRaw("ALTER TABLE BCardInfo ADD COLUMN isBLiveTag BOOLEAN;");
					getBCardInfoDao().executeRaw("ALTER TABLE BCardInfo ADD COLUMN bLiveTagID TEXT;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 5:
			{
				try{
					TableUtils.createTableIfNotExists(connectionSource, ContentInfo.class);
					TableUtils.createTableIfNotExists(connectionSource, ContentCategory.class);
					TableUtils.createTableIfNotExists(connectionSource, CategoryInfo.class);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 6:
			{
				try{
					TableUtils.createTableIfNotExists(connectionSource, TrafficRecord.class);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 7:
			{
				try{
					getEventInfoDao().executeRaw("ALTER TABLE EventInfo ADD COLUMN DecryptionKey TEXT;");
					getSubscriptionInfoDao().executeRaw("ALTER TABLE SubscriptionInfo ADD COLUMN DecryptionKey TEXT;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 8:
			{
				try{
					getContentInfoDao().executeRaw("ALTER TABLE ContentInfo ADD COLUMN ContentItemTypeID NUMERIC;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 9:
			{
				try{
					getBCardInfoDao().executeRaw("ALTER TABLE BCardInfo ADD COLUMN bLiveTagCompanyID TEXT;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 10:
			{
				try{
					getBCardInfoDao().executeRaw("ALTER TABLE BCardInfo ADD COLUMN bLiveTagEventID TEXT;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 11:
			{
				try{
					// The SQL names a table called Activation, and the ActivationResult DAO is
					// used only to run the statement.
					getActivationInfoDao().executeRaw("ALTER TABLE Activation ADD COLUMN OrderID TEXT;");
					getActivationInfoDao().executeRaw("ALTER TABLE Activation ADD COLUMN OrderDetailID TEXT;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 12:
			{
				try{
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN LeadType NUMERIC;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 13:
			{
				try{
					getTrafficRecordDao().executeRaw("ALTER TABLE TrafficRecord ADD COLUMN createDate DATE;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 14:
			{
				try{
					getQuestionnaireDao().executeRaw("ALTER TABLE Questionnaire ADD COLUMN HasBranching BOOLEAN;");
					getQuestionnaireDao().executeRaw("ALTER TABLE Questionnaire ADD COLUMN DisplayMode NUMERIC;");
				}catch(Exception e){
					e.printStackTrace();
				}				
			}
			case 15:
			{
				try{
					// Alters the AnswerSet table through the AnswerSetInfo DAO. Case 21 adds
					// ScanID to the same table later.
					getAnswerSetDao().executeRaw("ALTER TABLE AnswerSet ADD COLUMN DateSubmitted DATE;");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 16:
			{
				try{
					getEventInfoDao().executeRaw("ALTER TABLE EventInfo ADD COLUMN ActiveFeatures TEXT;");
				}catch(Exception e){
					e.printStackTrace();
				}				
			}
			case 17:
			{
				try{
					getContentInfoDao().executeRaw("ALTER TABLE ContentInfo ADD COLUMN EventID TEXT;");										
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 18:
			{
				try{
					getEventInfoDao().executeRaw("ALTER TABLE EventInfo ADD COLUMN ExperientActivationCode TEXT;");									
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 19:
			{
				try{
					getEventInfoDao().executeRaw("ALTER TABLE EventInfo ADD COLUMN ExperientBadgeID TEXT;");									
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 20:
			{
				try{
					getOptionalAnswerDao().executeRaw("ALTER TABLE OptionalAnswer ADD COLUMN IsDefault BOOLEAN;");									
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			case 21:
			{
				try{
					/*
					 * First create columns in leadInfo table
					 */
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  BCardEventID TEXT;");
					// All of the LeadInfo ALTERs share one try. If any of them throws, the
					// remaining columns, the AnswerSet ScanID column and the data copy in
					// updateLeadsInfoOnDBUpgrade are all skipped.
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Middlename TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Suffix TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Division TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Address1 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Address2 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Address3 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  City TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  State TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Zip TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Country TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  TelCountryCode TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Phone1 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Phone2 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Fax TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  URL TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  PubCodes TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  PrivCodes TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  EncodeAux1 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  EncodeAux2 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  EncodeAux3 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  EncodeAux4 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  EncodeAux5 TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  TagCode TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Comments TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  CardData TEXT;");
					
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  isBLiveTag TEXT;");									
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  bLiveTagID TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  bLiveTagCompanyID TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  bLiveTagEventID TEXT;");									
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  ActivationCode TEXT;");
					getLeadInfoDao().executeRaw("ALTER TABLE LeadInfo ADD COLUMN  Processed BOOLEAN;");
					
					// ScanID has to exist before updateLeadsInfoOnDBUpgrade, because that method
					// writes it into each matched answer set.
					getAnswerSetDao().executeRaw("ALTER TABLE AnswerSet ADD COLUMN ScanID TEXT;");
					
					// Runs last in this step, after every new LeadInfo and AnswerSet column is in
					// place, because it updates rows through the DAOs, which read and write those
					// columns.
					updateLeadsInfoOnDBUpgrade();
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			}
			// Called after the app's own migrations, including when the switch matched no case.
			super.onUpgrade(database, connectionSource, oldVersion, newVersion);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * Lazy getter pattern shared by the getters below: the DAO is created on the first call and
	 * reused afterwards. The getter returns null if getDao threw.
	 */
	public Dao<QueueItem, Integer> getQueueItemDao(){
		try{
			if(queueItemDao == null){
				queueItemDao = getDao(QueueItem.class);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return queueItemDao;
	}
	
	public Dao<AnswerSetInfo, UUID> getAnswerSetDao(){
		try{
			if(answerSetDao == null){
				answerSetDao = getDao(AnswerSetInfo.class);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return answerSetDao;
	}
	
	public Dao<OptionalAnswer, UUID> getOptionalAnswerDao(){
		try{
			if(optionalAnswerDao == null){
				optionalAnswerDao = getDao(OptionalAnswer.class);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return optionalAnswerDao;
	}
	
	public Dao<Question, UUID> getQuestionDao(){
		try{
			if(questionDao == null){
				questionDao = getDao(Question.class);
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return questionDao;
	}
	
	public Dao<Questionnaire, UUID> getQuestionnaireDao(){
		try{
			if(questionnaireDao == null){
				questionnaireDao = getDao(Questionnaire.class);
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return questionnaireDao;
	}
	
	public Dao<QuestionnaireQuestion, Long> getQuestionnaireQuestionDao(){
		try{
			if(questionnaireQuestionDao == null){
				questionnaireQuestionDao = getDao(QuestionnaireQuestion.class);
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return questionnaireQuestionDao;
	}
	
	public Dao<Answer, Integer> getAnswerDao(){
		try{
			if(answerDao == null){
				answerDao = getDao(Answer.class);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return answerDao;
	}
	
	public Dao<DBQuestionnaireItem, UUID> getDbQuestionnaireItemDao() {
		try{
			if(dbQuestionnaireItemDao == null){
				dbQuestionnaireItemDao = getDao(DBQuestionnaireItem.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return dbQuestionnaireItemDao;
	}
	
	public Dao<DBQuestionnaireAnswer, UUID> getDbQuestionnaireAnswerDao() {
		try{
			if(dbQuestionnaireAnswerDao == null){
				dbQuestionnaireAnswerDao = getDao(DBQuestionnaireAnswer.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return dbQuestionnaireAnswerDao;
	}
	
	/**
	 * Unlike the other getters, this one keeps no field and calls getDao on every call. It returns
	 * null on SQLException.
	 */
	public Dao<CacheItem, Integer> getCacheItemDao(){
		Dao<CacheItem, Integer> cacheDao = null;
		try{
			cacheDao = getDao(CacheItem.class);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return cacheDao;
	}
	
	public Dao<BCardInfo, String> getBCardInfoDao() {
		try{
			if(BCardInfoDao == null){
				BCardInfoDao = getDao(BCardInfo.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return BCardInfoDao;
	}
	
	public Dao<LeadInfo, UUID> getLeadInfoDao(){
		try{
			if(leadInfoDao == null){
				leadInfoDao = getDao(LeadInfo.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return leadInfoDao;
	}
	
	public Dao<PhotoAnswer, Integer> getPhotoAnswerDao(){
		try{
			if(photoAnswerDao == null){
				photoAnswerDao = getDao(PhotoAnswer.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return photoAnswerDao;
	}
	
	public Dao<RawSampleInfo, String> getRawSampleDao(){
		try{
			if(rawSampleDao == null){
				rawSampleDao = getDao(RawSampleInfo.class);
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return rawSampleDao;	
	}	
	
	public Dao<EventInfo, String> getEventInfoDao(){
		try{
			if(eventInfoDao == null){
				eventInfoDao = getDao(EventInfo.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return eventInfoDao;
	}
	
	public Dao<ActivationResult, String> getActivationInfoDao(){
		try{
			if(activationInfoDao == null){
				activationInfoDao = getDao(ActivationResult.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return activationInfoDao;
	}
	
	public Dao<SubscriptionInfo, Integer> getSubscriptionInfoDao(){
		try{
			if(subscriptionInfoDao == null){
				subscriptionInfoDao = getDao(SubscriptionInfo.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return subscriptionInfoDao;
	}
	
	public Dao<ContentInfo, UUID> getContentInfoDao(){
		try{
			if(contentInfoDao == null){
				contentInfoDao = getDao(ContentInfo.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return contentInfoDao;
	}
	
	public Dao<CategoryInfo, Integer> getCategoryInfoDao(){
		try{
			if(categoryInfoDao == null){
				categoryInfoDao = getDao(CategoryInfo.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return categoryInfoDao;
	}
	
	public Dao<ContentCategory, Integer> getContentCategoryDao(){				
			try{
				if(contentCategoryDao == null){
					contentCategoryDao = getDao(ContentCategory.class);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		
		return contentCategoryDao;
	}
	
	public Dao<TrafficRecord, Integer> getTrafficRecordDao(){
		try{
			if(trafficRecordDao == null){
				trafficRecordDao = getDao(TrafficRecord.class);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return trafficRecordDao;
	}
	
	/**
	 * Returns every queue item flagged processed, sorted by priority from highest to lowest, with
	 * ties in createDate order (the SQL default, ascending). The result is an empty list when
	 * nothing matches and null when the query throws.
	 */
	public List<QueueItem> getProcessedQueueItems(){
		List<QueueItem> queueItems = null;
		try{
			QueryBuilder<QueueItem, Integer> queueBuilder = getQueueItemDao().queryBuilder();
			queueBuilder.orderByRaw("priority DESC, createDate");
			Where<QueueItem, Integer> queueWhere = queueBuilder.where();
			queueWhere.eq("processed", true);
			queueItems = queueBuilder.query();
		}catch(SQLException e){
			e.printStackTrace();
		}
		return queueItems;
	}
	
	/**
	 * Counts the queue items that match both the processed flag and the item type. setCountOf
	 * turns the query into a COUNT, so the raw ORDER BY does not change the number. Returns 0 on
	 * SQLException.
	 */
	public long getQueueItemsLimited(int type, boolean isProcessed){
		try{
			long queueCount = 0;
			try {
				QueryBuilder<QueueItem, Integer> queueBuilder = getQueueItemDao().queryBuilder().setCountOf(true);
	
				queueBuilder.orderByRaw("priority DESC, createDate");
				Where<QueueItem, Integer> queueWhere = queueBuilder.where();
	
				queueWhere.eq("processed", isProcessed);
				queueWhere.and();
				queueWhere.eq("itemType", type);
				// The query is prepared before reset clears the where clause, so the prepared
				// statement still holds both conditions.
				PreparedQuery<QueueItem> query = queueWhere.prepare();
				queueWhere.reset();
				queueCount = getQueueItemDao().countOf(query);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return queueCount;
		}
		finally{
			
		}
	}
	
	/**
	 * True when at least one answer set has the given route and location and IsCompleted is false.
	 * Returns false when none match and when the query throws.
	 */
	public boolean hasOpenQuestionnaire(UUID locationID, UUID routeID){
		boolean retVal = false;
		try{
			List<AnswerSetInfo> openSets = getAnswerSetDao().queryBuilder().where().eq("RouteID", routeID).
					and().eq("LocationID", locationID).
					and().eq("IsCompleted", false).query();
			if(openSets != null && openSets.size() > 0)
				retVal = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Counts the leads for the currently selected event whose Processed flag is false. If the
	 * selected event is null, getEventID throws NullPointerException, which the catch absorbs, and
	 * the result is 0.
	 */
	public long getUnprocessedBusinessCards(){
		long unprocessedCount = 0;
		try{
			QueryBuilder<LeadInfo, UUID> leadBuilder = getLeadInfoDao().queryBuilder().setCountOf(true);
			
			Where<LeadInfo, UUID> leadWhere = leadBuilder.where();
			leadWhere.eq("EventID", CommonHelper.getSelectedEvent().getEventID());
			leadWhere.and();
			leadWhere.eq("Processed", false);
			PreparedQuery<LeadInfo> preparedQuery = leadWhere.prepare();
			unprocessedCount = getLeadInfoDao().countOf(preparedQuery);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return unprocessedCount;
	}
	
	/**
	 * Flattens the ContentCategory link rows, sorted by CategoryID, into their content items. A
	 * row whose content is null adds a null entry, and content linked to two categories appears
	 * twice. Returns null when the query throws.
	 */
	public List<ContentInfo> getDBContentInfo(){
		try{
			List<ContentCategory> allContentCategories = null;
			try{
				QueryBuilder<ContentCategory, Integer> qb = getContentCategoryDao().queryBuilder();
				qb.orderBy("CategoryID", true);
				allContentCategories = qb.query();
				if(allContentCategories != null){
					List<ContentInfo> allContent = new Vector<ContentInfo>();
					for(ContentCategory cc : allContentCategories){	
						allContent.add(cc.getContent());
					}
					return allContent;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}finally{
			
		}
	}
	
	/**
	 * Builds a flat list for display that mixes header entries with content, grouped by category
	 * in CategoryID order. Rows with null content are left out. Returns null when the query
	 * throws.
	 */
	public List<ContentInfo> getDBCategorisedContent(){
		try{
			List<ContentCategory> allContentCategories = null;
			try{
				// Starts at 0, so a category whose ID is 0 never gets a header, because its ID
				// never differs from this value.
				int displayedCategoryID = 0; 
				QueryBuilder<ContentCategory, Integer> qb = getContentCategoryDao().queryBuilder();
				qb.orderBy("CategoryID", true);
				allContentCategories = qb.query();
				if(allContentCategories != null){
					List<ContentInfo> allContent = new Vector<ContentInfo>();
					for(ContentCategory cc : allContentCategories){
						// insert a header entry whenever a new category starts
						if(cc.getCategory().getCategoryID() != displayedCategoryID){
							// The header is only added together with real content, so a category
							// that has no content gets no header.
							if(cc.getContent() != null){
								displayedCategoryID = cc.getCategory().getCategoryID();
								ContentInfo sectionInfo = new ContentInfo();
								sectionInfo.setDisplayName(cc.getCategory().getTitle());
								sectionInfo.setHeader(true);
								allContent.add(sectionInfo);
							}
						}
						if(cc.getContent() != null){
							allContent.add(cc.getContent());
						}
					}
					return allContent;					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}finally{
			
		}
	}
	
	@Override
	public synchronized TrafficRecord getTodaysRecord(){
		TrafficRecord rec = null;
		try{									
			rec = new TrafficRecord(0, new Date(), 0, 0,0,0);
			rec.setCreateDate(new Date());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rec;
	}

	@Override
	public boolean addIncomingByteCount(TrafficRecord usage,long count) {		
		usage.setIncomingByteCount(count);
		return updateOrCreateTrafficRecord(usage);	}

	@Override
	public boolean addOutgoingByteCount(TrafficRecord usage,long count) {		
		usage.setOutgoingByteCount(count);
		return updateOrCreateTrafficRecord(usage);
	}

	/**
	 * Returns the records created before now that have no sentDate, sorted by callDate in
	 * ascending order. Returns null when the query throws.
	 */
	public List<TrafficRecord> getUnsentTrafficInfo() {
		List<TrafficRecord> recs = null;		
		try{
			recs = getTrafficRecordDao().query(getTrafficRecordDao().queryBuilder().orderBy("callDate", true).where().lt("createDate", new Date()).and().isNull("sentDate").prepare());
		}catch(Exception e){
			e.printStackTrace();
		}
		return recs;
	}
	
	/**
	 * Called from the version 21 migration. It copies business-card data into existing leads, then
	 * links answer sets to leads by writing the lead ID into ScanID.
	 */
	public void updateLeadsInfoOnDBUpgrade(){
		try{
			// Gets the DAOs through CommonHelper.getDBManager rather than through this instance's
			// own getters. This local variable hides the leadInfoDao field.
			Dao<LeadInfo, UUID> leadInfoDao = CommonHelper.getDBManager(getContext()).getLeadInfoDao();
			try{
				// Leads are processed newest scanDate first. If this query throws, the card pass
				// is skipped but the answer-set pass below still runs.
				LeadInfo leads[] = leadInfoDao.query(leadInfoDao.queryBuilder().orderBy("scanDate", false).prepare()).toArray(new LeadInfo[0]);
				for(LeadInfo lead : leads){
					if(lead.getBCardChip() != null){
						try{
							// The lead's BCardChip value is used as the BCardInfo primary key. A
							// lead whose card is not found is left unchanged, and a failure on one
							// lead does not stop the loop.
							BCardInfo info = CommonHelper.getDBManager(getContext()).getBCardInfoDao().queryForId(lead.getBCardChip());
							if(info != null){
								lead.setBCardInfo(info);
								leadInfoDao.update(lead);
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}						
					}					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			Dao<AnswerSetInfo, UUID> answerSetInfoDao = CommonHelper.getDBManager(getContext()).getAnswerSetDao();
			// If loading the answer sets throws, the outer catch ends the method with no answer
			// set updated.
			AnswerSetInfo answers[] = answerSetInfoDao.queryForAll().toArray(new AnswerSetInfo[0]);			
			for(AnswerSetInfo answer : answers){
				if(answer.getBCardChip() != null){
					try{
						// Takes the first lead whose BCardChip equals the answer set's chip and
						// stores that lead's ID as a string in ScanID. Answer sets with no chip,
						// or with no matching lead, keep ScanID unset.
						LeadInfo lead = leadInfoDao.queryForFirst(leadInfoDao.queryBuilder().where().eq("BCardChip", answer.getBCardChip()).prepare());
						if(lead != null){
							answer.setScanID(lead.getID().toString());
							answerSetInfoDao.update(answer);
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}								
				}									
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
