package io.rollout.sdk.xaaf.networking;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends a URLInfo: a GET with the parameters as the query, or a POST with them as a form body.
 * Null parameters are left out.
 */
public class RequestSender {
    private final OkHttpClient httpClient;

    public RequestSender(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public okhttp3.Response sendRequest(URLInfo urlInfo) throws IOException {
        // path is joined to the base URL as plain text; HttpUrl.get throws
        // IllegalArgumentException if the result is not a valid URL.
        HttpUrl.Builder url = HttpUrl.get(urlInfo.getUrl() + urlInfo.getPath()).newBuilder();
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> parameter : urlInfo.getParameters().entrySet()) {
            // Null values are skipped rather than sent as the text "null".
            if (parameter.getValue() == null) {
                continue;
            }
            if (urlInfo.isPost()) {
                form.add(parameter.getKey(), parameter.getValue().toString());
            } else {
                url.addQueryParameter(parameter.getKey(), parameter.getValue().toString());
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        // Without post the builder defaults to GET.
        if (urlInfo.isPost()) {
            request.post(form.build());
        }
        // A blocking call; the caller must close the returned response.
        return httpClient.newCall(request.build()).execute();
    }
}
