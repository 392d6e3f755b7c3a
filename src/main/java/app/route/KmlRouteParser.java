/*
 * Turns a KML route document into PointLists objects by reacting to SAX events. startElement sets
 * context flags and decides whether text is collected, characters buffers that text, and
 * endElement converts it when the closing tag arrives. Each Document produces one PointLists, each
 * step Placemark becomes one entry built through a PlacemarkBuilder, and LineString coordinates
 * and route-wide extension tags fill the route's other lists. The flags, the text buffer, the
 * current route, the current step and the last compass value are shared by all callbacks, so
 * events must arrive in document order from a single parse. finishStep runs when a step Placemark
 * closes; it rewrites the step's type code and fills highway-shield slots from its names.
 */
package app.route;

import android.text.TextUtils;

import com.albetia.route_lib.model.LatLon;

import app.util.Checksums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Results accumulate in routes, so read it after parsing has finished; routes is never cleared, so
 * parsing a second document with the same instance appends to the earlier results.
 */
public final class KmlRouteParser extends DefaultHandler {
  /**
   * Matches text with at least one character on each side of a backslash, for example "M1\A2";
   * applyTagValue rewrites such target names to the " / " separator that finishStep splits on.
   */
  public static final Pattern BACKSLASH_PATTERN = Pattern.compile("^(.+?)\\\\(.+)$", Pattern.CASE_INSENSITIVE);

  /**
   * One PointLists per closed Document element, in document order; it starts with room for two.
   */
  public final ArrayList routes;
  /**
   * Receives text from characters() only while collectingText is set; endElement empties it after
   * every closing tag, so each value is read from scratch.
   */
  public StringBuilder textBuffer;
  public boolean inDocument;
  /**
   * Cleared by route-wide extension tags and by a LineString, so a Placemark carrying those is not
   * added as a step when it closes.
   */
  public boolean inPlacemark;
  public boolean inExtendedData;
  public boolean inPoint;
  public boolean inMultiGeometry;
  public boolean inLineString;
  /**
   * Set by startElement for a recognised value element and cleared in endElement's finally block.
   */
  public boolean collectingText;
  /**
   * Compass text of the current Placemark, kept on the parser rather than the builder because
   * finishStep reads it; reset to null when the Placemark or Document ends.
   */
  public String compass;
  /**
   * Created at the first Document start and handed to routes when that Document ends; null outside
   * a Document.
   */
  public PointLists currentRoute;
  /**
   * Non-null between a Placemark start inside a Document and its end; startElement uses it to tell
   * step-level elements from Document and Placemark openings.
   */
  public PlacemarkBuilder currentStep;

  /**
   * Starts with no route or step and every flag off; the buffer starts with capacity 65536 chars,
   * so long coordinate strings rarely force it to grow.
   */
  public KmlRouteParser() {
    routes = new ArrayList(2);
    textBuffer = new StringBuilder(65536);
    currentRoute = null;
    currentStep = null;
    inDocument = inPlacemark = inExtendedData = inPoint = inMultiGeometry = inLineString = collectingText = false;
    compass = null;
  }

