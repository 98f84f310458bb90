/*
 * Static helpers that read JSON from UTF-8 streams, map a JSON object's members, and convert
 * colors and dates to and from string forms. parseColor accepts the form formatArgbColor writes,
 * and parseDate reads the pattern formatDate writes.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValueParsers {
    /**
     * Returns the value mapped by {@code name} as a string, or null if the
     * object is null or the value is missing or JSON null.
     */
    public static String optStringOrNull(JSONObject json, String name) {
        if (json == null || JSONObject.NULL.equals(json.opt(name))) {
            return null;
        }
        return json.optString(name);
    }

    /**
     * Every member must itself be a JSON object, else getJSONObject throws JSONException; a null
     * object throws NullPointerException.
     */
    public static Map<String, JSONObject> toJsonObjectMap(JSONObject jsonObject) throws JSONException {
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();
        final Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            final String next = iterator.next();
            result.put(next, jsonObject.getJSONObject(next));
        }
        return result;
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with no separator, which JSON
     * parsing tolerates because raw line breaks in JSON can only be whitespace.
     */
    private static String readStreamText(InputStream inputStream) throws IOException, JSONException {
        String lineText;
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        final StringBuilder sb = new StringBuilder();
        while ((lineText = reader.readLine()) != null) {
            sb.append(lineText);
        }
        return sb.toString();
    }

    public static JSONObject readJsonObject(InputStream inputStream) throws IOException, JSONException {
        final JSONObject jsonObject = new JSONObject(readStreamText(inputStream));
        return jsonObject;
    }

    public static JSONArray readJsonArray(InputStream inputStream) throws IOException, JSONException {
        return new JSONArray(readStreamText(inputStream));
    }

    /**
     * Picks a format by prefix; a null string throws NullPointerException and an unrecognized
     * prefix yields white. A Monochrome string must split into three parts but also yields white.
     */
    public static int parseColor(String colorString) {
        int result = 0;
        if (colorString.startsWith("Monochrome")) {
            String[] split = colorString.split("[ ;]");
            if ( split == null || split.length != 3 ) {
                throw new IllegalArgumentException("Monochrome color string is not correct: " + colorString);
            }
            result = Color.WHITE;
        } else if (colorString.startsWith("RGB")) {
            if (colorString.startsWith("RGB:{")) {
                if ( !TextUtils.isEmpty(colorString) ) {
                    // "RGB:{255, 128, 0}" splits into "RGB:", "255", " 128", " 0" with the
                    // trailing empty piece dropped, giving an opaque rgb(255, 128, 0); float
                    // components are truncated.
                    String[] split = colorString.split("[{,;}]");
                    if ( split == null || split.length != 4) {
                        throw new IllegalArgumentException("Color string is not correct: " + colorString);
                    }
                    result = Color.rgb(Float.valueOf(split[1].trim()).intValue(),
                            Float.valueOf(split[2].trim()).intValue(),
                            Float.valueOf(split[3].trim()).intValue());
                }
            } else if (colorString.startsWith("RGB")) {
                // Space form: "RGB 1 0.5 0 1" gives five parts whose first number is alpha, each
                // 0-1 value scaled by 255 and truncated, so alpha 255, red 127, green 0, blue 255.
                String[] split = colorString.split("[ ;]");
                if (split == null || split.length != 5) {
                    throw new IllegalArgumentException("Color string is not correct: " + colorString);
                }
                result = Color.argb((int) (Float.valueOf(split[1].trim()) * 255),
                        (int) (Float.valueOf(split[2].trim()) * 255),
                        (int) (Float.valueOf(split[3].trim()) * 255),
                        (int) (Float.valueOf(split[4].trim()) * 255));
            }
        } else if (colorString.startsWith("ARGB")) {
            // Alpha comes first on a 0-255 scale: "ARGB:{255; 10; 20; 30}" splits into five parts,
            // matching formatArgbColor's output so colors round-trip.
            if (!TextUtils.isEmpty(colorString)) {
                String[] split = colorString.split("[{,;}]");
                if ( split == null || split.length != 5 ) {
                    throw new IllegalArgumentException("ARGB Color string is not correct: " + colorString);
                }
                result = Color.argb(Float.valueOf(split[1].trim()).intValue(),
                        Float.valueOf(split[2].trim()).intValue(),
                        Float.valueOf(split[3].trim()).intValue(),
                        Float.valueOf(split[4].trim()).intValue());
            }
        } else {
            result = Color.WHITE;
        }
        return result;
    }

    public static String formatArgbColor(int value) {
        return String.format("ARGB:{%d; %d; %d; %d}", Color.alpha(value), Color.red(value), Color.green(value), Color.blue(value));
    }

    public static String formatDate(Date date) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss dd:MM:yyyy");
        return simpleDateFormat.format(date);
    }

    /**
     * A string the pattern can't parse yields the current time instead of an error; the pattern
     * puts hour:minute:second before day:month:year.
     */
    public static Date parseDate(String value) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss dd:MM:yyyy");
        Date date = null;
        try {
            date = simpleDateFormat.parse(value);
        } catch (ParseException e) {
            date = Calendar.getInstance().getTime();
        }
        return date;
    }
}
