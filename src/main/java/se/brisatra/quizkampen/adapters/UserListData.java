package se.brisatra.quizkampen.adapters;

import se.brisatra.quizkampen.models.User;

/**
 * One row of a UserListAdapter: a user of some kind, or the share button (no user).
 */
public class UserListData {

    public enum UserListType {
        SHARE_BUTTON,
        FRIEND,
        SEARCH,
        FB_FRIEND,
        VK_FRIEND
    }

    public UserListType type;
    public User user;

    public UserListData(UserListType type) {
        this.type = type;
    }

    public UserListData(User user, UserListType type) {
        this.user = user;
        this.type = type;
    }
}
