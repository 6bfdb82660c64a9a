/*
 * Pairs an optional answer with the rank value given to it, for ranking questions. As a Parcelable
 * it writes the answer and then the rank, and reads them back in that same order.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RankingOptionalAnswer implements Parcelable {

    private OptionalAnswer optionalAnswer;
    /**
     * Stays zero when the object is built with the no-argument constructor.
     */
    private int rankValue;

    public OptionalAnswer getOptionalAnswer() {
        return optionalAnswer;
    }

    public void setOptionalAnswer(OptionalAnswer optionalAnswer) {
        this.optionalAnswer = optionalAnswer;
    }

    public int getRankValue() {
        return rankValue;
    }

    public void setRankValue(int rankValue) {
        this.rankValue = rankValue;
    }

    public RankingOptionalAnswer(){}

    public RankingOptionalAnswer(OptionalAnswer opAnswer, int rank){
        this.optionalAnswer = opAnswer;
        this.rankValue = rank;
    }

    public RankingOptionalAnswer(Parcel source){
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The answer is written with writeParcelable so its class is recorded. readFromParcel
        // passes the OptionalAnswer class loader to resolve that class, and a null answer
        // round-trips as null.
        dest.writeParcelable(this.getOptionalAnswer(), flags);
        dest.writeInt(this.getRankValue());
    }

    public void readFromParcel(Parcel source) {
        this.setOptionalAnswer((OptionalAnswer)source.readParcelable(OptionalAnswer.class.getClassLoader()));
        this.setRankValue(source.readInt());
    }

    public static final Parcelable.Creator<RankingOptionalAnswer> CREATOR
            = new Parcelable.Creator<RankingOptionalAnswer>() {
        @Override
        public RankingOptionalAnswer createFromParcel(Parcel in) {
            return new RankingOptionalAnswer(in);
        }

        @Override
        public RankingOptionalAnswer[] newArray(int size) {
            return new RankingOptionalAnswer[size];
        }
    };
}
