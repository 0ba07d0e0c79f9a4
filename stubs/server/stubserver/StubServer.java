/*
 * Stand-in (stubs/server): kleiner HTTP-Ersatz für den Server der App, nur auf 127.0.0.1.
 * Beantwortet MobileApi01.aspx?...&cmd=... (GET und POST) aus dem Datensatz unter stubs/server/data
 * (siehe StubDaten), liefert Kacheln, Fotos, Logos und Profile als Platzhalter-PNGs und Töne als
 * stille MP3 (siehe StubBilder). Gestartet von den Tests (StubServer.start()) und von RunApp.
 * Kein Teil der App; ersetzt keine Lizenzprüfung (Lizenzanfragen werden immer abgelehnt).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

	private final HttpServer server;
	private final StubDaten daten;
	private final ExecutorService threads = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "StubServer");
		t.setDaemon(true);
		return t;
	});
	/** Alle Anfragen (Pfad und Query bzw. POST-Daten), zum Nachschauen in Tests. */
	public final List<String> anfragen = Collections.synchronizedList(new ArrayList<String>());

	private StubServer(HttpServer server, StubDaten daten) {
		this.server = server;
		this.daten = daten;
	}

	/** Startet den Server auf einem freien Port von 127.0.0.1. Datensatz: ${stubs.dir}/server/data. */
	public static StubServer start() {
		try {
			File datenDir = new File(System.getProperty("stubs.dir", "stubs"), "server/data");
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			StubServer stub = new StubServer(http, new StubDaten());
			stub.daten.laden(datenDir, stub.baseUrl());
			http.createContext("/", stub::bearbeiten);
			http.setExecutor(stub.threads);
			http.start();
			return stub;
		} catch (IOException e) {
			throw new RuntimeException("StubServer kann nicht starten", e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	private void bearbeiten(HttpExchange ex) throws IOException {
		try {
			String pfad = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			String post = "";
			if ("POST".equals(ex.getRequestMethod())) {
				post = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			}
			anfragen.add(pfad + (query != null ? "?" + query : "") + (post.length() > 0 ? " POST " + post : ""));

			if (pfad.endsWith("/MobileApi01.aspx")) {
				Map<String, String> param = new LinkedHashMap<>();
				parameterLesen(query, param);
				parameterLesen(post, param);
				String cmd = param.get("cmd");
				if (cmd == null) {
					// Anfrage ohne cmd (InternetConnectionBoxer): nur Verbindung wecken
					senden(ex, 200, "text/plain", new byte[0]);
				} else if (cmd.equals("GetTourVorschaukarte")) {
					senden(ex, 200, "image/png", StubBilder.platzhalterPng(320, 240, 0xFFC8DCC8, param.getOrDefault("TrackId", "")));
				} else {
					String antwort = daten.befehl(cmd, param);
					if (antwort == null) senden(ex, 404, "text/plain", new byte[0]);
					else senden(ex, 200, "text/plain; charset=utf-8", antwort.getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			byte[] datei = daten.datei(pfad);
			if (datei == null) {
				senden(ex, 404, "text/plain", new byte[0]);
			} else {
				String lower = pfad.toLowerCase();
				senden(ex, 200, lower.endsWith(".mp3") || lower.endsWith(".wav") ? "audio/mpeg" : "image/png", datei);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			senden(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	/** a=b&c=d; Werte URL-dekodiert (UTF-8), KuUser als ISO-8859-1 wie von der App gesendet. */
	static void parameterLesen(String roh, Map<String, String> param) {
		if (roh == null || roh.length() == 0) return;
		for (String teil : roh.split("&")) {
			int gleich = teil.indexOf('=');
			String name = gleich < 0 ? teil : teil.substring(0, gleich);
			String wert = gleich < 0 ? "" : teil.substring(gleich + 1);
			param.put(name, dekodieren(wert, name.equals("KuUser") ? "ISO-8859-1" : "UTF-8"));
		}
	}

	static String dekodieren(String wert, String charset) {
		try {
			return URLDecoder.decode(wert, charset);
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return wert;
		}
	}

	private static void senden(HttpExchange ex, int status, String typ, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", typ);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}
}
