/*
 * Stand-in for the quiz app's server, which can't be had here: written for this project from
 * what the app sends and reads. Plain JDK, no dependency. It keeps everything in memory.
 * Start: java stubs/QuizServer.java PORT   (serves on 127.0.0.1:PORT until stopped)
 * Question bank: stubs/questions.txt, one question a line, tab-separated: qno, question,
 * options one to four (NULL for an option not used), answer key 1-4, seconds allowed.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class QuizServer {
	static final String[] FIELDS = {"qno", "que", "one", "two", "three", "four", "ans", "q_time"};

	final String questions;
	/** Mobile numbers that logged in. */
	public final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
	/** The saved result form, by mobile number. */
	public final Map<String, Map<String, String>> results = new ConcurrentHashMap<>();
	public final HttpServer http;

	public QuizServer(int port, Path bank) throws IOException {
		StringBuilder q = new StringBuilder();
		for (String line : Files.readAllLines(bank, UTF_8)) {
			if (line.isEmpty())
				continue;
			String[] v = line.split("\t");
			q.append(q.length() == 0 ? "{" : ",{");
			for (int f = 0; f < FIELDS.length; f++)
				q.append(f == 0 ? "" : ",").append(quote(FIELDS[f])).append(':').append(quote(v[f]));
			q.append('}');
		}
		questions = q.toString();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		QuizServer s = new QuizServer(Integer.parseInt(args[0]), Paths.get("stubs/questions.txt"));
		System.out.println("Quiz stand-in server on http://127.0.0.1:" + s.http.getAddress().getPort() + "/");
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		String mno = form.getOrDefault("MNO", "");
		String reply;
		switch (ex.getRequestURI().getPath()) {
		case "/LOGIN/SHA1/MD5/index.php":
			if (results.containsKey(mno)) {
				reply = "{\"s\":[" + status(false, "Mobile number " + mno + " has already taken the quiz") + "]}";
			} else {
				loggedIn.add(mno);
				reply = "{\"s\":[" + status(true, "Welcome " + form.getOrDefault("NM", "")) + "],\"q\":[" + questions + "]}";
			}
			break;
		case "/SAVERESULT/index.php":
			if (!loggedIn.contains(mno)) {
				reply = status(false, "Mobile number " + mno + " has not logged in");
			} else {
				// Ans holds 1 for a right answer; only the first TTLQ-1 places are questions.
				String ans = form.getOrDefault("Ans", "");
				int total = Math.min(Integer.parseInt(form.getOrDefault("TTLQ", "1")) - 1, ans.length());
				int marks = 0;
				for (int n = 0; n < total; n++)
					if (ans.charAt(n) == '1')
						marks++;
				results.put(mno, form);
				reply = status(true, "Result saved: " + marks + " of " + total);
			}
			break;
		default:
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] out = reply.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static String status(boolean ok, String msg) {
		return "{\"STATUS\":" + ok + ",\"MSG\":" + quote(msg) + "}";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
