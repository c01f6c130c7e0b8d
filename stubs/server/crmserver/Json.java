// Stand-in part of the test CRM server: a small JSON reader and writer, so the server needs no
// library. Objects read as LinkedHashMap, arrays as ArrayList, whole numbers as Long, other numbers
// as Double, JSON null as Java null.
package crmserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        // Blank text reads as an empty object, though JSON itself has no empty document.
        if (text.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        Json reader = new Json(text);
        Object result = reader.value();
        if (!(result instanceof Map) || reader.skipSpace() != text.length()) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) result;
    }

    private int skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private char next() {
        skipSpace();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
        return text.charAt(pos++);
    }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            char close = c == '{' ? '}' : ']';
            if (next() == close) {
                return c == '{' ? map : list;
            }
            pos--;
            do {
                if (c == '{') {
                    String key = (String) value();
                    if (next() != ':') {
                        throw new IllegalArgumentException("':' expected at " + pos);
                    }
                    map.put(key, value());
                } else {
                    list.add(value());
                }
            } while (next() == ',');
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            while ((c = text.charAt(pos++)) != '"') {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    int index = "nrtbf".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if (index >= 0) {
                        c = "\n\r\t\b\f".charAt(index);
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, pos - 1)) {
                pos += word.length() - 1;
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = --pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        return number.matches("-?\\d{1,18}") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    /** An ordered map from key, value, key, value... */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    /** Writes maps, lists, strings, numbers, booleans and null; whole doubles lose their ".0". */
    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                write(sb, String.valueOf(entry.getKey()));
                write(sb.append(':'), entry.getValue());
                sb.append(',');
            }
            close(sb, '}');
        } else if (value instanceof Iterable) {
            sb.append('[');
            for (Object item : (Iterable<?>) value) {
                write(sb, item);
                sb.append(',');
            }
            close(sb, ']');
        } else if (value instanceof Double && (Double) value == Math.rint((Double) value)
                && Math.abs((Double) value) < 1e15) {
            sb.append(((Double) value).longValue());
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                int index = "\"\\\n\r\t".indexOf(c);
                if (index >= 0) {
                    sb.append('\\').append("\"\\nrt".charAt(index));
                } else {
                    sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            sb.append('"');
        }
    }

    private static void close(StringBuilder sb, char bracket) {
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        sb.append(bracket);
    }
}