  /**
   * Only elements inside an open Placemark set flags or turn on text collection; outside one, only
   * a Placemark inside a Document and the first Document are acted on. Nesting guards keep the
   * contexts apart: for example, a Point inside ExtendedData or MultiGeometry is ignored.
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
    if (textBuffer != null) {
      if (currentStep != null) {
        // Extension elements are matched on their prefixed qualified name plus namespace, so the
        // same data under another prefix is not recognised. Every path through this branch
        // returns, whether or not the tag is known.
        if (inExtendedData && qName != null && "http://www.albetia.com/kml".equals(namespaceURI)) {
          boolean parse;
          switch (qName) {
            case "tt:compass": {
              parse = true;
              break;
            }
            case "tt:messageCode": {
              parse = true;
              break;
            }
            case "tt:distToDest": {
              parse = true;
              break;
            }
            case "tt:timeToDest": {
              parse = true;
              break;
            }
            case "tt:elevation": {
              parse = true;
              break;
            }
            case "tt:slope": {
              parse = true;
              break;
            }
            case "tt:targetName": {
              parse = true;
              break;
            }
            case "tt:exitName": {
              parse = true;
              break;
            }
            case "tt:exitNumber": {
              parse = true;
              break;
            }
            case "tt:sharpTurn": {
              parse = true;
              break;
            }
            case "tt:monthmask": {
              parse = true;
              break;
            }
            case "tt:daymask": {
              parse = true;
              break;
            }
            // Route-wide data: the enclosing Placemark is marked so it is not emitted as a step,
            // while the value itself goes into the route's lists.
            case "tt:region": {
              inPlacemark = false;
              parse = true;
              break;
            }
            case "tt:StopLine": {
              inPlacemark = false;
              parse = true;
              break;
            }
            case "tt:distances": {
              inPlacemark = false;
              parse = true;
              break;
            }
            case "tt:elevations": {
              inPlacemark = false;
              parse = true;
              break;
            }
            case "tt:speedsigns": {
              inPlacemark = false;
              parse = true;
              break;
            }
            case "tt:laneInfo": {
              parse = true;
              break;
            }
            // Unknown extension tags leave collectingText off, so their text is dropped.
            default: {
              parse = false;
              break;
            }
          }
          if (parse) {
            collectingText = true;
          }
          return;
        } else if (localName != null) {
          switch (localName) {
            // Coordinate text is collected only inside a Point or a LineString; anywhere else it
            // is ignored.
            case "coordinates": {
              if (inPoint || inLineString) {
                collectingText = true;
                return;
              }
              break;
            }
            case "Point": {
              if (!inExtendedData && !inMultiGeometry) {
                inPoint = true;
                return;
              }
              break;
            }
            // A polyline Placemark carries route geometry rather than a step, so it is also kept
            // out of the step list.
            case "LineString": {
              if (inMultiGeometry) {
                inLineString = true;
                inPlacemark = false;
                return;
              }
              break;
            }
            case "MultiGeometry": {
              if (!inExtendedData && !inPoint) {
                inMultiGeometry = true;
                return;
              }
              break;
            }
            // ExtendedData opens only outside Point and MultiGeometry; while it is open, extension
            // tags go to the first branch above.
            case "ExtendedData": {
              if (!inPoint && !inMultiGeometry) {
                inExtendedData = true;
                return;
              }
              break;
            }
          }
        }
      } else if (localName != null) {
        switch (localName) {
          // A Placemark outside a Document gets no builder, so nothing inside it is collected.
          case "Placemark": {
            if (inDocument) {
              currentStep = new PlacemarkBuilder();
              inPlacemark = true;
            }
            break;
          }
          // Only the outermost Document starts a route; a nested Document start is ignored.
          case "Document": {
            if (!inDocument) {
              inDocument = true;
              currentRoute = new PointLists();
            }
            break;
          }
        }
      }
    }
  }

  /**
   * Converts collected text when the closing tag arrives. A NumberFormatException from any parse
   * becomes a SAXException with the same message, which stops the parse.
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (textBuffer != null) {
      try {
        if (inDocument) {
          // Closing the Document resets all step state and publishes the route, even when it holds
          // no steps.
          if ("Document".equals(localName)) {
            textBuffer.setLength(0);
            inDocument = false;
            compass = null;
            currentStep = null;
            inPlacemark = inExtendedData = inPoint = inMultiGeometry = inLineString = false;
            routes.add(currentRoute);
            currentRoute = null;
          } else if (currentStep != null) {
            // An extension value is applied only if text was collected for it; an empty element
            // leaves the builder field unchanged.
            if (qName != null && "http://www.albetia.com/kml".equals(uri) && collectingText &&
                textBuffer.length() > 0) {
              // Compass is held back until finishStep, which needs it together with the final type
              // and target name.
              if ("tt:compass".equals(qName)) {
                compass = textBuffer.toString().trim();
              } else {
                applyTagValue(qName, currentStep, textBuffer.toString().trim(), currentRoute);
              }
            } else if (localName != null) {
              switch (localName) {
                case "Placemark": {
                  // finishStep must run before build() so that the rewritten type and shield slots
                  // are included. Placemarks marked by route-wide data or a LineString are
                  // skipped, but they still reset compass and the builder.
                  if (inPlacemark) {
                    finishStep();

                    currentRoute.firstList.add(currentStep.build());

                    inPlacemark = false;
                  }
                  compass = null;
                  currentStep = null;
                  break;
                }
                case "coordinates": {
                  if (collectingText && textBuffer.length() > 0) {
                    String[] items;
                    if (inMultiGeometry && inLineString) {
                      // Tuples are split on single spaces; two spaces in a row give an empty
                      // tuple, which has one part and raises the SAXException below.
                      items = textBuffer.toString().trim().split(" ");
                      for (String item : items) {
                        String[] parts = item.split(",");
                        if (parts.length > 1 && parts[0] != null && parts[1] != null) {
                          // KML writes longitude,latitude[,altitude] while LatLon takes latitude
                          // first, so the parts are swapped: "151.2,-33.8,0" gives LatLon(-33.8,
                          // 151.2).
                          currentRoute.secondList.add(new LatLon(Double.parseDouble(parts[1]),
                                                                 Double.parseDouble(parts[0])));
                        } else {
                          throw new SAXException(
                              "invalid coordinate in <Placemark><MultiGeometry><LineString><coordinates>");
                        }
                      }
                    } else if (inPoint) {
                      // A Point holds one tuple, split on commas directly; any altitude part is
                      // ignored.
                      items = textBuffer.toString().trim().split(",");
                      if (items.length > 1 && items[0] != null && items[1] != null) {
                        currentStep.position = new LatLon(Double.parseDouble(items[1]),
                                                          Double.parseDouble(items[0]));
                      } else {
                        throw new SAXException(
                            "invalid coordinate in <Placemark><Point><coordinates>");
                      }
                    }
                  }
                  break;
                }
                case "LineString": {
                  inLineString = false;
                  break;
                }
                case "MultiGeometry": {
                  inMultiGeometry = inLineString = false;
                  break;
                }
                case "Point": {
                  inPoint = false;
                  break;
                }
                case "ExtendedData": {
                  inExtendedData = false;
                  break;
                }
              }
            }
          }
        }
      } catch (NumberFormatException e) {
        throw new SAXException(e.getMessage());
      } finally {
        // Runs for every closing tag, including ignored ones, so text never carries over from one
        // element to the next.
        collectingText = false;
        if (textBuffer != null) textBuffer.setLength(0);
      }
    }
  }

  /**
   * SAX may deliver one element's text in several chunks; appending joins them until endElement
   * reads the whole value.
   */
  @Override
  public void characters(char[] chars, int offset, int len) {
    if (textBuffer != null && collectingText) textBuffer.append(chars, offset, len);
  }

