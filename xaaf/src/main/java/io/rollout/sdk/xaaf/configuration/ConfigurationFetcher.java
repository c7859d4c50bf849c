package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.client.FetcherError;
import io.rollout.sdk.xaaf.client.FetcherStatus;
import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.networking.RequestSender;
import io.rollout.sdk.xaaf.networking.Response;
import io.rollout.sdk.xaaf.networking.URLInfo;
import okhttp3.OkHttpClient;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;
import io.rollout.sdk.xaaf.reporting.ErrorReporter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches configuration and reports every outcome through Handler. On the first call only, the
 * cached configuration is applied before the network request.
 */
public class ConfigurationFetcher {

  private DeviceProperties deviceProperties;
  private ConfigurationFactory configurationFactory;
  private CachedConfigurationLoader cacheConfiguration;
  private BUID buid;
  /**
   * Cleared before the cache is read, so a failing cache load is not retried by later fetches.
   */
  private boolean loadCacheOnFirstFetch = true;
  private OkHttpClient httpClient;
  private ErrorReporter errorReporter;
  private RequestSender requestSender;

  /**
   * Creates a new configuration fetcher
   *
   * @param deviceProperties             Properties of the device this SDK is running on
   * @param buid                         Buid object to use with the fetcher
   * @param configurationContainerFactory Factory to convert a response to a Configuration
   * @param cacheConfiguration           Local cache to check for downloaded
   *                                     configurations
   * @param httpClient                   OkHttp client to use in order to execute
   *                                     requests
   * @param errorReporter                Reporter used to report errors
   */
  public ConfigurationFetcher(
      DeviceProperties deviceProperties,
      BUID buid,
      ConfigurationFactory configurationContainerFactory,
      CachedConfigurationLoader cacheConfiguration,
      OkHttpClient httpClient,
      ErrorReporter errorReporter) {

    this.buid = buid;
    this.deviceProperties = deviceProperties;
    this.configurationFactory = configurationContainerFactory;
    this.cacheConfiguration = cacheConfiguration;
    this.httpClient = httpClient;
    this.errorReporter = errorReporter;
    this.requestSender = new RequestSender(httpClient);
  }

  /**
   * Fetches a configuration
   *
   * @param urlInfo Endpoint info to fetch from (Includes path and base
   *                URL)
   * @param handler to notify when fetch event complete
   */
  public void fetch(final URLInfo urlInfo, final Handler handler) {
    try {
      // The cached configuration is delivered with isUpdated false and a status that depends on
      // the cache type. A cache failure is reported as Unknown, but the network fetch still
      // proceeds.
      if (loadCacheOnFirstFetch) {
        loadCacheOnFirstFetch = false;
        try {
          Response response = cacheConfiguration.load();
          if (response != null) {
            Configuration configuration = configurationFactory.build(response);
            FetcherStatus fetcherStatus =
                cacheConfiguration instanceof EmbeddedCacheConfiguration ? FetcherStatus.AppliedFromEmbedded :
                    FetcherStatus.AppliedFromLocalStorage;
            handler.onFetched(configuration, false, fetcherStatus);
          }
        } catch (Exception e) {
          Logging.getLogger()
              .error("Failed to load cached configuration: " + e.getMessage());
          handler.onError(e, FetcherError.Unknown);
        }
      }

      Logging.getLogger().debug(
          "Getting configuration from: " + urlInfo.getUrl().toString() + " at " + urlInfo.getPath());

      okhttp3.Response response;
      try {
        // An IOException is reported as NetworkError. If the handler itself throws, that goes to
        // errorReporter instead of escaping.
        response = requestSender.sendRequest(urlInfo);
      } catch (IOException e) {
        try {
          handler.onError(e, FetcherError.NetworkError);
        } catch (Exception e1) {
          errorReporter.report("Unexpected error. Failed to handle configuration error", e1);
        }
        return;
      }

      try {
        // A non-success status goes to onFailure. The finally below still closes the response.
        if (!response.isSuccessful()) {
          handler.onFailure(response, FetcherError.NetworkError);
          return;
        }

        try {
          // Reads the whole body into bytes and carries the Roxy mode flag into the SDK response.
          Response sdkResponse =
              new Response(
                  response.code(), response.headers().toMultimap(),
                  response.body().bytes(),
                  urlInfo.isRoxyMode());

          final JSONObject json = sdkResponse.getJSONObject();

          Logging.getLogger().debug("Received configuration: " + json.toString());
          Object result;
          // A JSON body whose "result" is the integer 404 is not built or cached. It goes to
          // onSuccessWithFailureResult.
          if (json.has("result") && (result = json.get("result")) instanceof Integer &&
              (Integer) result == HttpURLConnection.HTTP_NOT_FOUND) {
            handler.onSuccessWithFailureResult(response);
          } else {
            // Built before caching, so a body that fails to parse or verify never overwrites the
            // cache.
            Configuration configuration = configurationFactory.build(sdkResponse);
            // Loaded before update so that isUpdated compares against the previously cached
            // response, using Response's own equals.
            Response oldConfiguration = cacheConfiguration.load();

            cacheConfiguration.update(sdkResponse);
            boolean isUpdated = !sdkResponse.equals(oldConfiguration);
            handler.onFetched(configuration, isUpdated,
                FetcherStatus.AppliedFromNetwork);
          }

        } catch (JSONException e) {
          errorReporter.report("Failed to parse JSON configuration", e);
          handler.onError(e, FetcherError.CorruptedJson);
        } catch (ParseException e) {
          errorReporter.report("Failed to parse configuration signature date", e);
          handler.onError(e, FetcherError.CorruptedJson);
        } catch (SecurityException e) {
          errorReporter.report("Failed to validate signature", e);
          handler.onError(e, FetcherError.SignatureVerificationError);
        } catch (Exception e) {
          errorReporter.report("Uncaught exception", e);
          handler.onError(e, FetcherError.Unknown);
        }
      } finally {
        // Runs on every path after a response arrives, including the early return above.
        response.close();
      }
    } catch (Exception e) {
      // Anything escaping the blocks above, including an exception thrown by a handler callback,
      // ends here as Unknown.
      handler.onError(e, FetcherError.Unknown);
    }
  }

  /**
   * Handler to handle fetch requests
   */
  public interface Handler {
    /**
     * Called when the server answers with "result" 404 in the body.
     */
    void onSuccessWithFailureResult(okhttp3.Response response);

    void onFetched(Configuration configuration, boolean isUpdated,
        FetcherStatus status);

    /**
     * Handles an error from fetching
     *
     * @param throwable Error encountered while fetching
     */
    void onError(Throwable throwable, FetcherError fetcherError);

    /**
     * Handles a failure when fetching
     *
     * @param response  Response the server sent to the failed
     *                  fetch
     */
    void onFailure(okhttp3.Response response, FetcherError fetcherError);
  }
}
