/*
 * Reads name-to-version pairs from the bundled jar_config.xml asset and compares the
 * rootservice.jar entry with the version stored in ModeSettings. When the asset's version is
 * higher, the new version is stored and ClassicModeAssistor.destroyWrapperService is called, so
 * the stored version only moves up.
 */
package com.lenovo.safe.powercenter.util;

import android.content.Context;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.assistor.ClassicModeAssistor;
import com.lenovo.safe.powercenter.settings.ModeSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class JarUpgradeUtility {

    public static final void updateRootServiceJar(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        ModeSettings setting = new ModeSettings(context);
        int preVersion = setting.getRootServiceVersion();
        Map<String, Integer> list = readJarConfig(context);
        int newVersion = 0;
        // A missing entry leaves newVersion at 0, so no update happens unless the stored version
        // is negative.
        if (list.containsKey("rootservice.jar")) {
            newVersion = list.get("rootservice.jar");
        }
        AppLog.logToLogcat("JarUpgradeUtility", 
                "updateRootServiceJarIfNeeded preVersion = " + preVersion 
                + " lastestVersion = " + newVersion);
        // The new version is saved before destroyWrapperService runs, and an equal or lower asset
        // version changes nothing.
        if (newVersion > preVersion) {
            setting.setRootServiceVersion(newVersion);
            ClassicModeAssistor.destroyWrapperService();
        }
    }
    
    /**
     * Builds the map from each Item element's name and version attributes; a later duplicate name
     * overwrites an earlier one.
     */
    private static Map<String, Integer> readJarConfig(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        Map<String, Integer> list = new HashMap<String, Integer>(2);
        InputStream is = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            is = context.getResources().getAssets().open("jar_config.xml");
            Document document = db.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName("Item");
            final int size = nodeList.getLength();
            String name = null;
            for (int i = 0; i < size; i++) {
                final Element itemEl = (Element)nodeList.item(i);
                if (itemEl != null) {
                    name = itemEl.getAttribute("name");
                    String version = itemEl.getAttribute("version");
                    // A missing or non-numeric version throws NumberFormatException, which ends
                    // the loop; pairs read before it stay in the map, and a parse failure gives an
                    // empty map.
                    list.put(name, Integer.valueOf(version));
                }
            }
        } catch (Exception e) {
            Log.e("JarUpgradeUtility", e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("JarUpgradeUtility", e.getMessage());
                }
            }
        }
        
        return list;
    }

}
