/*
 * Holds a byte range from start to end, in which an end of -1 marks an open-ended range, with
 * value-based equality and a "start:end" text form.
 */
package com.valrinex.faspmanager;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ByteRange {
    private long start = 0;
    private long end = -1;

    /**
     *
     * @param low  greater or equal to 0
     * @param high equal to -1 or greater than low
     */
    public ByteRange(long low, long high) {
        // High must be strictly greater than low unless it is -1. (0, -1) and (10, 20) are
        // accepted; (5, 5) and (-1, 10) throw.
        if (low < 0 || (high != -1 && high <= low)) {
            throw new IllegalArgumentException(
                    "Range must be specified as low (greater or equal to 0) and high (equal to -1 or greater than low)");
        }
        this.start = low;
        this.end = high;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the fields reflectively, so two ranges with the same start and end are equal.
        return EqualsBuilder.reflectionEquals(obj, this);
    }

    @Override
    public int hashCode() {
        // Equal ranges hash alike.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // For example, new ByteRange(100, -1) prints "100:-1".
        return start + ":" + end;
    }
}
