/*
 * Holds the two MiniGramTokenType integer codes, NORMAL and TOKEN.
 */
package com.quatavan.control;

public final class Constant {


    public final static class MiniGramTokenType {
        public final static int NORMAL = 1;
        public final static int TOKEN = 2;
    }
}
