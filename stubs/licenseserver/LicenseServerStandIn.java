// Stand-in for the license server, which can't be had here: an HTTPS server on this machine
// that always refuses sign-in and licenses, acknowledges deactivations, answers update checks
// from updates.json beside it and serves the update downloads.
// Start: LicenseServerStandIn [port]; its base URL is https://localhost:PORT/licsrv
package licenseserver;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseServerStandIn implements HttpHandler
{
	public static final int DEFAULT_PORT = 18443;
	private static final String BASE = "/licsrv";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final long DOWNLOAD_MILLISECONDS = 4000;

	private final JSONObject updates;

	private LicenseServerStandIn() throws IOException
	{
		updates = JSONObject.parse(new String(readAll(LicenseServerStandIn.class.getResourceAsStream("updates.json")), UTF8));
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("License server stand-in at https://localhost:" + port + BASE);
	}

	public static HttpsServer start(int port) throws IOException, GeneralSecurityException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(LicenseServerStandIn.class.getResourceAsStream("localhost.p12"), KEYSTORE_PASSWORD);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(BASE, new LicenseServerStandIn());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (path.equals(BASE) || path.equals(BASE + "/"))
			{
				send(exchange, 200, "text/plain", "License server stand-in".getBytes(UTF8));
			}
			else if (path.startsWith(BASE + "/download/"))
			{
				download(exchange, path.substring((BASE + "/download/").length()));
			}
			else if (!path.equals(BASE + "/licensing") && !path.equals(BASE + "/licensingUnauth"))
			{
				sendJson(exchange, 404, message("Unknown address " + path));
			}
			else if (!"POST".equals(exchange.getRequestMethod()))
			{
				sendJson(exchange, 200, message("Sign-in is refused: the license server stand-in signs in no one"));
			}
			else
			{
				JSONObject request;
				try
				{
					request = JSONObject.parse(new String(readAll(exchange.getRequestBody()), UTF8));
				}
				catch (IOException e)
				{
					sendJson(exchange, 400, message("The request is not a JSON object"));
					return;
				}
				sendJson(exchange, 200, answer(request, "https://" + exchange.getRequestHeaders().getFirst("Host") + BASE));
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private JSONObject answer(JSONObject request, String baseURL)
	{
		String requestType = String.valueOf(request.get("requestType"));
		JSONObject response = new JSONObject();
		response.put("apiVersion", "1");
		response.put("responseType", requestType);
		response.put("transactionID", request.get("transactionID"));
		if (requestType.equals("activate") || requestType.equals("reactivate") || requestType.equals("checkUserLicense"))
		{
			// every license is refused, and no answer carries a certificate
			JSONArray licenses = new JSONArray();
			Object features = request.get("features");
			if (features instanceof JSONArray)
			{
				for (Object feature : (JSONArray) features)
				{
					JSONObject license = new JSONObject();
					license.put("feature", feature);
					license.put("licensed", Boolean.FALSE);
					license.put("status", "notLicensed");
					licenses.add(license);
				}
			}
			response.put("licenses", licenses);
		}
		else if (requestType.equals("deactivate"))
		{
			response.put("ibmLoginId", request.get("ibmLoginId"));
			response.put("ibmUniqueId", request.get("ibmUniqueId"));
		}
		else if (requestType.equals("checkForUpdates"))
		{
			response.put("partNo", request.get("partNo"));
			response.put("os", request.get("os"));
			response.put("language", request.get("language"));
			String currentVersion = String.valueOf(request.get("currentBuildVersion"));
			String newVersion = (String) updates.get("newBuildVersion");
			if (compareVersions(currentVersion, newVersion) >= 0)
			{
				response.put("status", "upToDate");
			}
			else
			{
				response.put("status", updates.get("status"));
				response.put("newBuildVersion", newVersion);
				response.put("fullBuildURL", baseURL + "/download/" + updates.get("fullBuildName"));
				response.put("fullBuildSizeMiBi", updates.get("fullBuildSizeMiBi"));
				response.put("patchBuildURL", baseURL + "/download/" + updates.get("patchBuildName"));
				response.put("patchBuildSizeMiBi", updates.get("patchBuildSizeMiBi"));
				JSONArray history = new JSONArray();
				for (Object item : (JSONArray) updates.get("history"))
				{
					if (compareVersions(currentVersion, (String) ((JSONObject) item).get("buildVersion")) < 0)
						history.add(item);
				}
				response.put("history", history);
			}
		}
		else
		{
			return message("Unknown request type " + requestType);
		}
		return response;
	}

	// Sends the named build: an attachment of the size updates.json gives, paced to take a few seconds
	private void download(HttpExchange exchange, String name) throws IOException
	{
		Object sizeMiB = name.equals(updates.get("fullBuildName")) ? updates.get("fullBuildSizeMiBi")
				: name.equals(updates.get("patchBuildName")) ? updates.get("patchBuildSizeMiBi") : null;
		if (sizeMiB == null)
		{
			sendJson(exchange, 404, message("No build named " + name));
			return;
		}
		long size = ((Number) sizeMiB).longValue() * 1024 * 1024;
		byte[] chunk = new byte[64 * 1024];
		long chunks = size / chunk.length;
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
		exchange.sendResponseHeaders(200, size);
		OutputStream out = exchange.getResponseBody();
		for (long sent = 0; sent < size; sent += chunk.length)
		{
			out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
			out.flush();
			try
			{
				Thread.sleep(DOWNLOAD_MILLISECONDS / Math.max(1, chunks));
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		out.close();
	}

	private static int compareVersions(String version, String other)
	{
		String[] parts = version.split("\\.");
		String[] otherParts = other.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++)
		{
			int difference = number(parts, i) - number(otherParts, i);
			if (difference != 0)
				return difference;
		}
		return 0;
	}

	private static int number(String[] parts, int index)
	{
		try
		{
			return (index < parts.length) ? Integer.parseInt(parts[index].trim()) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	// A message without an API version, which the client logs as an unexpected response
	private static JSONObject message(String text)
	{
		JSONObject message = new JSONObject();
		message.put("message", text);
		return message;
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException
	{
		send(exchange, status, "application/json", json.toString().getBytes(UTF8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
			data.write(buffer, 0, count);
		in.close();
		return data.toByteArray();
	}
}
