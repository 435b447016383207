package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small multipart/form-data parser. It works on the raw bytes, so a file part comes out byte
 * for byte as it was sent.
 */
final class Multipart {
    /** One part of the form: its file name (null for a text field) and its body. */
    static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] BLANK_LINE = {'\r', '\n', '\r', '\n'};
    private static final byte[] DASHES = {'-', '-'};

    private Multipart() {
    }

    /** The boundary named in a multipart/form-data Content-Type header, or null. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        Matcher m = BOUNDARY.matcher(contentType);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** The parts of a body by their form name; throws IllegalArgumentException if it is malformed. */
    static Map<String, Part> parse(byte[] raw, String boundary) {
        // With a CRLF in front, every delimiter (the first one too) reads CRLF "--" boundary.
        byte[] body = new byte[raw.length + 2];
        System.arraycopy(CRLF, 0, body, 0, 2);
        System.arraycopy(raw, 0, body, 2, raw.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("no boundary in body");
        }
        while (true) {
            pos += delimiter.length;
            if (startsWith(body, pos, DASHES)) {
                return parts; // "--boundary--" closes the body
            }
            int lineEnd = indexOf(body, CRLF, pos); // end of the boundary line
            int end = lineEnd < 0 ? -1 : indexOf(body, delimiter, lineEnd);
            int headersEnd = lineEnd < 0 ? -1 : indexOf(body, BLANK_LINE, lineEnd);
            if (end < 0 || headersEnd < 0 || headersEnd + 4 > end) {
                throw new IllegalArgumentException("malformed part");
            }
            String headers = new String(body, lineEnd + 2, Math.max(0, headersEnd - lineEnd - 2), StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                Matcher name = NAME.matcher(line);
                if (line.toLowerCase().startsWith("content-disposition:") && name.find()) {
                    Matcher filename = FILENAME.matcher(line);
                    byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
                    parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null, data));
                }
            }
            pos = end;
        }
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        for (int i = from; i <= haystack.length - needle.length; i++) {
            if (startsWith(haystack, i, needle)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int at, byte[] prefix) {
        if (at + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[at + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
