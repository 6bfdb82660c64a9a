/*
 * Stands in for the MyFair server (the lead, event, questionnaire and content web service the app
 * calls through MyFairCacheManager) and for its mapping / sample-scan service (MappingWebService).
 * This is NOT the real server: it is a small replacement written from the app's own calls, for
 * runs and tests on 127.0.0.1. It answers from the data in server-data.json and from what it was
 * sent, and keeps every submission in memory.
 *
 * Wire rules (as the client reads them): bodies may come gzip-compressed (Content-Encoding: gzip)
 * and answers are gzip-compressed when the client accepts it; JSON envelope
 * {"OK","Error":{"Code","Message"},"Data"}; dates "/Date(ms+0000)/"; mf/{company}/checksum answers
 * the SHA-1 hex of the body that the given relative URL would return now.
 */
package myfairserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ReplacementServer {

	/** Read relative to the working directory, the project dir for Maven and surefire. */
	public static final String DATA_FILE = "stubs/myfairserver/server-data.json";
	private static final String MAIN = "/myfair", MAPPING = "/mapping";

	/** One thing the app sent, as it arrived. */
	public static class Received {
		public final String kind, companyID, eventID, key;
		public final Map<String, String> query;
		public final JsonElement body;
		public final byte[] bytes;

		Received(String kind, String companyID, String eventID, String key, Map<String, String> query, JsonElement body, byte[] bytes) {
			this.kind = kind;
			this.companyID = companyID;
			this.eventID = eventID;
			this.key = key;
			this.query = query;
			this.body = body;
			this.bytes = bytes;
		}

		public JsonObject json() {
			return body != null && body.isJsonObject() ? body.getAsJsonObject() : null;
		}
	}

	private static class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final JsonObject data;
	private final HttpServer http;
	private final List<Received> received = new ArrayList<Received>();
	private final List<String> requestLog = new ArrayList<String>();
	// activation code -> reader serials activated now / ever accepted with the device code
	private final Map<String, Set<String>> activeDevices = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> knownDevices = new HashMap<String, Set<String>>();
	// activation code + "|" + reader serial -> device name
	private final Map<String, String> deviceNames = new HashMap<String, String>();

	private ReplacementServer(int port) throws IOException {
		data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext(MAIN, this::serve);
		http.createContext(MAPPING, this::serve);
		http.start();
	}

	/** Starts on 127.0.0.1; port 0 takes any free port. */
	public static ReplacementServer start(int port) {
		try {
			return new ReplacementServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + MAIN;
	}

	public String getMappingUrl() {
		return "http://127.0.0.1:" + getPort() + MAPPING;
	}

	public static void main(String[] args) {
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Replacement MyFair server (not the real one), data " + DATA_FILE);
		System.out.println("webServiceAddress:     " + server.getBaseUrl());
		System.out.println("mappingServiceAddress: " + server.getMappingUrl());
	}

	// ---------------------------------------------------------------- what tests read

	public synchronized List<Received> getReceived(String kind) {
		List<Received> list = new ArrayList<Received>();
		for (Received r : received)
			if (r.kind.equals(kind))
				list.add(r);
		return list;
	}

	public List<Received> getLeads() { return getReceived("lead"); }
	public List<Received> getAnswers() { return getReceived("answers"); }
	public List<Received> getPhotoAnswers() { return getReceived("photoAnswer"); }
	public List<Received> getBusinessCardPhotos() { return getReceived("businessCardPhoto"); }
	public List<Received> getComments() { return getReceived("comment"); }
	public List<Received> getContentRequests() { return getReceived("contentRequest"); }
	public List<Received> getLeadRequests() { return getReceived("leadRequest"); }
	public List<Received> getDeviceStatuses() { return getReceived("deviceStatus"); }
	public List<Received> getTrafficRecords() { return getReceived("traffic"); }
	public List<Received> getSampleScans() { return getReceived("sampleScan"); }

	public synchronized String getDeviceName(String activationCode, String readerSerial) {
		return deviceNames.get(activationCode.toUpperCase() + "|" + readerSerial);
	}

	public synchronized Set<String> getActivatedDevices(String activationCode) {
		return new TreeSet<String>(devices(activeDevices, activationCode.toUpperCase()));
	}

	/** "METHOD /path?query" of every request, oldest first. */
	public synchronized List<String> getRequestLog() {
		return new ArrayList<String>(requestLog);
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String raw = ex.getRequestURI().getRawPath();
			boolean mapping = raw.startsWith(MAPPING);
			String path = raw.substring((mapping ? MAPPING : MAIN).length()).replaceAll("^/+", "");
			byte[] body = readAll(ex.getRequestBody());
			if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
				body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			synchronized (this) {
				String q = ex.getRequestURI().getRawQuery();
				requestLog.add(ex.getRequestMethod() + " " + raw + (q != null ? "?" + q : ""));
				reply = handle(ex.getRequestMethod(), mapping, path, parseQuery(q), body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		byte[] out = reply.body;
		String acceptEncoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (acceptEncoding != null && acceptEncoding.toLowerCase().contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(out);
			}
			out = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/** The path matches the pattern segment by segment; "*" matches any one segment. */
	private static boolean is(String[] s, String pattern) {
		String[] p = pattern.split("/");
		if (p.length != s.length)
			return false;
		for (int i = 0; i < p.length; i++)
			if (!p[i].equals("*") && !p[i].equals(s[i]))
				return false;
		return true;
	}

	private Reply handle(String method, boolean mapping, String path, Map<String, String> q, byte[] body) throws Exception {
		String[] s = path.split("/");
		for (int i = 0; i < s.length; i++)
			s[i] = URLDecoder.decode(s[i].replace("+", "%2B"), StandardCharsets.UTF_8);
		boolean get = method.equals("GET"), post = method.equals("POST");

		if (mapping) {
			if (get && is(s, "registerscan"))
				return registerScan(q);
			if (get && is(s, "events/*/mapping"))
				return mappingConfig(s[1]);
			return notFound();
		}
		if (post && is(s, "mf/activate"))
			return activate(q, parse(body));
		if (post && is(s, "mf/deactivate"))
			return deactivate(q);
		if (get && is(s, "mf/*/checksum"))
			return checksum(s[1], q);
		if (get && is(s, "files/*/*"))
			return file(s[1], s[2]);
		if (get && is(s, "lm/experient"))
			return experient(q);
		if (s.length < 3 || !s[0].equals("lm"))
			return notFound();

		JsonObject co = company(s[1]);
		if (co == null)
			return fail(5, "Unknown company " + s[1]);
		if (q.containsKey("ac") && code(co, q.get("ac")) == null)
			return fail(3, "Activation code not valid for this company");
		JsonObject ev = null;
		if (s.length > 3 && s[2].equals("events")) {
			ev = find(co.getAsJsonArray("Events"), "EventID", s[3]);
			if (ev == null)
				return fail(2, "Unknown event " + s[3]);
		}

		if (get && is(s, "lm/*/events"))
			return eventByCode(co, q);
		if (get && is(s, "lm/*/content"))
			return content(co, q);
		if (get && is(s, "lm/*/events/*/questionnaires"))
			return questionnaires(co, ev);
		if (get && is(s, "lm/*/events/*/processedLeads"))
			return processedLeads(co, ev, q);
		if (get && is(s, "lm/*/events/*/answeredQuestionnaires"))
			return answeredQuestionnaires(co, ev, q);
		if (get && is(s, "lm/*/events/*/firalead"))
			return firaLead(co, ev, q);
		if (get && is(s, "lm/*/events/*/thirdpartylead/*"))
			return personReply(co, ev, str(q, "params"), null, null);
		if (get && is(s, "lm/*/answerSets/*/answers"))
			return answerSetAnswers(co, s[3]);
		if (get && is(s, "lm/*/answerSets/*/questions/*/thumbnails"))
			return thumbnails(s[3], s[5]);
		if (!post)
			return notFound();

		if (is(s, "lm/*/events/*/leads"))
			return lead(co, ev, q, parse(body));
		if (is(s, "lm/*/events/*/leads/*/questionnaireAnswers"))
			return questionnaireAnswers(co, ev, s[5], q, parse(body));
		if (is(s, "lm/*/events/*/badgelead"))
			return badgeLead(co, ev, q, parse(body));
		if (is(s, "lm/*/answerSets/*/questions/*/image"))
			return photoAnswer(co, s[3], s[5], q, body);
		if (is(s, "lm/*/events/*/leads/*/businessCardPhoto"))
			return keep(new Received("businessCardPhoto", s[1], s[3], s[5], q, null, body));
		if (is(s, "lm/*/events/*/scans/*/comments"))
			return keep(new Received("comment", s[1], s[3], s[5], q, parse(body), null));
		if (is(s, "lm/*/events/*/contentemail"))
			return contentRequest(co, ev, q, parseAny(body));
		if (is(s, "lm/*/events/*/devices/*/friendlyName"))
			return deviceName(co, ev, s[5], q);
		if (is(s, "lm/*/readers/*/deviceStatus"))
			return keep(new Received("deviceStatus", s[1], null, s[3], q, parse(body), null));
		if (is(s, "lm/*/readers/*/deviceTraffic"))
			return traffic(s[1], s[3], q, parseAny(body));
		return notFound();
	}

	// ---------------------------------------------------------------- replies

	private Reply json(JsonElement e) {
		return new Reply(200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	private Reply ok(JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("OK", true);
		o.add("Error", JsonNull.INSTANCE);
		o.add("Data", data == null ? JsonNull.INSTANCE : data);
		return json(o);
	}

	private Reply fail(int code, String message) {
		JsonObject err = new JsonObject();
		err.addProperty("Code", code);
		err.addProperty("Message", message);
		JsonObject o = new JsonObject();
		o.addProperty("OK", false);
		o.add("Error", err);
		o.add("Data", JsonNull.INSTANCE);
		return json(o);
	}

	private static Reply text(String body) {
		return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply notFound() {
		return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private Reply keep(Received r) {
		received.add(r);
		return ok(null);
	}

	// ---------------------------------------------------------------- activation

	private Reply activate(Map<String, String> q, JsonObject body) {
		String codeText = body == null ? null : str(body, "ActivationCode");
		JsonObject co = null, code = null;
		for (JsonElement c : data.getAsJsonArray("Companies"))
			if (code == null && codeText != null && (code = code(c.getAsJsonObject(), codeText.trim())) != null)
				co = c.getAsJsonObject();
		if (code == null)
			return fail(2, "Unknown activation code");
		String rs = str(q, "rs");
		if (rs == null || rs.trim().isEmpty())
			return fail(6, "No device serial");
		String id = str(code, "ActivationCode").toUpperCase();
		if (code.has("DeviceCode") && !devices(knownDevices, id).contains(rs)) {
			if (!str(code, "DeviceCode").equals(trim(str(body, "DeviceCode"))))
				return fail(13, "Unknown device: a device code is required");
			devices(knownDevices, id).add(rs);
		}
		devices(activeDevices, id).add(rs);

		JsonObject r = new JsonObject();
		r.addProperty("ActivationCode", str(code, "ActivationCode"));
		r.addProperty("CompanyID", str(co, "CompanyID"));
		r.addProperty("CompanyName", str(co, "CompanyName"));
		r.addProperty("DeviceName", deviceNames.get(id + "|" + rs));
		r.addProperty("OrderID", str(code, "OrderID"));
		r.addProperty("OrderDetailID", str(code, "OrderDetailID"));
		if (code.has("Subscription")) {
			JsonObject sub = code.getAsJsonObject("Subscription"), out = new JsonObject();
			out.add("AccountSubscriptionID", sub.get("AccountSubscriptionID"));
			out.addProperty("StartDate", wireDate(str(sub, "StartDate")));
			out.addProperty("EndDate", wireDate(str(sub, "EndDate")));
			out.add("ActiveFeatures", features(sub.get("Features")));
			out.addProperty("DecryptionKey", str(sub, "DecryptionKey"));
			r.add("Subscription", out);
		}
		JsonArray acts = new JsonArray();
		for (JsonElement eventID : code.getAsJsonArray("EventIDs")) {
			JsonObject ev = find(co.getAsJsonArray("Events"), "EventID", eventID.getAsString()), a = new JsonObject();
			a.add("Event", eventWire(ev));
			a.addProperty("DecryptionKey", str(ev, "DecryptionKey"));
			a.add("ActiveFeatures", features(ev.get("Features")));
			a.addProperty("ExperientActivationCode", str(ev, "ExperientActivationCode"));
			acts.add(a);
		}
		r.add("EventActivations", acts);
		return ok(r);
	}

	private Reply deactivate(Map<String, String> q) {
		JsonObject code = null;
		for (JsonElement c : data.getAsJsonArray("Companies"))
			if (code == null)
				code = code(c.getAsJsonObject(), str(q, "ac"));
		if (code == null)
			return fail(2, "Unknown activation code");
		devices(activeDevices, str(code, "ActivationCode").toUpperCase()).remove(str(q, "rs"));
		return ok(null);
	}

	private Reply deviceName(JsonObject co, JsonObject ev, String rs, Map<String, String> q) {
		if (code(co, q.get("ac")) == null)
			return fail(3, "No activation code");
		deviceNames.put(str(code(co, q.get("ac")), "ActivationCode").toUpperCase() + "|" + rs, str(q, "nm"));
		return keep(new Received("deviceName", str(co, "CompanyID"), str(ev, "EventID"), rs, q, null, null));
	}

	// ---------------------------------------------------------------- checksum

	private Reply checksum(String companyID, Map<String, String> q) throws Exception {
		if (company(companyID) == null)
			return fail(5, "Unknown company " + companyID);
		String url = str(q, "url");
		if (url == null)
			return fail(2, "No url");
		// the client form-encodes the relative URL before the query encoding: undo that once more
		url = URLDecoder.decode(url, StandardCharsets.UTF_8);
		int at = url.indexOf(MAIN + "/");
		if (url.startsWith("http") && at >= 0)
			url = url.substring(at + MAIN.length() + 1);
		int qm = url.indexOf('?');
		Reply r = handle("GET", false, qm < 0 ? url : url.substring(0, qm), parseQuery(qm < 0 ? null : url.substring(qm + 1)), new byte[0]);
		if (r.status != 200)
			return fail(2, "Nothing is served at " + url);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(r.body))
			hex.append(String.format("%02x", b));
		JsonObject d = new JsonObject();
		d.addProperty("Hash", hex.toString());
		d.add("Commands", new JsonArray());
		return ok(d);
	}

	// ---------------------------------------------------------------- events, questionnaires, content

	private Reply eventByCode(JsonObject co, Map<String, String> q) {
		if (code(co, q.get("ac")) == null || !code(co, q.get("ac")).has("Subscription"))
			return fail(3, "Only a subscription can add events");
		for (JsonElement e : co.getAsJsonArray("Events"))
			if (str(e.getAsJsonObject(), "EventCode").equalsIgnoreCase(trim(str(q, "ec"))))
				return ok(eventWire(e.getAsJsonObject()));
		return fail(2, "No event with code " + str(q, "ec"));
	}

	private Reply questionnaires(JsonObject co, JsonObject ev) {
		JsonArray list = new JsonArray();
		for (JsonElement id : ev.getAsJsonArray("QuestionnaireIDs"))
			list.add(questionnaire(co, id.getAsString()));
		return ok(list);
	}

	private JsonObject questionnaire(JsonObject co, String id) {
		JsonObject qn = find(co.getAsJsonArray("Questionnaires"), "ID", id);
		if (qn == null)
			return null;
		qn = qn.deepCopy();
		for (JsonElement item : qn.getAsJsonArray("QuestionnaireItems")) {
			JsonObject it = item.getAsJsonObject();
			// the app reads OptionalAnswers and BranchRules as arrays, never null
			for (JsonElement question : it.has("Questions") ? it.getAsJsonArray("Questions") : single(it)) {
				if (!question.getAsJsonObject().has("OptionalAnswers"))
					question.getAsJsonObject().add("OptionalAnswers", new JsonArray());
				if (!question.getAsJsonObject().has("BranchRules"))
					question.getAsJsonObject().add("BranchRules", new JsonArray());
			}
		}
		return qn;
	}

	private Reply content(JsonObject co, Map<String, String> q) {
		String eventID = trim(str(q, "ei"));
		JsonArray list = new JsonArray();
		for (JsonElement e : co.getAsJsonArray("Content")) {
			JsonObject c = e.getAsJsonObject();
			if (!eventID.isEmpty() && c.has("EventIDs") && !contains(c.getAsJsonArray("EventIDs"), eventID))
				continue;
			JsonObject out = new JsonObject();
			out.addProperty("ContentID", str(c, "ContentID"));
			out.addProperty("DisplayName", str(c, "DisplayName"));
			out.addProperty("ContentUrl", getBaseUrl() + "/files/" + str(c, "ContentID") + "/" + str(c, "FileName"));
			out.add("ContentItemTypeID", c.get("ContentItemTypeID"));
			out.addProperty("FileType", str(c, "FileName").substring(str(c, "FileName").lastIndexOf('.') + 1));
			out.addProperty("DateModified", wireDate(str(c, "DateModified")));
			JsonArray cats = new JsonArray();
			for (JsonElement catID : c.getAsJsonArray("CategoryIDs"))
				cats.add(find(co.getAsJsonArray("ContentCategories"), "CategoryID", catID.getAsString()));
			out.add("Categories", cats);
			list.add(out);
		}
		return ok(list);
	}

	private Reply file(String contentID, String name) {
		for (JsonElement co : data.getAsJsonArray("Companies")) {
			JsonObject c = find(co.getAsJsonObject().getAsJsonArray("Content"), "ContentID", contentID);
			if (c != null && str(c, "FileName").equals(name)) {
				String type = name.endsWith(".html") ? "text/html; charset=utf-8"
						: name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
				return new Reply(200, type, str(c, "FileBody").getBytes(StandardCharsets.UTF_8));
			}
		}
		return notFound();
	}

	// ---------------------------------------------------------------- leads and look-ups

	private Reply lead(JsonObject co, JsonObject ev, Map<String, String> q, JsonObject card) {
		if (card == null)
			return fail(1, "No lead in the body");
		String scanID = trim(str(q, "scid"));
		// a lead sent again under the same scan id replaces the earlier one
		if (!scanID.isEmpty())
			received.removeIf(r -> r.kind.equals("lead") && r.eventID.equals(str(ev, "EventID")) && r.key.equals(scanID));
		return keep(new Received("lead", str(co, "CompanyID"), str(ev, "EventID"), scanID, q, card, null));
	}

	/** Leads this server received for the badge; ct=1 those whose person it knows (details filled in), ct=2 the others. */
	private Reply processedLeads(JsonObject co, JsonObject ev, Map<String, String> q) {
		boolean converted = !"2".equals(str(q, "ct"));
		JsonArray list = new JsonArray();
		for (Received r : received) {
			if (!r.kind.equals("lead") || !r.eventID.equals(str(ev, "EventID")) || !trim(str(r.json(), "BCardChip")).equalsIgnoreCase(trim(str(q, "lbid"))))
				continue;
			JsonObject person = person(co, str(r.json(), "BCardChip"));
			if ((person != null) != converted)
				continue;
			JsonObject card = r.json().deepCopy();
			if (person != null)
				for (Map.Entry<String, JsonElement> f : person.entrySet())
					if (!f.getKey().equals("BadgeID"))
						card.add(f.getKey(), f.getValue());
			if (!r.key.isEmpty())
				card.addProperty("ScanID", r.key);
			list.add(card);
		}
		return ok(list);
	}

	private Reply firaLead(JsonObject co, JsonObject ev, Map<String, String> q) {
		String badge = trim(str(q, "bc")), email = trim(str(q, "em"));
		JsonObject person = person(co, badge);
		for (JsonElement p : co.getAsJsonArray("People"))
			if (person == null && !email.isEmpty() && email.equalsIgnoreCase(str(p.getAsJsonObject(), "Email")))
				person = p.getAsJsonObject();
		if (person == null)
			return fail(2, "No contact details found for this badge");
		JsonObject card = card(person, ev);
		card.addProperty("BCardChip", badge);
		return ok(card);
	}

	private Reply badgeLead(JsonObject co, JsonObject ev, Map<String, String> q, JsonObject badge) {
		if (badge == null)
			return fail(1, "No badge in the body");
		received.add(new Received("leadRequest", str(co, "CompanyID"), str(ev, "EventID"), trim(str(badge, "ScanID")), q, badge, null));
		String badgeID = trim(str(badge, "BadgeID")), part = trim(str(badge, "LastNamePart"));
		JsonObject person = null;
		for (JsonElement e : co.getAsJsonArray("People")) {
			JsonObject p = e.getAsJsonObject();
			boolean match = !badgeID.isEmpty()
					? badgeID.equalsIgnoreCase(str(p, "BadgeID")) && str(p, "Lastname").toLowerCase().startsWith(part.toLowerCase())
					: str(p, "Firstname").equalsIgnoreCase(trim(str(badge, "FirstName"))) && str(p, "Lastname").equalsIgnoreCase(trim(str(badge, "LastName")));
			if (match && person == null)
				person = p;
		}
		return personReply(co, ev, person == null ? null : str(person, "BadgeID"), badge.get("ScanID"), badge.get("ScanDate"));
	}

	/** The BCardInfo of the person with this badge id (ScanID and ScanDate echoed when given), or error 2. */
	private Reply personReply(JsonObject co, JsonObject ev, String badgeID, JsonElement scanID, JsonElement scanDate) {
		JsonObject person = person(co, badgeID);
		if (person == null)
			return fail(2, "Badge not found");
		JsonObject card = card(person, ev);
		if (scanID != null)
			card.add("ScanID", scanID);
		if (scanDate != null)
			card.add("ScanDate", scanDate);
		return ok(card);
	}

	private Reply experient(Map<String, String> q) {
		for (JsonElement c : data.getAsJsonArray("Companies")) {
			JsonObject co = c.getAsJsonObject();
			JsonObject ev = find(co.getAsJsonArray("Events"), "ExperientActivationCode", str(q, "actcode"));
			if (ev == null)
				continue;
			String badge = trim(str(q, "badgeid")), barcode = trim(str(q, "barcode"));
			for (JsonElement p : co.getAsJsonArray("People")) {
				String id = str(p.getAsJsonObject(), "BadgeID");
				if (id.equalsIgnoreCase(badge) || (!barcode.isEmpty() && barcode.contains(id))) {
					JsonObject r = new JsonObject();
					r.addProperty("Success", true);
					r.add("Messages", new JsonArray());
					r.add("LeadInfo", card(p.getAsJsonObject(), ev));
					r.add("Demographics", new JsonArray());
					return json(r);
				}
			}
			return experientFailure(2, "Badge not found");
		}
		return experientFailure(3, "Unknown activation code");
	}

	private Reply experientFailure(int severity, String message) {
		JsonObject m = new JsonObject();
		m.addProperty("MessageID", 1);
		m.addProperty("Message", message);
		m.addProperty("Severity", severity);
		JsonArray messages = new JsonArray();
		messages.add(m);
		JsonObject r = new JsonObject();
		r.addProperty("Success", false);
		r.add("Messages", messages);
		return json(r);
	}

	private JsonObject person(JsonObject co, String badgeID) {
		for (JsonElement p : co.getAsJsonArray("People"))
			if (badgeID != null && badgeID.trim().equalsIgnoreCase(str(p.getAsJsonObject(), "BadgeID")))
				return p.getAsJsonObject();
		return null;
	}

	/** A person as the app's BCardInfo: the same field names, BCardChip = badge id. */
	private static JsonObject card(JsonObject person, JsonObject ev) {
		JsonObject card = new JsonObject();
		card.addProperty("BCardChip", str(person, "BadgeID"));
		card.addProperty("EventID", str(ev, "EventID"));
		for (Map.Entry<String, JsonElement> f : person.entrySet())
			if (!f.getKey().equals("BadgeID"))
				card.add(f.getKey(), f.getValue());
		return card;
	}

	// ---------------------------------------------------------------- answers and photos

	private Reply questionnaireAnswers(JsonObject co, JsonObject ev, String leadID, Map<String, String> q, JsonObject answers) {
		if (answers == null)
			return fail(1, "No answers in the body");
		if (questionnaire(co, str(answers, "QuestionnaireID")) == null)
			return fail(2, "Unknown questionnaire");
		Received stored = answerSet(str(answers, "ID"));
		if (stored != null && stored.json().equals(answers))
			return fail(8, "These answers are stored already");
		// a set sent again after an edit (same ID, other answers) replaces the earlier one
		received.remove(stored);
		return keep(new Received("answers", str(co, "CompanyID"), str(ev, "EventID"), leadID, q, answers, null));
	}

	private Received answerSet(String id) {
		for (Received r : received)
			if (r.kind.equals("answers") && str(r.json(), "ID") != null && str(r.json(), "ID").equalsIgnoreCase(id))
				return r;
		return null;
	}

	private Reply answeredQuestionnaires(JsonObject co, JsonObject ev, Map<String, String> q) {
		String badge = trim(str(q, "lbid")), scanID = trim(str(q, "scid"));
		int count = q.containsKey("cnt") && !trim(q.get("cnt")).isEmpty() ? Integer.parseInt(q.get("cnt").trim()) : 0;
		JsonArray list = new JsonArray();
		for (int i = received.size() - 1; i >= 0 && (count <= 0 || list.size() < count); i--) {
			Received r = received.get(i);
			if (!r.kind.equals("answers") || !r.eventID.equals(str(ev, "EventID"))
					|| !((!badge.isEmpty() && badge.equalsIgnoreCase(r.key)) || (!scanID.isEmpty() && scanID.equalsIgnoreCase(trim(str(r.query, "scid"))))))
				continue;
			JsonObject a = new JsonObject();
			if (r.json().has("EmployeeID")) {
				JsonObject employee = new JsonObject();
				employee.add("ID", r.json().get("EmployeeID"));
				a.add("Employee", employee);
			}
			a.add("DateAnswered", r.json().has("EndedTime") ? r.json().get("EndedTime") : r.json().get("StartedTime"));
			a.add("AnswerSetID", r.json().get("ID"));
			a.addProperty("QuestionnaireTitle", str(questionnaire(co, str(r.json(), "QuestionnaireID")), "Title"));
			list.add(a);
		}
		return ok(list);
	}

	/** The stored answers of one answer set, as AnswerSetItems (Type 0 answer, Type 1 section). */
	private Reply answerSetAnswers(JsonObject co, String answerSetID) {
		Received set = answerSet(answerSetID);
		if (set == null)
			return fail(2, "Unknown answer set");
		Map<String, JsonObject> questions = new HashMap<String, JsonObject>();
		for (JsonElement item : questionnaire(co, str(set.json(), "QuestionnaireID")).getAsJsonArray("QuestionnaireItems")) {
			questions.put(str(item.getAsJsonObject(), "ID").toLowerCase(), item.getAsJsonObject());
			if (item.getAsJsonObject().has("Questions"))
				for (JsonElement sq : item.getAsJsonObject().getAsJsonArray("Questions"))
					questions.put(str(sq.getAsJsonObject(), "ID").toLowerCase(), sq.getAsJsonObject());
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : set.json().has("Answers") ? set.json().getAsJsonArray("Answers") : new JsonArray()) {
			JsonObject a = e.getAsJsonObject();
			if (a.has("SectionID")) {
				JsonObject section = questions.get(str(a, "SectionID").toLowerCase()), out = new JsonObject();
				out.addProperty("Type", 1);
				out.add("Section", info(str(section, "ID"), str(section, "Title")));
				out.add("Items", section.getAsJsonArray("Items"));
				JsonArray infos = new JsonArray(), answers = new JsonArray();
				for (JsonElement sq : section.getAsJsonArray("Questions"))
					infos.add(questionInfo(sq.getAsJsonObject()));
				for (JsonElement qa : a.has("Answers") ? a.getAsJsonArray("Answers") : new JsonArray())
					for (JsonElement ia : qa.getAsJsonObject().has("Answers") ? qa.getAsJsonObject().getAsJsonArray("Answers") : new JsonArray())
						answers.add(answerItem(answerSetID, questions.get(str(qa.getAsJsonObject(), "QuestionID").toLowerCase()), ia.getAsJsonObject()));
				out.add("Questions", infos);
				out.add("Answers", answers);
				out.addProperty("IsAnswered", answers.size() > 0);
				list.add(out);
			} else
				list.add(answerItem(answerSetID, questions.get(trim(str(a, "QuestionID")).toLowerCase()), a));
		}
		return ok(list);
	}

	private JsonObject answerItem(String answerSetID, JsonObject question, JsonObject a) {
		JsonObject out = new JsonObject();
		out.addProperty("Type", 0);
		out.add("Question", questionInfo(question));
		for (String f : new String[] { "ItemID", "TextValue", "NumericValue", "DateValue", "BooleanValue", "Rankings", "BinaryValue" })
			if (a.has(f))
				out.add(f, a.get(f));
		JsonArray choices = new JsonArray();
		if (a.has("OptionalAnswersIDs"))
			for (JsonElement id : a.getAsJsonArray("OptionalAnswersIDs")) {
				JsonObject option = find(question.getAsJsonArray("OptionalAnswers"), "ID", id.getAsString());
				choices.add(option != null ? str(option, "Title") : id.getAsString());
			}
		out.add("MultipleChoices", choices);
		int photos = 0;
		for (Received r : received)
			if (r.kind.equals("photoAnswer") && r.key.equalsIgnoreCase(answerSetID + "/" + str(question, "ID"))) {
				photos++;
				// a single-photo question (type 40) carries its photo inline
				if (question.get("QuestionTypeID").getAsInt() == 40)
					out.addProperty("BinaryValue", Base64.getEncoder().encodeToString(r.bytes));
			}
		out.addProperty("NumberOfPhotos", photos);
		out.addProperty("IsAnswered", true);
		return out;
	}

	private static JsonObject questionInfo(JsonObject question) {
		JsonObject info = info(str(question, "ID"), str(question, "Title"));
		info.add("QuestionType", question.get("QuestionTypeID"));
		return info;
	}

	private static JsonObject info(String id, String text) {
		JsonObject info = new JsonObject();
		info.addProperty("ID", id);
		info.addProperty("Text", text);
		return info;
	}

	private Reply photoAnswer(JsonObject co, String answerSetID, String questionID, Map<String, String> q, byte[] image) {
		String key = answerSetID + "/" + questionID, fileName = trim(str(q, "fn"));
		JsonObject photo = new JsonObject();
		photo.addProperty("PhotoID", UUID.nameUUIDFromBytes((key + "/" + fileName).getBytes(StandardCharsets.UTF_8)).toString());
		photo.addProperty("FileName", fileName);
		photo.addProperty("CreateDate", str(q, "cd"));
		// a photo sent again replaces the earlier copy
		received.removeIf(r -> r.kind.equals("photoAnswer") && r.key.equalsIgnoreCase(key) && fileName.equals(str(r.json(), "FileName")));
		return keep(new Received("photoAnswer", str(co, "CompanyID"), null, key, q, photo, image));
	}

	private Reply thumbnails(String answerSetID, String questionID) {
		JsonArray list = new JsonArray();
		for (Received r : received) {
			if (!r.kind.equals("photoAnswer") || !r.key.equalsIgnoreCase(answerSetID + "/" + questionID))
				continue;
			JsonObject t = new JsonObject();
			t.add("PhotoID", r.json().get("PhotoID"));
			JsonArray bytes = new JsonArray();
			for (byte b : r.bytes)
				bytes.add(b);
			t.add("Image", bytes);
			String cd = str(r.json(), "CreateDate");
			if (cd != null && !cd.isEmpty())
				t.addProperty("CreateDate", wireDate(cd));
			list.add(t);
		}
		return ok(list);
	}

	// ---------------------------------------------------------------- other submissions

	private Reply contentRequest(JsonObject co, JsonObject ev, Map<String, String> q, JsonElement ids) {
		if (ids == null || !ids.isJsonArray())
			return fail(1, "No content ids in the body");
		for (JsonElement id : ids.getAsJsonArray())
			if (find(co.getAsJsonArray("Content"), "ContentID", id.getAsString()) == null)
				return fail(2, "Unknown content " + id.getAsString());
		return keep(new Received("contentRequest", str(co, "CompanyID"), str(ev, "EventID"), trim(str(q, "scid")), q, ids, null));
	}

	private Reply traffic(String companyID, String rs, Map<String, String> q, JsonElement records) {
		if (records == null || !records.isJsonArray())
			return fail(1, "No traffic records in the body");
		for (JsonElement e : records.getAsJsonArray()) {
			String id = str(e.getAsJsonObject(), "ID");
			received.removeIf(r -> r.kind.equals("traffic") && r.key.equals(id));
			received.add(new Received("traffic", companyID, null, id, q, e, null));
		}
		return ok(null);
	}

	// ---------------------------------------------------------------- mapping service

	private Reply registerScan(Map<String, String> q) {
		byte[] raw;
		try {
			raw = Base64.getUrlDecoder().decode(trim(str(q, "rawdata64")));
		} catch (IllegalArgumentException e) {
			return text("\"RESULT:INVALID ARGUMENTS\"");
		}
		if (event(str(q, "eventid")) == null)
			return text("\"RESULT:EVENT NOT FOUND\"");
		received.add(new Received("sampleScan", null, str(q, "eventid"), str(q, "eventname"), q, null, raw));
		return text("\"RESULT:SUCCESS\"");
	}

	/** The event's barcode mapping in the file format BarcodeMapping reads. */
	private Reply mappingConfig(String eventID) {
		JsonObject ev = event(eventID);
		if (ev == null)
			return text("RESULT:EVENT NOT FOUND");
		if (!ev.has("Mapping"))
			return text("RESULT:EVENT DOES NOT HAVE A MAPPING");
		JsonObject m = ev.getAsJsonObject("Mapping");
		StringBuilder ini = new StringBuilder("[EventID]\n" + eventID + "\n[Delimiters]\n");
		for (JsonElement d : m.getAsJsonArray("Delimiters"))
			ini.append(d.getAsString()).append('\n');
		ini.append("[Mapping]\n");
		for (Map.Entry<String, JsonElement> f : m.getAsJsonObject("Fields").entrySet())
			ini.append(f.getKey()).append(':').append(f.getValue().getAsInt()).append('\n');
		return text(ini.toString());
	}

	// ---------------------------------------------------------------- data helpers

	private JsonObject company(String id) {
		return find(data.getAsJsonArray("Companies"), "CompanyID", id);
	}

	private JsonObject event(String id) {
		for (JsonElement co : data.getAsJsonArray("Companies")) {
			JsonObject ev = find(co.getAsJsonObject().getAsJsonArray("Events"), "EventID", id);
			if (ev != null)
				return ev;
		}
		return null;
	}

	private static JsonObject code(JsonObject co, String code) {
		for (JsonElement c : co.getAsJsonArray("ActivationCodes"))
			if (code != null && code.trim().equalsIgnoreCase(str(c.getAsJsonObject(), "ActivationCode")))
				return c.getAsJsonObject();
		return null;
	}

	private static Set<String> devices(Map<String, Set<String>> map, String code) {
		return map.computeIfAbsent(code, k -> new LinkedHashSet<String>());
	}

	private JsonObject eventWire(JsonObject ev) {
		JsonObject out = new JsonObject();
		out.addProperty("EventID", str(ev, "EventID"));
		out.addProperty("Title", str(ev, "Title"));
		out.addProperty("EventCode", str(ev, "EventCode"));
		out.addProperty("StartDate", wireDate(str(ev, "StartDate")));
		out.addProperty("EndDate", wireDate(str(ev, "EndDate")));
		out.add("TimezoneOffset", ev.get("TimezoneOffset"));
		out.addProperty("IsActivated", true);
		out.addProperty("IsSelected", false);
		return out;
	}

	/** Feature names (or "ALL") to the codes of FeatureCodes. */
	private JsonArray features(JsonElement spec) {
		JsonObject codes = data.getAsJsonObject("FeatureCodes");
		JsonArray out = new JsonArray();
		for (Map.Entry<String, JsonElement> c : codes.entrySet())
			if (spec.isJsonPrimitive() ? spec.getAsString().equals("ALL") : spec.getAsJsonArray().contains(c.getValue()))
				out.add(Integer.parseInt(c.getKey()));
		return out;
	}

	/** ISO-8601 (as in the data file or a query) to the client's "/Date(ms+0000)/". */
	private static String wireDate(String iso) {
		return "/Date(" + OffsetDateTime.parse(iso).toInstant().toEpochMilli() + "+0000)/";
	}

	private static JsonObject find(JsonArray array, String field, String value) {
		if (array != null && value != null)
			for (JsonElement e : array)
				if (e.isJsonObject() && value.trim().equalsIgnoreCase(str(e.getAsJsonObject(), field)))
					return e.getAsJsonObject();
		return null;
	}

	private static boolean contains(JsonArray array, String value) {
		for (JsonElement e : array)
			if (e.getAsString().equalsIgnoreCase(value))
				return true;
		return false;
	}

	private static JsonArray single(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}

	private static String str(JsonObject o, String field) {
		return o == null || !o.has(field) || o.get(field).isJsonNull() ? null : o.get(field).getAsString();
	}

	private static String str(Map<String, String> q, String key) {
		return q.get(key);
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static JsonObject parse(byte[] body) {
		JsonElement e = parseAny(body);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	private static JsonElement parseAny(byte[] body) {
		try {
			JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			return e.isJsonNull() ? null : e;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
