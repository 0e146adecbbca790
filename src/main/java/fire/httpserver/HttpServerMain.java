package fire.httpserver;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves MyHandler on the port given as argument, until a request f=stop.
 */
public class HttpServerMain {
	private static HttpServer server;

	public static void main(String[] args) throws Exception {
		server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", new MyHandler());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Serving on port " + server.getAddress().getPort());
	}

	/**
	 * Ends the server once the requests being answered have been, within 10 seconds.
	 */
	static void stop() {
		new Thread(() -> {
			server.stop(10);
			System.exit(0);
		}).start();
	}
}
