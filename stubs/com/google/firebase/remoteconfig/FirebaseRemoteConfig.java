/*
 * Stand-in for Firebase Remote Config (not the real library), with the short method names this
 * project calls it by: r = set defaults from an XML resource, b = fetch, c = activate,
 * d / g / h = read a boolean / long / String.
 * There is no server: values come only from the defaults, which r() loads from an XML resource
 * of the form <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>. Fetching
 * succeeds with nothing new, so activating changes nothing. A missing key reads as false, 0 or "".
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Application application;
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig(Application application) {
        this.application = application;
    }

    /** One instance per application; a new application (as in a new test) gets a new one. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            throw new IllegalStateException("No application is running");
        }
        if (instance == null || instance.application != application) {
            instance = new FirebaseRemoteConfig(application);
        }
        return instance;
    }

    /** Replaces the defaults with the entries of the XML resource. */
    public void r(int xmlResId) {
        Map<String, String> loaded = new HashMap<>();
        XmlResourceParser parser = application.getResources().getXml(xmlResId);
        try {
            String key = null;
            String value = null;
            String field = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    } else if ("key".equals(tag) || "value".equals(tag)) {
                        field = tag;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(field)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(field)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if ("entry".equals(tag)) {
                        if (key != null && key.length() > 0) {
                            loaded.put(key, value != null ? value : "");
                        }
                    } else if ("key".equals(tag) || "value".equals(tag)) {
                        field = null;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read remote config defaults from resource " + xmlResId, e);
        } finally {
            parser.close();
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(loaded);
        }
    }

    /** Fetch: there is no server, so it succeeds with nothing new. */
    public Task<Void> b() {
        return Tasks.forResult(null);
    }

    /** Activate: nothing was fetched, so nothing new is activated (false). */
    public Task<Boolean> c() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** True for "1", "true", "t", "yes", "y" or "on" (any case); false otherwise. */
    public boolean d(String key) {
        String value = value(key).trim().toLowerCase(Locale.ROOT);
        return value.equals("1") || value.equals("true") || value.equals("t")
                || value.equals("yes") || value.equals("y") || value.equals("on");
    }

    /** The value as a whole number; 0 when missing or not a number. */
    public long g(String key) {
        String value = value(key).trim();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException notWhole) {
            try {
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException notNumber) {
                return 0L;
            }
        }
    }

    /** The value as text; "" when missing. */
    public String h(String key) {
        return value(key);
    }

    private String value(String key) {
        synchronized (defaults) {
            String value = defaults.get(key);
            return value != null ? value : "";
        }
    }
}
