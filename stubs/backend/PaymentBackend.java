/*
 * Stand-in for the payment service's backend, which can't be had here.
 *
 * A small HTTP server on 127.0.0.1 port 80, JDK only, that answers the app's form POSTs with the JSON the app
 * reads: response_code 200 on success, else ERROR with a response_msg that the app shows. Every answer is
 * computed from what was sent and what the server holds in memory (members, codes, deposits, withdrawals).
 * The app's encrypt_md5 signatures are not checked. SMS messages are printed on standard output.
 * The app's hosts reach it through stubs/hosts (-Djdk.net.hosts.file). Alone: java stubs/backend/PaymentBackend.java
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class PaymentBackend {

	// Settings
	static final String CURRENT_VERSION = "1.0"; // the manifest's versionName
	static final int MIN_DEPOSIT = 30;
	static final int MIN_WITHDRAWAL = 50;
	static final Map<String, String[]> CONTACTS = Map.of("26", new String[] { "welvevik_care", "+60 3-2201 5566" });
	static final String[][] BANKS = { // name, account name, account number, logo colour
			{ "Maybank", "Welvevik Payment Sdn Bhd", "514011223344", "FFC107" },
			{ "CIMB Bank", "Welvevik Payment Sdn Bhd", "8602334455", "C62828" },
			{ "Public Bank", "Welvevik Payment Sdn Bhd", "3198776655", "1565C0" } };
	static final int ERROR = 400;

	static class Member {
		int idn;
		String username, phone, password, email, verifyCode;
		boolean verified;
		double point;
	}

	static class Withdrawal {
		int idn, member, amount;
		String code;
		boolean closed;
	}

	static final Map<Integer, Member> members = new LinkedHashMap<>();
	static final List<Map<String, Object>> deposits = new ArrayList<>();
	static final Map<Integer, Withdrawal> withdrawals = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static int nextIdn = 1001;
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Payment backend stand-in listening on http://127.0.0.1:80");
	}

	/* Starts the server once; where another copy already listens on the port, that one serves. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			server = null;
			return;
		}
		server.createContext("/", PaymentBackend::handle);
		server.start();
	}

	/* Stops the server, as when the service can't be reached; start() brings it back with what it holds. */
	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type = "application/json; charset=utf-8";
		if (path.startsWith("/logo/")) {
			body = logo(path);
			type = "image/png";
		} else {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			body = json(answer(path.substring(path.lastIndexOf('/') + 1), form)).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}

	/* A field sent twice reads as its values joined by commas, as the service's form handler gives them. */
	static Map<String, String> parse(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.merge(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8), (first, next) -> first + "," + next);
		}
		return form;
	}

	static synchronized Map<String, Object> answer(String endpoint, Map<String, String> form) {
		Member member = members.get(toInt(form.get("member")));
		switch (endpoint) {
		case "version_check.ashx":
			return CURRENT_VERSION.equals(form.get("version")) ? ok("Up to date")
					: error("A new version of the app is available. Please update to continue.");
		case "handle_member_register2.ashx":
			return register(form);
		case "handle_member_login.ashx":
			for (Member m : members.values())
				if (m.phone.equals(form.get("phone_num")) && m.password.equals(form.get("password")))
					return data(ok("Login successful"), memberData(m));
			return error("Wrong phone number or password.");
		case "handle_forgot_password2.ashx":
			Member m = byPhone(form.get("phone_num"));
			if (m == null)
				return error("This phone number is not registered.");
			m.verifyCode = code();
			m.verified = false;
			System.out.println("SMS to " + m.phone + ": your verification code is " + m.verifyCode);
			return data(ok("The verification code was sent by SMS"), row("idn", m.idn, "verify_code", m.verifyCode));
		case "handle_fp_verify.ashx":
			if (member == null || member.verifyCode == null || !member.verifyCode.equals(form.get("verify_code")))
				return error("The verification code is wrong.");
			member.verified = true;
			return ok("Verified");
		case "handle_fp_change2.ashx":
			if (member == null || !member.verified)
				return error("Please verify your phone number first.");
			String password = form.getOrDefault("new_password", "");
			if (password.isEmpty() || !password.equals(form.get("confirm_password")))
				return error("The two passwords do not match.");
			member.password = password;
			member.verifyCode = null;
			member.verified = false;
			return ok("Password changed");
		case "handle_member_detail.ashx":
			if (member == null)
				return error("Unknown member.");
			return data(ok("OK"), row("username", member.username, "user_email", member.email, "phone_num", member.phone));
		case "handle_bank_list.ashx":
			List<Object> banks = new ArrayList<>();
			for (int i = 0; i < BANKS.length; i++)
				banks.add(row("idn", i + 1, "bank_name", BANKS[i][0], "bank_logo", "http://cp.payment-service.example/logo/" + (i + 1) + ".png",
						"account_name", BANKS[i][1], "account_num", BANKS[i][2]));
			Map<String, Object> list = ok("OK");
			list.put("response_data", banks);
			return list;
		case "handle_platform_list.ashx":
			Map<String, Object> platform = ok("OK");
			platform.put("response_deposit", MIN_DEPOSIT);
			platform.put("response_withdrawals", MIN_WITHDRAWAL);
			return platform;
		case "handle_cash_in.ashx":
			return cashIn(member, form);
		case "handle_cash_out.ashx":
			return cashOut(member, form);
		case "handle_transaction_verify.ashx":
			Withdrawal w = withdrawals.get(toInt(form.get("transaction")));
			if (member == null || w == null || w.closed || w.member != member.idn || !w.code.equals(form.get("verify_code")))
				return error("The verification code is wrong.");
			if (w.amount > member.point)
				return error("Your balance is too low for this withdrawal.");
			member.point -= w.amount;
			w.closed = true;
			return ok("Your withdrawal of RM" + w.amount + " is on its way.");
		case "handle_contact_us.ashx":
			String[] contact = CONTACTS.get(form.get("website_id"));
			if (contact == null)
				return error("Unknown website.");
			Map<String, Object> answer = ok("OK");
			answer.put("response_wechat", contact[0]);
			answer.put("response_phone", contact[1]);
			return answer;
		default:
			return error("Unknown request.");
		}
	}

	static Map<String, Object> register(Map<String, String> form) {
		String phone = form.getOrDefault("phone_num", ""), username = form.getOrDefault("username", "");
		if (phone.isEmpty() || username.isEmpty() || form.getOrDefault("password", "").isEmpty())
			return error("Please fill in the phone number, username and password.");
		if (byPhone(phone) != null)
			return error("This phone number is already registered.");
		for (Member m : members.values())
			if (m.username.equalsIgnoreCase(username))
				return error("This username is taken.");
		if (!form.get("password").equals(form.get("confirm_password")))
			return error("The two passwords do not match.");
		Member m = new Member();
		m.idn = nextIdn++;
		m.phone = phone;
		m.username = username;
		m.password = form.get("password");
		m.email = form.getOrDefault("user_email", "");
		members.put(m.idn, m);
		return data(ok("Registered"), memberData(m));
	}

	static Map<String, Object> cashIn(Member member, Map<String, String> form) {
		if (member == null)
			return error("Unknown member.");
		int amount = toInt(form.get("amount"));
		if (amount < MIN_DEPOSIT)
			return error("The minimum deposit is RM" + MIN_DEPOSIT + ".");
		byte[] receipt = null;
		if (form.containsKey("image_file")) {
			try {
				receipt = Base64.getUrlDecoder().decode(form.get("image_file"));
			} catch (IllegalArgumentException e) {
				return error("The receipt picture could not be read.");
			}
		}
		Map<String, Object> deposit = row("member", member.idn, "bank", form.get("bank"), "deposit_type", form.get("deposit_type"),
				"amount", amount, "transaction_time", form.get("transaction_time"), "image_type", form.get("image_type"));
		deposit.put("receipt", receipt);
		deposits.add(deposit);
		member.point += amount; // the stand-in approves deposits at once
		return ok("Your deposit of RM" + amount + " was received.");
	}

	static Map<String, Object> cashOut(Member member, Map<String, String> form) {
		if (member == null)
			return error("Unknown member.");
		int amount = toInt(form.get("amount"));
		if (amount < MIN_WITHDRAWAL)
			return error("The minimum withdrawal is RM" + MIN_WITHDRAWAL + ".");
		if (amount > member.point)
			return error("Your balance is too low for this withdrawal.");
		Withdrawal w = new Withdrawal();
		w.idn = nextIdn++;
		w.member = member.idn;
		w.amount = amount;
		w.code = code();
		withdrawals.put(w.idn, w);
		System.out.println("SMS to " + member.phone + ": your withdrawal code is " + w.code);
		return data(ok("Please enter the code sent by SMS"), row("idn", w.idn));
	}

	static byte[] logo(String path) throws IOException {
		int i = toInt(path.replaceAll("\\D", "")) - 1;
		if (i < 0 || i >= BANKS.length)
			return null;
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 32; y++)
				image.setRGB(x, y, new Color(Integer.parseInt(BANKS[i][3], 16)).getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	static Member byPhone(String phone) {
		for (Member m : members.values())
			if (m.phone.equals(phone))
				return m;
		return null;
	}

	static Map<String, Object> memberData(Member m) {
		return row("idn", m.idn, "username", m.username, "phone_num", m.phone, "user_email", m.email, "member_point", m.point);
	}

	static String code() {
		return String.format("%06d", random.nextInt(1000000));
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return row;
	}

	static Map<String, Object> ok(String msg) {
		return row("response_code", 200, "response_msg", msg);
	}

	static Map<String, Object> error(String msg) {
		return row("response_code", ERROR, "response_msg", msg);
	}

	static Map<String, Object> data(Map<String, Object> answer, Map<String, Object> row) {
		answer.put("response_data", List.of(row));
		return answer;
	}

	@SuppressWarnings("unchecked")
	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
				out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return out.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder out = new StringBuilder("[");
			for (Object item : (List<Object>) value)
				out.append(out.length() > 1 ? "," : "").append(json(item));
			return out.append(']').toString();
		}
		if (value instanceof Number)
			return value.toString();
		StringBuilder out = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}
}
