package com.elrilio.android.utils;

public class TextUtils {

    /**
     * Makes the text safe inside a double-quoted JavaScript string literal, so the page receives
     * exactly the original text. Null gives "".
     */
    public static String escapeJavaScriptFunctionParameter(String text) {
        if (text == null)
            return "";
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '"') {
                escaped.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                // Line breaks and other control characters would end or corrupt the literal.
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
