/*
 * Reports the SDK's registered state to the server. Adding a flag, a remote variable or a custom
 * property each calls invoke on a debouncer whose action is send, so bursts of additions can
 * collapse into fewer sends. send builds the state parameters once. Self-managed environments post
 * them straight to the API; otherwise they go to the cache first, and to the API only when the
 * cache answer calls for it. Failures are logged or reported and never thrown to the caller.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.client.Settings;
import io.rollout.sdk.xaaf.events.Pubsub;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.networking.RequestSender;
import io.rollout.sdk.xaaf.networking.Response;
import io.rollout.sdk.xaaf.networking.URLBuilder;
import io.rollout.sdk.xaaf.networking.URLInfo;
import okhttp3.OkHttpClient;
import io.rollout.sdk.xaaf.properties.CustomPropertiesRepository;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;
import io.rollout.sdk.xaaf.reporting.ErrorReporter;
import io.rollout.sdk.xaaf.utils.Debouncer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class StateSender
{
  URLBuilder urlBuilder;
  OkHttpClient okHttpClient;
  DeviceProperties deviceProperties;
  RequestSender requestSender;
  ErrorReporter errorReporter;
  Debouncer debouncer;
  Settings settings;

  public StateSender(OkHttpClient httpClient,
                     URLBuilder urlBuilder,
                     DeviceProperties deviceProperties,
                     Pubsub<BaseVariant> variantEmitter,
                     Pubsub<RemoteConfigurationBase> remoteVariableEmitter,
                     CustomPropertiesRepository customPropertiesRepository,
                     ErrorReporter errorReporter,
                     ScheduledExecutorService scheduledExecutor,
                     Settings settings)
  {
    // Built with send as its action and the given scheduled executor; 3000 is the debouncer's
    // first argument.
    this.debouncer = new Debouncer(3000, this::send, scheduledExecutor);
    this.okHttpClient = httpClient;
    this.deviceProperties = deviceProperties;
    this.urlBuilder = urlBuilder;
    this.requestSender = new RequestSender(httpClient);
    this.errorReporter = errorReporter;
    this.settings = settings;

    variantEmitter.addListener(FeatureFlagsRepository.flagAddedEvent, (eventName, args) -> this.debouncer.invoke());
    remoteVariableEmitter.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent, (eventName, args) -> this.debouncer.invoke());
    customPropertiesRepository.subscribeToPropertyAdded(this::invokeSendState);
  }

  private static String describe(Response httpResponse) {
    return String.format("code:%s body:%s", httpResponse.getStatusCode(),
        httpResponse.getString());
  }

  /**
   * Returns whether the state must also go to the API. A 404 or 403 status returns true, and any
   * other failing status returns false. A successful body whose "result" is the integer 404 also
   * returns true. For example, HTTP 200 with {"result":404} gives true, while {"result":200} or no
   * "result" gives false. Parse or read errors are reported and return false.
   */
  private Boolean sendStateToCache(Map<String, Object> systemProps) throws Exception
  {
    URLInfo url = this.urlBuilder.buildStateForCaching(systemProps);

    okhttp3.Response response = this.requestSender.sendRequest(url);
    try {
      boolean shouldFallbackToApi = false;
      try {
        // The response is wrapped before the status check so the failure log can show both code
        // and body.
        Response wrappedResponse = Response.createFromNetworkResponse(response, url.isRoxyMode());
        if (!response.isSuccessful()) {
          if (response.code() == HttpURLConnection.HTTP_NOT_FOUND || response.code() == HttpURLConnection.HTTP_FORBIDDEN ) {
            return true;
          }
          Logging.getLogger().debug("Send State failed. response: " + describe(wrappedResponse));
          return false;
        }
        JSONObject jsonObject = wrappedResponse.getJSONObject();
        if (jsonObject.has("result")) {
          Object result = jsonObject.get("result");
          // a successful response carrying a 404 result means the state goes to the Api instead
          if (result instanceof Integer) {
            shouldFallbackToApi = ((Integer) result) == HttpURLConnection.HTTP_NOT_FOUND;
          }
        }
      } catch (JSONException e) {
        errorReporter.report("Failed to parse send state response to JSON", e);
        return false;
      } catch (IOException e)
      {
        errorReporter.report("Failed to process send state response", e);
        return false;
      }

      if (!shouldFallbackToApi)
        Logging.getLogger().debug("Send State call to Cache succeeded");
      return shouldFallbackToApi;
    } finally {
      // Closing in finally releases the response on every path, including the early returns above.
      if (response != null) response.close();
    }
  }

  private void sendStateToApi(Map<String, Object> systemProps) throws Exception
  {
    URLInfo url = urlBuilder.buildStateForApi(systemProps);

    okhttp3.Response response = requestSender.sendRequest(url);
    try {

      // A failing status is only logged, never thrown. If the body cannot be read, the status code
      // is still logged.
      if (response.isSuccessful()) {
        Logging.getLogger().debug("Send State call to Api succeeded");
      } else {
        try {
          Response wrappedResponse = Response.createFromNetworkResponse(response, url.isRoxyMode());
          Logging.getLogger().error(String.format("Send State to api failed with error. response: %s", describe(wrappedResponse)));
        } catch (IOException e) {
          Logging.getLogger().debug("Could not parse send state to api response body, status code:" + response.code(), e);
        }
      }
    } finally {
      if (response != null) response.close();
    }
  }

  private void invokeSendState()
  {
    this.debouncer.invoke();
  }

  public void send()
  {
    try
    {
      Map<String, Object> props = urlBuilder.prepareSendStateParameters();

      // Self-managed environments skip the cache entirely and make a single API call.
      if (settings.getRolloutEnvironment().getIsSelfManaged()) {
        sendStateToApi(props);
        return;
      }

      Boolean shouldFallbackToApi = sendStateToCache(props);

      if (shouldFallbackToApi) {
        Logging.getLogger().debug("Failed to send state to cache. Trying to send state to Api");
        sendStateToApi(props);
      }
    }
    catch (Exception e)
    {
      // Catches failures from building the parameters and from either request, so no exception
      // reaches the debouncer's caller.
      errorReporter.report("Failed to send state", e);
    }
  }
}
