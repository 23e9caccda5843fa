/*
 * Fills a Config object from an XML resource by reflection. The pull parser is walked once, each
 * direct child of the root supplies a field name and its trimmed text, and setField converts that
 * text to the field's type. A failure on one element is logged and the walk goes on, while a
 * parser failure ends the walk. The parser is closed either way.
 */
package jp.talveren.marketing.xml;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.lang.reflect.Field;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.utils.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an XML resource of the form {@code <config><analyticApiKey>...</analyticApiKey>...</config>}:
 * each element under the root sets the public Config field of its name (String, int, long or
 * boolean). Other elements and unreadable values are logged and skipped.
 */
public class XmlConfigLoader {

	private static final String TAG = XmlConfigLoader.class.getCanonicalName();

	public void loadConfigFromXml(Context context, int configId, Config config) {
		XmlResourceParser parser = context.getResources().getXml(configId);
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Depth 2 selects only children of the root; the root itself and deeper tags are
				// passed over.
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					String name = parser.getName();
					String value = parser.nextText().trim();
					try {
						setField(config, Config.class.getField(name), value);
					} catch (Exception e) {
						Logger.e(TAG, "Config value skipped: " + name + "=" + value + " (" + e + ")");
					}
				}
			}
		} catch (Exception e) {
			Logger.ex(TAG, "Could not read the config resource " + configId, e);
		} finally {
			parser.close();
		}
	}

	private void setField(Config config, Field field, String value) throws IllegalAccessException {
		Class<?> type = field.getType();
		if (type == String.class) {
			field.set(config, value);
		} else if (type == int.class) {
			field.setInt(config, Integer.parseInt(value));
		} else if (type == long.class) {
			field.setLong(config, Long.parseLong(value));
		} else if (type == boolean.class) {
			// parseBoolean gives true only for "true" in any letter case, so "yes" or "1" sets
			// false without an error.
			field.setBoolean(config, Boolean.parseBoolean(value));
		} else {
			throw new IllegalArgumentException("unsupported type " + type);
		}
	}
}
