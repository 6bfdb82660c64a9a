/*
 * Keeps process-wide questionnaire state in static fields and offers static helpers that fetch
 * questionnaires and past answers through the cache manager, save a questionnaire to the local
 * database, and flatten past answer items for display. The fetch helpers catch every exception and
 * return null, so a null result stands for both "no data" and "failed". Saving writes the
 * questionnaire row on the calling thread, then hands its items, link rows and optional answers to
 * a background thread, and without waiting for it creates and publishes a new current answer set.
 * None of the static state is guarded by locking.
 */
package ralmetix.Questionnaires;

import android.content.Context;
import android.util.Log;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.model.AnswerSetAnswer;
import ralmetix.MyFair.model.AnswerSetInfo;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.AnswerSetSectionAnswer;
import ralmetix.MyFair.model.AnsweredQuestionnaire;
import ralmetix.MyFair.model.DBQuestionnaireItem;
import ralmetix.MyFair.model.OptionalAnswer;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.QuestionInfo;
import ralmetix.MyFair.model.Questionnaire;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.QuestionnaireLogDetailsInfo;
import ralmetix.MyFair.model.QuestionnaireQuestion;
import ralmetix.MyFair.model.Section;
import ralmetix.MyFair.webservice.GsonUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Every member is static, so all callers in the process share one copy of this state.
 */
public class QnAManager {
    //Record to store info fetched initially.
    public static Vector<QuestionnaireItem> InitiallyFetchedQuestionnaire;

    //Timer to record time capturing transition
    public static long questionnaireDuration = 0;
    /**
     * Left null here; nothing in this class sets or reads it beyond the field itself.
     */
    public static Date startedDate = null;
    public static int lastPageNumber = 0;
    //for edit
    public static boolean inEditBranchMode = false;
    private static UUID questionnaireEditRootID;
    private static HashMap<Integer, QuestionnaireAnswer> editedAnswers;
    private static HashMap<Integer, Integer> breadcrumbList;
    private static HashMap<Integer, Integer> editedBreadcrumbList;
    private static Questionnaire currentQuestionnaire;


    public static Questionnaire getCurrentQuestionnaire() {
        return currentQuestionnaire;
    }

    public static void setCurrentQuestionnaire(Questionnaire currentQuestionnaire) {
        QnAManager.currentQuestionnaire = currentQuestionnaire;
    }

    public static UUID getQuestionnaireEditRootID() {
        return questionnaireEditRootID;
    }

    public static void setQuestionnaireEditRootID(UUID questionnaireEditRootID) {
        QnAManager.questionnaireEditRootID = questionnaireEditRootID;
    }

    public static HashMap<Integer, QuestionnaireAnswer> getEditedAnswers() {
        // Created lazily on first access, so this getter never returns null.
        if (editedAnswers == null) editedAnswers = new HashMap<Integer, QuestionnaireAnswer>();
        return editedAnswers;
    }

    public static void setEditedAnswers(HashMap<Integer, QuestionnaireAnswer> editedAnswers) {
        QnAManager.editedAnswers = editedAnswers;
    }

    public static HashMap<Integer, Integer> getBreadcrumbList() {
        // Lazily created like the edited-answers map, so callers can add to it without a null
        // check.
        if (breadcrumbList == null) breadcrumbList = new HashMap<Integer, Integer>();
        return breadcrumbList;
    }

    public static void setBreadcrumbList(HashMap<Integer, Integer> breadcrumbList) {
        QnAManager.breadcrumbList = breadcrumbList;
    }

    /**
     * Unlike the two getters above, this one has no lazy creation and returns null until a map is
     * set.
     */
    public static HashMap<Integer, Integer> getEditedBreadcrumbList() {
        return editedBreadcrumbList;
    }

    public static void setEditedBreadcrumbList(
            HashMap<Integer, Integer> editedBreadcrumbList) {
        QnAManager.editedBreadcrumbList = editedBreadcrumbList;
    }

