/*
 * Stand-in for the Splunk SDK's Service, and through it for the Splunk server, which can't be had
 * here: only the members the splunk driver calls, working in-process. connect reads the data
 * folder named by the system property splunk.data (host and port are not used):
 *   users.properties          user name = password; any other login is refused
 *   savedsearches.properties  saved search name = search text
 *   indexes/<index>.csv       the events of an index, one a row (an empty cell is a field the
 *                             event does not have); each event gets the field index=<index>
 * Searches are evaluated by SearchEvaluator.
 */
package com.splunk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A logged-in connection to the (stand-in) server.
 */
public class Service {
    /** System property naming the data folder. */
    private static final String DATA_FOLDER = "splunk.data";

    private final Map<String, List<Event>> events = new TreeMap<String, List<Event>>();
    private final Map<String, Index> indexes = new TreeMap<String, Index>();
    private final Map<String, SavedSearch> savedSearches = new TreeMap<String, SavedSearch>();

    /**
     * Logs in with the user name and password of args and reads the data folder.
     */
    public static Service connect(ServiceArgs args) {
        String folder = System.getProperty(DATA_FOLDER);
        if (folder == null) {
            throw new IllegalStateException("The system property " + DATA_FOLDER + " must name the data folder.");
        }
        try {
            String password = load(new File(folder, "users.properties")).getProperty(String.valueOf(args.get("username")));
            // A failed login throws SecurityException in this stub, while the SDK's connect gets
            // an error status from the server and throws HttpException.
            if (password == null || !password.equals(args.get("password"))) {
                throw new SecurityException("Login failed: unknown user name or wrong password.");
            }
            Service service = new Service();
            Properties saved = load(new File(folder, "savedsearches.properties"));
            for (String name : saved.stringPropertyNames()) {
                service.savedSearches.put(name, new SavedSearch(name, saved.getProperty(name)));
            }
            File[] files = new File(folder, "indexes").listFiles((dir, name) -> name.endsWith(".csv"));
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName().substring(0, file.getName().length() - 4);
                List<Event> list = new ArrayList<Event>();
                try (InputStream in = new FileInputStream(file)) {
                    ResultsReaderCsv reader = new ResultsReaderCsv(in);
                    for (Event event; (event = reader.getNextEvent()) != null;) {
                        event.put("index", name);
                        list.add(event);
                    }
                }
                service.events.put(name, list);
                service.indexes.put(name, new Index(name));
            }
            return service;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the search and returns its first "count" results (all for 0) as JSON, one object a
     * line.
     */
    public InputStream export(String search, JobExportArgs args) {
        // The stream is always JSON here, whatever output_mode the args hold, while the SDK
        // returns the server's export stream in the format that argument asks for, XML when it is
        // absent.
        return run(search).toJson(count(args));
    }

    public JobCollection getJobs() {
        return new JobCollection(this);
    }

    /**
     * Returns the saved searches by name.
     */
    public Map<String, SavedSearch> getSavedSearches() {
        // The same map filled once by connect is returned on every call and never refreshed,
        // unlike the SDK, which returns a collection read from the server.
        return savedSearches;
    }

    /**
     * Returns the indexes by name.
     */
    public Map<String, Index> getIndexes() {
        return indexes;
    }

    SearchEvaluator.Results run(String search) {
        return new SearchEvaluator(events).run(search);
    }

    /**
     * The "count" argument: a number or its text; 0 or absent for all results.
     */
    static int count(Map<String, Object> args) {
        Object count = args.get("count");
        return count == null ? 0 : Integer.parseInt(count.toString());
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
