package com.solrivia.comm.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import app.chat.model.ChatRec;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;

import app.database.LegacyChatTable;
import app.database.MessageTable;
import app.database.RosterTable;

import app.message.MessageParser;
import app.profile.Jid;

import events.SmsReceivedEvent;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.PushNotifications;
import com.solrivia.comm.xmpp.managers.FederationUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.Packet;

/**
 * Receives incoming sms messages.
 *
 */
public class IncomingSmsListener extends BroadcastReceiver {

	/**
	 * Handles the intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;

			if (bundle != null) {
				// ---retrieve the SMS message received---
				Object[] pdus = (Object[]) bundle.get("pdus");
				if (pdus != null) {
					// A part that fails to parse stays null and is skipped, so the remaining parts
					// are still delivered.
					msgs = new SmsMessage[pdus.length];
					int totalReceived = pdus.length;

					// Parts are joined per sender in the order the PDUs arrive. Senders are then
					// processed in HashMap order, which is unspecified.
					Map<String, String> groupedByAddress = new HashMap<String, String>();

					for (int i = 0; i < totalReceived; i++) {
						// ---convert the SMS protocol data unit into an SmsMessage object---
						try {
							msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						} catch (NullPointerException e) {
							Crashlytics.logException(e);
							msgs[i] = null;
						}

						if (msgs[i] != null) {
							// set msg, might be parts of a big message
							String from = msgs[i].getOriginatingAddress();
							String smsPart = msgs[i].getMessageBody();

							String smsReceived = groupedByAddress.get(from);
							if (smsReceived == null) {
								groupedByAddress.put(from, smsPart);
							} else {
								smsReceived += smsPart;
								groupedByAddress.put(from, smsReceived);
							}
						}

					}

					// Each sender gets exactly one handleSms call and one event with the full
					// joined text. The event is posted even when handleSms ignores the message.
					for (String address : groupedByAddress.keySet()) {
						String smsReceived = groupedByAddress.get(address);

						// handle the fully grouped sms
						handleSms(address, smsReceived);

						// Notify listeners of the received sms
						EventBus.getDefault().post(new SmsReceivedEvent(address, smsReceived));
					}
				}
			}

		}

	}

	/**
	 * Handle received sms.
	 * 
	 * @param senderPhoneNumber originating address of the sms
	 * @param message full text of the sms
	 */
	private static void handleSms(String senderPhoneNumber, String message) {
		if (App.isOpenSolriviaActive() && UserRec.getInstance().verified && AppUtils.isNotEmpty(senderPhoneNumber)) {

			// strip the leading plus sign
			String destination = senderPhoneNumber;
			// For example, "+46701234567" becomes "46701234567".
			if (senderPhoneNumber.charAt(0) == '+')
				destination = senderPhoneNumber.substring(1);

			// Don't process SMS:es from 6 digit numbers or less, probably from service numbers.
			if (destination.length() >= 7) {

				// if sending number contains non numeric characters, don't process
				for (int x = 0; x < destination.length(); x++) {
						// Any non-digit, such as a space or dash, drops the whole message.
						if (destination.charAt(x) >= '0' && destination.charAt(x) <= '9')
							continue;
						else {
							return;
						}
				}

				MessageRec msgRec = new MessageRec();
				msgRec.uniqueKey = Packet.nextID();
				msgRec.isStarred = true;
				msgRec.jid = destination + "@" + FederationUtils.getDomainForPhone(destination);
				msgRec.setMessage(message);
				msgRec.type = 0;
				msgRec.deliveryStatus = 0;
				msgRec.mediaUrl = "";
				msgRec.attachmentPath = "";
				// The preview text holds the user's own phone number, not the sender's.
				msgRec.previewText = UserRec.getInstance().getPhoneNumber();

				ChatRec chat = LegacyChatTable.getChat(msgRec.jid);
				// The SMS is stored only if a chat with this sender already exists and the roster
				// does not list them as a SOLRIVIA user. Otherwise it is dropped.
				if (chat != null && RosterTable.getUserType(new Jid(msgRec.jid)) != RosterTable.UserType.SOLRIVIA) {
					MessageTable.saveMessage(msgRec);
					MessageParser.updateChat(msgRec, true);
					PushNotifications.notifyUnreadMessages(msgRec.jid);
				}

			}
		}

	}

}
