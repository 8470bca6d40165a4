/*
 * Part of the stand-in for the Splunk SDK and server: in place of the server, it runs the part of
 * the search language that the splunk driver sends, over the events of the stand-in's data
 * folder. Commands: search (terms, field=value with * wildcards, != < <= > >=, AND, OR, NOT,
 * parentheses; AND is implied between terms and OR binds tighter than AND; in a quoted value \"
 * and \\ stand for " and \), sort, head, fields.
 * Anything else is refused.
 */
package com.splunk;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Runs one search over the events of the indexes.
 */
class SearchEvaluator {
    private final Map<String, List<Event>> indexes;
    private List<String> tokens;
    private int next;
    private boolean indexNamed;

    /**
     * @param indexes index name to its events
     */
    SearchEvaluator(Map<String, List<Event>> indexes) {
        this.indexes = indexes;
    }

    /**
     * Runs the search text. Without an index term the search covers the indexes whose names do
     * not start with "_".
     */
    Results run(String spl) {
        List<String> commands = splitPipes(spl);
        String first = commands.get(0);
        if (first.startsWith("search ") || first.equals("search")) {
            first = first.substring(6);
        }
        Predicate<Event> filter = parse(first);
        Results results = new Results();
        for (Map.Entry<String, List<Event>> index : indexes.entrySet()) {
            // Without an index term, this covers every index whose name does not start with "_"; a
            // Splunk server searches only the default indexes of the user's role, which are
            // usually just main.
            if (indexNamed || !index.getKey().startsWith("_")) {
                for (Event event : index.getValue()) {
                    if (filter.test(event)) {
                        results.rows.add(event);
                    }
                }
            }
        }
        for (String command : commands.subList(1, commands.size())) {
            String name = command.split("\\s+", 2)[0];
            String args = command.substring(name.length()).trim();
            if (name.equals("search")) {
                results.rows.removeIf(parse(args).negate());
            } else if (name.equals("sort")) {
                sort(results, args);
            } else if (name.equals("head")) {
                int count = args.isEmpty() ? 10 : Integer.parseInt(args);
                if (results.rows.size() > count) {
                    results.rows = new ArrayList<Event>(results.rows.subList(0, count));
                }
            } else if (name.equals("fields")) {
                fields(results, args);
            } else {
                throw new IllegalArgumentException("Unknown search command '" + name + "'.");
            }
        }
        if (results.columns == null) {
            results.columns = new ArrayList<String>(allFields(results.rows));
        }
        return results;
    }

    /**
     * The outcome of a search: the field names in order and the results.
     */
    static class Results {
        List<String> columns;
        List<Event> rows = new ArrayList<Event>();

        /**
         * Writes the first count results (all for 0) as CSV: a header row, then one row a result.
         */
        InputStream toCsv(int count) {
            StringBuilder out = new StringBuilder();
            out.append(String.join(",", columns.stream().map(Results::csv).toList())).append("\r\n");
            for (Event row : rows.subList(0, limit(count))) {
                out.append(String.join(",", columns.stream().map(c -> csv(row.get(c))).toList())).append("\r\n");
            }
            return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Writes the first count results (all for 0) as JSON, one object a line:
         * {"preview":false,"offset":i,"result":{field:value,...}}.
         */
        InputStream toJson(int count) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < limit(count); i++) {
                out.append("{\"preview\":false,\"offset\":").append(i).append(",\"result\":{");
                String separator = "";
                for (String column : columns) {
                    String value = rows.get(i).get(column);
                    if (value != null) {
                        out.append(separator).append(json(column)).append(':').append(json(value));
                        separator = ",";
                    }
                }
                out.append("}}\n");
            }
            return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
        }

        private int limit(int count) {
            return count > 0 ? Math.min(count, rows.size()) : rows.size();
        }

        private static String csv(String value) {
            if (value == null) {
                return "";
            }
            if (value.matches("(?s).*[,\"\r\n].*")) {
                return '"' + value.replace("\"", "\"\"") + '"';
            }
            return value;
        }

