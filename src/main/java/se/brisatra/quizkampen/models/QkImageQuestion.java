package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;

public class QkImageQuestion extends QkQuestion implements ImageQuestion {

    private String url;
    private String copyright;
    private boolean isProfileImage, isCenterImage, isLogoImage;

    /**
     * May be null; each forwarding setter checks for that before calling it.
     */
    private QkQuestion backupQuestion;

    @Override
    public QkQuestion getMyUsedQuestion() {

        QkQuestion usedQuestion = this;
        if (myUsedType == 0) {

            usedQuestion = backupQuestion;
        }

        return usedQuestion;
    }

    @Override
    public QkQuestion getOpponentUsedQuestion() {

        QkQuestion usedQuestion = this;
        if (opponentUsedType == 0) {

            usedQuestion = backupQuestion;
        }

        return usedQuestion;
    }

    @Override
    public int getType() {

        return 1;
    }

    @Override
    public void setMyAnswerByIndex(int index) {

        super.setMyAnswerByIndex(index);

        if (backupQuestion != null) {

            backupQuestion.setMyAnswerByIndex(index);
        }
    }

    @Override
    public void setOpponentAnswerByIndex(int index) {

        super.setOpponentAnswerByIndex(index);

        if (backupQuestion != null) {

            backupQuestion.setOpponentAnswerByIndex(index);
        }
    }

    @Override
    public void setMyAnswer(QkUserAnswer myAnswer, float timeSpent) {

        super.setMyAnswer(myAnswer, timeSpent);

        if (backupQuestion != null) {

            backupQuestion.setMyAnswer(myAnswer, timeSpent);
        }
    }

    @Override
    public void setOpponentAnswer(QkUserAnswer opponentAnswer) {

        super.setOpponentAnswer(opponentAnswer);

        if (backupQuestion != null) {

            backupQuestion.setOpponentAnswer(opponentAnswer);
        }
    }

    @Override
    public void setMyUsedType(int type) {

        super.setMyUsedType(type);

        if (backupQuestion != null) {

            backupQuestion.setMyUsedType(type);
        }
    }

    @Override
    public void setOpponentUsedType(int type) {

        super.setOpponentUsedType(type);

        if (backupQuestion != null) {

            backupQuestion.setOpponentUsedType(type);
        }
    }

    /**
     * The shared question data goes to the base constructor; the image fields and the backup are
     * then stored as given, with no checks.
     */
    public QkImageQuestion(  @NonNull Context context, String question, ArrayList<Alternative> alternatives,
                             String categoryName, int categoryId, long questionId, String timestamp, int index,
                             String url, String copyright, QkQuestion backupQuestion, boolean isProfileImage,
                             boolean isLogoImage, boolean isCenterImage, String stats, Float answerTime,
                             @Nullable QkCategory enterpriseCategory, @Nullable AnswerExplanation answerExplanation,
                             @Nullable QkVote vote) {

        super(context, question, alternatives, categoryName,categoryId, questionId, timestamp, index, stats,
                answerTime, enterpriseCategory, answerExplanation, vote);

        this.url = url;
        this.copyright = copyright;
        this.backupQuestion = backupQuestion;
        this.isProfileImage = isProfileImage;
        this.isCenterImage = isCenterImage;
        this.isLogoImage = isLogoImage;
    }

    @Override
    public Question getBackupQuestion() {
        return backupQuestion;
    }

    public void setBackupQuestion(QkQuestion backupQuestion) {
        this.backupQuestion = backupQuestion;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    @Override
    public boolean isCenterImage() {
        return isCenterImage;
    }

    public void setCenterImage(boolean isCenterImage) {
        this.isCenterImage = isCenterImage;
    }

    @Override
    public boolean isLogoImage() {
        return isLogoImage;
    }

    public void setLogoImage(boolean isLogoImage) {
        this.isLogoImage = isLogoImage;
    }

    @Override
    public boolean isProfileImage() {
        return isProfileImage;
    }

    public void setProfileImage(boolean isProfileImage) {
        this.isProfileImage = isProfileImage;
    }
}
