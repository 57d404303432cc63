/*
 * Keeps the local picture of group chats in step with the server and sends group commands.
 * Incoming groupchat messages reach processGroupMessage, which picks a branch by the first
 * matching custom extension. That branch updates member rows through MucMemberTable and group
 * names and images through VcardTable, and stores event records through buildGroupMessage. Brief
 * room lists are queued in pendingRooms, and a RoomFetcher thread sends a get command for each
 * room not stored yet; the replies come back through the same method. The static senders build
 * command, config or content packets for XmppManager, and only createGroup and sendGroupMessage
 * wait for a reply.
 */
package com.solrivia.comm.xmpp.managers;

import analytics.Analytics;
import app.asset.AssetRequest;
import app.chat.model.ContactSummary;
import app.chat.model.JidKey;
import app.chat.model.MessageRec;
import app.chat.model.StringPair;
import app.chat.model.UserRec;
import app.chat.model.UserVcard;
import app.database.LegacyChatTable;
import app.database.MessageTable;
import app.database.MucMemberTable;
import app.database.VcardTable;
import app.profile.Jid;
import app.sound.SoundEffects;
import app.upload.BucketNames;

import extensions.BriefListExtension;
import extensions.ChangeInfoExtension;
import extensions.CreateExtension;
import extensions.DestroyExtension;
import extensions.GetExtension;
import extensions.GroupInfoExtension;
import extensions.InviteExtension;
import extensions.KickExtension;
import extensions.KickedExtension;
import extensions.MemberExtension;
import packets.CreateGroupMessage;
import packets.GroupCommandMessage;
import packets.GroupConfigMessage;
import packets.GroupContentMessage;
import packets.MemberAddPacket;
import packets.MemberRemovePacket;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * Handle group messages (MUC).
 */
final public class GroupManager {
  /**
   * Created lazily by getInstance. The instance monitor also guards roomFetcher and the polling of
   * pendingRooms.
   */
  private static GroupManager instance;

  /**
   * The fetcher thread currently draining pendingRooms, or null; it is read and written only while
   * holding the instance lock.
   */
  private RoomFetcher roomFetcher = null; 

  /**
   * One run sends a get command for every queued room, then ends once it finds the queue empty.
   */
  private final class RoomFetcher extends Thread {
    @Override
    public void run() {
      // The snapshot is taken once when the thread starts, so groups stored after that point are
      // not skipped. A room queued twice before it is stored is asked for twice.
      List<String> existing = LegacyChatTable.getGroupJids();

      while (true) {
        JidKey jidKey;
        synchronized (GroupManager.this) {
          jidKey = pendingRooms.poll();
          if (jidKey == null) {
            // Clears the field only while it still names this thread, so the next brief list
            // starts a new fetcher instead of relying on a finished one.
            if (roomFetcher == this) {
              roomFetcher = null;
            }
            return;
          }
        }
        // Rooms already stored locally are skipped. The reply to the get command is handled by the
        // get branch of processGroupMessage.
        if (!existing.contains(jidKey.jid)) {
          String roomJid = jidKey.jid;
          GroupCommandMessage groupSetup = new GroupCommandMessage();
          groupSetup.setTo(roomJid);
          groupSetup.setType(Message.Type.groupchat);
          groupSetup.setSubElement("<x xmlns=\"solrivia:muc:get\"/>");
          XmppManager.sendIfConnected(groupSetup);
        }
      }
    }
  }

  /**
   * Filled by brief-list messages and drained by RoomFetcher. The fetcher polls it under the
   * manager's lock, so its exit and a newly queued room cannot interleave.
   */
  final LinkedBlockingQueue<JidKey> pendingRooms = new LinkedBlockingQueue<JidKey>();

  private GroupManager() {}

  /**
   * Synchronized on the class, so concurrent first calls still share one instance.
   */
  public synchronized static GroupManager getInstance() {
    if (instance == null) {
      instance = new GroupManager();
    }

    return instance;
  }

