package com.quatavan.common.device;

import java.io.FileInputStream;
import java.io.IOException;

public class FileValueParse {


    public static final int DEVICEINFO_UNKNOWN = -1;

    /**
     * Find the value for a given keyword in the file
     * @param textToMatch Search for a text String
     * @param stream A FileInputStream to read from
     * @return The associated numeric value
     */
    public static int parseFileForValue(String textToMatch, FileInputStream stream) {
        // A single read() of at most 1024 bytes. Keys past that prefix are never found, and an
        // empty stream (read returns -1) skips the loop and yields DEVICEINFO_UNKNOWN.
        byte[] buffer = new byte[1024];
        try {
            int length = stream.read(buffer);
            for (int i = 0; i < length; i++) {
                // Parse each line
                // A line must- START with the string specified
                if (buffer[i] == '\n' || i == 0) {
                    // Skip the newline character
                    if (buffer[i] == '\n') i++;
                    // A prefix test anchored at line start, so "MemTotal" would also match a line
                    // beginning "MemTotalX".
                    for (int j = i; j < length; j++) {
                        int textIndex = j - i;
                        //Text doesn't match query at some point.
                        if (buffer[j] != textToMatch.charAt(textIndex)) {
                            break;
                        }
                        //Text matches query here.
                        if (textIndex == textToMatch.length() - 1) return extractValue(buffer, j);
                    }
                }
            }
        } catch (IOException e) {
           // Ignore any exceptions and fall through to return unknown value
        } catch (NumberFormatException e)  {
        }
        // -1 also covers a number too large for int, via the NumberFormatException catch.
        return DEVICEINFO_UNKNOWN;
    }

    // Parse a numeric value from the string
    public static int extractValue(byte[] buffer, int index) {
        // Takes the first run of digits before the newline, e.g. "MemTotal:  2048000 kB" gives
        // 2048000. A decimal point ends the run.
        while (index < buffer.length && buffer[index] != '\n') {
            if (Character.isDigit(buffer[index])) {
                int start = index;
                index++;
                while (index < buffer.length && Character.isDigit(buffer[index])) {
                    index++;
                }
                // Each byte becomes one char, which is enough for ASCII digits.
                String str = new String(buffer, 0, start, index - start);
                return Integer.parseInt(str);
            }
            index++;
        }
        return DEVICEINFO_UNKNOWN;
    }
}
