// Text digests, a column check for the places table, and the road name and coordinate patterns.
package app.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public final class Checksums {
    /**
     * These suffixes are shared by the four hwy patterns, so adding one here changes all of them.
     */
    private static final String SUFFIXES = "ALT|BL|BR|BS|BUS|BYP|CONN|LOOP|SCENIC|SPUR|TOLL|TPKE|TRUCK";
    /**
     * Alternatives are tried in order, but the $ anchor still lets the longer ones, such as NB or
     * NORTH, match.
     */
    private static final String HEADINGS = "N|S|E|W|NB|SB|EB|WB|NORTH|SOUTH|EAST|WEST";

    /**
     * Interstate names such as "I-80", "I-35E", "I-80-BL W": group 1 number, group 2 business
     * loop or spur, group 3 other suffix (taken before group 2), group 4 heading.
     */
    public static final Pattern hwyFullPattern = Pattern.compile(
            "^I[- ](\\d+[A-Z]?)(?:[- ](BL|BR|BS))?(?:[- ](" + SUFFIXES + "))?(?:\\s+(" + HEADINGS + "))?$",
            Pattern.CASE_INSENSITIVE);
    /** US route names such as "US-30", "US-30-BYP E": group 1 number, 2 suffix, 3 heading. */
    public static final Pattern hwyNamedPattern = Pattern.compile(
            "^US[- ](\\d+[A-Z]?)(?:[- ](" + SUFFIXES + "))?(?:\\s+(" + HEADINGS + "))?$",
            Pattern.CASE_INSENSITIVE);
    /** County route names such as "CR-12", "CR 12A": group 1 number, 2 suffix, 3 heading. */
    public static final Pattern hwyAuxPattern = Pattern.compile(
            "^CR[- ]([A-Z]?\\d+[A-Z]?)(?:[- ](" + SUFFIXES + "))?(?:\\s+(" + HEADINGS + "))?$",
            Pattern.CASE_INSENSITIVE);
    /**
     * State route names such as "SR 2", "TX-71-TOLL", "NE-12A": group 1 number, 2 suffix, 3
     * heading.
     */
    public static final Pattern hwyNumberPattern = Pattern.compile(
            "^[A-Z]{2}[- ]([A-Z]?\\d+[A-Z]?)(?:[- ](" + SUFFIXES + "))?(?:\\s+(" + HEADINGS + "))?$",
            Pattern.CASE_INSENSITIVE);
    /** A bare route number such as "12" or "A1A". */
    public static final Pattern plainTextPattern = Pattern.compile("^[A-Z]{0,2}\\d+[A-Z]{0,2}$",
            Pattern.CASE_INSENSITIVE);

    /** Road names of the other roads of an instruction; same forms as the hwy patterns. */
    public static final Pattern interstatePattern = hwyFullPattern;
    /**
     * These are the same Pattern objects as the hwy patterns, so a change to one changes both.
     */
    public static final Pattern usRoutePattern = hwyNamedPattern;
    public static final Pattern countyRoutePattern = hwyAuxPattern;
    public static final Pattern stateRoutePattern = hwyNumberPattern;
    public static final Pattern plainRoutePattern = plainTextPattern;

    /**
     * Texas farm and ranch roads ("FM 1960", "RM 620", "RR 12"): group 1 the number. Used through
     * pattern() too, so the flags are inline.
     */
    public static final Pattern ranchPattern = Pattern.compile(
            "(?i)^(?:FM|RM|RR|FARM TO MARKET(?: ROAD)?|RANCH TO MARKET(?: ROAD)?|RANCH ROAD)[- ]+(\\d+[A-Z]?)$");
    /** County roads ("CR 12", "COUNTY ROAD 12"): group 1 the number. Flags inline as above. */
    public static final Pattern countyRoadPattern = Pattern.compile(
            "(?i)^(?:CR|COUNTY ROAD|COUNTY RD)[- ]+([A-Z]?\\d+[A-Z]?)$");
    /**
     * Nebraska link and spur numbers such as "12A" or "12A-LINK": group 1 the number, group 2 its
     * letter, group 3 LINK or SPUR.
     */
    public static final Pattern nebraskaRoutePattern = Pattern.compile(
            "^(\\d+([A-Z]))(?:[- ](LINK|SPUR))?$", Pattern.CASE_INSENSITIVE);
    /** Lettered numbers such as "3A": group 1 the number, group 2 the letters. */
    public static final Pattern bypassPattern = Pattern.compile("^(\\d+)([A-Z]+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Same expression as bypassPattern, but a separate object.
     */
    public static final Pattern oklahomaRoutePattern = Pattern.compile("^(\\d+)([A-Z]+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Unlike bypassPattern, this one allows one leading letter: "A12B" gives group 1 "A12" and
     * group 2 "B".
     */
    public static final Pattern vermontRoutePattern = Pattern.compile("^([A-Z]?\\d+)([A-Z]+)$", Pattern.CASE_INSENSITIVE);

    /** "latitude,longitude" with optional spaces: group 1 latitude, group 2 longitude. */
    public static final Pattern coordinatePattern = Pattern.compile(
            "^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$");
    /** Coordinates of a geo: URI ("12.5,-3.25" or "12.5,-3.25;u=30"): groups as above. */
    public static final Pattern geoPattern = Pattern.compile("([-+]?\\d+(?:\\.\\d+)?),\\s*([-+]?\\d+(?:\\.\\d+)?)");
    /** A name that does not name the place: empty, or only coordinates. */
    public static final Pattern unnamedPlacePattern = Pattern.compile(
            "^\\s*(?:[-+]?\\d+(?:\\.\\d+)?\\s*,\\s*[-+]?\\d+(?:\\.\\d+)?\\s*)?$");
    /**
     * Same object as unnamedPlacePattern. An empty or blank name matches it and counts as unnamed.
     */
    public static final Pattern pattern = unnamedPlacePattern;

    private Checksums() {
    }

    /** SHA-256 digest of the UTF-8 text, as lowercase hex. */
    public static String compute(String text) {
        // text must not be null, or getBytes throws NullPointerException. Every Java platform must
        // provide SHA-256, so the catch is not expected to run.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first, for 64 characters in all. The
                // & 0xF drops the sign bits that >> copies in for negative bytes; for example 0xFF
                // gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same digest as {@link #compute(String)}. */
    public static String hash(String text) {
        return compute(text);
    }

    /** True when the places table has no column of that name. */
    public static boolean isColumnMissing(SQLiteDatabase db, String column) {
        // Limit "0" returns no rows, only the column layout, so no data is read. The cursor is
        // closed even when getColumnIndex throws.
        Cursor cursor = db.query("geoplace", null, null, null, null, null, null, "0");
        try {
            return cursor.getColumnIndex(column) == -1;
        } finally {
            cursor.close();
        }
    }
}
