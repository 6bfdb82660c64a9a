/*
 * Turns one scanned card, and for the long forms its survey answers, into a single text block and
 * queues it on a printer. print() first assembles the person's display name and then picks a
 * layout by print style. Its two private helpers append answers to the same builder: one for
 * questions grouped in a section, the other for a standalone question. The text is never written
 * directly; it goes through BluetoothPrinter.write, so the printer's own thread delivers it. An
 * exception while building drops the whole job after its stack trace is printed.
 */
package com.garvavia.bcardreader;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.model.AnswerSetAnswer;
import ralmetix.MyFair.model.AnswerSetInfo;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.AnswerSetSectionAnswer;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.Info;
import ralmetix.MyFair.model.QuestionInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;

/**
 * This class provides functionality for printing a BCard record
 */
public class PrintRecord {

    /**
     * printStyle takes the PrintStyle constants. A value matching none of them leaves the builder
     * empty, and that empty string is still queued. answers and surveyName are read only by the
     * two long forms with qualifiers.
     */
    public static void print(BCardInfo bcard, AnswerSetInfo answerSetInfo, AnswerSetItem[] answers, String surveyName, int printStyle, BluetoothPrinter printer, boolean showQuestionNumbers) {
        StringBuilder printThis = new StringBuilder();
        SimpleDateFormat dfDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {

            // The name is the salutation, then each non-empty first, middle, last name and suffix,
            // separated by single spaces. For example, "Dr" + "X" + "Y" gives "Dr X Y". With no
            // salutation the first name leads with no space, but a missing first name followed by
            // a middle name leaves a leading space.
            String sName = "";

            if(bcard.getSalutation() != null) {
                sName = bcard.getSalutation();
            }
            if(sName.length() > 0) {
                sName += " ";
            }
            if(bcard.getFirstname() != null && bcard.getFirstname().length() > 0) {
                sName += bcard.getFirstname();
            }
            if(bcard.getMiddlename() != null && bcard.getMiddlename().length() > 0) {
                sName += " ";
                sName += bcard.getMiddlename();
            }
            if(bcard.getLastname() != null && bcard.getLastname().length() > 0) {
                sName += " ";
                sName += bcard.getLastname();
            }
            if(bcard.getSuffix() != null && bcard.getSuffix().length() > 0) {
                sName += " ";
                sName += bcard.getSuffix();
            }


            switch(printStyle) {
                // The label form skips the null checks, so string concatenation prints a missing
                // field as "null". It uses only the first and last name rather than the assembled
                // name, and it ends with a form feed character.
                case PrintStyle.LABEL_FORM:
                    //prints label form
                    printThis.append(bcard.getBCardChip() + "\n\n\n");
                    printThis.append(bcard.getFirstname() + " " + bcard.getLastname() + "\n");
                    printThis.append(bcard.getTitle() + "\n");
                    printThis.append(bcard.getCompany() + "\n");
                    printThis.append(bcard.getAddress1() + "\n");
                    printThis.append(bcard.getCity() + ", " + bcard.getState() + " " + bcard.getZip() + "\n");
                    printThis.append(bcard.getPhone1() + "\n");
                    printThis.append(bcard.getEmail() + "\n");
                    printThis.append("\f");
                    break;
                case PrintStyle.SHORT_FORM:
                    printThis.append("Badge ID: " + bcard.getBCardChip() + "\n");
                    // If formatting the scan date throws, the Date/Time line is left out and the
                    // rest of the form still prints.
                    try {
                        printThis.append("Date/Time: " + dfDateTime.format(bcard.getScanDate()) + "\n");
                    }
                    catch(Exception ex) {}
                    printThis.append("Name: " + sName + "\n");
                    printThis.append("Email: " + bcard.getEmail()+ "\n");
                    printThis.append("\n\n\n\n");
                    break;
                // All three long styles share one contact layout that prints only non-empty
                // fields. They differ only in the survey section further down.
                case PrintStyle.LONG_FORM_NO_QUALIFIERS:
                case PrintStyle.LONG_FORM_WITH_QUALIFIERS:
                case PrintStyle.LONG_FORM_ALL_QUALIFIERS:
                    printThis.append("Badge ID: " + bcard.getBCardChip() + "\n");
                    try {
                        printThis.append("Date/Time: " + dfDateTime.format(bcard.getScanDate()) + "\n");
                    }
                    catch(Exception ex) {}
                    printThis.append("Name: " + sName + "\n");
                    if (bcard.getTitle() != null && bcard.getTitle().length() > 0)
                        printThis.append("Title: "+bcard.getTitle()+"\n");
                    if (bcard.getCompany() != null && bcard.getCompany().length() > 0)
                        printThis.append("Company: "+bcard.getCompany()+"\n");
                    if (bcard.getDivision() != null && bcard.getDivision().length() > 0)
                        printThis.append("Division: "+bcard.getDivision()+"\n");
                    printThis.append("\n");
                    // The Address heading is printed even when every address field is empty.
                    printThis.append("Address:\n");
                    if (bcard.getAddress1() != null && bcard.getAddress1().length() > 0)
                        printThis.append(bcard.getAddress1()+"\n");
                    if (bcard.getAddress2() != null && bcard.getAddress2().length() > 0)
                        printThis.append(bcard.getAddress2()+"\n");
                    if (bcard.getAddress3() != null && bcard.getAddress3().length() > 0)
                        printThis.append(bcard.getAddress3()+"\n");
                    if (bcard.getCity() != null && bcard.getCity().length() > 0)
                        printThis.append(bcard.getCity()+"\n");
                    if (bcard.getState() != null && bcard.getState().length() > 0)
                        printThis.append(bcard.getState()+"\n");
                    if (bcard.getZip() != null && bcard.getZip().length() > 0)
                        printThis.append(bcard.getZip()+"\n");
                    if (bcard.getCountry() != null && bcard.getCountry().length() > 0)
                        printThis.append(bcard.getCountry()+"\n");
                    if (bcard.getPhone1() != null && bcard.getPhone1().length() > 0)
                        printThis.append("Phone: "+bcard.getPhone1()+"\n");
                    if (bcard.getPhone2() != null && bcard.getPhone2().length() > 0)
                        printThis.append("Mobile: "+bcard.getPhone2()+"\n");
                    if (bcard.getFax() != null && bcard.getFax().length() > 0)
                        printThis.append("Fax: "+bcard.getFax()+"\n");
                    if (bcard.getEmail() != null && bcard.getEmail().length() > 0)
                        printThis.append("Email: "+bcard.getEmail()+"\n");
                    if (bcard.getURL() != null && bcard.getURL().length() > 0)
                        printThis.append("URL: "+bcard.getURL()+"\n");
                    printThis.append("\n");
                    if (bcard.getPubCodes() != null && bcard.getPubCodes().length() > 0)
                        printThis.append("Demographics: "+bcard.getPubCodes()+"\n");
                    if (bcard.getComments() != null && bcard.getComments().length() > 0)
                        printThis.append("Notes: "+bcard.getComments()+"\n");
                    // Survey answers print only for styles 3 and 4, and only when answers is
                    // non-null. A null surveyName falls back to the heading "Survey".
                    if ((printStyle == PrintStyle.LONG_FORM_WITH_QUALIFIERS || printStyle == PrintStyle.LONG_FORM_ALL_QUALIFIERS) && answers != null) {
                        printThis.append("\n");
                        printThis.append((surveyName == null ? "Survey" : surveyName) + ":\n");
                        for (int iAnswer=0;iAnswer<answers.length;iAnswer++) {
                            AnswerSetItem item = answers[iAnswer];
                            // Each item is either a section that groups several questions or a
                            // single answer. Items of any other type print nothing.
                            if (item instanceof AnswerSetSectionAnswer) {
                                AnswerSetSectionAnswer sectionAnswer = (AnswerSetSectionAnswer) item;
                                // WITH_QUALIFIERS skips unanswered items, while ALL_QUALIFIERS
                                // prints them as well.
                                if (printStyle == PrintStyle.LONG_FORM_WITH_QUALIFIERS) {
                                    if (!sectionAnswer.isAnswered())
                                        continue;
                                }
                                // Numbers come from the item's position in the answers array, not
                                // from a count of printed items. So if item 2 is skipped as
                                // unanswered, the list reads "1." then "3.".
                                String questionNumber = "";
                                if (showQuestionNumbers)
                                    questionNumber = String.valueOf(iAnswer+1) + ".";
                                printThis.append(questionNumber + sectionAnswer.getSection().getText()+"\n");
                                QuestionInfo qis[] = sectionAnswer.getQuestions();
                                AnswerSetAnswer asas[] = sectionAnswer.getAnswers();
                                Info<UUID> items[] = sectionAnswer.getItems();
                                // Inside a section the questions are numbered again from 1 and
                                // indented two spaces. Each one is followed by its answers, one
                                // line per item.
                                for (int iQ=0;iQ < qis.length;iQ++) {
                                    if (showQuestionNumbers)
                                        questionNumber = String.valueOf(iQ+1) + ".";
                                    QuestionInfo question = qis[iQ];
                                    printThis.append("  " + questionNumber + question.getText()+"\n");
                                    appendItemAnswers(question,asas,items,printThis);
                                }
                            } else if (item instanceof AnswerSetAnswer) {
                                AnswerSetAnswer answer = (AnswerSetAnswer) item;
                                if (printStyle == PrintStyle.LONG_FORM_WITH_QUALIFIERS) {
                                    if (!answer.isAnswered())
                                        continue;
                                }
                                String questionNumber = "";
                                if (showQuestionNumbers)
                                    questionNumber = String.valueOf(iAnswer+1) + ".";
                                QuestionInfo question = answer.getQuestion();
                                printThis.append(questionNumber + question.getText() + "\n");
                                appendSimpleAnswer(answer,printThis,printStyle);
                            }
                        }
                    }
                    printThis.append("\n\n\n\n");
                    break;
            }

            // send to output stream
            printer.write(printThis.toString());
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each item row of a section, scans every answer and writes one line for each answer that
     * belongs to both this question and this row. A row with no match gets no line, and a null
     * answers array writes nothing. For example, 3 rows with 2 matching answers print 2 lines.
     */
    private static void appendItemAnswers(QuestionInfo question,AnswerSetAnswer[] answers,Info<UUID>[] items,Appendable stringBuilder) {
        for (int i=0;i<items.length;i++) {
            Info<UUID> item = items[i];
            if (answers != null) {
                for (int iA=0;iA<answers.length;iA++) {
                    AnswerSetAnswer answer = answers[iA];
                    String answerValue = null;
                    // Both IDs must be equal: the answer's question ID to the question's, and its
                    // item ID to the row's.
                    if (answer.getQuestion().getiD().equals(question.getiD()) && answer.getItemID().equals(item.getiD())) {
                        // The first non-null value wins: text, then a number via intValue() (a
                        // Double 4.7 prints as 4), then a date as dd/MM/yyyy, then a boolean shown
                        // as "_X_" or "___".
                        if (answer.getTextValue() != null) {
                            answerValue = answer.getTextValue();
                        } else if (answer.getNumericValue() != null) {
                            answerValue = String.valueOf(answer.getNumericValue().intValue());
                        } else if (answer.getDateValue() != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            try {
                                answerValue = sdf.format(answer.getDateValue());
                            } catch (Exception e) {
                            }
                        } else if (answer.getBooleanValue() != null) {
                            if (answer.getBooleanValue())
                                answerValue = "_X_";
                            else
                                answerValue = "___";
                        }
                        // A matching answer with no usable value still prints the item text
                        // followed by a trailing space.
                        try {
                            stringBuilder.append("    - "+item.getText()+" "+(answerValue != null ? answerValue : "")+"\n");
                        }
                        catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds all of a single question's lines in one string and appends it at the end. An
     * exception during building is swallowed, and whatever was built so far, even empty, is still
     * appended.
     */
    private static void appendSimpleAnswer(AnswerSetAnswer answer,Appendable stringBuilder,int printStyle) {
        String answerValue = "";
        try {
            // Only one value line is chosen: text, then photo count, then binary, number, date and
            // boolean.
            if (answer.getTextValue() != null) {
                answerValue = "    - "+answer.getTextValue()+"\n";
            }
            else if (answer.getNumberOfPhotos() != null && answer.getNumberOfPhotos().intValue() > 0 && answer.getBinaryValue() == null ) {
                answerValue = "    - " + answer.getNumberOfPhotos().intValue() + " photos\n";
            } else if (answer.getBinaryValue() != null) {
                // With a binary value, the line "1 photo" is written only for question type 40;
                // any other type leaves no value line.
                switch(answer.getQuestion().getQuestionType()) {
                    case 40:
                        answerValue = "    - 1 photo\n";
                        break;
                }
            } else if (answer.getNumericValue() != null) {
                answerValue = "    - "+String.valueOf(answer.getNumericValue().intValue())+"\n";
            } else if (answer.getDateValue() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                try {
                    answerValue = "    - "+sdf.format(answer.getDateValue())+"\n";
                } catch (Exception e) {
                }
            } else if (answer.getBooleanValue() != null) {
                if (answer.getBooleanValue())
                    answerValue = "    - _X_\n";
                else
                    answerValue = "    - ___\n";
            }
            // Multiple-choice lines are added after any value line, so text and choices can both
            // print.
            if (answer.getMultipleChoices() != null && answer.getMultipleChoices().length > 0) {
                for (int iR=0;iR<answer.getMultipleChoices().length;iR++) {
                    // Rankings are used only when there is exactly one per choice. Each line then
                    // shows the ranking cast to int before the choice, so 2.0 with "Blue" gives "
                    // - 2 - Blue", with no X mark even in ALL_QUALIFIERS.
                    if (answer.getRankings() != null && answer.getRankings().length == answer.getMultipleChoices().length) {
                        answerValue += "    - " + String.valueOf((int) answer.getRankings()[iR]) + " - " + answer.getMultipleChoices()[iR] + "\n";
                    }
                    else {
                        // In ALL_QUALIFIERS the selected choices carry an X, which sets them apart
                        // from the unmarked remaining choices listed below.
                        if (printStyle == PrintStyle.LONG_FORM_ALL_QUALIFIERS)
                            answerValue += ("    - "+answer.getMultipleChoices()[iR]+"   X  \n");
                        else
                            answerValue += ("    - "+answer.getMultipleChoices()[iR]+"\n");
                    }
                }
                // The helper receives the question ID and the selected choices. Each string it
                // returns is listed without a mark; a null or empty result adds nothing.
                if (printStyle == PrintStyle.LONG_FORM_ALL_QUALIFIERS) {
                    // append the choices that were not selected
                    String remainingChoices[] = CommonHelper.getRemainingOptionalAnswers(answer.getQuestion().getiD(),new Vector<String>(Arrays.asList(answer.getMultipleChoices())));
                    if (remainingChoices != null && remainingChoices.length > 0) {
                        for (String remaining : remainingChoices) {
                            answerValue += "    - " + remaining + "\n";
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            stringBuilder.append(answerValue);
        }
        catch (IOException e) {
        }
    }

}
