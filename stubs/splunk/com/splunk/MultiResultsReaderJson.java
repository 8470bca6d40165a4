/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 */
package com.splunk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Reads the JSON stream of an export: one object a line, whose "result" member holds the fields
 * of one result. The stream is one set of results, read as the events are asked for. The
 * iteration state lives in the reader, so calling iterator() again starts nothing over.
 */
public class MultiResultsReaderJson implements Iterable<SearchResults> {
    private final BufferedReader in;
    private boolean setRead;
    private Event pending;

    public MultiResultsReaderJson(InputStream stream) {
        in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public Iterator<SearchResults> iterator() {
        return new Iterator<SearchResults>() {
            public boolean hasNext() {
                return !setRead;
            }

            public SearchResults next() {
                if (setRead) {
                    throw new NoSuchElementException();
                }
                setRead = true;
                // The whole stream is one set here and the preview flag is never read; the SDK's
                // reader can yield several sets from one export, such as previews and then the
                // final results.
                return () -> new Iterator<Event>() {
                    public boolean hasNext() {
                        return peek() != null;
                    }

                    public Event next() {
                        Event event = peek();
                        if (event == null) {
                            throw new NoSuchElementException();
                        }
                        pending = null;
                        return event;
                    }
                };
            }
        };
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * Reads ahead to the next line that holds a result.
     */
    private Event peek() {
        try {
            String line;
            while (pending == null && (line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                Object result = ((Map<?, ?>) readValue(line, new int[1])).get("result");
                if (result instanceof Map) {
                    pending = new Event();
                    for (Map.Entry<?, ?> field : ((Map<?, ?>) result).entrySet()) {
                        pending.put((String) field.getKey(), String.valueOf(field.getValue()));
                    }
                }
            }
            return pending;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the JSON value at pos[0]: an object as a map, a string, or a number, true, false or
     * null as its text.
     */
    private static Object readValue(String s, int[] pos) throws IOException {
        skipSpace(s, pos);
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == '}') {
                pos[0]++;
                return map;
            }
            while (true) {
                Object key = readValue(s, pos);
                skipSpace(s, pos);
                if (!(key instanceof String) || s.charAt(pos[0]++) != ':') {
                    throw new IOException("Bad JSON object at " + pos[0] + ": " + s);
                }
                map.put((String) key, readValue(s, pos));
                skipSpace(s, pos);
                char delimiter = s.charAt(pos[0]++);
                if (delimiter == '}') {
                    return map;
                }
                if (delimiter != ',') {
                    throw new IOException("Bad JSON object at " + pos[0] + ": " + s);
                }
            }
        }
        if (c == '"') {
            StringBuilder text = new StringBuilder();
            pos[0]++;
            while ((c = s.charAt(pos[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(pos[0]++);
                    switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u':
                        c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
                        pos[0] += 4;
                        break;
                    default:
                    }
                }
                text.append(c);
            }
            return text.toString();
        }
        int start = pos[0];
        while (pos[0] < s.length() && ",}] \t".indexOf(s.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        return s.substring(start, pos[0]);
    }

    private static void skipSpace(String s, int[] pos) {
        while (Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }
}
