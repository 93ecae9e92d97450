/*
 * Stand-in server written for this project's tests and runs (not part of the app): one request as
 * the stand-in server received it, with its parameters read from the query string and from a
 * form-urlencoded, JSON or multipart/form-data body.
 */
package com.alnora.training.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubRequest {

    /** A file part of a multipart body. */
    public static class Upload {
        public final String field;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Upload(String field, String fileName, String contentType, byte[] data) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final String method;
    /** Path as received, e.g. "/ssl-api/api/v1/login" or "/sso/1.0/sso/login". */
    public final String path;
    /** Header names in lower case. */
    public final Map<String, String> headers;
    /** Query and body parameters; JSON values are kept as their text. */
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
    /** The JSON body, when the body was JSON. */
    public JSONObject json;
    public final byte[] body;
    /** Filled once answered. */
    public int status;
    public String response;

    StubRequest(String method, String path, String query, Map<String, List<String>> rawHeaders, InputStream in)
            throws IOException {
        this.method = method;
        this.path = path;
        Map<String, String> h = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> e : rawHeaders.entrySet()) {
            if (e.getKey() != null && !e.getValue().isEmpty()) {
                h.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
            }
        }
        this.headers = Collections.unmodifiableMap(h);
        this.body = readAll(in);
        parseForm(query);
        String type = header("content-type").toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(boundaryOf(header("content-type")));
        } else if (type.startsWith("application/json")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                json = JSON.parseObject(text);
                for (Map.Entry<String, Object> e : json.entrySet()) {
                    params.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
        } else if (body.length > 0) {
            // form-urlencoded, also when the client sent no content type
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String header(String name) {
        String v = headers.get(name.toLowerCase(Locale.ROOT));
        return v == null ? "" : v;
    }

    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    public long longParam(String name) {
        try {
            return Long.parseLong(param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return method + " " + path + " " + params + (uploads.isEmpty() ? "" : " files=" + uploads.keySet());
    }

    private void parseForm(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = piece.substring(9);
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    /** Splits the body at "--boundary" lines; each part is headers, a blank line, then the data. */
    private void parseMultipart(String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipLineEnd(start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // the CRLF before the delimiter belongs to it
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            addPart(partHeaders, data);
            pos = next;
        }
    }

    private void addPart(String partHeaders, byte[] data) {
        String name = null;
        String fileName = null;
        String type = "application/octet-stream";
        for (String line : partHeaders.split("\r\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                fileName = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring(13).trim();
            }
        }
        if (name == null) {
            return;
        }
        if (fileName != null) {
            uploads.put(name, new Upload(name, fileName, type, data));
        } else {
            params.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String line, String attr) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(attr + "=")) {
                String v = piece.substring(attr.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private int skipLineEnd(int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