  // Builds a group event message and stores it
  private static MessageRec buildGroupMessage(String packetId, String jid, int type,
      String previewText, DelayInformation delay) {
    // Each event is stored as its own record keyed by packetId, so callers that write several
    // events for one packet give each a distinct key. The isDeleted flag set here is one
    // handleGroupPacket requires for custom-domain records.
    MessageRec messageRec = new MessageRec();
    messageRec.jid = jid;
    messageRec.isDeleted = true;
    messageRec.uniqueKey = packetId;
    messageRec.type = type;
    messageRec.retryCount = 3;
    messageRec.previewText = previewText;
    if (delay != null) {
      // Timestamps come only from a delay extension and are formatted in the device's default time
      // zone. Without one, creationDate and creationTime keep the values a new MessageRec starts
      // with.
      messageRec.creationDate = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", Locale.US).format(delay.getStamp());
      messageRec.creationTime = new SimpleDateFormat("HH:mm", Locale.US).format(delay.getStamp());
    }
    MessageTable.saveMessage(messageRec);
    return messageRec;
  }

  public static String createGroup(String groupName, List<String> invitees, String creator)
      throws XMPPException {
    // The connection check and the later send are separate, so a connection that drops in between
    // surfaces as the IllegalStateException handled below.
    XMPPConnection connection = XmppManager.getInstance().getOpenConnection();
    if (connection == null) {
      throw new XMPPException("Error creating group, not connected");
    }
    CreateGroupMessage createGroup = new CreateGroupMessage(groupName, invitees, creator);
    // The room address is a five-digit random number (10000 to 99998), then the user's phone
    // number, then @groupchat. and the local domain. FederationUtils.isValidJid relies on that
    // five-character lead. If no local domain is known, the concatenation yields the text null.
    createGroup.setTo(Integer.toString(new Random().nextInt(89999) + 10000)
        + UserRec.getInstance().getPhoneNumber() + "@groupchat."
        + FederationUtils.getLocalDomainOrNull());

    createGroup.setType(Message.Type.groupchat);
    // The collector is made before sending, so a fast reply with the same packet id is not missed.
    // It is cancelled once the reply arrives, the wait times out, or the send fails with
    // IllegalStateException.
    PacketCollector responseCollector =
        connection.createPacketCollector(new PacketIDFilter(createGroup.getPacketID()));

    try {
      connection.sendPacket(createGroup);
    } catch (IllegalStateException e) {
      // Not connected anymore?
      responseCollector.cancel();
      throw new XMPPException("Error creating group, illegal state (not connected anymore?)", e);
    }

    // Blocks for up to Smack's packet reply timeout; a null result means no reply came in time.
    Message msg = (Message) responseCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
    responseCollector.cancel();

    if (msg == null) {
      throw new XMPPException("Error creating group, no response");
    } else if (msg.getError() != null) {
      throw new XMPPException("Error creating group, error=" + msg.getError().toString());
    }

    // Adds the creator to the caller's list, which must therefore be mutable. Both the member rows
    // and the analytics count include the creator.
    invitees.add(creator);

    for (String inviteeJid : invitees) {
      MucMemberTable.addMember(createGroup.getTo(), inviteeJid);
    }

    ContactSummary contact = new ContactSummary();
    contact.jid = createGroup.getTo();
    contact.username = groupName;

    // Stores only a placeholder vcard carrying the default group name, not groupName.
    createLocalGroup(contact.jid);

    Analytics.logEvent2("created group chat", "member count", Integer.toString(invitees.size()));
    return createGroup.getTo();
  }

  /**
   * Acts only when isCustomDomain accepts messageRec.jid, and a null messageRec does nothing. Such
   * a record must have isDeleted set, otherwise IllegalStateException is thrown.
   */
  public static void handleGroupPacket(MessageRec messageRec, DefaultPacketExtension element) {
    if (messageRec != null) {
      if (FederationUtils.isCustomDomain(messageRec.jid)) {
        if (messageRec.isDeleted) {
          // The save result is kept in isStarred and gates the receive sound, which plays only
          // while the app is visible.
          messageRec.isStarred = MessageTable.saveMessage(messageRec);
          if (messageRec.isStarred && App.isVisible()) {
            SoundEffects.playReceiveSound();
          }
          // An acknowledgement goes out only when the caller passed the packet extension.
          if (element != null) {
            MessageSender.sendAcknowledgement(messageRec);
          }
        } else {
          throw new IllegalStateException(
              "This is not group message, here we only handle group messages.");
        }
      }
    }
  }

