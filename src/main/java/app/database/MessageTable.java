package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.ContactRec;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.profile.Jid;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.FederationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Static accessors for message_table_2. Rows are addressed by asmackmsgid, which the schema makes
 * unique and non-null.
 */
public final class MessageTable extends BaseDao {

	protected static final String tableName = "message_table_2";

	protected static final String messageIdColumn = "message_ID";
	protected static final String jidColumn = "jid";
	protected static final String msgColumn = "msg";
	protected static final String typeColumn = "type";
	protected static final String asmackIdColumn = "asmackmsgid";
	protected static final String sendStatusColumn = "sendstatus";
	protected static final String timeColumn = "time";
	protected static final String creationDateColumn = "creation_date";
	protected static final String sizeColumn = "size";
	protected static final String progressColumn = "progress";
	protected static final String readColumn = "read";
	protected static final String isGroupMessageColumn = "group_msg";
	protected static final String outgoingColumn = "outgoing";
	protected static final String filePathColumn = "filepath";
	protected static final String imageUrlColumn = "imageurl";
	protected static final String imageDataColumn = "imagedata";
	protected static final String resourceColumn = "resource";
	protected static final String deviceInfoColumn = "sender_device_info";
	protected static final String permalinkColumn = "permalink";

	/**
	 * Rows are read by column name through getColumnIndexes, so the order here does not matter to
	 * readMessage. The variants below append joined columns to the same base list.
	 */
	public static final String[] baseColumns = {messageIdColumn, timeColumn, jidColumn, msgColumn, typeColumn, asmackIdColumn, sendStatusColumn, sizeColumn,
			progressColumn, readColumn, outgoingColumn, imageUrlColumn, imageDataColumn, filePathColumn, resourceColumn, isGroupMessageColumn, creationDateColumn,
			deviceInfoColumn, permalinkColumn};
	private static final String[] columnsWithGroupName = {messageIdColumn, timeColumn, jidColumn, msgColumn, typeColumn, asmackIdColumn, sendStatusColumn, sizeColumn,
			progressColumn, readColumn, outgoingColumn, imageUrlColumn, imageDataColumn, filePathColumn, resourceColumn, isGroupMessageColumn, creationDateColumn,
			deviceInfoColumn, permalinkColumn, ChannelTable.nameColumn.toString()};
	private static final String[] columnsWithRosterAndVCard = {messageIdColumn, timeColumn, jidColumn, msgColumn, typeColumn, asmackIdColumn, sendStatusColumn, sizeColumn,
			progressColumn, readColumn, outgoingColumn, imageUrlColumn, imageDataColumn, filePathColumn, resourceColumn, isGroupMessageColumn, creationDateColumn,
			deviceInfoColumn, permalinkColumn, RosterTable.username.toString(), VcardTable.nick.toString()};
	private static final String[] columnsWithRoster = {messageIdColumn, timeColumn, jidColumn, msgColumn, typeColumn, asmackIdColumn, sendStatusColumn, sizeColumn,
			progressColumn, readColumn, outgoingColumn, imageUrlColumn, imageDataColumn, filePathColumn, resourceColumn, isGroupMessageColumn, creationDateColumn,
			deviceInfoColumn, permalinkColumn, RosterTable.username.toString()};

	/**
	 * Picks a sender nickname for each row. When group_msg is 0, the inner ifnull yields the
	 * resource, so vcard2's nick is kept only if it differs from that resource. When group_msg is
	 * 1, nullif(0, 1) yields 0 and vcard2's nick is kept as it is. A NULL result falls back to
	 * vcard1's nick, the card joined on the chat jid. For example, a group row whose resource has
	 * no vcard gets NULL from vcard2 and so takes vcard1's nick.
	 */
	private static final String groupCompositeSql = "ifnull(nullif(vcard2." + VcardTable.nick + ", ifnull(nullif(0, " + isGroupMessageColumn + "), "
			+ resourceColumn + ")),vcard1." + VcardTable.nick + ") AS " + "group_composite";
	private static final String[] columnsWithGroupComposite = {messageIdColumn, timeColumn, jidColumn, msgColumn, typeColumn, asmackIdColumn, sendStatusColumn, sizeColumn,
			progressColumn, readColumn, outgoingColumn, imageUrlColumn, imageDataColumn, filePathColumn, resourceColumn, isGroupMessageColumn, creationDateColumn,
			deviceInfoColumn, permalinkColumn, groupCompositeSql};

