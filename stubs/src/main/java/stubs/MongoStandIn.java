package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for MongoDB: mongo-java-server with its memory backend on 127.0.0.1 (port from the
 * first argument, 27017 by default). Data lasts as long as the process.
 */
public class MongoStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("mongo stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
