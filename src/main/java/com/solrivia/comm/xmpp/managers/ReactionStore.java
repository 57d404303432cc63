/*
 * Defines storage for looking up messages and saving reactions; failures are signalled with
 * ReactionException. ReactionType maps numeric reaction codes to names.
 */
package com.solrivia.comm.xmpp.managers;

import android.content.ContentValues;

import java.util.List;

import com.solrivia.service.social.ReactionException;

public interface ReactionStore {
	List<ContentValues> queryMessagesByIds(List<String> messageIds) throws ReactionException;

	List<ContentValues> queryMessages(Integer count) throws ReactionException;

	void saveReaction(String messageNumber, int reaction, String jid, long timestamp) throws ReactionException;

	abstract class ReactionType {

		/**
		 * Codes 0 to 3 map to names; any other code, such as 4, throws IllegalArgumentException.
		 */
		public static String reactionName(int reactionType) {
			switch (reactionType) {
				case 1:
					return "love";
				case 2:
					return "like";
				case 3:
					return "smile";
				case 0:
					return "none";
				default:
					throw new IllegalArgumentException("Reaction type code is invalid.");
			}
		}
	}
}