        private static String json(String value) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : value.toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < ' ') {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            return out.append('"').toString();
        }
    }

    /**
     * Splits the text at the pipes that are not inside quotes.
     */
    private static List<String> splitPipes(String spl) {
        List<String> commands = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < spl.length(); i++) {
            char c = spl.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == '|' && !quoted) {
                commands.add(spl.substring(start, i).trim());
                start = i + 1;
            }
        }
        commands.add(spl.substring(start).trim());
        return commands;
    }

    /**
     * Parses the terms of a search command into a test of an event.
     */
    private Predicate<Event> parse(String text) {
        tokens = new ArrayList<String>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                boolean quoted = false;
                while (i < text.length() && (quoted || !(Character.isWhitespace(text.charAt(i))
                        || text.charAt(i) == '(' || text.charAt(i) == ')'))) {
                    if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                        i++;
                    } else if (text.charAt(i) == '"') {
                        quoted = !quoted;
                    }
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        next = 0;
        Predicate<Event> filter = tokens.isEmpty() ? e -> true : parseAnd();
        if (next < tokens.size()) {
            throw new IllegalArgumentException("Error in 'search' command: unexpected '" + tokens.get(next) + "'.");
        }
        return filter;
    }

    private Predicate<Event> parseAnd() {
        Predicate<Event> left = parseOr();
        while (next < tokens.size() && !tokens.get(next).equals(")")) {
            if (tokens.get(next).equals("AND")) {
                next++;
            }
            left = left.and(parseOr());
        }
        return left;
    }

    private Predicate<Event> parseOr() {
        Predicate<Event> left = parseNot();
        while (next < tokens.size() && tokens.get(next).equals("OR")) {
            next++;
            left = left.or(parseNot());
        }
        return left;
    }

    private Predicate<Event> parseNot() {
        if (next >= tokens.size()) {
            throw new IllegalArgumentException("Error in 'search' command: the search ends too early.");
        }
        String token = tokens.get(next++);
        if (token.equals("NOT")) {
            return parseNot().negate();
        }
        if (token.equals("(")) {
            Predicate<Event> inner = parseAnd();
            if (next >= tokens.size() || !tokens.get(next++).equals(")")) {
                throw new IllegalArgumentException("Error in 'search' command: missing ')'.");
            }
            return inner;
        }
        return term(token);
    }

    /**
     * A comparison field op value, or a word that the raw text of the event must contain.
     */
    private Predicate<Event> term(String token) {
        for (int i = 1; i < token.length() && token.charAt(0) != '"'; i++) {
            char c = token.charAt(i);
            boolean twoChars = i + 1 < token.length() && token.charAt(i + 1) == '=' && c != '=';
            if (c == '=' || c == '<' || c == '>' || (c == '!' && twoChars)) {
                String field = token.substring(0, i);
                String op = token.substring(i, twoChars ? i + 2 : i + 1);
                String value = token.substring(i + op.length());
                if (value.isEmpty() || "=<>!".indexOf(value.charAt(0)) >= 0) {
                    throw new IllegalArgumentException("Error in 'search' command: bad comparison '" + token + "'.");
                }
                indexNamed |= field.equals("index");
                String expected = unquote(value);
                return e -> compare(e.get(field), op, expected);
            }
        }
        String word = unquote(token);
        // A word matches anywhere inside _raw here, so foo finds foobar; Splunk matches a word
        // only as a whole term between breakers, unless the word has a wildcard.
        return e -> word.equals("*") || (e.get("_raw") != null && glob("*" + word + "*", e.get("_raw"), true));
    }

    private static boolean compare(String actual, String op, String expected) {
        if (actual == null) {
            return false;
        }
        boolean numbers = isNumber(actual) && isNumber(expected);
        if (op.equals("=") || op.equals("!=")) {
            boolean equal = numbers ? Double.parseDouble(actual) == Double.parseDouble(expected)
                    : glob(expected, actual, true);
            return equal == op.equals("=");
        }
        int order = compareValues(actual, expected);
        return op.equals("<") ? order < 0 : op.equals("<=") ? order <= 0 : op.equals(">") ? order > 0 : order >= 0;
    }

    /**
     * Orders two values: numerically when both are numbers, else as text; a missing value first.
     */
    private static int compareValues(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (isNumber(a) && isNumber(b)) {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        }
        return a.compareTo(b);
    }

    private static boolean isNumber(String text) {
        return text.matches("-?\\d+(\\.\\d*)?");
    }

    private static String unquote(String text) {
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return text;
    }

    /**
     * Matches the whole text against a pattern in which * stands for any characters.
     */
    private static boolean glob(String pattern, String text, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0))
                .matcher(text).matches();
    }

    /**
     * sort [count] [+|-]field ...: a stable sort; a count above 0 keeps that many results.
     */
    private static void sort(Results results, String args) {
        List<String> keys = new ArrayList<String>(List.of(args.split("[\\s,]+")));
        // With no count this keeps every result; Splunk's sort keeps at most 10000 by default.
        int count = keys.get(0).matches("\\d+") ? Integer.parseInt(keys.remove(0)) : 0;
        Comparator<Event> order = (a, b) -> 0;
        for (String key : keys) {
            boolean descending = key.startsWith("-");
            String field = key.startsWith("-") || key.startsWith("+") ? key.substring(1) : key;
            Comparator<Event> byField = (a, b) -> compareValues(a.get(field), b.get(field));
            order = order.thenComparing(descending ? byField.reversed() : byField);
        }
        results.rows.sort(order);
        if (count > 0 && results.rows.size() > count) {
            results.rows = new ArrayList<Event>(results.rows.subList(0, count));
        }
    }

    /**
     * fields [+] list keeps the listed fields in the listed order; fields - list drops them.
     * Field names may hold * wildcards.
     */
    private static void fields(Results results, String args) {
        boolean remove = args.startsWith("-");
        String[] patterns = args.replaceFirst("^[+-]", "").trim().split("[\\s,]+");
        List<String> current = results.columns != null ? results.columns
                : new ArrayList<String>(allFields(results.rows));
        List<String> kept = new ArrayList<String>();
        if (remove) {
            for (String column : current) {
                if (List.of(patterns).stream().noneMatch(p -> glob(p, column, false))) {
                    kept.add(column);
                }
            }
        } else {
            for (String pattern : patterns) {
                for (String column : current) {
                    if (glob(pattern, column, false) && !kept.contains(column)) {
                        kept.add(column);
                    }
                }
            }
        }
        results.columns = kept;
        List<Event> rows = new ArrayList<Event>(results.rows.size());
        for (Event row : results.rows) {
            Event projected = new Event();
            for (String column : kept) {
                if (row.containsKey(column)) {
                    projected.put(column, row.get(column));
                }
            }
            rows.add(projected);
        }
        results.rows = rows;
    }

    private static TreeSet<String> allFields(List<Event> rows) {
        TreeSet<String> names = new TreeSet<String>();
        for (Event row : rows) {
            names.addAll(row.keySet());
        }
        return names;
    }
}
