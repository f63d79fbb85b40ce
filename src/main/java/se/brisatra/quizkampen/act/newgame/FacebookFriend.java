package se.brisatra.quizkampen.act.newgame;

import se.brisatra.quizkampen.models.User;

/**
 * A Facebook friend as a user of the game, with whether they play.
 */
public class FacebookFriend {

    private final User friend;
    private final FacebookFriendType type;

    public FacebookFriend(User friend, FacebookFriendType type) {
        this.friend = friend;
        this.type = type;
    }

    public User getFriend() {
        return friend;
    }

    public FacebookFriendType getType() {
        return type;
    }
}
