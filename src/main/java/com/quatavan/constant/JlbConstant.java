/*
 * Holds integer state codes and a toast message string.
 */
package com.quatavan.constant;

public final class JlbConstant {

    public final static class State {

        public static final int Disabled = 0;
        public static final int Enabled = 1;

        /**
         * Only 1 stays Enabled; any other value, such as 2 or -1, maps to Disabled (0).
         */
        public static int convert(int originState) {
            if (Enabled == originState) {
                return Enabled;
            }
            return Disabled;
        }
    }


    public final static class Toast {

        public static final String Opened = "打卡成功";
    }
}
