/*
 * Collects analytics events and sends them in batches from a task the constructor schedules on the
 * given executor. report() serializes each event into a capped, synchronized in-memory queue.
 * flush() peeks a batch, wraps it in a report base built from the device properties, posts it as
 * JSON with OkHttp and removes it after a successful response. The queue is shared between the
 * threads of report() callers and the executor thread.
 */
package io.rollout.sdk.xaaf.analytics;

import io.rollout.sdk.xaaf.analytics.queue.Queue;
import io.rollout.sdk.xaaf.analytics.queue.QueueWithLimit;
import io.rollout.sdk.xaaf.analytics.queue.SynchronizedQueue;
import io.rollout.sdk.xaaf.analytics.serialization.AnalyticsEventJsonSerializer;
import io.rollout.sdk.xaaf.analytics.serialization.AnalyticsReportJsonSerializer;
import io.rollout.sdk.xaaf.client.Settings;
import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.reporting.DeviceProperties;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Queues events (the newest 1000) and every 5 seconds posts up to 100 of them as one report to
 * {analytics}/impression/{key}. Events leave the queue only once a post succeeds.
 */
public class Analytics {
    static final String ANALYTICS_VERSION = "1.0.0";
    private static final int QUEUE_LIMIT = 1000;
    private static final int BATCH_SIZE = 100;
    private static final long PERIOD_SECONDS = 5;

    private final OkHttpClient httpClient;
    private final Settings settings;
    private final DeviceProperties deviceProperties;
    private final AnalyticsEventJsonSerializer eventSerializer = new AnalyticsEventJsonSerializer();
    private final AnalyticsReportJsonSerializer reportSerializer = new AnalyticsReportJsonSerializer(eventSerializer);
    /**
     * Holds serialized events; QueueWithLimit caps the in-memory queue and SynchronizedQueue
     * guards it for both sides.
     */
    private final SynchronizedQueue<AnalyticsEvent> queue =
            new SynchronizedQueue<>(new QueueWithLimit(new Queue.Builder().memoryQueue(), QUEUE_LIMIT), Logging.getLogger());

    public Analytics(OkHttpClient httpClient, Settings settings, DeviceProperties deviceProperties,
                     ScheduledExecutorService executor) {
        this.httpClient = httpClient;
        this.settings = settings;
        this.deviceProperties = deviceProperties;
        // Fixed delay: each flush starts 5 s after the previous one ends, so a slow post never
        // overlaps the next; the first runs 5 s after construction.
        executor.scheduleWithFixedDelay(this::flush, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Serialization or queueing failures are logged and the event is dropped; nothing is thrown to
     * the caller.
     */
    public void report(AnalyticsEvent event) {
        try {
            queue.add(eventSerializer.toBytes(event));
        } catch (Exception e) {
            Logging.getLogger().error("Failed to queue analytics event", e);
        }
    }

    /**
     * Posts one batch of the queued events, if any.
     */
    void flush() {
        // Reads up to 100 events without removing them, so a failed post leaves them queued.
        List<AnalyticsEvent> events = queue.peek(eventSerializer, BATCH_SIZE);
        if (events.isEmpty()) {
            return;
        }
        AnalyticsReportBase base = new AnalyticsReportBase.Builder()
                .withVersion(ANALYTICS_VERSION)
                .withSdkVersion(deviceProperties.getLibVersion())
                .withRolloutKey(deviceProperties.getRolloutKey())
                .withPlatform(deviceProperties.getOriginalPlatform())
                .build();
        try {
            Request request = new Request.Builder()
                    .url(settings.getRolloutEnvironment().getAnalyticsURL() + "/impression/" + deviceProperties.getRolloutKey())
                    .post(RequestBody.create(reportSerializer.toBytes(new AnalyticsReport(base, events, System.currentTimeMillis())),
                            MediaType.get("application/json")))
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // Removes as many entries as were sent; a non-2xx response only logs, leaving
                    // the batch for a later run.
                    queue.remove(eventSerializer, events.size());
                } else {
                    Logging.getLogger().debug("Analytics report failed: " + response);
                }
            }
        } catch (Exception e) {
            // Catching here keeps a failing post from escaping the scheduled task, since
            // ScheduledExecutorService cancels later runs of a task that throws.
            Logging.getLogger().error("Failed to send analytics report", e);
        }
    }
}
