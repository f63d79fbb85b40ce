package se.brisatra.quizkampen.modelinterfaces;

/**
 * One answer alternative of a question. The server index is the alternative's position on the
 * server: 0 is the correct one, 1 to 3 the wrong ones.
 */
public interface Alternative {

    String getAlternative();

    int getServerIndex();

    boolean isCorrectAnswer();
}
