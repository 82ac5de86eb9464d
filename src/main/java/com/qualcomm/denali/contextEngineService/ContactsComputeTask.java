package com.qualcomm.denali.contextEngineService;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Rebuilds ContactsInteractionsTable from the call log and the SMS store, keeping the last
 * {@link #dataLoggerWindowSeconds} seconds. Each row names the number and, when the number
 * belongs to a contact, the contact's id and lookup key (else 0 and "").
 */
public class ContactsComputeTask extends DenaliContextEngineRecurringTask {

    // Interaction type bits by CallLog.Calls.TYPE: incoming 1, outgoing 2, missed 4.
    private static final int[] CALL_TYPES = {0, 1, 2, 4};
    // Interaction type bits by Telephony.Sms.TYPE: received 8, sent 16.
    private static final int[] MESSAGE_TYPES = {0, 8, 16};

    private final ContactsPluginImpl plugin;
    DenaliDBAdapter dbAdapter;
    int dataLoggerWindowSeconds;

    public ContactsComputeTask(ContactsPluginImpl plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean Run() {
        LOG.debug("ContactsComputeTask.Run()");
        final long now = System.currentTimeMillis();
        final String[] since = {String.valueOf(now - dataLoggerWindowSeconds * 1000L)};
        final ContentResolver resolver = plugin.context.getContentResolver();
        final Map<String, Pair<Long, String>> contacts = new HashMap<>();
        final SQLiteDatabase db = dbAdapter._database;

        db.beginTransaction();
        try {
            DBUtil.recreate(db, "ContactsInteractionsTable",
                    DenaliContextEngineConstants.ContactsInteractionsTableSchema);
            copy(resolver, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, CALL_TYPES, since,
                    contacts, db);
            copy(resolver, Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS, MESSAGE_TYPES, since,
                    contacts, db);
            db.setTransactionSuccessful();
        } catch (SecurityException | SQLiteException e) {
            LOG.error("Failed to read interactions", e);
            return false;
        } finally {
            db.endTransaction();
        }

        dbAdapter.updateComponentTimestamp(plugin.pluginName, now / 1000);
        return true;
    }

    private void copy(ContentResolver resolver, Uri uri, String numberColumn, int[] types,
            String[] since, Map<String, Pair<Long, String>> contacts, SQLiteDatabase db) {
        final Cursor cursor = resolver.query(uri, new String[] {numberColumn, "date", "type"},
                "date>=?", since, null);
        if (cursor == null) {
            LOG.warn("No content at " + uri);
            return;
        }
        try {
            while (cursor.moveToNext()) {
                final String number = cursor.getString(0);
                final int sourceType = cursor.getInt(2);
                // Skips hidden numbers and other kinds (drafts, voicemail, rejected calls ...).
                if (number == null || number.isEmpty() || sourceType <= 0
                        || sourceType >= types.length) {
                    continue;
                }
                Pair<Long, String> contact = contacts.get(number);
                if (contact == null) {
                    contact = lookupContact(resolver, number);
                    contacts.put(number, contact);
                }
                final long seconds = cursor.getLong(1) / 1000;
                final ContentValues row = new ContentValues();
                row.put("contactId", contact.first);
                row.put("lookupKey", contact.second);
                row.put("number", number);
                row.put("type", types[sourceType]);
                row.put("timestamp", seconds);
                row.put("normalizedTime", CommonUtils.GetTOW(seconds));
                db.insertOrThrow("ContactsInteractionsTable", null, row);
            }
        } finally {
            cursor.close();
        }
    }

    private Pair<Long, String> lookupContact(ContentResolver resolver, String number) {
        final Cursor cursor = resolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number)),
                new String[] {ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.LOOKUP_KEY},
                null, null, null);
        long id = 0;
        String lookupKey = "";
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                    if (!cursor.isNull(1)) {
                        lookupKey = cursor.getString(1);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return new Pair<>(id, lookupKey);
    }
}
