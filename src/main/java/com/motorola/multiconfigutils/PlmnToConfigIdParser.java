/*
 * Maps a SIM's MCC, MNC, SPN and GID1 to a product configuration id by reading
 * /system/multiconfig/configIdMap.xml. getConfigIdFromXml normalises the inputs and calls
 * findMapping several times. It first tries all four values, then drops GID1, then SPN, then both,
 * and with strictMccEnabled it finally tries MNC "999" with empty SPN and GID1. It stops at the
 * first result other than "0". findMapping parses the whole file again on each call and returns
 * the id of the first matching config element, but only if MultiConfigUtils lists that id as an
 * existing directory. "0" stands for no match and for any error.
 */
package com.motorola.multiconfigutils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlmnToConfigIdParser {
    /**
     * Streams through the XML with a pull parser. A null mnc, spn or gid1 switches off the
     * comparison for that attribute, while mcc must be non-null and always match exactly. The
     * first matching config tag ends the scan, so the order of entries in the file decides between
     * overlapping ones.
     */
    private static String findMapping(String mcc, String mnc, String spn, String gid1) {
        // Stays "0" unless a matching entry is found; a missing file or a parse error is logged
        // and also returns this value.
        String configId = "0";
        String operator = "default_operator";
        String xmlSPN = "";    // default value
        String xmlGID1 = "";   // default value
        FileInputStream mapStream = null;
        File mapFile = new File("/system/multiconfig/configIdMap.xml");

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            mapStream = new FileInputStream(mapFile);

            if (mapStream != null && xpp != null) {
                xpp.setInput(mapStream, null);

                while(xpp != null) {
                    int eventType = xpp.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    if (eventType == XmlPullParser.START_TAG) {
                        String startTag = xpp.getName();
                        if (startTag.equals("config")) {
                            String xmlMCC = xpp.getAttributeValue(null, "mcc");
                            String xmlMNC = xpp.getAttributeValue(null, "mnc");
                            xmlSPN = xpp.getAttributeValue(null, "spn");
                            xmlGID1 = xpp.getAttributeValue(null, "gid1");
                            // With mcc "310", mnc "4" and spn and gid1 null, an element with
                            // mcc="310" and mnc="4" matches whatever its spn and gid1 are. With
                            // spn "", an element that has no spn attribute gives null here and
                            // fails that check.
                            if ( mcc.equals(xmlMCC) &&
                                    ( mnc == null || mnc.equals(xmlMNC) ) &&
                                    ( spn == null || spn.equals(xmlSPN)) &&
                                    ( gid1 == null || gid1.equals(xmlGID1))) {
                                configId = xpp.getAttributeValue(null, "id");
                                //confirm if configuration exists
                                if (!MultiConfigUtils.configExists(configId)) {
                                    return "0";  //0 == unknown config
                                }
                                String display_name = xpp.getAttributeValue(null, "name");
                                Log.w("Multiconfig", "TTT-Operator : " + operator);
                                Log.w("Multiconfig", "TTT-Config Id : " + configId);
                                Log.w("Multiconfig", "TTT-Display name : " + display_name);
                                Log.w("Multiconfig", "TTT-SPN : " + xmlSPN);
                                break;
                            }
                         }
                        else { // Probably configid_map
                            // Tags other than config and configid_map are only logged, and parsing
                            // continues.
                            if (!startTag.equals("configid_map")) {
                                Log.w("Multiconfig", "Invalid translation table file format");
                            }
                        }
                    } // if
                } // while
            }
            else {
                Log.w("Multiconfig", "Failed to read the map file...\n");
            }
        }
        catch (FileNotFoundException e) {
            Log.e("Multiconfig", String.format("File %s unexpectedly missing!", mapFile.getAbsolutePath()));
        }
        catch (IOException e) {
            Log.w("Multiconfig", "Could not parse XML file");
        }
        catch (XmlPullParserException e) {
            Log.w("Multiconfig", "Could not parse XML file");
        } finally {
            // closeStream accepts null, which covers the case where opening the file threw.
            closeStream(mapStream);
        }
        return configId;
    }

    /**
     * Swallows any failure on close so that the finally block cannot replace the result of
     * findMapping with an exception.
     */
    private static void closeStream(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Log.e("Multiconfig", "Failed to close input stream" + e.toString());
            }
        }
    }

    /****
     * Extracts product configuration ID from XML mapping file that
     * is based on MCC, MNC, SPN, and GID1.
     * @param mcc MCC used to look up config ID
     * @param mnc MNC used to look up config ID
     * @param spn SPN used to look up config ID. (Optional)
     * @param gid1 GID1 used to look up config ID. (Optional)
     * @return configuration id ('0' if mcc/mnc unknown)
     */
    public static String getConfigIdFromXml(Context ctx, String mcc,
                                            String mnc, String spn,
                                            String gid1, boolean strictMccEnabled) {
        // Returned unchanged when mcc or mnc is null.
        String configId = "0";

        // Null or blank SPN and GID1 become "", so the early passes require the map attribute to
        // equal "" rather than ignoring it. Only the explicit null arguments in the retries below
        // switch those checks off.
        if (spn == null || spn.trim().length() == 0)
            spn = "";
        if (gid1 == null || gid1.trim().length() == 0)
            gid1 = "";

        // In the else branch, only one leading zero of the MNC is removed: "01" becomes "1", "001"
        // becomes "01", and a lone "0" is kept. Map entries are matched against this form.
        if (mcc == null || mnc == null) {
            Log.w("Multiconfig", "Invalid MCC-MNC value found.. return default config");
        } else {
            // remove leading zero from MNC (if applicable)
            if (mnc.startsWith("0") && mnc.length() > 1)
                mnc = mnc.substring(1);

            // find config using full input
            configId = findMapping(mcc, mnc, spn, gid1);

            // retry without GID1
            if ("0".equals(configId)) {
                Log.v("Multiconfig", "No match containing both SPN and GID1. Trying only SPN");
                // Each retry parses the file again and runs only when the previous pass returned
                // "0", which also covers a match whose id is not installed.
                configId = findMapping(mcc, mnc, spn, null);

                // retry without SPN
                if ("0".equals(configId)) {
                    Log.v("Multiconfig", "No match containing SPN. Trying only GID1");
                    configId = findMapping(mcc, mnc, null, gid1);

                    // retry without SPN or GID1
                    if ("0".equals(configId)) {
                        Log.v("Multiconfig", "No match containing GID1. Trying again without GID1");
                        // Matches on MCC and MNC alone, ignoring both SPN and GID1.
                        configId = findMapping(mcc, mnc, null, null);

                        if ("0".equals(configId)) {
                            Log.v("Multiconfig", "No match for mcc/mnc strict MCC enabled="+strictMccEnabled);
                            // The last resort looks up MNC "999" as a literal value and passes SPN
                            // and GID1 as "" rather than null, so the entry needs empty spn and
                            // gid1 attributes.
                            if( strictMccEnabled == true ) {
                                //If mnc is not set in the xml map file mnc 999 is considered as don't care
                                configId = findMapping(mcc, "999", "", "" );
                            }
                        }
                    }
                }
            }
            Log.w("Multiconfig", "TTTTTTTConfig id = " + configId);
        }

        return configId;
    }
}
