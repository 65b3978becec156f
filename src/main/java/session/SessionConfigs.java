package session;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable holder where any field may be null, meaning not set. equals and hashCode cover all
 * five fields. Two configs that differ only in cacheUpdatedTime are therefore unequal.
 */
public final class SessionConfigs {
    private final Boolean sessionEnabled;
    private final Double samplingRate;
    private final Integer restartTimeout;
    private final Integer cacheDuration;
    private final Long cacheUpdatedTime;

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
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionConfigs)) {
            return false;
        }
        SessionConfigs other = (SessionConfigs) o;
        if (!Intrinsics.areEqual(this.sessionEnabled, other.sessionEnabled) || !Intrinsics.areEqual(this.samplingRate, other.samplingRate) || !Intrinsics.areEqual(this.restartTimeout, other.restartTimeout) || !Intrinsics.areEqual(this.cacheDuration, other.cacheDuration) || !Intrinsics.areEqual(this.cacheUpdatedTime, other.cacheUpdatedTime)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Boolean bool = this.sessionEnabled;
        int i = 0;
        // Hash built with multiplier 31 in field order, with a null field adding 0. It must cover
        // the same fields as equals, so a field added to one must be added to the other.
        int iHashCode = (bool == null ? 0 : bool.hashCode()) * 31;
        Double d = this.samplingRate;
        int iHashCode2 = (iHashCode + (d == null ? 0 : d.hashCode())) * 31;
        Integer num = this.restartTimeout;
        int iHashCode3 = (iHashCode2 + (num == null ? 0 : num.hashCode())) * 31;
        Integer num2 = this.cacheDuration;
        int iHashCode4 = (iHashCode3 + (num2 == null ? 0 : num2.hashCode())) * 31;
        Long l = this.cacheUpdatedTime;
        if (l != null) {
            i = l.hashCode();
        }
        return iHashCode4 + i;
    }

    @Override
    public String toString() {
        // Two labels differ from the getter names: samplingRate prints as sessionSamplingRate and
        // restartTimeout as sessionRestartTimeout.
        return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.samplingRate + ", sessionRestartTimeout=" + this.restartTimeout + ", cacheDuration=" + this.cacheDuration + ", cacheUpdatedTime=" + this.cacheUpdatedTime + ')';
    }
}