	private static final String[] columnsWithGroupCompositeAndRoster = {messageIdColumn, timeColumn, jidColumn, msgColumn, typeColumn, asmackIdColumn, sendStatusColumn,
			sizeColumn, progressColumn, readColumn, outgoingColumn, imageUrlColumn, imageDataColumn, filePathColumn, resourceColumn, isGroupMessageColumn, creationDateColumn,
			deviceInfoColumn, permalinkColumn, groupCompositeSql, RosterTable.username.toString()};

	private static void createJidIndex(SQLiteDatabase db, String tableName) {
		// Serves the jid filter with the newest-first creation date order that getChatMessages
		// uses.
		db.execSQL("CREATE INDEX IF NOT EXISTS message_table_index_jid ON " + tableName + " (" + jidColumn + ", " + creationDateColumn + " DESC);");
	}

	static void createTable(SQLiteDatabase db) {
		String message_table_CREATE = "CREATE TABLE " + tableName + " (" + messageIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " + jidColumn + " TEXT NOT NULL, "
				+ msgColumn + " TEXT NOT NULL, " + timeColumn + " TEXT , " + typeColumn + " TEXT NOT NULL, " + asmackIdColumn + " TEXT UNIQUE NOT NULL, " + sendStatusColumn
				+ " INTEGER NOT NULL, " + sizeColumn + " INTEGER , " + progressColumn + " INTEGER , " + readColumn + " INTEGER , " + isGroupMessageColumn + " INTEGER , "
				+ outgoingColumn + " INTEGER , " + imageUrlColumn + " TEXT , " + imageDataColumn + " TEXT , " + filePathColumn + " TEXT , " + resourceColumn + " TEXT , "
				+ deviceInfoColumn + " TEXT , " + creationDateColumn + " TEXT NOT NULL, " + permalinkColumn + " TEXT);";
		db.execSQL(message_table_CREATE);
		createJidIndex(db, tableName);
	}

	static void dropTable() {
		DatabaseHelper.getWrapper().execSql("DROP TABLE IF EXISTS " + tableName + ";");
	}

