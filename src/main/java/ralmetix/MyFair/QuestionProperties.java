/*
 * Plain holder for a question's type code, an optional topN value and its name, filled either
 * through the three-argument constructor or through the setters.
 */
package ralmetix.MyFair;

public class QuestionProperties {

	private int questionType;
	/**
	 * Boxed so it can be null, whereas questionType defaults to 0.
	 */
	private Integer topN;
	private String questionName;

	public QuestionProperties() {
	}

	public QuestionProperties(int questionType, Integer topN, String questionName) {
		this.questionType = questionType;
		this.topN = topN;
		this.questionName = questionName;
	}

	public int getQuestionType() {
		return questionType;
	}

	public void setQuestionType(int questionType) {
		this.questionType = questionType;
	}

	public Integer getTopN() {
		return topN;
	}

	public void setTopN(Integer topN) {
		this.topN = topN;
	}

	public String getQuestionName() {
		return questionName;
	}

	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}

}
