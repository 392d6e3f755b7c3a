package app.map.util;

import sheets.SheetsResourceClient;

public final class SheetsClientHolder {
    public SheetsResourceClient sheetsResourceClient;


    /**
     * Fails fast when the client has not been set yet.
     */
    public static void requireSheetsClient(SheetsClientHolder holder) {
        if (holder.sheetsResourceClient == null) {
            throw new IllegalArgumentException("sheetsResourceClient is null!");
        }
    }


}
