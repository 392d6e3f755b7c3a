/*
 * Holds a Sheets API client that callers set later. checkInitialized throws
 * IllegalArgumentException while it is still null.
 */
package app.map.util;

import com.google.api.services.sheets.v4.Sheets;

public final class SheetsClientHolder {
    public Sheets sheetsClient;


    public static void checkInitialized(SheetsClientHolder holder) {
        if (holder.sheetsClient == null) {
            throw new IllegalArgumentException("sheetsResourceClient is null!");
        }
    }


}
