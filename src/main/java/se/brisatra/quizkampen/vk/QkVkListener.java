package se.brisatra.quizkampen.vk;

import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.VkFriend;

/**
 * Results of VkHelper: the signed-in VK profile and the friend list.
 */
public interface QkVkListener {

    void vkLoginSucceeded(String vkId, String email, String name, String accessToken);

    void vkFriendListReceived(List<String> vkFids, Map<String, String> fidNameMap, List<VkFriend> friends);
}
