package app.map.util;

import com.google.api.services.sheets.v4.Sheets;

public final class SheetsClientHolder {
    public Sheets sheetsResourceClient;


    /**
     * Fails fast when the client has not been set yet.
     */
    public static void requireSheetsClient(SheetsClientHolder holder) {
        if (holder.sheetsResourceClient == null) {
            throw new IllegalArgumentException("sheetsResourceClient is null!");
        }
    }


}
