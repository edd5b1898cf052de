/*
 * For a logged-in user, reads FriendName from the request and adds it to the user's friend list
 * held by People unless it is already there.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.util.Arrays;

/**
 * Starts tracking a friend; the user is told when the friend logs in or out.
 */
public class AddFriendTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User user, String doc) {
		if (!people.isUserLoggedIn(user)) {
			user.sendMessage(XmlHelper.ACTION_REQUIRES_LOGIN);
			return;
		}
		String friend = StringParser.extractNodeContents(doc, "FriendName");
		String[] friends = people.getFriends(user.getName());
		// A missing FriendName is ignored with no reply; a null friend list counts as empty, so
		// the first friend is added, and a name already listed is not added twice.
		if (friend != null && (friends == null || !Arrays.asList(friends).contains(friend))) {
			people.addFriend(user.getName(), friend);
		}
	}
}
