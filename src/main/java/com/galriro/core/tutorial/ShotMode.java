package com.galriro.core.tutorial;

/**
 * Enum representing different shot modes
 * Stores associated integer values for each mode
 */
public enum ShotMode {
    /**
     * Value: 0x00
     */
    UNCERTAIN(0x00),

    /**
     * First step mode
     * Value: 129 (Decimal) = 0x81 (Hexadecimal)
     */
    FirstStep(0x81),

    /**
     * Manual mode
     * Value: 7 (0x07)
     */
    Manual(0x07),

    /**
     * Group selfie mode
     * Value: 1 (0x01)
     */
    GroupSelfie(0x01),

    /**
     * Bird's-eye view mode
     * Value: 2 (0x02)
     */
    BirdsEye(0x02),

    /**
     * Running mode
     * Value: 3 (0x03)
     */
    Running(0x03),

    /**
     * Cycling mode
     * Value: 4 (0x04)
     */
    Cycling(0x04),

    /**
     * Orbit mode
     * Value: 5 (0x05)
     */
    Orbit(0x05),

    /**
     * 360-degree spin mode
     * Value: 6 (0x06)
     * Overridden toString() for custom display format
     */
    Spin360(0x06) {
        /**
         * Custom string representation
         * @return "360Spin" instead of default enum name
         */
        @Override
        public String toString() {
            // The display text starts with a digit and differs from name(), so valueOf(toString())
            // fails for this constant.
            return "360Spin";
        }
    },

    /**
     * Journey mode
     * Value: 8 (0x08)
     */
    Journey(0x08);

    /** Integer value associated with each mode */
    private int value;

    /**
     * @param val Associated integer value
     */
    ShotMode(int val) {
        // Values do not follow declaration order (FirstStep is 0x81, Manual is 0x07), so ordinal()
        // cannot stand in for getValue().
        this.value = val;
    }

    /**
     * Get associated integer value
     * @return Mode-specific value (see above)
     */
    public int getValue() {
        return value;
    }
}