  /**
   * Normalises the current step before it is built, in a fixed order. Blank target names become
   * null, the sharp-turn flag upgrades types 1 and 3, a missing target name remaps the type, the
   * compass refines types 8, 13 and 14, and exit and target names fill shield slots. Each stage
   * reads the type left by the one before, so reordering them changes the result.
   */
  public final void finishStep() {
    if (textBuffer != null && currentStep != null) {
      if (currentStep.targetName != null && TextUtils.isEmpty(currentStep.targetName.trim()))
        currentStep.targetName = null;

      // Example: type 3 with sharpTurn 1 becomes 30000, and with no target name the next switch
      // turns it into 300000.
      if (currentStep.sharpTurn != null && currentStep.sharpTurn.equals(1)) {
        if (currentStep.type == 1)
          currentStep.type = 10000;
        else if (currentStep.type == 3)
          currentStep.type = 30000;
      }

      // Without a target name each listed type maps to its own code; unlisted types keep their
      // value.
      if (currentStep.targetName == null) {
        switch (currentStep.type) {
          case 1: {
            currentStep.type = 28;
            break;
          }
          case 2: {
            currentStep.type = 29;
            break;
          }
          case 3: {
            currentStep.type = 30;
            break;
          }
          case 4: {
            currentStep.type = 31;
            break;
          }
          case 7: {
            currentStep.type = 18;
            break;
          }
          case 15: {
            currentStep.type = 23;
            break;
          }
          case 10000: {
            currentStep.type = 280000;
            break;
          }
          case 30000: {
            currentStep.type = 300_000;
            break;
          }
          case 100: {
            currentStep.type = 102;
            break;
          }
          case 101: {
            currentStep.type = 103;
            break;
          }
        }
      }

      // Compass offsets are N 0, NE 1, E 2, SE 3, S 4, SW 5, W 6, NW 7, added to 140000 or 130000.
      // Type 8 with no compass stays 8; type 8 with a compass is handled like 14.
      switch (currentStep.type) {
        case 8:
          if (compass == null) break;
          // fall through when a compass heading is known
        case 14: {
          if (compass == null) {
            currentStep.type = 8;
          } else {
            switch (compass) {
              case "N":
                currentStep.type = 140_000;
                break;
              case "S":
                currentStep.type = 140_004;
                break;
              case "E":
                currentStep.type = 140_002;
                break;
              case "W":
                currentStep.type = 140_006;
                break;
              case "NE":
                currentStep.type = 140_001;
                break;
              case "NW":
                currentStep.type = 140_007;
                break;
              case "SE":
                currentStep.type = 140_003;
                break;
              case "SW":
                currentStep.type = 140_005;
                break;
              default:
                currentStep.type = 8;
                break;
            }
          }

          // With no target name, the case below overwrites the 140000-range value: type 14 with
          // compass "E" ends as 130002, and with no compass it ends as 80000.
          if (currentStep.targetName != null) break;
          // fall through when there is no target name
        }
        // Reached directly for type 13 or by falling through; an unrecognised compass string gives
        // 8.
        case 13: {
          if (compass == null) {
            currentStep.type = 80000;
          } else {
            switch (compass) {
              case "N":
                currentStep.type = 130_000;
                break;
              case "S":
                currentStep.type = 130_004;
                break;
              case "E":
                currentStep.type = 130_002;
                break;
              case "W":
                currentStep.type = 130_006;
                break;
              case "NE":
                currentStep.type = 130_001;
                break;
              case "NW":
                currentStep.type = 130_007;
                break;
              case "SE":
                currentStep.type = 130_003;
                break;
              case "SW":
                currentStep.type = 130_005;
                break;
              default:
                currentStep.type = 8;
                break;
            }
          }
          break;
        }
      }

      // i is the next free shield slot. The optional exit shield, the skipped slot for types 100
      // and 101, and up to three names write at most index 2, because the third name is used only
      // while i is below 3.
      int i = 0;
      if (currentStep.exitName != null) {
        switch (currentStep.type) {
          case 5:
          case 32:
          case 33: {
            // For these types the exit name takes slot 0 as a type-3 shield, which pushes the
            // target names one slot along.
            currentStep.hwyShieldTypes[0] = 3;
            currentStep.hwyShieldRtNums[0] = currentStep.exitName;
            ++i;
            break;
          }
        }
      }

      if (currentStep.targetName != null) {
        // Names are separated by " / ", the form applyTagValue produces from backslash-separated
        // text; only the first three pieces are used.
        String[] names = currentStep.targetName.split(" / ");
        if (names.length > 0 && names[0] != null) {
          String name = names[0].trim();

          // these step types leave the first shield slot free
          switch (currentStep.type) {
            // Types 100 and 101 reach here only with a target name, since without one they were
            // already remapped to 102 and 103.
            case 100:
            case 101: {
              ++i;
              break;
            }
          }

          // Patterns are tried from the full highway form down to plain text, and the first match
          // sets the shield type (0, 1, 4, 2, then 3). A name that matches none leaves its slot
          // unset.
          Matcher fullMatcher = Checksums.hwyFullPattern.matcher(name);
          if (fullMatcher.matches()) {
            currentStep.hwyShieldTypes[i] = 0;
            currentStep.hwyShieldRtNums[i] = fullMatcher.group(1);
            // The full pattern takes the aux field from group 3 when that group is non-empty, and
            // from group 2 otherwise.
            if (TextUtils.isEmpty(fullMatcher.group(3))) {
              currentStep.hwyShieldAuxes[i] = fullMatcher.group(2);
            } else {
              currentStep.hwyShieldAuxes[i] = fullMatcher.group(3);
            }
            currentStep.hwyShieldHeadings[i] = fullMatcher.group(4);
          } else {
            Matcher namedMatcher = Checksums.hwyNamedPattern.matcher(name);
            if (namedMatcher.matches()) {
              currentStep.hwyShieldTypes[i] = 1;
              currentStep.hwyShieldRtNums[i] = namedMatcher.group(1);
              currentStep.hwyShieldAuxes[i] = namedMatcher.group(2);
              currentStep.hwyShieldHeadings[i] = namedMatcher.group(3);
            } else {
              Matcher auxMatcher = Checksums.hwyAuxPattern.matcher(name);
              if (auxMatcher.matches()) {
                currentStep.hwyShieldTypes[i] = 4;
                currentStep.hwyShieldRtNums[i] = auxMatcher.group(1);
                currentStep.hwyShieldAuxes[i] = auxMatcher.group(2);
                currentStep.hwyShieldHeadings[i] = auxMatcher.group(3);
              } else {
                Matcher numberMatcher = Checksums.hwyNumberPattern.matcher(name);
                if (numberMatcher.matches()) {
                  currentStep.hwyShieldTypes[i] = 2;
                  currentStep.hwyShieldRtNums[i] = numberMatcher.group(1);
                  currentStep.hwyShieldAuxes[i] = numberMatcher.group(2);
                  currentStep.hwyShieldHeadings[i] = numberMatcher.group(3);
                } else if (Checksums.plainTextPattern.matcher(name).matches()) {
                  currentStep.hwyShieldTypes[i] = 3;
                  currentStep.hwyShieldRtNums[i] = name;
                }
              }
            }
          }
        }

        // The slot index advances whether or not the first name produced a shield.
        ++i;
        if (names.length > 1 && names[1] != null) {
          String name = names[1].trim();

          Matcher fullMatcher = Checksums.hwyFullPattern.matcher(name);
          if (fullMatcher.matches()) {
            currentStep.hwyShieldTypes[i] = 0;
            currentStep.hwyShieldRtNums[i] = fullMatcher.group(1);
            if (TextUtils.isEmpty(fullMatcher.group(3))) {
              currentStep.hwyShieldAuxes[i] = fullMatcher.group(2);
            } else {
              currentStep.hwyShieldAuxes[i] = fullMatcher.group(3);
            }
            currentStep.hwyShieldHeadings[i] = fullMatcher.group(4);
          } else {
            Matcher namedMatcher = Checksums.hwyNamedPattern.matcher(name);
            if (namedMatcher.matches()) {
              currentStep.hwyShieldTypes[i] = 1;
              currentStep.hwyShieldRtNums[i] = namedMatcher.group(1);
              currentStep.hwyShieldAuxes[i] = namedMatcher.group(2);
              currentStep.hwyShieldHeadings[i] = namedMatcher.group(3);
            } else {
              Matcher auxMatcher = Checksums.hwyAuxPattern.matcher(name);
              if (auxMatcher.matches()) {
                currentStep.hwyShieldTypes[i] = 4;
                currentStep.hwyShieldRtNums[i] = auxMatcher.group(1);
                currentStep.hwyShieldAuxes[i] = auxMatcher.group(2);
                currentStep.hwyShieldHeadings[i] = auxMatcher.group(3);
              } else {
                Matcher numberMatcher = Checksums.hwyNumberPattern.matcher(name);
                if (numberMatcher.matches()) {
                  currentStep.hwyShieldTypes[i] = 2;
                  currentStep.hwyShieldRtNums[i] = numberMatcher.group(1);
                  currentStep.hwyShieldAuxes[i] = numberMatcher.group(2);
                  currentStep.hwyShieldHeadings[i] = numberMatcher.group(3);
                }
              }
            }
          }
        }

        ++i;
        // Example: with an exit shield, the first name lands in slot 1 and the second in slot 2,
        // and i reaches 3 here, so a third name is dropped.
        if (i < 3 && names.length > 2 && names[2] != null) {
          String name = names[2].trim();

          Matcher fullMatcher = Checksums.hwyFullPattern.matcher(name);
          if (fullMatcher.matches()) {
            currentStep.hwyShieldTypes[i] = 0;
            currentStep.hwyShieldRtNums[i] = fullMatcher.group(1);
            if (TextUtils.isEmpty(fullMatcher.group(3))) {
              currentStep.hwyShieldAuxes[i] = fullMatcher.group(2);
            } else {
              currentStep.hwyShieldAuxes[i] = fullMatcher.group(3);
            }
            currentStep.hwyShieldHeadings[i] = fullMatcher.group(4);
          } else {
            Matcher namedMatcher = Checksums.hwyNamedPattern.matcher(name);
            if (namedMatcher.matches()) {
              currentStep.hwyShieldTypes[i] = 1;
              currentStep.hwyShieldRtNums[i] = namedMatcher.group(1);
              currentStep.hwyShieldAuxes[i] = namedMatcher.group(2);
              currentStep.hwyShieldHeadings[i] = namedMatcher.group(3);
            } else {
              Matcher auxMatcher = Checksums.hwyAuxPattern.matcher(name);
              if (auxMatcher.matches()) {
                currentStep.hwyShieldTypes[i] = 4;
                currentStep.hwyShieldRtNums[i] = auxMatcher.group(1);
                currentStep.hwyShieldAuxes[i] = auxMatcher.group(2);
                currentStep.hwyShieldHeadings[i] = auxMatcher.group(3);
              } else {
                Matcher numberMatcher = Checksums.hwyNumberPattern.matcher(name);
                if (numberMatcher.matches()) {
                  currentStep.hwyShieldTypes[i] = 2;
                  currentStep.hwyShieldRtNums[i] = numberMatcher.group(1);
                  currentStep.hwyShieldAuxes[i] = numberMatcher.group(2);
                  currentStep.hwyShieldHeadings[i] = numberMatcher.group(3);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Stores one trimmed extension value on the step builder or on the route's lists, chosen by the
   * prefixed tag name; unknown names change nothing. Number-parsing errors propagate to
   * endElement, which turns them into a SAXException. The exceptions are sharpTurn and StopLine,
   * where a bad number is ignored and the field keeps its previous value.
   */
  public static void applyTagValue(final String qName,
                                   final PlacemarkBuilder currentStep,
                                   final String textContent,
                                   final PointLists currentRoute) {
    switch (qName) {
      case "tt:messageCode": {
        // Sets the step type that finishStep later rewrites.
        currentStep.type = Integer.parseInt(textContent);
        break;
      }
      case "tt:distToDest": {
        currentStep.distToDest = Integer.parseInt(textContent);
        break;
      }
      case "tt:elevation": {
        currentStep.elevation = Double.parseDouble(textContent);
        break;
      }
      case "tt:slope": {
        currentStep.slope = Double.parseDouble(textContent);
        break;
      }
      case "tt:timeToDest": {
        currentStep.timeToDest = Double.parseDouble(textContent);
        break;
      }
      case "tt:laneInfo": {
        currentStep.laneInfo = textContent;
        break;
      }
      case "tt:targetName": {
        currentStep.targetName = textContent;
        if (BACKSLASH_PATTERN.matcher(textContent).matches()) {
          // The spaced form is replaced first, so " \ " becomes a single " / " instead of gaining
          // extra spaces; "M1\A2" and "M1 \ A2" both become "M1 / A2".
          currentStep.targetName = currentStep.targetName.replace(" \\ ", " / ")
                                                         .replace(" \\", " / ")
                                                         .replace("\\ ", " / ")
                                                         .replace("\\", " / ")
                                                         .trim();
        }
        break;
      }
      case "tt:exitName": {
        currentStep.exitName = textContent;
        break;
      }
      case "tt:exitNumber": {
        // Ordinal words in lower or capitalised form map to 1 to 12; any other text, digits
        // included, gives 0.
        switch (textContent) {
          case "first":
          case "First":
            currentStep.exitOrdinal = 1;
            break;
          case "second":
          case "Second":
            currentStep.exitOrdinal = 2;
            break;
          case "third":
          case "Third":
            currentStep.exitOrdinal = 3;
            break;
          case "fourth":
          case "Fourth":
            currentStep.exitOrdinal = 4;
            break;
          case "fifth":
          case "Fifth":
            currentStep.exitOrdinal = 5;
            break;
          case "sixth":
          case "Sixth":
            currentStep.exitOrdinal = 6;
            break;
          case "seventh":
          case "Seventh":
            currentStep.exitOrdinal = 7;
            break;
          case "eight":
          case "Eight":
          case "eighth":
          case "Eighth":
            currentStep.exitOrdinal = 8;
            break;
          case "ninth":
          case "Ninth":
            currentStep.exitOrdinal = 9;
            break;
          case "tenth":
          case "Tenth":
            currentStep.exitOrdinal = 10;
            break;
          case "eleventh":
          case "Eleventh":
            currentStep.exitOrdinal = 11;
            break;
          case "twelfth":
          case "Twelfth":
            currentStep.exitOrdinal = 12;
            break;
          default:
            currentStep.exitOrdinal = 0;
            break;
        }
        break;
      }
      case "tt:sharpTurn": {
        // A non-numeric value is skipped and sharpTurn keeps its earlier value; finishStep reacts
        // only to the value 1.
        try {
          currentStep.sharpTurn = Integer.parseInt(textContent);
        } catch (NumberFormatException ignore) {
        }
        break;
      }
      case "tt:monthmask": {
        currentStep.monthMask = textContent;
        break;
      }
      case "tt:daymask": {
        currentStep.dayMask = textContent;
        break;
      }
      case "tt:region": {
        // Region codes are split on single spaces and appended, so several region elements
        // accumulate.
        currentRoute.sixthList.addAll(Arrays.asList(textContent.split(" ")));
        break;
      }
      case "tt:StopLine": {
        try {
          // Stored zero-based: "3" becomes 2.
          currentRoute.selectedIndex = Integer.parseInt(textContent) - 1;
        } catch (NumberFormatException ignore) {
        }
        break;
      }
      case "tt:distances": {
        // Values are appended in order; a single bad number aborts the whole parse through
        // endElement.
        String[] s = textContent.split(" ");
        for (String a : s) currentRoute.thirdList.add(Double.parseDouble(a));
        break;
      }
      case "tt:elevations": {
        String[] s = textContent.split(" ");
        for (String a : s) currentRoute.fourthList.add(Double.parseDouble(a));
        break;
      }
      case "tt:speedsigns": {
        String[] s = textContent.split(" ");
        for (String a : s) currentRoute.fifthList.add(Integer.parseInt(a));
        break;
      }
    }
  }
}
