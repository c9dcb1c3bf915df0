/*
 * Maps coordinate-type strings to constants, case-insensitively, falling back to NONE.
 */
package com.quatenix.ocr.sdk;

/*
 * The getter for field "value" is used in this class
 */
@SuppressWarnings("unused")
enum Coord {
    NONE("none"), ORIGIN("origin"), ADJUSTED("adjusted");

    private String value;

    Coord(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan of all constants; null, empty or unmatched input such as "ADJ" returns NONE.
     */
    public static Coord parse(String value) {
        for (Coord coord : Coord.values()) {
            if (coord.getValue().equalsIgnoreCase(value)) {
                return coord;
            }
        }
        return NONE;
    }
}
