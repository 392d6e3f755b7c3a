/*
 * Registers the messaging content provider under its authority and inserts two messages. It then
 * marks the first one read by updating its row, and checks that the query_unread path returns only
 * the second.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.FirebaseMessagingContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingContentProviderTest {

    @Test
    public void readMessagesLeaveTheUnreadQuery() {
        Robolectric.setupContentProvider(FirebaseMessagingContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.firebasemessaging");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long first = 0;
        for (String id : new String[]{"m1", "m2"}) {
            // as FirebaseJobIntentService.insertNewMessage stores a message
            ContentValues values = new ContentValues();
            // _data93 holds a millisecond time and _data95 the JSON payload.
            values.put("_data90", id);
            values.put("_data91", "notice");
            values.put("_data92", "sender");
            values.put("_data93", 1_700_000_000_000L);
            values.put("_data94", 0);
            values.put("_data95", "{\"title\":\"Hello\",\"body\":\"" + id + "\"}");
            long rowId = ContentUris.parseId(resolver.insert(FirebaseMessagingContract.CONTENT_URI, values));
            // Keeps only the row id of the first insert.
            first = first == 0 ? rowId : first;
        }
        ContentValues read = new ContentValues();
        // Setting _data96 on a row is what marks it read here.
        read.put("_data96", System.currentTimeMillis());
        // The appended id limits the update to that one row.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(FirebaseMessagingContract.CONTENT_URI, first), read, null, null));

        try (Cursor c = resolver.query(Uri.withAppendedPath(FirebaseMessagingContract.CONTENT_URI, "query_unread"), new String[]{"_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Relies on the second insert getting the next row id.
            assertEquals(first + 1, c.getLong(0));
        }
    }
}
