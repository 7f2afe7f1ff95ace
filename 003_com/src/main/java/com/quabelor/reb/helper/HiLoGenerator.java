package com.quabelor.reb.helper;

/**
 * This is a high-low ID generator.  The high value is always the provided value.  The
 * low values are automatically incremented.
 */
public class HiLoGenerator {

    private long nextValue = 0;

    public HiLoGenerator(long baseline){

        long numberLowIdsPerHighId = 100000000;

        // Baseline 3 yields 300000000, 300000001 and so on; each baseline owns a block of
        // 100000000 ids.
        nextValue = baseline * numberLowIdsPerHighId;
    }

    public long next() {
        return nextValue++;
    }
}
