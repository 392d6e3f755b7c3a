/*
 * Parses a small route KML with the same SAX setup as the route loader and checks the single
 * PointLists route the handler builds. The first list holds turn Placemarks read from Point
 * placemarks and their tt: extended data; the LineString placemark fills the shape, distance and
 * region lists. The second test edits the shared KML with string replacements to reach other type
 * rules. A Placemark is also sent through a Parcel and must come back equal.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.albetia.route_lib.model.LatLon;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KmlRouteParserTest {
    private static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:tt=\"http://www.albetia.com/kml\"><Document>"
            + "<Placemark><Point><coordinates>-76.88,40.27,0</coordinates></Point><ExtendedData>"
            + "<tt:messageCode>14</tt:messageCode><tt:compass>NE</tt:compass><tt:targetName>I-81-BL N \\ US-22 E</tt:targetName>"
            + "<tt:laneInfo>4,2,3</tt:laneInfo><tt:distToDest>1400</tt:distToDest><tt:timeToDest>1.5</tt:timeToDest></ExtendedData></Placemark>"
            + "<Placemark><Point><coordinates>-76.87,40.28,0</coordinates></Point><ExtendedData><tt:messageCode>12</tt:messageCode>"
            + "<tt:exitNumber>Third</tt:exitNumber></ExtendedData></Placemark>"
            + "<Placemark><MultiGeometry><LineString><coordinates>-76.88,40.27,0 -76.87,40.28,0</coordinates></LineString></MultiGeometry>"
            + "<ExtendedData><tt:distances>0 1400</tt:distances><tt:region>US-PA US-PA</tt:region><tt:StopLine>2</tt:StopLine></ExtendedData></Placemark>"
            + "</Document></kml>";

    // parsed as RouteRepository parses the route file
    private static PointLists parse(String kml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Reports prefixed qualified names and xmlns attributes as well, matching the loader so
        // the handler sees the same names as in the app.
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        KmlRouteParser handler = new KmlRouteParser();
        factory.newSAXParser().parse(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)), handler);
        // A Document with one line placemark must give exactly one route.
        assertEquals(1, handler.routes.size());
        return (PointLists) handler.routes.get(0);
    }

    @Test
    public void stepsShieldsAndShapeAreReadFromTheRouteKml() throws Exception {
        PointLists route = parse(KML);
        assertEquals(2, route.firstList.size());
        Placemark start = (Placemark) route.firstList.get(0);
        assertEquals(140_001, start.type);   // start heading north-east
        // The KML separates the two road names with a backslash; the parsed name uses a slash.
        assertEquals("I-81-BL N / US-22 E", start.targetName);
        // KML coordinates are longitude,latitude,altitude, so -76.88,40.27 becomes LatLon(40.27,
        // -76.88).
        assertEquals(new LatLon(40.27, -76.88), start.position);
        assertEquals(1400.0, start.distToDest, 0.0);
        // From laneInfo 4,2,3 the total is 4 and the end is 3.
        assertEquals(4, start.laneInfoTotal);
        assertEquals(3, start.laneInfoEnd);
        // first shield an interstate business loop, second a US route
        assertEquals(Integer.valueOf(0), start.hwyShieldType1);
        // I-81-BL N splits into route number, auxiliary part and heading.
        assertEquals("81", start.hwyShieldRtNum1);
        assertEquals("BL", start.hwyShieldAux1);
        assertEquals("N", start.hwyShieldHeading1);
        assertEquals(Integer.valueOf(1), start.hwyShieldType2);
        assertEquals("22", start.hwyShieldRtNum2);
        assertEquals("E", start.hwyShieldHeading2);
        assertNull(start.hwyShieldType3);

        Placemark end = (Placemark) route.firstList.get(1);
        assertEquals(12, end.type);
        assertEquals(Integer.valueOf(3), end.exitOrdinal);
        // The exit number is an ordinal word read as its number: Third gives 3, Eighth gives 8.
        assertEquals(Integer.valueOf(8), ((Placemark) parse(KML.replace("Third", "Eighth")).firstList.get(1)).exitOrdinal);

        // LineString coordinates fill secondList in order, with the same axis swap as points.
        assertEquals(Arrays.asList(new LatLon(40.27, -76.88), new LatLon(40.28, -76.87)), route.secondList);
        assertEquals(Arrays.asList(0.0, 1400.0), route.thirdList);
        assertEquals(Arrays.asList("US-PA", "US-PA"), route.sixthList);
        // The KML gives StopLine 2; the route reports selectedIndex 1.
        assertEquals(Integer.valueOf(1), route.selectedIndex);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(start, 0);
        // Rewind first, or readParcelable would start past the written data.
        parcel.setDataPosition(0);
        // Any field written but not read back, or read in another order, makes this comparison
        // fail.
        assertEquals(start, parcel.readParcelable(Placemark.class.getClassLoader(), Placemark.class));
        parcel.recycle();
    }

    @Test
    public void unnamedTurnsGetTheirOwnTypes() throws Exception {
        // Drops the target name and turns the second placemark into message code 1 with a sharp
        // turn flag, giving the two unnamed types checked below.
        PointLists route = parse(KML.replace("<tt:targetName>I-81-BL N \\ US-22 E</tt:targetName>", "")
                .replace("<tt:messageCode>12</tt:messageCode>", "<tt:messageCode>1</tt:messageCode><tt:sharpTurn>1</tt:sharpTurn>"));
        // start without a road name: the compass type of 13
        assertEquals(130_001, ((Placemark) route.firstList.get(0)).type);
        // a sharp turn without a road name
        assertEquals(280_000, ((Placemark) route.firstList.get(1)).type);
    }
}
