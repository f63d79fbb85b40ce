package se.brisatra.quizkampen.modelinterfaces;

/**
 * A question shown with an image. The backup question is the text question used in its place.
 */
public interface ImageQuestion extends Question {

    String getUrl();

    String getCopyright();

    Question getBackupQuestion();

    boolean isLogoImage();

    boolean isCenterImage();

    boolean isProfileImage();
}
