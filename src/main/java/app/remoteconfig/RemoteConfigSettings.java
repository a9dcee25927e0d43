/*
 * Immutable Remote Config settings holding a fetch timeout and a minimum fetch interval. They are
 * made only through Builder, which starts from defaults and rejects negative values with
 * IllegalArgumentException.
 */
package app.remoteconfig;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public class RemoteConfigSettings {
  private final long fetchTimeout;
  private final long minimumFetchInterval;
  
  /**
   * Copies the builder's values, so later builder calls do not change an instance already built.
   */
  private RemoteConfigSettings (Builder builder) {
    this.fetchTimeout = builder.fetchTimeout;
    this.minimumFetchInterval = builder.minimumFetchInterval;
  }

  public static class Builder {
    private long fetchTimeout = 60;
    /**
     * Defaults to the library's own minimum interval constant, which is in seconds.
     */
    private long minimumFetchInterval = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

    /**
     * Can be called repeatedly; each call captures the values set up to that point.
     */
    public RemoteConfigSettings build () {
      return new RemoteConfigSettings(this);
    }

    public Builder setFetchTimeout (long fetchTimeout) {
      // Zero is accepted; only negatives throw, e.g. -1 gives a message naming -1 as invalid.
      if (fetchTimeout < 0) {
        throw new IllegalArgumentException(
            String.format(
                "Fetch connection timeout has to be a non-negative number. %d is an"
                    + " invalid argument",
                fetchTimeout));
      }

      this.fetchTimeout = fetchTimeout;
      return this;
    }

    public Builder setMinimumFetchInterval (long fetchInterval) {
      // Same rule as the timeout: zero passes, any negative value throws.
      if (fetchInterval < 0) {
        throw new IllegalArgumentException(
            "Minimum interval between fetches has to be a non-negative number. "
                + fetchInterval
                + " is an invalid argument");
      }

      this.minimumFetchInterval = fetchInterval;
      return this;
    }
  }
}
