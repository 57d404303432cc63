/*
 * Keeps group membership as (group_jid, member_jid) rows in group_members_table and answers member
 * lookups by joining those rows with the roster and vcard tables. Schema objects are built once in
 * the static block. createTable and upgradeTable work on the raw handle DatabaseHelper passes in
 * onCreate and onUpgrade, while row reads and writes go through the shared SerializedDatabase.
 * addMember stores only new, valid pairs, then has VCardManager sync or fetch a vcard for a member
 * that has none. The singleton instance also batches ContactRec objects for the active
 * CreateGroupFragment, and a short-lived FlushThread posts them to the main thread about 400 ms
 * later.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.ContactRec;
import app.context.ContactsRunnable;
import app.context.CreateGroupFragment;
import sql.Column;
import sql.Table;
import app.profile.Jid;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.MuteManager;
import com.solrivia.comm.xmpp.managers.VCardManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

public final class MucMemberTable extends TableSchema {

    public static final Column groupJidColumn;

    public static final Column memberJidColumn;
    /**
     * Columns read by getContactByJid: the group jid plus the nick and the two mute fields of the
     * group's own vcard.
     */
    private static final String[] memberProjection;
    private static MucMemberTable instance;
    public static final Table table;

    static {
        Column column = new Column("group_jid", Column.ColumnType.TEXT);
        // The indexed flag makes table.toIndexSql yield an index statement for this column, which
        // createTable runs after creating the table.
        column.indexed = true;
        column.notNull = true;
        groupJidColumn = column;


        column = new Column("member_jid", Column.ColumnType.TEXT);
        column.indexed = true;
        column.notNull = true;
        memberJidColumn = column;

        Table groupMembersTable = new Table("group_members_table");
        groupMembersTable.add(groupJidColumn);
        groupMembersTable.add(memberJidColumn);
        table = groupMembersTable;

        // After a membership row is deleted, and only when no row is left for that group jid, the
        // trigger deletes the group's vcard row and its rows in message_table_2. Only upgradeTable
        // runs it: an upgrade from 280 creates it and then drops it in the same call, because 280
        // is also below 304.
        createTriggerSql = String.format(
                Locale.US,
                "CREATE TRIGGER delete_muc_trigger AFTER DELETE ON %1$s"

                        + " WHEN NOT EXISTS"
                        + " (SELECT * FROM %1$s WHERE %1$s.%2$s = old.%2$s)"

                        + " BEGIN"
                        + "  DELETE FROM %3$s"
                        + " WHERE %3$s.%4$s = old.%2$s;"

                        + "  DELETE FROM %5$s"
                        + " WHERE %5$s.%6$s = old.%2$s;"

                        + " END;"
                ,
                table,  groupJidColumn,
                VcardTable.table, VcardTable.jid,
                "message_table_2", "jid"
        );

        // The static block runs in textual order before the columns initializer further down, so
        // that array sees both columns already assigned.
        memberProjection = Column.toStrings(new Column[]{groupJidColumn, VcardTable.nick, VcardTable.muteTimestamp, VcardTable.muteHours});
    }

    private MucMemberTable() {
    }

    /**
     * Synchronized lazy creation. Only the instance carries joinProjection and the batching state,
     * so getMembers and enqueueContact need it and the static methods do not.
     */
    public static  synchronized MucMemberTable getInstance() {
        if (instance == null) {
            instance = new MucMemberTable();
        }

        return instance;
    }

    @Override
    public final Column getKeyColumn() {
        return groupJidColumn;
    }

    @Override
    public final String getTableName() {
        return table.toString();
    }

    @Override
    public final Table getTable() {
        return table;
    }

    @Override
    public final Column[] getColumns() {
        return columns;
    }

    private static final Column[] columns = new Column[]{groupJidColumn, memberJidColumn};

    /**
     * Goes through the wrapper, so it waits at beginSql like other statements;
     * DatabaseHelper.dropAllTables calls it.
     */
    static void dropTable() {
        String sql = "DROP TABLE IF EXISTS " + table + ";";
        DatabaseHelper.getWrapper().execSql(sql);
    }

    static void createTable(SQLiteDatabase db) {
        String sql = table.toSql();
        db.execSQL(sql);
        for (String index : table.toIndexSql()) db.execSQL(index);
    }

    /**
     * called from the onupgrade method in the db helper
     */
    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions below 220 replace contacts_to_contact_table with group_members_table.
        if (oldVersion < 220) {
            String dropTableString = "DROP TABLE " + "contacts_to_contact_table;";
            db.execSQL(dropTableString);
            dropTableString = table.toSql();
            db.execSQL(dropTableString);
        }
        if (oldVersion < 283)
            db.execSQL(createTriggerSql);

        if (oldVersion < 304) {
            final String s = "DROP TRIGGER IF EXISTS delete_muc_trigger";
            db.execSQL(s);
        }

        new StringBuilder()
                .append("Upgrading database from version ")
                .append(oldVersion)
                .append(" to ")
                .append(newVersion)
                .append(", which will destroy all old data");
    }

    /**
     * Nothing happens for an invalid member jid or a pair already stored. Only a positive row id
     * from insertRow leads to the vcard step, which runs when the member has no stored vcard: a
     * roster contact gets syncVCard, anyone else fetchVCard.
     */
    public static void addMember(String groupId, String memberJid) {
        // The Jid is used only for the validity check; the row stores memberJid exactly as passed,
        // while the vcard lookups below use the Jid's string form.
        final Jid dbJid = new Jid(memberJid);
        if (!FederationUtils.isValidJid(dbJid))
            return;
        ContentValues values = new ContentValues();
        values.put(groupJidColumn.toString(), groupId);
        values.put(memberJidColumn.toString(), memberJid);
        if (!isMember(groupId, memberJid)) {
            long result = insertRow(table.toString(), values);
            if (result > 0) {
                final Jid jid = new Jid(memberJid);
                if (!VcardTable.hasVcard(jid.toString()) &&
                        AppUtils.isNotEmpty(jid.toString())) {
                    if (RosterTable.contactExists(jid.toString()))
                        VCardManager.syncVCard(jid);
                    else
                        VCardManager.fetchVCard(jid);
                }
            }
        }
    }

    /**
     * Arguments come member first and group second, the reverse of addMember. String.valueOf turns
     * a null into the text "null", which then matches only rows holding that literal.
     */
    public static void removeMember(String memberJid, String groupId) {
        SerializedDatabase db = DatabaseHelper.getWrapper();
        db.delete(table.toString(), groupJidColumn + " = ? AND "
                + memberJidColumn + "= ?",
                new String[]{String.valueOf(groupId), String.valueOf(memberJid)});
    }

    public static void deleteMuc(final Jid jid) {
        new StringBuilder()
                .append("deleting muc for: ")
                .append(jid.toString());
        final String key = jid.toString();
        String whereClause = groupJidColumn + " = ?";
        DatabaseHelper.getWrapper().delete(table.toString(), whereClause, new String[]{String.valueOf(key)});
    }

    /**
     * Each member row is left-joined to the roster and to the vcard table on its jid, and the
     * distinct query returns one row per member. The roster jid is preferred and the vcard jid is
     * the fallback; a member found in neither table is left out of the list.
     */
    public final List<ContactRec> getMembers(String groupId) {
        List<ContactRec> result = new ArrayList<ContactRec>();
        String tableName = RosterTable.table.toString();
        final String sql = MucMemberTable.table + " LEFT JOIN " + tableName + " ON " + memberJidColumn + " = "
                + RosterTable.rosterJid + " LEFT JOIN " + VcardTable.table + " ON " + memberJidColumn
                + " = " + VcardTable.jid;


        SerializedDatabase db = DatabaseHelper.getWrapper();
        Cursor cursor = db.queryDistinct(sql, joinProjection, groupJidColumn + "= ?",
                new String[]{String.valueOf(groupId)}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            int usernameIndex = cursor.getColumnIndex(RosterTable.username.toString());
            int nickIndex = cursor.getColumnIndex(VcardTable.nick.toString());
            int userJidIndex = cursor.getColumnIndex(RosterTable.rosterJid.toString());
            int vcardJidIndex = cursor.getColumnIndex(VcardTable.jid.toString());

            while (!cursor.isAfterLast()) {
                ContactRec muc = new ContactRec();
                muc.username = getStringAt(cursor, usernameIndex);
                muc.nickName = getStringAt(cursor, nickIndex);
                muc.jid = getStringAt(cursor, userJidIndex);
                if (!AppUtils.isNotEmpty(muc.jid)) {
                    muc.jid = getStringAt(cursor, vcardJidIndex);
                }

                //this if statement is to check if the contact record is valid
                if (AppUtils.isNotEmpty(muc.jid)) {
                    // isOwner is a substring test on the group id: if getJidUser returns alice and
                    // the group id is alice_room@host, the member is marked owner.
                    muc.isOwner = groupId.contains(muc.getJidUser());
                    result.add(muc);
                }
                cursor.moveToNext();
            }
        }
        closeCursor(cursor);
        return result;
    }

    private static boolean isMember(String groupJid, String memberJid) {
        SerializedDatabase db = DatabaseHelper.getWrapper();
        Cursor cursor = db.queryDistinct(table.toString(), null, memberJidColumn + "= ? AND "
                + groupJidColumn + " = ?",
                new String[]{String.valueOf(memberJid), String.valueOf(groupJid)}, null, null, null);
        if (cursor.getCount() > 0) {
            closeCursor(cursor);
            return true;
        } else {
            closeCursor(cursor);
            return false;
        }
    }

    /**
     * Returns the whole friend list with isSelected set per friend, running one isMember query for
     * each friend.
     */
    public static List<ContactRec> loadMembers(String groupJid) {
        List<ContactRec> contactRecs = RosterTable.getFriends();
        for (ContactRec contactRec : contactRecs) {
            contactRec.isSelected = isMember(groupJid, contactRec.jid);
        }
        return contactRecs;
    }

    private static final String createTriggerSql;

    private final String[] joinProjection = Column.toStrings(new Column[]{RosterTable.username, RosterTable.rosterJid,
            VcardTable.nick, VcardTable.jid});

    /**
     * Locks the same monitor as FlushThread, so queueing and flushing never interleave. Null
     * contacts are dropped, as is everything when no live CreateGroupFragment exists. A contact
     * already queued, matched by ContactRec.equals, is removed and added again at the tail.
     */
    final synchronized void enqueueContact(final ContactRec contact) {
        final WeakReference<CreateGroupFragment> contextWeak = CreateGroupFragment.activeInstance;
        CreateGroupFragment context = contextWeak != null ? contextWeak.get() : null;
        if (contact == null || context == null)
            return;

        if (this.flushThread == null || !this.flushThread.isAlive()) {
            this.flushThread = new FlushThread();
            this.flushThread.start();
        }
        if (this.pendingContacts.contains(contact)) {
            this.pendingContacts.remove(contact);
        }
        // Flushing when more than 10 are queued keeps the queue at most 11 long, below its
        // capacity of 15, so add never meets a full queue. With 11 queued, a 12th contact first
        // flushes all 11 and then waits alone.
        if (this.pendingContacts.size() > 10) {
            this.flushPending();
        }
        this.pendingContacts.add(contact);
    }

    /**
     * Callers hold the instance monitor. It polls exactly the count present at entry; if the
     * fragment is gone by then, those contacts are discarded rather than requeued.
     */
    private void flushPending() {
        if (this.pendingContacts == null || this.pendingContacts.isEmpty())
            return;

        List<ContactRec> contacts = new ArrayList<ContactRec>();
        final int size = this.pendingContacts.size();
        for (int i = 0; i < size; i++) {
            contacts.add(this.pendingContacts.poll());
        }
        final WeakReference<CreateGroupFragment> contextWeak = CreateGroupFragment.activeInstance;
        CreateGroupFragment context = contextWeak != null ? contextWeak.get() : null;
        if (context != null) {
            AppUtils.postToMainThread(new ContactsRunnable(context, contacts));
        }
    }

    /**
     * Sleeps 400 ms, an interrupt only ending the sleep early. It then clears flushThread if that
     * field still points at this thread, so the next enqueueContact starts a fresh one, and
     * flushes whatever has gathered.
     */
    private final class FlushThread extends Thread {
        @Override
        public final void run() {
            try {
                Thread.sleep(400);
            } catch (InterruptedException ignored) {
            }
            synchronized (MucMemberTable.this) {
                if (MucMemberTable.this.flushThread == this) {
                    MucMemberTable.this.flushThread = null;
                }
                MucMemberTable.this.flushPending();
            }
        }
    }

    private FlushThread flushThread = null;

    private final ArrayBlockingQueue<ContactRec> pendingContacts = new ArrayBlockingQueue<ContactRec>(15);

    /**
     * Joins membership rows with the vcard of the group jid itself, grouped by group_jid with
     * limit "1", so at most one row comes back; null is returned when the group has no membership
     * rows.
     */
    public static ContactRec getContactByJid(final String muc) {
        SerializedDatabase db = DatabaseHelper.getWrapper();
        final String tableName = MucMemberTable.table + " LEFT JOIN " + VcardTable.table + " ON " + groupJidColumn + " = " +
                VcardTable.jid;
        ContactRec mucProfile = null;
        Cursor cursor = db.query(
                tableName,
                memberProjection,
                groupJidColumn + " = ?",
                new String[]{String.valueOf(muc)},
                groupJidColumn.toString(),
                null,
                "1");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            int jidIndex = cursor.getColumnIndex(groupJidColumn.toString());
            int nickNameIndex = cursor.getColumnIndex(VcardTable.nick.toString());
            int muteTimestampIndex = cursor.getColumnIndex(VcardTable.muteTimestamp.toString());
            int muteHoursIndex = cursor.getColumnIndex(VcardTable.muteHours.toString());

            while (!cursor.isAfterLast()) {
                mucProfile = new ContactRec();
                mucProfile.jid = getStringAt(cursor, jidIndex);
                mucProfile.username = getStringAtOr(cursor, nickNameIndex, "");
                final String muteTimestance = getStringAt(cursor, muteTimestampIndex);
                // When AppUtils.isNotEmpty rejects the text the timestamp becomes null; otherwise
                // Long.parseLong parses it and throws on non-numeric content.
                mucProfile.muteTimeStamp = !AppUtils.isNotEmpty(muteTimestance) ? null : Long.parseLong(muteTimestance);

                // The third argument to getIntAtOr is 1000*60*60 = 3,600,000; the int it returns
                // goes to MuteDuration.fromMillis.
                mucProfile.timeOffset = MuteManager.MuteDuration.fromMillis(
                        getIntAtOr(
                                cursor,
                                muteHoursIndex,
                                (int) (1000 * 60 * 60)));

                new StringBuilder()
                        .append("initial muteTimestamp=").append(muteTimestance)
                        .append(" muteTimestamp=").append(mucProfile.muteTimeStamp)
                        .append(" muteduration=").append(mucProfile.timeOffset);
                cursor.moveToNext();
            }
        }

        closeCursor(cursor);
        return mucProfile;
    }
}