	/**
	 * Each step is gated on the old version and the steps run in ascending order, so one call can
	 * apply several in sequence. All steps before the last one work on the table named
	 * message_table.
	 */
	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 220) {
			db.execSQL("DROP TABLE message_table;");
			String message_table_CREATE = "CREATE TABLE " + tableName + " (" + messageIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " + jidColumn + " TEXT NOT NULL, "
					+ msgColumn + " TEXT NOT NULL, " + timeColumn + " TEXT , " + typeColumn + " TEXT NOT NULL, " + asmackIdColumn + " TEXT UNIQUE NOT NULL, " + sendStatusColumn
					+ " INTEGER NOT NULL, " + sizeColumn + " INTEGER , " + progressColumn + " INTEGER , " + readColumn + " INTEGER , " + isGroupMessageColumn + " INTEGER , "
					+ outgoingColumn + " INTEGER , " + imageUrlColumn + " TEXT , " + imageDataColumn + " TEXT , " + filePathColumn + " TEXT , " + resourceColumn + " TEXT , "
					+ deviceInfoColumn + " TEXT , " + creationDateColumn + " TEXT NOT NULL, " + permalinkColumn + " TEXT);";
			db.execSQL(message_table_CREATE);
		}
		if (oldVersion < 233) {
			db.execSQL("ALTER TABLE message_table ADD COLUMN " + deviceInfoColumn + " TEXT");
		}

		if (oldVersion < 287) {
			db.execSQL("ALTER TABLE message_table ADD COLUMN " + permalinkColumn + " TEXT");
		}


		if (oldVersion < 290) {
			createJidIndex(db, "message_table");
		}

		// Runs after the steps above, so message_table already has sender_device_info and
		// permalink before its rows are copied. createTable has no IF NOT EXISTS, so this step
		// expects message_table_2 to be absent.
		if (oldVersion < 299) {
			createTable(db);
			// GROUP BY asmackmsgid (%7$s) keeps one row per id, so the copy cannot break the
			// UNIQUE constraint of the new table. For duplicate ids, SQLite chooses which row's
			// other columns survive. The numbered placeholders must match the argument list below;
			// 21 is the source table.
			String sql = String.format("INSERT INTO %1$s(%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s,%12$s,%13$s,%14$s,%15$s,%16$s,%17$s,%18$s,%19$s,%20$s) SELECT " +
					"%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s,%12$s,%13$s,%14$s,%15$s,%16$s,%17$s,%18$s,%19$s,%20$s FROM %21$s GROUP BY %7$s;",
				tableName, // 1
				messageIdColumn, // 2
				jidColumn, // 3
				msgColumn, // 4
				timeColumn, // 5
				typeColumn, // 6
				asmackIdColumn, // 7
				sendStatusColumn, // 8
				sizeColumn, // 9
				progressColumn, // 10
				readColumn, // 11
				isGroupMessageColumn, // 12
				outgoingColumn, // 13
				imageUrlColumn, // 14
				imageDataColumn, // 15
				filePathColumn, // 16
				resourceColumn, // 17
				deviceInfoColumn, // 18
				creationDateColumn, // 19
				permalinkColumn, // 20
				"message_table" // 21
			);
			db.execSQL(sql);
			db.execSQL("DROP TABLE message_table");
		}
	}

	private static boolean hasMessage(String messageId) {

		Cursor cursor = null;

		try {
			String selection = asmackIdColumn + "=?";
			// String.valueOf turns a null id into the text "null", so a null id searches for that
			// literal.
			cursor = DatabaseHelper.getWrapper().queryDistinct(tableName, null, selection, new String[] { String.valueOf(messageId) }, null, null, null);

			return (cursor.getCount() > 0);
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Returns the new row id, or -1 when the jid fails validation or the insert fails. isEdited is
	 * set only after a successful insert. Several fields go into columns with other names;
	 * readMessage reads them back with the same pairing.
	 */
	public static long insertMessage(MessageRec message) {
		long result = -1;

		Jid jid = new Jid(message.jid);
		if (FederationUtils.isValidJid(jid)) {
			ContentValues vals = new ContentValues();
			vals.put(jidColumn, message.jid);
			vals.put(msgColumn, message.message);
			vals.put(typeColumn, message.type);
			vals.put(timeColumn, message.creationTime);
			vals.put(asmackIdColumn, message.uniqueKey);
			vals.put(sendStatusColumn, message.retryCount);
			vals.put(sizeColumn, message.deliveryStatus);
			vals.put(progressColumn, message.senderId);
			vals.put(readColumn, message.isRead);
			vals.put(outgoingColumn, message.isSent);
			vals.put(imageUrlColumn, message.attachmentPath);
			vals.put(imageDataColumn, message.thumbnailPath);
			vals.put(filePathColumn, message.mediaUrl);
			// A jid containing "groupchat" marks the row as a group message; readMessage derives
			// isDeleted from the same test.
			vals.put(isGroupMessageColumn, message.jid.contains("groupchat"));
			vals.put(resourceColumn, message.previewText);
			vals.put(creationDateColumn, message.creationDate);
			vals.put(deviceInfoColumn, message.remoteId);
			vals.put(permalinkColumn, message.quotedId);
			result = insertRow(tableName, vals);
			if (result != -1) {
				message.isEdited = true;
			}
		}

		return result;
	}

	public static long updateSendStatus(int status, String asmackId) {
		ContentValues vals = new ContentValues();
		vals.put(sendStatusColumn, status);
		// The != filter skips rows already at this status, so the result is 0 both for an unknown
		// id and when nothing changed. status is concatenated rather than bound; as an int it only
		// adds digits and a sign.
		String where = asmackIdColumn + "= ?" + " AND " + sendStatusColumn + " != " + status;
		return DatabaseHelper.getWrapper().update(tableName, vals, where, new String[] { String.valueOf(asmackId) });
	}

	public static long markMessagesSent(Collection<MessageRec> messages) {
		ContentValues vals = new ContentValues();
		vals.put(sendStatusColumn, 2);
		// One "?" per message, separated by commas; three messages give "IN (?,?,?)". The
		// collection size is bounded by SQLite's limit on host parameters.
		StringBuilder questionMarks = new StringBuilder();
		Collection<Object> ids = new LinkedList<>();
		boolean isFirstMessage = true;
		for (MessageRec message : messages) {
			if (isFirstMessage) {
				isFirstMessage = false;
			} else {
				questionMarks.append(',');
			}
			questionMarks.append('?');
			ids.add(message.uniqueKey);
		}
		// Rows already at status 2 are left untouched, so the returned count covers only rows that
		// changed.
		String where = asmackIdColumn + " IN (" + questionMarks.toString() + ") AND " + sendStatusColumn + " != 2";
		return DatabaseHelper.getWrapper().update(tableName, vals, where, ids.toArray(new String[ids.size()]));
	}

	public static long updateFilePath(MessageRec msg) {
		ContentValues vals = new ContentValues();
		vals.put(filePathColumn, msg.mediaUrl);
		vals.put(progressColumn, msg.senderId);
		String where = asmackIdColumn + "= ?";
		return DatabaseHelper.getWrapper().update(tableName, vals, where, new String[] { String.valueOf(msg.uniqueKey) });
	}

	public static long updateProgress(MessageRec msg) {
		ContentValues vals = new ContentValues();
		vals.put(progressColumn, msg.senderId);
		String where = asmackIdColumn + "= ?";
		return DatabaseHelper.getWrapper().update(tableName, vals, where, new String[] { String.valueOf(msg.uniqueKey) });
	}

	public static long updatePermalink(MessageRec msg) {
		ContentValues vals = new ContentValues();
		vals.put(permalinkColumn, msg.quotedId);
		String where = asmackIdColumn + "= ?";
		return DatabaseHelper.getWrapper().update(tableName, vals, where, new String[] { String.valueOf(msg.uniqueKey) });
	}

	public static long updateMessageSendStatus(MessageRec msg) {
		ContentValues vals = new ContentValues();
		vals.put(sendStatusColumn, msg.retryCount);
		String where = asmackIdColumn + "= ?";
		return DatabaseHelper.getWrapper().update(tableName, vals, where, new String[] { String.valueOf(msg.uniqueKey) });
	}

	public static long updateImageData(MessageRec msg) {
		ContentValues vals = new ContentValues();
		vals.put(imageDataColumn, msg.thumbnailPath);
		String where = asmackIdColumn + "= ?";
		return DatabaseHelper.getWrapper().update(tableName, vals, where, new String[] { String.valueOf(msg.uniqueKey) });
	}

	public static boolean saveMessage(MessageRec message) {
		// asmackmsgid is unique, so an existing id is never inserted again. Only outgoing messages
		// get their stored status refreshed. The method returns true whenever it goes on to
		// insert, even if insertMessage returns -1.
		if (hasMessage(message.uniqueKey)) {
			// No need to update message status that's not sent by user
			if (message.isSent) {
				updateSendStatus(message.retryCount, message.uniqueKey);
			}
			return false;
		}
		insertMessage(message);
		return true;
	}

  private static ColumnIndexes getColumnIndexes(Cursor cursor) {
    ColumnIndexes indexes = new ColumnIndexes();
    // getColumnIndex returns -1 for a column missing from the cursor.
    indexes.messageIdIndex = cursor.getColumnIndex(messageIdColumn);
    indexes.jidIndex = cursor.getColumnIndex(jidColumn);
    indexes.msgIndex = cursor.getColumnIndex(msgColumn);
    indexes.typeIndex = cursor.getColumnIndex(typeColumn);
    indexes.asmackIdIndex = cursor.getColumnIndex(asmackIdColumn);
    indexes.sendStatusIndex = cursor.getColumnIndex(sendStatusColumn);
    indexes.timeIndex = cursor.getColumnIndex(timeColumn);
    indexes.creationDateIndex = cursor.getColumnIndex(creationDateColumn);
    indexes.sizeIndex = cursor.getColumnIndex(sizeColumn);
    indexes.progressIndex = cursor.getColumnIndex(progressColumn);
    indexes.readIndex = cursor.getColumnIndex(readColumn);
    indexes.outgoingIndex = cursor.getColumnIndex(outgoingColumn);
    indexes.permalinkIndex = cursor.getColumnIndex(permalinkColumn);
    indexes.filePathIndex = cursor.getColumnIndex(filePathColumn);
    indexes.imageUrlIndex = cursor.getColumnIndex(imageUrlColumn);
    indexes.imageDataIndex = cursor.getColumnIndex(imageDataColumn);
    indexes.resourceIndex = cursor.getColumnIndex(resourceColumn);
    indexes.senderDeviceInfoIndex = cursor.getColumnIndex(deviceInfoColumn);
    return indexes;
  }

    /**
     * When indexes is null they are looked up on this cursor for every call; the loops pass them
     * in once instead. Every row read here gets isEdited set to true.
     */
    private static MessageRec readMessage(Cursor cursor, ColumnIndexes indexes) {
      if (indexes == null) {
        indexes = getColumnIndexes(cursor);
      }

      MessageRec message = new MessageRec();

      message.id = Integer.parseInt(getStringAt(cursor, indexes.messageIdIndex));
      message.jid = getStringAt(cursor, indexes.jidIndex);
      message.setMessage(getStringAt(cursor, indexes.msgIndex));
      message.type = getIntAtOr(cursor, indexes.typeIndex, 0);
      message.uniqueKey = getStringAt(cursor, indexes.asmackIdIndex);
      message.retryCount = Integer.parseInt(cursor.getString(indexes.sendStatusIndex));
      message.creationTime = getStringAt(cursor, indexes.timeIndex);
      message.creationDate = getStringAt(cursor, indexes.creationDateIndex);
      message.deliveryStatus = Integer.parseInt(getStringAt(cursor, indexes.sizeIndex));
      message.senderId = Integer.parseInt(getStringAt(cursor, indexes.progressIndex));
      message.isRead = AppUtils.isNonZero(Integer.parseInt(cursor.getString(indexes.readIndex)));
      message.isSent = AppUtils.isNonZero(Integer.parseInt(getStringAt(cursor, indexes.outgoingIndex)));
      message.quotedId = getStringAt(cursor, indexes.permalinkIndex);
      message.mediaUrl = getStringAt(cursor, indexes.filePathIndex);
      message.attachmentPath = getStringAt(cursor, indexes.imageUrlIndex);
      message.thumbnailPath = getStringAt(cursor, indexes.imageDataIndex);
      message.previewText = getStringAt(cursor, indexes.resourceIndex);
      message.remoteId = getStringAtOr(cursor, indexes.senderDeviceInfoIndex, "");
      message.isDeleted = message.jid.contains("groupchat");
      message.isEdited = true;

      return message;
    }

    public static List<MessageRec> getChatMessages(String jid, int offset) {
        List<MessageRec> list = new ArrayList<>();
        Jid j = new Jid(jid);
        boolean isGroupChat = j.isGroupChat();
        Cursor cursor = null;

        try {
            if (isGroupChat) {
                String joinClause = tableName + " LEFT JOIN " + VcardTable.table + " vcard1 ON " + jidColumn + " = vcard1." + VcardTable.jid + " LEFT JOIN "
                    + VcardTable.table + " vcard2 ON " + resourceColumn + " = vcard2." + VcardTable.jid + " LEFT JOIN " + RosterTable.table + " ON "
                    + resourceColumn + " = " + RosterTable.rosterJid;
                // LIMIT "offset,50" skips offset rows and returns the next 50 by newest creation
                // date. For example, offset 100 gives the 101st to 150th newest rows.
                cursor = DatabaseHelper.getWrapper().queryDistinct(joinClause, columnsWithGroupCompositeAndRoster, jidColumn + "=?", new String[] { String.valueOf(jid) }, null, creationDateColumn + " DESC  ",
                        offset + ",50");
            } else {
                String joinClause = tableName + " LEFT JOIN " + VcardTable.table + " vcard1 ON " + jidColumn + " = vcard1." + VcardTable.jid + " LEFT JOIN "
                    + VcardTable.table + " vcard2 ON " + resourceColumn + " = vcard2." + VcardTable.jid;
                cursor = DatabaseHelper.getWrapper().queryDistinct(joinClause, columnsWithGroupComposite, jidColumn + "=?", new String[] { String.valueOf(jid) }, null, creationDateColumn + " DESC  ",
                        offset + ",50");
            }
            if (cursor.getCount() > 0) {
              cursor.moveToFirst();
              ColumnIndexes columnIndexes = getColumnIndexes(cursor);
              int groupCompositeColumnIndex = cursor.getColumnIndex("group_composite");
              while (!cursor.isAfterLast()) {
                MessageRec message = readMessage(cursor, columnIndexes);
                if (!isGroupChat) {
                  // Non-group chats take the name straight from group_composite. Group chats
                  // combine the roster username with it through ContactRec.
                  assignSenderName(message, groupCompositeColumnIndex, cursor);
                } else {
                  String username = getStringAt(cursor, cursor.getColumnIndex(RosterTable.username.toString()));
                  String nick = getStringAt(cursor, groupCompositeColumnIndex);
                  assignSenderName(message, username, nick);
                }
                message.errorCode = 3;
                list.add(message);
                cursor.moveToNext();
              }
            }
        } finally {
            closeCursor(cursor);
        }

        // The query returns newest first; reversing gives each page oldest first.
        Collections.reverse(list);
        return list;
    }

	public static void markChatRead(String jid) {

		ContentValues vals = new ContentValues();
		// true is stored as 1. Only rows still at 0 are written.
		vals.put(readColumn, true);

		String where = jidColumn + "= ?" + " AND " + readColumn + "=0";

		DatabaseHelper.getWrapper().update(tableName, vals, where, new String[] { String.valueOf(jid) });
	}

	private static List<MessageRec> loadPendingMessages() {

		Cursor cursor = null;
		List<MessageRec> pendingMessageRecList = new ArrayList<MessageRec>();

		try {
			// The status column has INTEGER affinity, so SQLite converts the quoted '1' and '0' to
			// numbers before comparing, and integer rows match.
			String selection = sendStatusColumn + " IN ('1', '0')";
			cursor = DatabaseHelper.getWrapper().query(tableName, baseColumns, selection, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();  
				ColumnIndexes indexes = getColumnIndexes(cursor);
				while (!cursor.isAfterLast()) {
					MessageRec message = readMessage(cursor, indexes);
					// Messages for this jid are never returned as pending, whatever their letter
					// case.
					if (!"system@chat.example".equalsIgnoreCase(message.jid)) {
						pendingMessageRecList.add(message);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			closeCursor(cursor);
		}

		return pendingMessageRecList;
	}

	public static List<MessageRec> getPendingMessages() {
		return loadPendingMessages();
	}

	private static List<MessageRec> loadUnfinishedMessages(Jid jid) {

		Cursor cursor = null;
		List<MessageRec> pendingUploadMessageRecList = new ArrayList<MessageRec>();

		try {
			// Same numeric comparison as in loadPendingMessages, limited to one jid.
			String selection = sendStatusColumn + " IN ('2', '3') AND " + jidColumn + "=?";
			cursor = DatabaseHelper.getWrapper().query(tableName, baseColumns, selection, new String[] { jid.toString() }, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ColumnIndexes indexes = getColumnIndexes(cursor);
				while (!cursor.isAfterLast()) {
					MessageRec message = readMessage(cursor, indexes);
					if (!"system@chat.example".equalsIgnoreCase(message.jid)) {
						pendingUploadMessageRecList.add(message);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			closeCursor(cursor);
		}

		return pendingUploadMessageRecList;
	}

	public static List<MessageRec> getUnfinishedMessages(Jid jid) {
		return loadUnfinishedMessages(jid);
	}

	public static void deleteMessage(MessageRec message) {
		String where = jidColumn + " = ? AND " + asmackIdColumn + " = ?";
		String[] whereArgs = new String[] { message.jid, message.uniqueKey };
		DatabaseHelper.getWrapper().delete(tableName, where, whereArgs);
	}

	public static void resetStuckMessages() {

		ContentValues vals = new ContentValues();
		vals.put(sendStatusColumn, 0);

		String where = sendStatusColumn + "= '5'";

		// Rows left at status 5 go back to 0, which loadPendingMessages selects again.
		DatabaseHelper.getWrapper().update(tableName, vals, where, null);
	}

	public static MessageRec getMessageByAsmackId(String asmackId) {
		Cursor cursor = null;
		try {
			String joinClause = tableName + " LEFT JOIN " + VcardTable.table + " vcard1 ON " + jidColumn + " = vcard1." + VcardTable.jid + " LEFT JOIN " + VcardTable.table
					+ " vcard2 ON " + resourceColumn + " = vcard2." + VcardTable.jid;
			String where = asmackIdColumn + "=?";
			cursor = DatabaseHelper.getWrapper().queryDistinct(joinClause, columnsWithGroupComposite, where, new String[] { String.valueOf(asmackId) }, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					int groupCompositeNickIndex = cursor.getColumnIndex("group_composite");
					MessageRec message = readMessage(cursor, null);
					// isDeleted is true when the jid contains "groupchat" (set in readMessage).
					// Those rows look up the roster name of the sender held in previewText.
					if (message.isDeleted) {
						String username = RosterTable.getUserName(message.previewText);
						String nick = getStringAt(cursor, groupCompositeNickIndex);
						assignSenderName(message, username, nick);
					} else {
						assignSenderName(message, groupCompositeNickIndex, cursor);
					}
					return message;
				}
			}
		} finally {
			closeCursor(cursor);
		}
		// Returns null when no row has this id.
		return null;

	}

	public static List<MessageRec> getUnreadMessages(String jid) {
		// Nine arguments for nine placeholders: the jid, read = "0", then seven type values for
		// the IN list. Adding a type means adding both an argument and a "?".
		String[] selectionArgs = { jid, "0", "0", "1", "2", "3", "4", "5", "13" };
		String selection = jidColumn + "=? AND " + readColumn + "=? AND " + typeColumn + " IN(?, ?, ?, ?, ?, ?, ?)";
		String[] columns = null;
		String table = tableName;
		Jid j = new Jid(jid);
		if (j.isChannel()) {
			table += " LEFT JOIN " + ChannelTable.table + " ON " + jidColumn + " = " + ChannelTable.jidColumn;
			columns = columnsWithGroupName;
		} else if (j.isGroupChat()) {
			table += " LEFT JOIN " + RosterTable.table + " ON " + resourceColumn + " = " + RosterTable.rosterJid;
			table += " LEFT JOIN " + VcardTable.table + " ON " + resourceColumn + " = " + VcardTable.jid;
			columns = columnsWithRosterAndVCard;
		} else {
			table += " LEFT JOIN " + RosterTable.table + " ON " + jidColumn + " = " + RosterTable.rosterJid;
			table += " LEFT JOIN " + VcardTable.table + " ON " + jidColumn + " = " + VcardTable.jid;
			columns = columnsWithRosterAndVCard;
		}
		List<MessageRec> messageList = new ArrayList<MessageRec>();
		Cursor cursor = null;

		try {
			cursor = DatabaseHelper.getWrapper().queryDistinct(table, columns, selection, selectionArgs, null, creationDateColumn, "999");

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ColumnIndexes indexes = getColumnIndexes(cursor);
				int nameIndex;
				if (j.isChannel()) {
					nameIndex = cursor.getColumnIndex(ChannelTable.nameColumn.toString());
				} else {
					nameIndex = cursor.getColumnIndex(RosterTable.username.toString());
					// The name column is chosen once, from the first row. If that row's roster
					// username is empty, the vcard nick column is used for every row.
					if (!AppUtils.isNotEmpty(getStringAt(cursor, nameIndex))) {
						nameIndex = cursor.getColumnIndex(VcardTable.nick.toString());
					}
				}

				while (!cursor.isAfterLast()) {
					MessageRec message = readMessage(cursor, indexes);
					assignSenderName(message, nameIndex, cursor);
					messageList.add(message);
					cursor.moveToNext();
				}
			}
		} finally {
			closeCursor(cursor);
		}
		return messageList;
	}

	public static String getFirstUnreadMessageId(String jid) {
		String[] selectionArgs = { jid, "0", "0", "1", "2", "3", "4", "5", "13" };
		String selection = jidColumn + "=? AND " + readColumn + "=? AND " + typeColumn + " IN(?, ?, ?, ?, ?, ?, ?)";
		Cursor cursor = null;
		try {
			// Ascending creation date with limit 1 yields the oldest unread message.
			cursor = DatabaseHelper.getWrapper().query(tableName, new String[] { asmackIdColumn }, selection, selectionArgs, null, creationDateColumn, "1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					int idIndex = cursor.getColumnIndex(asmackIdColumn);
					return getStringAt(cursor, idIndex);
				}
			}
			// Returns an empty string, not null, when the chat has no unread message of the listed
			// types.
			return "";
		} finally {
			closeCursor(cursor);
		}
	}

	public static long countChatsWithUnread() {
		// Counts distinct jids that have any unread row, excluding rows that match
		// LegacyChatTable.groupTypeFilter.
		String filter = readColumn + "=0 AND (NOT ("
				+ LegacyChatTable.groupTypeFilter + "))";
    int count = 0;
		Cursor cursor = null;
		SerializedDatabase db = DatabaseHelper.getWrapper();
		// Raw database access is bracketed by beginSql and endSql, and the flag returned here
		// must be passed back to endSql.
		boolean closed = db.beginSql();
      String sql = "SELECT count(DISTINCT " + jidColumn + ") AS count_column FROM " + tableName + " WHERE " + filter + ";";
      cursor = db.database.rawQuery(sql, null);
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        int countIndex = cursor.getColumnIndex("count_column");
        count = cursor.getInt(countIndex);
      }
		closeCursor(cursor);
		db.endSql(closed);
    return count;
	}

    /**
     * Column positions for one cursor. They stay valid only for cursors with the same projection.
     */
    private static final class ColumnIndexes {
      int messageIdIndex;
      int jidIndex;
      int msgIndex;
      int typeIndex;
      int asmackIdIndex;
      int sendStatusIndex;
      int timeIndex;
      int creationDateIndex;
      int sizeIndex;
      int progressIndex;
      int readIndex;
      int outgoingIndex;
      int filePathIndex;
      int permalinkIndex;
      int imageUrlIndex;
      int imageDataIndex;
      int resourceIndex;
      int senderDeviceInfoIndex;
    }

	/**
	 * A null previewText gives "---". One containing the account id gives the user's own name.
	 * Otherwise the name comes from the given column.
	 */
	private static void assignSenderName(MessageRec rec, int nickNameIndex, Cursor cursor) {
		if (rec.previewText != null) {
			if (rec.previewText.contains(UserRec.getInstance().getAccountId())) {
				rec.caption = UserRec.getInstance().name;
			} else {
				rec.caption = getStringAt(cursor, nickNameIndex);
			}
		} else {
			rec.caption = "---";
		}
	}
	
	/**
	 * previewText must not be null here, since contains is called on it. This overload matches the
	 * user by phone number, while the other one uses the account id.
	 */
	private static void assignSenderName(MessageRec rec, String username, String nick) {
		if (rec.previewText.contains(UserRec.getInstance().getPhoneNumber())) {
			rec.caption = UserRec.getInstance().name;
		} else {
			ContactRec contact = new ContactRec();
			contact.jid = rec.previewText;
			contact.username = username;
			contact.nickName = nick;
			contact.userType = null;
			rec.caption = contact.getDisplayName();
		}
	}
}
