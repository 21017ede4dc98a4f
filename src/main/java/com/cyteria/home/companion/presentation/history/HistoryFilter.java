package com.cyteria.home.companion.presentation.history;

/**
 * A window of the fall history: events between startTime and endTime (epoch ms), at most limit of
 * them. Zero leaves that bound out. Equal filters are equal keys of the history cache.
 */
public class HistoryFilter {
    public long startTime;
    public long endTime;
    public int limit;

    public HistoryFilter(long startTime, long endTime, int limit) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryFilter filter = (HistoryFilter) o;

        return startTime == filter.startTime && endTime == filter.endTime && limit == filter.limit;
    }

    @Override
    public int hashCode() {
        int result = (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + limit;
        return result;
    }
}
