/*
 * Holds one game's state in public fields, all set by one constructor: questions, chat messages,
 * round layout, both players' answers, lifelines and question types, and the opponent and mutual
 * users. Most fields are final, so an instance stays fixed once built. Only haveUnreadMessages,
 * opponentAvatarURL and cardImageURL can be reassigned later. Answers, lifelines and question
 * types are plain strings whose format is set by the code that fills and reads them; nothing here
 * parses or checks them.
 */
package se.brisatra.quizkampen.connection.common;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

/**
 * A struct for attributes of a game.
 * Every part of game is initialized in the constructor.
 * */
public class QkGameAttributes {
    /**
     * Copies every argument straight into the field of the same meaning, with no validation or
     * defaulting. Any null passed for an object or Boolean parameter is stored as null.
     * isRandomGame has no parameter, and customCategories goes into a private field under a
     * different name.
     */
    public QkGameAttributes(final ArrayList<QkQuestion> questions,
                            final ArrayList<QkMessage> messages,
                            final long id,
                            final int nCategoryAlt,
                            final int nRounds,
                            final int nQuestionsPerRound,
                            final String choosenCategories,
                            @Nullable final List<QkCategory> customCategories,
                            final String opponentanswers,
                            final String myanswers,
                            final int gameStatus,
                            final boolean isMyTurn,
                            final int elapsedHours,
                            final User opponent,
                            final int myPoints,
                            final long userId,
                            final Boolean haveUnreadMessages,
                            final Boolean youGaveUp,
                            final Boolean showGift,
                            final int mode,
                            final String myLifelines,
                            final String opponentLifelines,
                            final long unsyncedCoins,
                            final String myFreeLifelines,
                            final String opponentFreeLifelines,
                            final String myQuestionTypes,
                            final String opponentQuestionTypes,
                            final boolean isImageQuestionDisabled,
                            final User mutual,
                            final String opponentAvatarURL,
                            final String cardImageURL) {

        // The lists are stored by reference, not copied. Changes the caller makes to them later
        // are visible through this object, and the other way round.
        this.questions = questions;
        this.messages = messages;
        this.id = id;
        this.nCategoryAlt = nCategoryAlt;
        this.nRounds = nRounds;
        this.nQuestionsPerRound = nQuestionsPerRound;
        this.choosenCategories = choosenCategories;
        this.opponentanswers = opponentanswers;
        this.myanswers = myanswers;
        this.gameStatus = gameStatus;
        this.isMyTurn = isMyTurn;
        this.elapsedHours = elapsedHours;
        this.opponent = opponent;
        this.isRandomGame = null;
        this.myPoints = myPoints;
        this.userId = userId;
        this.haveUnreadMessages = haveUnreadMessages;
        this.youGaveUp = youGaveUp;
        this.showGift = showGift;
        this.mode = mode;
        this.myLifelines = myLifelines;
        this.opponentLifelines = opponentLifelines;
        this.unsyncedCoins = unsyncedCoins;
        this.myFreeLifelines = myFreeLifelines;
        this.opponentFreeLifelines = opponentFreeLifelines;
        this.myQuestionTypes = myQuestionTypes;
        this.opponentQuestionTypes = opponentQuestionTypes;
        this.isImageQuestionDisabled = isImageQuestionDisabled;
        // customCategories is annotated nullable and is stored unchecked, so code reading
        // mCustomCategories must allow for null.
        mCustomCategories = customCategories;
        this.mutual = mutual;
        this.opponentAvatarURL = opponentAvatarURL;
        this.cardImageURL = cardImageURL;
    }

    /**
     * Being final, these references cannot be reassigned after construction, but the objects they
     * point to, such as the lists, can still be mutated.
     */
    public final ArrayList<QkQuestion> questions;
    public final ArrayList<QkMessage> messages;
    public final long id;
    public final int nCategoryAlt;
    public final int nRounds;
    public final int nQuestionsPerRound;
    public final String choosenCategories;
    public final String opponentanswers;
    public final String myanswers;
    public final int gameStatus;
    public final boolean isMyTurn;
    public final int elapsedHours;
    public final User opponent;
    /** Always null when built by the constructor. */
    public final Boolean isRandomGame;
    public final int myPoints;
    public final long userId;
    /**
     * Unlike its neighbours this field is not final, so it can be reassigned after construction.
     * Being a Boolean, it may also hold null.
     */
    public Boolean haveUnreadMessages;
    public final Boolean youGaveUp;
    public final Boolean showGift;
    public final int mode;
    public final String myLifelines;
    public final String opponentLifelines;
    public final long unsyncedCoins;
    public final String myFreeLifelines;
    public final String opponentFreeLifelines;
    public final String myQuestionTypes;
    public final String opponentQuestionTypes;
    public final boolean isImageQuestionDisabled;
    private final List<QkCategory> mCustomCategories; //< Enterprise categories, may be null
    public final User mutual;
    /**
     * Both URL fields are non-final and can be reassigned after the object is built.
     */
    public String opponentAvatarURL;
    public String cardImageURL;
}
