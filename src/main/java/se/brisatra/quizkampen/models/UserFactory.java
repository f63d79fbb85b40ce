package se.brisatra.quizkampen.models;

/**
 * Creates users with the basic fields; callers set the rest.
 */
public class UserFactory {

    public static User createUser(long userId, String name, String avatarCode, String tagLine) {
        return new User(userId, name, avatarCode, tagLine);
    }
}