    /**
     * Method to fetch questionnaires for an event
     *
     * @param eventID
     * @param activationCode
     * @return
     */
    public static Questionnaire[] GetEventQuestionnaires(
            String eventID, String activationCode, UUID locationID, boolean fromCacheOnly) {
        // Stays null if the cache manager call throws, so callers get null on failure as well as
        // when nothing is returned.
        Questionnaire[] questionnaire = null;
        try {
            // The company comes from the static CommonHelper.CompanyID, not from a parameter.
            questionnaire = CommonHelper.getCacheManager().getQuestionnaire(
                    CommonHelper.CompanyID, activationCode, eventID, locationID, fromCacheOnly);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return questionnaire;
    }

    public static void saveQuestionnaireToDatabase(final Context context, final String bCardChip, final Questionnaire questionnaire, final UUID scanID) {
        // With a null questionnaire nothing is saved and no answer set is created.
        if (questionnaire != null) {
            try {
                // Final copies captured by the background Runnable below.
                final Questionnaire fquestionnaire = questionnaire;
                final Context fContext = context;

                // Stamps the updated date when a row with this ID already exists and the created
                // date otherwise, so only one of the two changes per save.
                if (CommonHelper.getDBManager(context).getQuestionnaireDao().idExists(questionnaire.getID()))
                    questionnaire.setDateUpdated(new Date());
                else questionnaire.setDateCreated(new Date());

                // Runs on the calling thread before the background thread starts, so the
                // questionnaire row is written before any item, link or option row for it.
                CommonHelper.getDBManager(context).getQuestionnaireDao().createOrUpdate(questionnaire);
                // The thread is not joined; the method returns while items may still be saving,
                // and any failure inside is only printed.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (QuestionnaireItem questionnaireItem : fquestionnaire.getQuestionnaireItems()) {

                                DBQuestionnaireItem dbItem = new DBQuestionnaireItem();
                                dbItem.setQuestionnaireItemID(questionnaireItem.getID());
                                // Each item is stored whole as a Gson JSON string under its own
                                // ID.
                                dbItem.setQuestionnaireItemContent(GsonUtils.createGson().toJson(questionnaireItem));
                                if (CommonHelper.getDBManager(fContext).getDbQuestionnaireItemDao().idExists(questionnaireItem.getID()))
                                    dbItem.setDateUpdated(new Date());
                                else dbItem.setDateCreated(new Date());
                                CommonHelper.getDBManager(fContext).getDbQuestionnaireItemDao().createOrUpdate(dbItem);

                                // Looks for an existing link row for this questionnaire and item
                                // pair.
                                List<QuestionnaireQuestion> result = CommonHelper.getDBManager(fContext).getQuestionnaireQuestionDao().queryBuilder().where()
                                        .eq("QuestionnaireID", fquestionnaire.getID())
                                        .and()
                                        .eq("QuestionnaireItemID", questionnaireItem.getID()).query();

                                if (result != null && result.size() > 0) {
                                    // Reuses the first match's created date and ID so the update
                                    // replaces that row instead of adding one; any further matches
                                    // are left as they are.
                                    QuestionnaireQuestion qq = new QuestionnaireQuestion(fquestionnaire, dbItem, questionnaireItem.getPosition(), result.get(0).getDateCreated(), false);
                                    qq.setQuestionnaireQuestionID(result.get(0).getQuestionnaireQuestionID());
                                    CommonHelper.getDBManager(fContext).getQuestionnaireQuestionDao().update(qq);
                                } else {
                                    // No link row yet, so a new one is created with the current
                                    // date.
                                    QuestionnaireQuestion newQQ = new QuestionnaireQuestion(fquestionnaire, dbItem, questionnaireItem.getPosition(), new Date(), false);
                                    CommonHelper.getDBManager(fContext).getQuestionnaireQuestionDao().create(newQQ);
                                }

                                if (questionnaireItem instanceof Question) {
                                    Question q = (Question) questionnaireItem;
                                    // Each option gets its owning question's ID before saving, so
                                    // the stored rows point at the question even if the fetched
                                    // data lacked it.
                                    if (q.getOptionalAnswers() != null) for (OptionalAnswer oa : q.getOptionalAnswers()) {
                                        oa.setQuestionID(q.getID());
                                        CommonHelper.getDBManager(fContext).getOptionalAnswerDao().createOrUpdate(oa);
                                    }
                                } else if (questionnaireItem instanceof Section) {
                                    // Sections own no options directly; the options of each nested
                                    // question are saved the same way as above.
                                    Section s = (Section) questionnaireItem;
                                    if (s.getQuestions() != null && s.getQuestions().length > 0) {
                                        for (Question sQuestion : s.getQuestions()) {
                                            if (sQuestion.getOptionalAnswers() != null && sQuestion.getOptionalAnswers().length > 0) {
                                                for (OptionalAnswer oa : sQuestion.getOptionalAnswers()) {
                                                    oa.setQuestionID(sQuestion.getID());
                                                    CommonHelper.getDBManager(fContext).getOptionalAnswerDao().createOrUpdate(oa);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                t.start();
            } catch (Exception e) {
                try {
                    // Only if logging itself throws does the method return; otherwise it continues
                    // and still creates the answer set after a failed save.
                    e.printStackTrace();
                    Log.e("QnAManager", "ERROR WHILE ATTEMPTING TO SAVE QUESTIONNAIRE-RELATED OBJECTS TO DATABASE.");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            try {
                // A fresh random ID on every call, so each save starts a separate answer set even
                // for the same questionnaire.
                AnswerSetInfo answerSet = new AnswerSetInfo(UUID.randomUUID(), questionnaire, null, new Date(), false, false, scanID);
                answerSet.setBCardChip(bCardChip);
                // Published as the current answer set before the database write, so it stays
                // current even if that write fails.
                CommonHelper.currentAnswerSet = answerSet;
                CommonHelper.getDBManager(context).getAnswerSetDao().createOrUpdate(answerSet);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Method called to fetch Questionnaires
     *
     * @param eventID
     * @param activationCode
     * @param bCardChip
     * @param scanID
     * @return
     */
    public static Vector<AnsweredQuestionnaire> GetPastQuestionnairesForContact(String eventID, String activationCode, String bCardChip, String scanID, int count) {
        AnsweredQuestionnaire[] questionnaire;
        try {
            // Returns null, not an empty Vector, when the cache manager returns null or throws;
            // count is passed through unchanged.
            questionnaire = CommonHelper.getCacheManager().getAnsweredQuestionnaires(CommonHelper.CompanyID, activationCode, bCardChip, eventID, scanID, count);
            if (questionnaire != null) {
                // Arrays.asList wraps the array and the Vector constructor copies it into a new,
                // growable list.
                return new Vector<AnsweredQuestionnaire>(Arrays.asList(questionnaire));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Method to get the details of the past questionnaire
     *
     * @param answerSetID
     * @param companyName
     * @param activationCode
     * @return
     */
    public static Vector<AnswerSetItem> GetQuestionnaireLogDetails(UUID answerSetID, String companyName, String activationCode) {
        AnswerSetItem[] answers;
        try {
            // The company is taken from the companyName argument here, unlike
            // GetEventQuestionnaires, which uses CommonHelper.CompanyID.
            answers = CommonHelper.getCacheManager().getAnswerSetAnswers(companyName, answerSetID, activationCode);
            if (answers != null) {
                return new Vector<AnswerSetItem>(Arrays.asList(answers));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null on both a null result and an exception.
        return null;
    }


    /**
     * Method to clean up
     */
    public static void ResetInitialQuestionnaire() {
        try {
            // The vector is cleared first; if that throws, the exception is caught and the
            // duration is not reset.
            InitiallyFetchedQuestionnaire.removeAllElements();
            questionnaireDuration = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to process the details of a past questionnaire into display items
     *
     * @param elements
     * @return
     */
    public static Vector<QuestionnaireLogDetailsInfo> processLogAnswerElements(Vector<AnswerSetItem> elements) {
        Vector<QuestionnaireLogDetailsInfo> infoList = null;
        try {
            // Null and empty input both return null rather than an empty list.
            if (elements == null)
                return infoList;
            else if (elements.size() <= 0)
                return infoList;

            infoList = new Vector<QuestionnaireLogDetailsInfo>();
            for (AnswerSetItem item : elements) {
                // Item types other than the two handled here are skipped without an entry.
                switch (item.getType()) {
                    case AnswerSetItemType.ANSWERSET_ANSWER:
                        AnswerSetAnswer answer = (AnswerSetAnswer) item;
                        QuestionnaireLogDetailsInfo info = new QuestionnaireLogDetailsInfo();
                        info.setQuestion(answer.getQuestion());
                        // A plain answer yields exactly one display entry holding that single
                        // answer.
                        info.setAnswers(new AnswerSetAnswer[]{answer});
                        infoList.add(info);
                        break;
                    case AnswerSetItemType.ANSWERSET_SECTION_ANSWER:
                        AnswerSetSectionAnswer sectionAnswer = (AnswerSetSectionAnswer) item;
                        // A section answer yields one entry per question, each carrying the whole
                        // section and its items.
                        for (QuestionInfo questionInfo : sectionAnswer.getQuestions()) {
                            QuestionnaireLogDetailsInfo sInfo = new QuestionnaireLogDetailsInfo();
                            sInfo.setQuestion(questionInfo);
                            sInfo.setSection(sectionAnswer.getSection());
                            sInfo.setItems(sectionAnswer.getItems());

                            Vector<AnswerSetAnswer> qAnswers = new Vector<AnswerSetAnswer>();
                            // Answers are matched to the question by comparing IDs as strings,
                            // ignoring case. For example, questions A and B with answers a1(A),
                            // a2(B), a3(A) give A the answers [a1, a3] and B the answer [a2].
                            for (AnswerSetAnswer answerItem : sectionAnswer.getAnswers()) {
                                if (answerItem.getQuestion().getiD().toString().equalsIgnoreCase(questionInfo.getiD().toString()))
                                    qAnswers.add(answerItem);
                            }
                            // When no answer matches, setAnswers is not called, so that entry's
                            // answers keep whatever value QuestionnaireLogDetailsInfo starts with.
                            if (qAnswers != null && qAnswers.size() > 0)
                                sInfo.setAnswers(qAnswers.toArray(new AnswerSetAnswer[0]));

                            infoList.add(sInfo);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // On an exception the entries built so far are still returned, not null.
            e.printStackTrace();
        }
        return infoList;
    }
}
