/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 * The stand-in also reads its data files (one CSV file of events per index) with it.
 */
package com.splunk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads results in CSV (RFC 4180): a header row of field names, then one row a result. An empty
 * cell is a field the result does not have.
 */
public class ResultsReaderCsv {
    private final BufferedReader in;
    private final List<String> fields;

    public ResultsReaderCsv(InputStream stream) throws IOException {
        in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        List<String> header = readRecord();
        fields = header == null ? new ArrayList<String>() : header;
    }

    /**
     * Returns the field names of the header, in order.
     */
    public Collection<String> getFields() {
        return fields;
    }

    /**
     * Returns the next result, or null at the end.
     */
    public Event getNextEvent() throws IOException {
        List<String> record = readRecord();
        if (record == null) {
            return null;
        }
        Event event = new Event();
        for (int i = 0; i < fields.size() && i < record.size(); i++) {
            if (!record.get(i).isEmpty()) {
                event.put(fields.get(i), record.get(i));
            }
        }
        return event;
    }

    /**
     * Reads one row; null at the end of the input.
     */
    private List<String> readRecord() throws IOException {
        int c = in.read();
        if (c == -1) {
            return null;
        }
        List<String> record = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            if (quoted) {
                if (c == -1) {
                    throw new IOException("Quoted CSV field not closed");
                }
                if (c == '"') {
                    c = in.read();
                    if (c != '"') {
                        quoted = false;
                        continue;
                    }
                }
                field.append((char) c);
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                record.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == -1) {
                record.add(field.toString());
                return record;
            } else if (c != '\r') {
                field.append((char) c);
            }
            c = in.read();
        }
    }
}
