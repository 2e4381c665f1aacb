/*
 * Holds a code, its count parsed from text with Integer.parseInt, and a text box id.
 */
package com.torberio.datalogger;

public class MovementStats {
    String code;
    Integer count;
    Integer textBox;

    public MovementStats(String codeVal, String countVal, Integer textBoxId) {
        this.code = codeVal;
        this.count = Integer.parseInt(countVal);
        this.textBox = textBoxId;
    }
}
