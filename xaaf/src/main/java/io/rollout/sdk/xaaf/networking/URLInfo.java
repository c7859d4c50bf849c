package io.rollout.sdk.xaaf.networking;

import java.net.URL;
import java.util.Map;

/**
 * One request: a service's base URL, the path under it, and the parameters, sent as the query
 * of a GET or the form body of a POST.
 */
public class URLInfo {
    private final URL url;
    private final String path;
    private final Map<String, Object> parameters;
    private final boolean isPost;
    private final boolean isFromCache;
    private final boolean isRoxyMode;

    /**
     * RequestSender reads only url, path, parameters and isPost.
     */
    public URLInfo(URL url, String path, Map<String, Object> parameters, boolean isPost, boolean isFromCache, boolean isRoxyMode) {
        this.url = url;
        this.path = path;
        this.parameters = parameters;
        this.isPost = isPost;
        this.isFromCache = isFromCache;
        this.isRoxyMode = isRoxyMode;
    }

    public URL getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    /**
     * The map as given, not copied; RequestSender skips its null values.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public boolean isPost() {
        return isPost;
    }

    public boolean isFromCache() {
        return isFromCache;
    }

    public boolean isRoxyMode() {
        return isRoxyMode;
    }
}