  /**
   * @param message The message to process (MUC)
   * @return Indication if the message was processed by this method.
   */
  public synchronized boolean processGroupMessage(Message message) {
    int counter = 0;
    boolean processed = false;
    String ownJid;

    try {
      // Without a stored own jid, the message is reported as processed and dropped.
      ownJid = UserRec.getInstance().getJid();
    } catch (UserRec.JidNotSetException e) {
      return true;
    }

    StringBuilder sb = new StringBuilder("processing group message: ");
    sb.append(message.toString());
    String bareAddress = StringUtils.parseBareAddress(message.getFrom());

    // Only an error with code 404 takes the removal branch; messages with other errors are still
    // examined for extensions.
    if (message.getError() == null || message.getError().getCode() != 404) {
      // Prefers the legacy delay namespace and falls back to the newer one. The cast below assumes
      // whichever extension is found is a DelayInformation, and a missing one passes through as
      // null.
      PacketExtension delayPacket = message.getExtension("jabber:x:delay");
      if (delayPacket == null) {
        delayPacket = message.getExtension("urn:xmpp:delay");
      }

      DelayInformation delay = (DelayInformation) delayPacket;

      // Branches are tried in this order and the first matching extension wins, so a message
      // carrying several of them is handled once.
      if (message.getExtension("solrivia:muc:create") instanceof CreateExtension) {
        final CreateExtension crExt =
            (CreateExtension) message.getExtension("solrivia:muc:create");
        // Create group with given metadata:
        applyGroupInfo(crExt, bareAddress);
        // The create event's preview text is the user's own jid.
        buildGroupMessage(message.getPacketID(), bareAddress,
            7, ownJid, delay);

        for (String member : crExt.members) {
          MucMemberTable.addMember(bareAddress, member);
        }
        processed = true;
      } else if (message.getExtension("solrivia:muc:get") instanceof GetExtension) {
        final GetExtension getExt = (GetExtension) message.getExtension("solrivia:muc:get");

        // The get reply updates the name, images and members but writes no event record.
        applyGroupInfo(getExt, bareAddress);

        for (String member : getExt.members) {
          MucMemberTable.addMember(bareAddress, member);
        }
        processed = true;
      } else if (message.getExtension("solrivia:muc:destroy") instanceof DestroyExtension) {
        // Destroy and kicked both drop the whole local group and differ only in the event type
        // recorded.
        MucMemberTable.deleteMuc(new Jid(bareAddress));
        buildGroupMessage(message.getPacketID(), bareAddress,
            15, ownJid, delay);
        processed = true;
      } else if (message.getExtension("solrivia:muc:kicked") instanceof KickedExtension) {
        MucMemberTable.deleteMuc(new Jid(bareAddress));
        buildGroupMessage(message.getPacketID(), bareAddress,
            16, ownJid, delay);
        processed = true;
      } else if (message.getExtension("solrivia:muc:leave") instanceof MemberExtension) {
        final MemberExtension mbExt =
            (MemberExtension) message.getExtension("solrivia:muc:leave");

        // A leave whose member is our own phone number counts as us leaving. A null member
        // changes nothing but still reports processed.
        if (mbExt.member != null && new Jid(mbExt.member).getUsername().equals(UserRec.getInstance().getPhoneNumber())) {
          MucMemberTable.deleteMuc(new Jid(bareAddress));
          buildGroupMessage(message.getPacketID(), bareAddress,
              16, ownJid, delay);
        } else if (mbExt.member != null) {
          MucMemberTable.removeMember(mbExt.member, bareAddress);
          buildGroupMessage(message.getPacketID(), bareAddress,
              6, mbExt.member, delay);
        }
        return true;
      } else if (message.getExtension("solrivia:muc:invite") instanceof InviteExtension) {
        final InviteExtension inExt = (InviteExtension) message.getExtension("solrivia:muc:invite");
        createLocalGroup(bareAddress);

        // Each invited member gets its own event record keyed by the packet id plus _0, _1 and so
        // on, because the counter starts at 0 for each message.
        for (String member : inExt.member) {
          MucMemberTable.addMember(bareAddress, member);
          buildGroupMessage(message.getPacketID() + "_" + (counter++), bareAddress,
              7, member, delay);
        }
        return true;
      } else if (message.getExtension("solrivia:muc:kick") instanceof KickExtension) {

        final KickExtension kiExt = (KickExtension) message.getExtension("solrivia:muc:kick");
        // Kick records are keyed by the packet id plus a colon and the member jid, so each removed
        // member gets its own record.
        for (String member : kiExt.member) {
          MucMemberTable.removeMember(member, bareAddress);
          buildGroupMessage(message.getPacketID() + ":" + member,
              bareAddress, 6, member, delay);
        }
        return true;
      } else if (message.getExtension("solrivia:muc:change-info") instanceof ChangeInfoExtension) {
        final ChangeInfoExtension changeInfo =
            (ChangeInfoExtension) message.getExtension("solrivia:muc:change-info");

        // With a blank subject, neither the name changes nor an event is recorded.
        if (AppUtils.isNotBlank(changeInfo.subject)) {
          buildGroupMessage(message.getPacketID(), bareAddress,
              9, changeInfo.author, delay);
          VcardTable.updateUsername(bareAddress, changeInfo.subject);
        }

        // Avatar and cover records use random UUID keys, because the subject record may already
        // hold the packet id as its key.
        if (changeInfo.avatar != null && AppUtils.isNotEmpty(changeInfo.avatar.second)) {
          // Change the avatar within the room:
          buildGroupMessage(UUID.randomUUID().toString(), bareAddress,
              8, changeInfo.author, delay);

          // Stored in the same second-then-first order that applyGroupInfo uses.
          String avatarUrl = changeInfo.avatar.second + "," + changeInfo.avatar.first;
          AvatarUtils.getInstance();
          // The room's cached avatar is evicted before the new path is stored, so a later load is
          // not served the old cached image.
          AssetRequest assetRequest =
              AvatarUtils.resolveAvatar(bareAddress, false, null);
          if (assetRequest != null) {
            assetRequest.removeFromCache();
          }
          VcardTable.updateAvatarPath(bareAddress, avatarUrl);
          VcardTable.updateAvatarBucket(bareAddress, changeInfo.avatar.second);
        }

        if (changeInfo.cover != null && AppUtils.isNotEmpty(changeInfo.cover.second)) {
          // Change the cover within the room:
          buildGroupMessage(UUID.randomUUID().toString(), bareAddress,
              10, changeInfo.author, delay);

          CoverLoader.getInstance();
          AssetRequest assetRequest =
              CoverLoader.resolveCoverRequest(bareAddress, false, null);
          if (assetRequest != null) {
            assetRequest.removeFromCache();
          }
          VcardTable.updateCoverBucket(bareAddress, changeInfo.cover.second);

          // When both images arrive in one change, their second values are expected to match; a
          // mismatch is reported, but the update still goes through.
          if (changeInfo.avatar != null && AppUtils.isNotEmpty(changeInfo.avatar.second)
              && !changeInfo.avatar.second.equals(changeInfo.cover.second)) {
            App.reportUnexpectedState();
          }
        }
        return true;
      } else if (message.getExtension("solrivia:muc:brief-list") instanceof BriefListExtension) {
        final BriefListExtension briefExt =
            (BriefListExtension) message.getExtension("solrivia:muc:brief-list");

        if (AppUtils.isCollectionNotEmpty(briefExt.rooms)) {

          List<JidKey> rooms = briefExt.rooms;
          pendingRooms.addAll(rooms);

          // A live fetcher picks up the newly queued rooms; otherwise a new one is started here.
          if (roomFetcher == null || !roomFetcher.isAlive()) {
            roomFetcher = new RoomFetcher();
            roomFetcher.start();
          }
        }
        return true;
      }
    } else {
      // The group has been removed:
      MucMemberTable.deleteMuc(new Jid(bareAddress));
      processed = true;
    }
    // False when no known extension matched, so the caller can handle the message another way.
    return processed;
  }

