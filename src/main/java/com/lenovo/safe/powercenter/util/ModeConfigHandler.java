package com.lenovo.safe.powercenter.util;

import android.util.Log;

import com.lenovo.safe.powercenter.model.ModeInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses config XML.
 */
public final class ModeConfigHandler extends DefaultHandler {
	/**
	 * Current element.
	 */
	private String currentElement;


	/**
	 * Mode config instance.
	 */
	private ModeInfo config;

	/**
	 * Handle characters.
	 *
	 * @param ch ch
	 * @param start start
	 * @param length length
	 * @throws SAXException
	 */
	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {

		// Text is ignored until a ModeConfig element has started.
		if (config != null) {
			if ("TimeOut".equals(currentElement)) {
				// SAX may deliver one element's text in several chunks; each chunk is parsed
				// alone, so a split number would be stored from its last piece only.
				String s = new String(ch, start, length);
				config.setTimeout(parseIntSafe(s));
			}


			if ("Wifi".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setWifi(parseIntSafe(s));
			}

			if ("Ringtone".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setRingtone(parseIntSafe(s));
			}

			if ("Vibrator".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setVibrator(parseIntSafe(s));
			}

			if ("AutoRotate".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setAutoRotate(parseIntSafe(s));
			}

			if ("Brightness".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setBrightness(parseIntSafe(s));
			}

			if ("Airplane".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setAirplane(parseIntSafe(s));
			}

			if ("Data".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setData(parseIntSafe(s));
			}

			if ("AutoSync".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setAutoSync(parseIntSafe(s));
			}

			if ("Bluetooth".equals(currentElement)) {
				String s = new String(ch, start, length);
				config.setBluetooth(parseIntSafe(s));
			}
		}
	}



	/**
	 * On end document.
	 */
	@Override
	public final void endDocument() throws SAXException {
		super.endDocument();
	}

	/**
	 * On end element.
	 * @param uri uri
	 * @param localName local name
	 * @param qName qualified name
	 * @throws SAXException SAXException
	 */
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// Cleared so whitespace between elements is not parsed into the last field.
		currentElement = null;
	}

	/**
	 * Null if the document had no ModeConfig element; with several, only the last one is kept.
	 */
	public final ModeInfo getConfig() {
		return config;
	}

	/**
	 * On start document.
	 */
	@Override
	public final void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * On start element.
	 * @param uri uri
	 * @param localName local name
	 * @param qName qualified name
	 * @param attributes attributes
	 * @throws SAXException SAXException
	 */
	@Override
	public final void startElement(String uri,
	                               String localName, String qName, Attributes attributes)
			throws SAXException {
		currentElement = qName;
		// Each ModeConfig start replaces any earlier config with a fresh one.
		if ("ModeConfig".equals(currentElement)) {
			try {
				if (config != null) {
					config = null;
				}
				config = new ModeInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the string to int.
	 * @param str String
	 * @return int, or 0 if the string is not a number
	 */
	private static int parseIntSafe(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			Log.e("XmlHandler", e.getMessage(), e);
			// Non-numeric text, including stray whitespace, sets the field to 0.
			return 0;
		}
	}
}
