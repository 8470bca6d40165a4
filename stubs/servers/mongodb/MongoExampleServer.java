/*
 * Stand-in for a MongoDB server, for the tests and the README's try (see the class comment below).
 */
package mongodb;

import java.net.InetSocketAddress;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import mongodb.jdbc.MongoDriver;

/**
 * Stand-in for a MongoDB server, for the tests and the README's try: mongo-java-server (an
 * in-memory MongoDB server) on 127.0.0.1, holding the example database "example" with the
 * collections "people" and "cities". It accepts no credentials.
 *
 * Run: java mongodb.MongoExampleServer [port]   (port 27017 by default; 0 picks a free one)
 */
public class MongoExampleServer {
	/**
	 * Starts the server on the given port (0 for a free one) with the example documents.
	 *
	 * @return the running server; getLocalAddress().getPort() is its port
	 */
	public static MongoServer start(int port) {
		// MemoryBackend keeps documents only in this JVM, so every start begins from these
		// documents, whereas a MongoDB server keeps what was written across restarts.
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		InetSocketAddress address = server.getLocalAddress();
		MongoClient client = new MongoClient(address.getHostString(), address.getPort());
		DB db = client.getDB("example");
		Object[][] people = { { "Ann", 34, "Calgary" }, { "Bob", 27, "Toronto" }, { "Carla", 45, "Calgary" },
				{ "Dev", 19, "Vancouver" }, { "Eve", 52, "Toronto" } };
		for (Object[] person : people) {
			db.getCollection("people").insert(new BasicDBObject("name", person[0]).append("age", person[1]).append("city", person[2]));
		}
		String[][] cities = { { "Calgary", "Alberta" }, { "Toronto", "Ontario" }, { "Vancouver", "British Columbia" } };
		for (String[] city : cities) {
			db.getCollection("cities").insert(new BasicDBObject("name", city[0]).append("province", city[1]));
		}
		client.close();
		return server;
	}

	public static void main(String[] args) {
		MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : MongoDriver.DEFAULT_PORT);
		System.out.println("MongoDB stand-in with database example on " + server.getLocalAddress());
	}
}
