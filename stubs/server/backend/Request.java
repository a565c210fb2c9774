// Stands in for the app's backend (test code, not part of the app): one request, parsed tolerantly.
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    final String method;
    final List<String> seg = new ArrayList<>();
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileNames = new HashMap<>();

    /** Path after the /mobile-api or /api root; a query glued on with '&' and a '/' after the last value are allowed. */
    Request(String method, String rawPath, String rawQuery, String contentType, byte[] body) {
        this.method = method;
        String path = rawPath == null ? "/" : rawPath;
        String query = rawQuery == null ? "" : rawQuery;
        int amp = path.indexOf('&');
        if (amp >= 0) {
            query = path.substring(amp + 1) + (query.isEmpty() ? "" : "&" + query);
            path = path.substring(0, amp);
        }
        for (String s : path.split("/"))
            if (!s.isEmpty())
                seg.add(decode(s));
        if (!seg.isEmpty() && (seg.get(0).equals("mobile-api") || seg.get(0).equals("api")))
            seg.remove(0);
        parseForm(query, true);
        if (body == null || body.length == 0)
            return;
        String type = contentType == null ? "" : contentType;
        int b = type.indexOf("boundary=");
        if (type.toLowerCase().startsWith("multipart/") && b >= 0)
            parseMultipart(body, type.substring(b + 9).replace("\"", "").split(";")[0].trim());
        else
            parseForm(new String(body, StandardCharsets.UTF_8), false);
    }

    /** True if method and path match; "a|b" matches either, "#" a number, "*" any segment. */
    boolean is(String methods, String... pattern) {
        if (!oneOf(methods, method) || pattern.length != seg.size())
            return false;
        for (int i = 0; i < pattern.length; i++) {
            String p = pattern[i], s = seg.get(i);
            if (p.equals("#") ? !s.matches("-?\\d{1,9}") : !p.equals("*") && !oneOf(p, s))
                return false;
        }
        return true;
    }

    private static boolean oneOf(String choices, String value) {
        return ("|" + choices + "|").contains("|" + value + "|");
    }

    int id(int index) {
        return Integer.parseInt(seg.get(index));
    }

    String get(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** A text value, with the multipart requests' "null" for a missing value treated as absent. */
    String text(String name) {
        String v = get(name);
        return v == null || v.equals("null") ? null : v.trim();
    }

    List<String> all(String name) {
        List<String> v = params.get(name);
        return v == null ? new ArrayList<String>() : v;
    }

    private void add(String name, String value) {
        List<String> v = params.get(name);
        if (v == null)
            params.put(name, v = new ArrayList<>());
        v.add(value);
    }

    private void parseForm(String s, boolean query) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (query)
                while (value.endsWith("/"))
                    value = value.substring(0, value.length() - 1);
            add(decode(eq < 0 ? pair : pair.substring(0, eq)), value);
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0)
                continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            Matcher name = NAME.matcher(head), file = FILENAME.matcher(head);
            if (!name.find())
                continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                files.put(name.group(1), bytes);
                fileNames.put(name.group(1), file.group(1));
            } else {
                add(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