  /**
   * Builds a full vcard from create or get metadata. Status holds the avatar's second and first
   * values plus a trailing comma, and mood holds the cover's second and first values. Email holds
   * the avatar's second value, falling back to the cover's when that is empty. A missing subject
   * gives the localized default group name.
   */
  private static void applyGroupInfo(GroupInfoExtension info, String jid) {
    String subject = info.subject;
    UserVcard vcard = new UserVcard(jid);
    StringPair avatar = info.avatar;
    if (avatar != null) {
      vcard.status = avatar.getSecond() + "," + avatar.getFirst() + ",";
      vcard.email = avatar.getSecond();
    }
    StringPair cover = info.cover;
    if (cover != null) {
      vcard.mood = cover.getSecond() + "," + cover.getFirst();
      if (!AppUtils.isNotEmpty(vcard.email)) {
        vcard.email = cover.getSecond();
      }
    }
    vcard.nick =
        (AppUtils.isNotEmpty(subject)) ? subject : App.context
            .getString(R.string.solrivia_group);
    // An insert result of zero or less falls back to updating the vcard.
    if (VcardTable.insertVcard(vcard) <= 0) {
      VcardTable.updateVcard(vcard);
    }
  }

  public static void requestRoomInfo(Jid jongJid) {
    GroupCommandMessage groupSetup = new GroupCommandMessage();
    groupSetup.setTo(jongJid.toString());
    groupSetup.setSubElement("<x xmlns=\"solrivia:muc:get\"/>");
    groupSetup.setType(Message.Type.groupchat);

    XmppManager.sendIfConnected(groupSetup);
  }

