/*
 * Wraps Uri.parse and derives an action key, the host plus the path with one trailing slash
 * removed, which DeepLinkRouter uses to look up its handlers.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

public final class ParsedLink {

    public static ParsedLink parse(String linkString) {
        return new ParsedLink(linkString);
    }

    public String action;

    public final String getQueryParameter(String key) {
        return uri.getQueryParameter(key);
    }

    public final Bundle getQueryParameters() {
        Bundle argsBundle = new Bundle();
        // Every value is stored as a string, and a name that repeats keeps only its first value.
        for (String param : uri.getQueryParameterNames()) {
            argsBundle.putString(param, getQueryParameter(param));
        }
        return argsBundle;
    }

    // Private

    private ParsedLink(String url) {
        uri = Uri.parse(url);
        scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        action = host + path;
        if (action.endsWith("/")) {
            action = action.substring(0, action.length() - 1);
        }
    }

    private Uri uri;

    @SuppressWarnings("unused")
    private String scheme;
}
