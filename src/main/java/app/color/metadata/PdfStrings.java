/*
 * Converts Java strings and byte arrays into PDF string tokens. toPdfString writes a UTF-16BE
 * hexadecimal string or an escaped literal string, depending on whether every character is below
 * 0x80. toHexString writes raw bytes as a hexadecimal string.
 */
package app.color.metadata;

import java.util.Locale;

public abstract class PdfStrings {
    /**
     * value must not be null. An empty string gives "()".
     */
    public static String toPdfString(String value) {
        int length = value.length();

        // Check if string contains non-ASCII characters
        boolean isLatin = true;
        for (int i = 0; i < length; i++) {
            if (value.charAt(i) >= 0x80) {
                isLatin = false;
                break;
            }
        }

        if (!isLatin) {
            // Use UTF-16BE encoding with a byte order mark as a hexadecimal string
            byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
            // Pre-calculate capacity: "<FEFF" (5) + hex length * 2 + ">" (1)
            StringBuilder sb = new StringBuilder(5 + bytes.length * 2 + 1);
            sb.append("<FEFF");
            // Each byte becomes two uppercase hex digits, so "é" comes out as "<FEFF00E9>".
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
            sb.append(">");
            return sb.toString();
        } else {
            // ASCII: Use standard String Literal escaping (Parentheses string)
            byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            StringBuilder sb = new StringBuilder();
            sb.append('(');
            for (byte b : bytes) {
                int c = b & 0xFF;
                // Parentheses and backslash are escaped so they cannot end the literal early:
                // "a(b" becomes "(a\(b)". Every byte here is below 0x80, so the c > 0x7F test
                // never holds, and 0x7F itself is copied unescaped.
                if (c == '\n')
                    sb.append("\\n");
                else if (c == '\r')
                    sb.append("\\r");
                else if (c == '\t')
                    sb.append("\\t");
                else if (c == '\b')
                    sb.append("\\b");
                else if (c == '\f')
                    sb.append("\\f");
                else if (c == '(')
                    sb.append("\\(");
                else if (c == ')')
                    sb.append("\\)");
                else if (c == '\\')
                    sb.append("\\\\");
                else if (c < 0x20 || c > 0x7F) {
                    // Octal escape for non-printable bytes
                    sb.append('\\');
                    // The three octal digits come from the top two bits and two 3-bit groups, so
                    // 0x1B (27) becomes \033.
                    sb.append((char) ('0' + ((c >> 6) & 7)));
                    sb.append((char) ('0' + ((c >> 3) & 7)));
                    sb.append((char) ('0' + (c & 7)));
                } else
                    sb.append((char) c);
            }
            sb.append(')');
            return sb.toString();
        }
    }

    /**
     * Unlike toPdfString, no byte order mark is added: {0x0A, 0xFF} gives "<0AFF>", and an empty
     * array gives "<>".
     */
    public static String toHexString(byte[] samples) {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        for (byte b : samples) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        sb.append(">");
        return sb.toString();
    }
}
