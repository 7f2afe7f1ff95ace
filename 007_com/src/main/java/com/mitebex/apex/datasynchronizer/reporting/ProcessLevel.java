/*
 * Ranks synchronization nesting levels by number, a smaller number being a higher level, and
 * compares them with isHigher. TABLE is higher than every level but INVALID, itself included;
 * SUB_FIELD and INVALID sit at Integer.MAX_VALUE and are higher than none.
 */
package com.mitebex.apex.datasynchronizer.reporting;

public enum ProcessLevel {
    TABLE {

        @Override
        public boolean isHigher(ProcessLevel lvl) {
            if (lvl == INVALID) return false;
            return true;
        }

        public int getLevel() {
            return 0;
        }

    },
    ROW {

        @Override
        public int getLevel() {
            return 1;
        }

    },
    FIELD {

        @Override
        public int getLevel() {
            return 2;
        }

    },
    JOINED_TABLE {
        public int getLevel() {

            return 2;
        }
    },
    JOINED_ROW {
        public int getLevel() {
            return 3;
        }
    },
    JOINED_FIELD {
        public int getLevel() {
            return 4;
        }
    },
    SUB_FIELD,
    INVALID;

    /**
     * @return true if parameter is a lower level than the caller
     */
    public boolean isHigher(ProcessLevel lvl) {
        // Example: ROW (1) is higher than JOINED_ROW (3); FIELD and JOINED_TABLE both have 2, so
        // neither is higher than the other.
        if (this.getLevel() < lvl.getLevel()) return true;
        return false;
    }


    public int getLevel() {
        return Integer.MAX_VALUE;
    }
}
