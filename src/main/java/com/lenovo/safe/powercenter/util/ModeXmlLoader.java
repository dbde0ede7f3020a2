package com.lenovo.safe.powercenter.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import com.lenovo.safe.powercenter.model.ModeInfo;

/**
 * the Class ModeXmlLoader, which load the mode settings from XML.
 */
public final class ModeXmlLoader {

    /**
     * Load the mode settings from the relating XML of the mode.
     * @param context The context
     * @param mode The mode string, which can be mode_alarm, mode_radio, mode_net
     * @return The mode settings
     */
    public static Map<String, Integer> loadModeSettings(Context context, String mode) {

        InputStream inputStream = null;

        try {

            // Each supported mode maps to one bundled asset; any other mode string falls through
            // every branch and the method returns null.
            if (mode.equals("mode_alarm")) {
                // Create a InputStream to find our resource
                inputStream = context.getResources().getAssets().open("mode_alarm.xml");

                return parseModeXml(inputStream);
            }

            // The radio mode is read from the call asset, not from a file named after the mode.
            if (mode.equals("mode_radio")) {
                inputStream = context.getResources().getAssets().open("mode_call.xml");

                return parseModeXml(inputStream);
            }

            if (mode.equals("mode_net")) {
                inputStream = context.getResources().getAssets().open("mode_net.xml");

                return parseModeXml(inputStream);
            }

        } catch (IOException e) {
            // Read errors are only logged, so a missing or unreadable asset also yields null to
            // the caller.
            Log.e("XmlParse", e.getMessage(), e);
        } finally {
            // The stream is closed here even when parsing returned early, because finally runs
            // after the return value is computed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // No mode matched, or the asset could not be read.
        return null;
    }

    /**
     * Parse the mode XML file.
     *
     * @param inputStream The InputStream instance which holds the XML file.
     * @return The content of the XML file which is a Map instance holds all the settings.
     */
    private static Map<String, Integer> parseModeXml(InputStream inputStream) {

        try {
            final Map<String, Integer> modeSettings = new HashMap<String, Integer>();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;

            sp = spf.newSAXParser();

            ModeConfigHandler modeConfigHandler = new ModeConfigHandler();

            try {
                sp.parse(inputStream, modeConfigHandler);

                final ModeInfo modeInfo = modeConfigHandler.getConfig();
                // If the handler built no config, an empty map is returned rather than null, so
                // callers must tell "no settings" apart from "load failed".
                if (modeInfo != null) {
                    modeSettings.put("wifi", modeInfo.getWifi());
                    modeSettings.put("data", modeInfo.getData());
                    modeSettings.put("brightness", modeInfo.getBrightness());
                    modeSettings.put("autorotate", modeInfo.getAutoRotate());
                    modeSettings.put("timeout", modeInfo.getTimeout());
                    modeSettings.put("vibrator", modeInfo.getVibrator());
                    modeSettings.put("ringtone", modeInfo.getRingtone());
                    modeSettings.put("airplane", modeInfo.getAirplane());
                    modeSettings.put("bluetooth", modeInfo.getBluetooth());
                    modeSettings.put("autosync", modeInfo.getAutoSync());
                }

                // The returned map always holds either all ten keys or none.
                return modeSettings;
            } catch (IOException e) {
                // Parser setup, malformed XML and stream errors are all logged and end in null.
                Log.e("XmlParse", e.getMessage(), e);
            }

        } catch (ParserConfigurationException e) {
            Log.e("XmlParse", e.getMessage(), e);
        } catch (SAXException e) {
            Log.e("XmlParse", e.getMessage(), e);
        }

        return null;
    }
    
}
