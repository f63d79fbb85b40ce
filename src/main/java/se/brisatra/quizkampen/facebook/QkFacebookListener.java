package se.brisatra.quizkampen.facebook;

import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;

/**
 * Results of a Facebook helper (AbstractFacebookHelper): the signed-in profile, the friend list
 * pages, and the connection error or cancel of a login.
 */
public interface QkFacebookListener {

    void facebookLoginSucceeded(String fid, String email, String name, String accessToken);

    void fetchUserInfoStart();

    void fetchUserInfoFinished();

    void friendListReceived(List<String> fids, Map<String, String> fidNameMap, List<FacebookFriend> friends);

    void connectionError();

    void onCancel();
}