  public static void leaveGroup(String groupJid) {
    GroupCommandMessage groupLeave = new GroupCommandMessage();
    groupLeave.setTo(groupJid);
    groupLeave.setSubElement("<x xmlns=\"solrivia:muc:leave\"/>");
    groupLeave.setType(Message.Type.groupchat);

    XmppManager.sendIfConnected(groupLeave);
  }

  public static void destroyGroup(String groupJid) {
    GroupCommandMessage groupDestroy = new GroupCommandMessage();
    groupDestroy.setTo(groupJid);
    groupDestroy.setSubElement("<x xmlns=\"solrivia:muc:destroy\"/>");
    groupDestroy.setType(Message.Type.groupchat);

    XmppManager.sendIfConnected(groupDestroy);
  }

  /**
   * Returns null on success. A reply that never arrives also yields null, so only a missing
   * connection or an error in the reply produces a message.
   */
  public static String sendGroupMessage(Message message, Jid jongJid) {
    String error = null;
    if (!XmppManager.getInstance().isConnected()) {
      error = App.context.getString(R.string.no_connection);
    } else {
      message.setTo(jongJid.toString());
      message.setType(Message.Type.groupchat);
      Message response = XmppManager.sendAndWaitForResponse(message);

      if (response != null && response.getError() != null) {
        response.getError().toString();
        error = App.context.getString(R.string.generic_error);
      }
    }

    return error;
  }

  /**
   * Returns null on success, otherwise a localized error string, as sendGroupMessage.
   */
  public static String addMembers(MemberAddPacket invite, Jid groupJid) {
    return sendGroupMessage(invite, groupJid);
  }

  public static String removeMembers(MemberRemovePacket kick, Jid groupJid) {
    return sendGroupMessage(kick, groupJid);
  }

  /**
   * Tells the group that its "avatar" or "cover" image was uploaded to the group's path in the
   * group's bucket.
   */
  public static boolean updateRoomImage(String kind, Jid groupJid) {
    // Any kind other than avatar selects the cover file. For a group local part L, the path is
    // L/avatar.jpg or L/cover.jpg.
    String path = groupJid.localPart + ("avatar".equals(kind) ? "/avatar.jpg" : "/cover.jpg");
    return sendGroupConfig(new GroupConfigMessage(kind, path, BucketNames.getBucketNameForJid(groupJid)), groupJid);
  }

  /**
   * Tells the group that its "avatar" or "cover" image was removed.
   */
  public static boolean removeRoomImage(String kind, Jid groupJid) {
    // Removal is sent as an empty path with a null bucket.
    return sendGroupConfig(new GroupConfigMessage(kind, "", null), groupJid);
  }

  private static boolean sendGroupConfig(GroupConfigMessage message, Jid groupJid) {
    message.setTo(groupJid.toString());
    message.setType(Message.Type.groupchat);
    return XmppManager.sendIfConnected(message);
  }

  public static boolean sendGroupText(String messageText, Jid jid) {
    // Each text carries a fresh random id and the bucket derived from the group jid, unlike
    // sendGroupSignal, which sends neither.
    String uid = UUID.randomUUID().toString();
    String mediaBucket = BucketNames.getBucketNameForJid(jid);

    GroupContentMessage groupMessage = new GroupContentMessage(messageText, mediaBucket, uid);

    groupMessage.setTo(jid.toString());
    groupMessage.setType(Message.Type.groupchat);
    return XmppManager.sendIfConnected(groupMessage);
  }

  public static boolean sendGroupSignal(String signalName, Jid roomId) {
    GroupContentMessage groupMessage = new GroupContentMessage(signalName, null, null);
    groupMessage.setTo(roomId.toString());
    groupMessage.setType(Message.Type.groupchat);
    return XmppManager.sendIfConnected(groupMessage);
  }

  private static void createLocalGroup(String groupJid) {
    // The insert result is ignored and no update follows, unlike in applyGroupInfo.
    UserVcard vcard = new UserVcard(groupJid);
    vcard.nick = App.context.getString(R.string.solrivia_group);
    VcardTable.insertVcard(vcard);
  }
}
