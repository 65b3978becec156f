/*
 * Immutable holder for five nullable session settings; equals, hashCode and toString each cover
 * all five fields, so equal instances hash alike.
 */
package session;

import java.util.Objects;

public final class SessionConfigs {
    private final Boolean sessionEnabled;
    private final Double samplingRate;
    private final Integer restartTimeout;
    private final Integer cacheDuration;
    private final Long cacheUpdatedTime;

    /**
     * Stores each argument as given; no value is checked or defaulted.
     */
    public SessionConfigs(Boolean sessionEnabled, Double samplingRate, Integer restartTimeout, Integer cacheDuration, Long cacheUpdatedTime) {
        this.sessionEnabled = sessionEnabled;
        this.samplingRate = samplingRate;
        this.restartTimeout = restartTimeout;
        this.cacheDuration = cacheDuration;
        this.cacheUpdatedTime = cacheUpdatedTime;
    }

    public final Integer getCacheDuration() {
        return this.cacheDuration;
    }

    public final Long getCacheUpdatedTime() {
        return this.cacheUpdatedTime;
    }

    public final Boolean getSessionEnabled() {
        return this.sessionEnabled;
    }

    public final Integer getRestartTimeout() {
        return this.restartTimeout;
    }

    public final Double getSamplingRate() {
        return this.samplingRate;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference is equal at once; any other class, including null, is unequal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionConfigs)) {
            return false;
        }
        SessionConfigs other = (SessionConfigs) o;
        // Objects.equals treats two nulls as equal, and the boxed Double comparison means NaN
        // equals NaN while 0.0 and -0.0 differ.
        if (!Objects.equals(this.sessionEnabled, other.sessionEnabled) || !Objects.equals(this.samplingRate, other.samplingRate) || !Objects.equals(this.restartTimeout, other.restartTimeout) || !Objects.equals(this.cacheDuration, other.cacheDuration) || !Objects.equals(this.cacheUpdatedTime, other.cacheUpdatedTime)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds fields in declaration order with multiplier 31, a null field adding 0 and overflow
        // wrapping; e.g. only sessionEnabled=true gives 1231*31^4 = 1136854351, and all null gives
        // 0.
        Boolean enabled = this.sessionEnabled;
        int updatedTimeHash = 0;
        int iHashCode = (enabled == null ? 0 : enabled.hashCode()) * 31;
        Double rate = this.samplingRate;
        int iHashCode2 = (iHashCode + (rate == null ? 0 : rate.hashCode())) * 31;
        Integer timeout = this.restartTimeout;
        int iHashCode3 = (iHashCode2 + (timeout == null ? 0 : timeout.hashCode())) * 31;
        Integer duration = this.cacheDuration;
        int iHashCode4 = (iHashCode3 + (duration == null ? 0 : duration.hashCode())) * 31;
        Long updatedTime = this.cacheUpdatedTime;
        if (updatedTime != null) {
            updatedTimeHash = updatedTime.hashCode();
        }
        return iHashCode4 + updatedTimeHash;
    }

    @Override
    public String toString() {
        // The labels for samplingRate and restartTimeout read sessionSamplingRate and
        // sessionRestartTimeout, so log text differs from the getter names.
        return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.samplingRate + ", sessionRestartTimeout=" + this.restartTimeout + ", cacheDuration=" + this.cacheDuration + ", cacheUpdatedTime=" + this.cacheUpdatedTime + ')';
    }
}
