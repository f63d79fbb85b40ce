package se.brisatra.quizkampen.connection.common;

/** A struct for attributes of a game as stored in the local sqlite DB. */
public class QkDbGameAttributes {

    /**
     * Copies every column as given. The parameter opponentaAswers fills opponentAnswers. The boxed
     * parameters isRandomGame, youGaveUp and showGift may arrive null and are stored unchanged.
     */
    public QkDbGameAttributes(long id,
                              String categoryChoices,
                              int gameState,
                              int nCategoryAlt,
                              int nQuestionsPerRound,
                              int nRounds,
                              String myAnswers,
                              String opponentaAswers,
                              String opponentName,
                              Boolean isRandomGame,
                              boolean isMyTurn,
                              int  elapsedHours,
                              long userId,
                              long opponentId,
                              boolean needsSyncing,
                              String opponentAvatarCode,
                              int myPoints,
                              boolean haveUnreadMessages,
                              Boolean youGaveUp,
                              boolean haveSeenFinalResult,
                              boolean isDeleted,
                              Boolean showGift,
                              int mode,
                              String myLifelines,
                              String opponentLifelines,
                              long unsyncedCoins,
                              String myFreeLifelines,
                              String opponentFreeLifelines,
                              String myQuestionTypes,
                              String opponentQuestionTypes,
                              boolean isImageQuestionDisabled,
                              long mutualId,
                              String mutualName,
                              String mutualAvatarCode,
                              String opponentAvatarURL,
                              String cardImageURL,
                              String special) {

        this.id = id;
        this.categoryChoices = categoryChoices;
        this.gameState = gameState;
        this.nCategoryAlt = nCategoryAlt;
        this.nQuestionsPerRound = nQuestionsPerRound;
        this.nRounds = nRounds;
        this.myAnswers = myAnswers;
        this.opponentAnswers = opponentaAswers;
        this.opponentName = opponentName;
        this.isRandomGame = isRandomGame;
        this.isMyTurn = isMyTurn;
        this.elapsedHours = elapsedHours;
        this.userId = userId;
        this.opponentId = opponentId;
        this.needsSyncing = needsSyncing;
        this.opponentAvatarCode = opponentAvatarCode;
        this.myPoints = myPoints;
        // The boolean parameter is boxed into the Boolean field, so it is never null here. It is
        // null only after the no-arg constructor.
        this.haveUnreadMessages = haveUnreadMessages;
        // youGaveUp may be null. Unboxing a null Boolean throws NullPointerException, so readers
        // must check for null first.
        this.youGaveUp = youGaveUp;
        this.haveSeenFinalResult = haveSeenFinalResult;
        this.isDeleted = isDeleted;
        // showGift may be null, so it needs the same null check before unboxing.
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
        this.mutualId = mutualId;
        this.mutualName = mutualName;
        this.mutualAvatarCode = mutualAvatarCode;
        this.opponentAvatarURL = opponentAvatarURL;
        this.cardImageURL = cardImageURL;
        this.special = special;
    }
    /* A constructor setting only a subset of the attributes. */
    public QkDbGameAttributes(long id,
                              boolean needsSyncing,
                              int dbGameState,
                              String oldCategoryChoices,
                              String oldMyanswers,
                              String oldOpponentAnswers,
                              boolean oldIsMyTurn,
                              boolean haveUnreadMessages,
                              boolean haveSeenFinalResult,
                              boolean isDeleted,
                              int elapsedHours,
                              Boolean showGift,
                              int mode,
                              String myLifelines,
                              String opponentLifelines,
                              long unsyncedCoins,
                              String myFreeLifelines,
                              String opponentFreeLifelines,
                              String myQuestionTypes,
                              String opponentQuestionTypes,
                              boolean isImageQuestionDisabled,
                              String opponentAvatarURL,
                              String cardImageURL,
                              String special) {

        // Fields not passed here keep Java defaults. nCategoryAlt, nRounds, nQuestionsPerRound,
        // userId, opponentId, myPoints and mutualId stay 0. opponentName, isRandomGame,
        // opponentAvatarCode, youGaveUp, mutualName and mutualAvatarCode stay null. Code reading
        // an object built this way must not take those values as game data.
        this.needsSyncing = needsSyncing;
        this.gameState = dbGameState;
        this.categoryChoices = oldCategoryChoices;
        this.myAnswers = oldMyanswers;
        this.opponentAnswers = oldOpponentAnswers;
        this.isMyTurn = oldIsMyTurn;
        this.id = id;
        // Boxed from a boolean, so haveUnreadMessages is never null after this constructor.
        this.haveUnreadMessages = haveUnreadMessages;
        this.haveSeenFinalResult = haveSeenFinalResult;
        this.isDeleted = isDeleted;
        this.elapsedHours = elapsedHours;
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
        this.opponentAvatarURL = opponentAvatarURL;
        this.cardImageURL = cardImageURL;
        this.special = special;
    }

    /**
     * Leaves every field at its default: numbers 0, booleans false, and all String and Boolean
     * fields null. This includes haveUnreadMessages, which the other constructors always set.
     */
    public QkDbGameAttributes() {
    }

    /** DB ID */
    public long id;
    /** Chosen categories */
    public String categoryChoices;
    /** Persistent game state for database.*/
    public int gameState;
    /** The number of categories to choose between */
    public int nCategoryAlt;
    /** Number of questions per round. */
    public int nQuestionsPerRound;
    /** How many rounds in game. */
    public int nRounds;
    /** Answers from this player */
    public String myAnswers;
    /** My opponent answers */
    public String opponentAnswers;
    /** User Name of opponent in current game. */
    public String opponentName;
    /** Whether this is a random game; may be null */
    public Boolean isRandomGame;
    /** True if it is this players turn  */
    public boolean isMyTurn;
    /** Hours since last turn */
    public int elapsedHours;
    /** User ID of this user */
    public long userId;
    /** User ID of the opponent in this game */
    public long opponentId;
    /** True if game has unsynced changes */
    public boolean needsSyncing;
    /** AvatarCode of the opponent */
    public String opponentAvatarCode;
    /** My total points in the game */
    public int myPoints;
    /** True if there are unread chat messages */
    public Boolean haveUnreadMessages;
    /** True if this player gave up */
    public Boolean youGaveUp;
    /** The final result screen has been seen by user. */
    public boolean haveSeenFinalResult;
    /** True if deleted game */
    public boolean isDeleted;
    /* True if a gift can be shown. */
    public Boolean showGift;
    /* The mode of the game. */
    public int mode;
    /* Lifelines of this player and of the opponent. */
    public String myLifelines;
    public String opponentLifelines;
    /* The number of not yet synced coins. */
    public long unsyncedCoins;
    // Free lifelines of this player and of the opponent.
    public String myFreeLifelines;
    public String opponentFreeLifelines;
    // Question types of this player and of the opponent.
    public String myQuestionTypes;
    public String opponentQuestionTypes;
    /**
     * A primitive, so it reads false after the no-arg constructor rather than null.
     */
    public boolean isImageQuestionDisabled;
    /** User ID of the mutual. */
    public long mutualId;
    /** User Name of the mutual. */
    public String mutualName;
    /** AvatarCode of the mutual */
    public String mutualAvatarCode;
    /** URL to the opponent's avatar image. */
    public String opponentAvatarURL;
    /** URL to the card image. */
    public String cardImageURL;
    /**
     * Copied as given by both constructors and null after the no-arg constructor.
     */
    public String special;
}
