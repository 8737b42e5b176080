/*
 * Stand-in for the subscription server that SubscriptionServiceClient posts to (the vendor's
 * server is not reachable here). Plain JDK HTTP server, written from the client's requests:
 * register, activatefeature, getactivefeatures, restorepassword and appactivity, each a POST of
 * an XML body to <base url>/<command>, answered with <Code> (the client's codes), <Cause> and,
 * for getactivefeatures, <FeatureName> and <ExpirationDate> (seconds). Accounts live in memory.
 * Nothing is paid here: an account has no active subscription until activatefeature records a
 * purchase; a password reset keeps the mail it would send in the log.
 *
 * Start: java -cp target/classes standin.SubscriptionServer 127.0.0.1 8091
 * and point the client at it: SubscriptionServiceClient.setServerUrl("http://127.0.0.1:8091/mcds").
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SubscriptionServer {

	static final int CODE_SUCCESS = 0;
	static final int CODE_VALIDATION_ERROR = 1;
	static final int CODE_ACCOUNT_ALREADY_EXISTS = 3;
	static final int CODE_UNKNOWN_APPLICATION_ID = 4;
	static final int CODE_WRONG_CREDENTIALS = 5;
	static final int CODE_MAIL_TRANSPORT_ERROR = 6;
	static final int CODE_INVALID_ACTIVATION_TIME = 15;
	static final int CODE_EMAIL_ALREADY_EXISTS = 16;

	/** One user account: the password is kept as the MD5 hash the client sends. */
	static class Account {
		String userName;
		String passwordHash;
		String email;
		/** app name to the end of its subscription, in seconds */
		Map<String, Long> features = new HashMap<>();
	}

	final Map<String, Account> accounts = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	final HttpServer server;

	public SubscriptionServer(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String command = path.substring(path.lastIndexOf('/') + 1);
		String answer;
		try (InputStream in = exchange.getRequestBody()) {
			Document request = parse(in.readAllBytes());
			answer = "POST".equals(exchange.getRequestMethod()) && request != null ? answer(command, request) : null;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		System.out.println(command + " -> " + answer.replaceAll("\\s+", " "));
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	synchronized String answer(String command, Document request) {
		switch (command) {
			case "register": return register(request);
			case "activatefeature": return activateFeature(request);
			case "getactivefeatures": return activeFeatures(request);
			case "restorepassword": return restorePassword(request);
			case "appactivity": return appActivity(request);
			default: return null;
		}
	}

	String register(Document request) {
		String userName = text(request, "UserName");
		String passwordHash = text(request, "PasswordHash");
		String email = text(request, "Email");
		if (userName.isEmpty() || passwordHash.isEmpty()) {
			return result(CODE_VALIDATION_ERROR, "User name and password are required");
		}
		if (text(request, "AppName").isEmpty()) {
			return result(CODE_UNKNOWN_APPLICATION_ID, "Unknown application");
		}
		if (accounts.containsKey(userName)) {
			return result(CODE_ACCOUNT_ALREADY_EXISTS, "Account already exists");
		}
		if (!email.isEmpty() && findByEmail(email) != null) {
			return result(CODE_EMAIL_ALREADY_EXISTS, "Email address already exists");
		}
		Account account = new Account();
		account.userName = userName;
		account.passwordHash = passwordHash;
		account.email = email;
		accounts.put(userName, account);
		return result(CODE_SUCCESS, "Account created");
	}

	/** Records a purchase: the subscription of the app runs one year from the purchase date. */
	String activateFeature(Document request) {
		Account account = authenticate(request);
		if (account == null) {
			return result(CODE_WRONG_CREDENTIALS, "Account not found or credentials are incorrect");
		}
		long purchaseDate;
		try {
			purchaseDate = Long.parseLong(text(request, "PurchaseDate"));
		} catch (NumberFormatException e) {
			return result(CODE_INVALID_ACTIVATION_TIME, "Invalid purchase date");
		}
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(purchaseDate * 1000L);
		end.add(Calendar.YEAR, 1);
		account.features.put(text(request, "AppName"), end.getTimeInMillis() / 1000L);
		return result(CODE_SUCCESS, "Feature activated");
	}

	/** Lists the app's subscription only while it runs; an unpaid account gets none. */
	String activeFeatures(Document request) {
		Account account = authenticate(request);
		if (account == null) {
			return result(CODE_WRONG_CREDENTIALS, "Account not found or credentials are incorrect");
		}
		String appName = text(request, "AppName");
		Long expiration = account.features.get(appName);
		StringBuilder features = new StringBuilder();
		if (expiration != null && expiration * 1000L > System.currentTimeMillis()) {
			features.append("  <Feature>\n    <FeatureName>").append(escape(appName)).append("</FeatureName>\n")
					.append("    <ExpirationDate>").append(expiration).append("</ExpirationDate>\n  </Feature>\n");
		}
		return "<Response>\n  <Code>0</Code>\n  <Cause>Request completed</Cause>\n" + features + "</Response>\n";
	}

	/** Gives the account a new password and mails it; without an email address no mail can go. */
	String restorePassword(Document request) {
		String userName = text(request, "UserName");
		Account account = userName.isEmpty() ? findByEmail(text(request, "EmailAddress")) : accounts.get(userName);
		if (account == null) {
			return result(CODE_WRONG_CREDENTIALS, "Account not found");
		}
		if (account.email.isEmpty()) {
			return result(CODE_MAIL_TRANSPORT_ERROR, "No email address to send to");
		}
		StringBuilder password = new StringBuilder();
		while (password.length() < 8) {
			password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
		}
		account.passwordHash = md5(password.toString());
		System.out.println("mail to " + account.email + ": user ID " + account.userName + ", new password " + password);
		return result(CODE_SUCCESS, "New password sent");
	}

	String appActivity(Document request) {
		try {
			Long.parseLong(text(request, "Date"));
		} catch (NumberFormatException e) {
			return result(CODE_VALIDATION_ERROR, "Invalid date");
		}
		System.out.println("activity of " + text(request, "UserName") + " in " + text(request, "AppName")
				+ " " + text(request, "AppVersion") + " on " + text(request, "DeviceType"));
		return result(CODE_SUCCESS, "Activity logged");
	}

	Account authenticate(Document request) {
		Account account = accounts.get(text(request, "UserName"));
		return account != null && account.passwordHash.equalsIgnoreCase(text(request, "PasswordHash")) ? account : null;
	}

	Account findByEmail(String email) {
		if (email.isEmpty()) return null;
		for (Account account : accounts.values()) {
			if (account.email.equalsIgnoreCase(email)) return account;
		}
		return null;
	}

	static String result(int code, String cause) {
		return "<Response>\n  <Code>" + code + "</Code>\n  <Cause>" + escape(cause) + "</Cause>\n</Response>\n";
	}

	static Document parse(byte[] body) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // a bad body is answered 404, not printed
			return builder.parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			return null;
		}
	}

	/** The trimmed text of the first element of that name, "" when there is none. */
	static String text(Document document, String name) {
		NodeList nodes = document.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		SubscriptionServer server = new SubscriptionServer(args[0], Integer.parseInt(args[1]));
		System.out.println("subscription server stand-in on http://" + args[0] + ":" + server.getPort() + "/mcds");
	}
}
