package io.rollout.sdk.xaaf.client;

import java.util.Date;

/**
 * The outcome of one fetch, as the ConfigurationFetchedHandler gets it.
 */
public class FetcherResults {
    private final FetcherStatus fetcherStatus;
    private final Date creationDate;
    private final boolean hasChanges;
    private final FetcherError errorDetails;

    /**
     * Values are stored as given. Nothing checks that the status, date, change flag and error
     * agree with one another.
     */
    public FetcherResults(FetcherStatus fetcherStatus, Date creationDate, boolean hasChanges, FetcherError errorDetails) {
        this.fetcherStatus = fetcherStatus;
        this.creationDate = creationDate;
        this.hasChanges = hasChanges;
        this.errorDetails = errorDetails;
    }

    public FetcherStatus getFetcherStatus() {
        return fetcherStatus;
    }

    /**
     * The configuration's signed date; null for an error.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    /**
     * Null unless the fetch failed.
     */
    public FetcherError getErrorDetails() {
        return errorDetails;
    }
}
