// Stand-in: the provider server's state (users, channels, licence, packages, deliveries) and its REST answers.
package standin.provider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

import com.talveno.mobilize.util.DDSCrypt;

/**
 * The whole state is one set of properties, loaded from the data file and changed by requests
 * and by {@link #set}:
 * <pre>
 * apiVersion=2.0.0              left out: /api/version answers 404 (a provider too old); /rest/vX/ answers X up to this
 * licensedFeatures=239          feature ids /api/license/{id} answers true for
 * files=files                   folder of the delivery files, relative to the data file unless absolute
 * agentUrl=mxtcp://127.0.0.1:N   transfer agent the uploads go to (package ID into sandbox /package-ID),
 * agentRoot=agent               and its root folder, relative to the data file unless absolute: uploaded
 *                               files are served from the delivery's agentUploadPath under it
 * port=0  filePort=0            HTTPS and file ports, 0 for free ones
 * filePause=MS                  pause after each 64 KB of a delivery file sent (a slow download)
 * user.NAME.password=...        (Basic auth sends it plain or scrambled by DDSCrypt, as the client stores it)
 *                               user.NAME.cansend / .canreceive (default true)
 * channel.ID.name=...           .parent=ID, .readers=a,b  .publishers=a (or *)
 * delivery.ID.title=...         .channel=ID (0 or left out: the inbox of .users=a,b), .files=a.mov,b.txt,
 *                               .description, .status (default SUCCESS once every file is there,
 *                               else IN_PROGRESS), .time (ms; stamped when left out); a listed folder
 *                               stands for the files under it, by their paths inside it (folder/a.txt)
 * </pre>
 * Requests add package.ID.* and delivery.ID.* entries and delivery.ID.outcome.USER.
 */
public class Provider {

	protected static final String ENGINE = "com.talveno.interactivetransfer.engine.";
	protected static final Pattern VERSIONED = Pattern.compile("^/rest/v([^/]+)(/.*)$");

	protected final Properties data = new Properties();
	protected final File filesFolder;
	protected final File agentRoot;
	protected final ObjectMapper json = new ObjectMapper();
	protected String fileUrl;
	protected long lastTime;

	public Provider(File dataFile) throws Exception {
		try (InputStream in = new FileInputStream(dataFile)) {
			data.load(in);
		}
		filesFolder = folder(dataFile, data.getProperty("files", "."));
		agentRoot = folder(dataFile, data.getProperty("agentRoot", "."));
		stamp();
	}

	/** A folder named in the data file: relative to the data file's folder unless absolute. */
	protected static File folder(File dataFile, String name) {
		File folder = new File(name);
		return folder.isAbsolute() ? folder : new File(dataFile.getAbsoluteFile().getParentFile(), name);
	}

	/** Changes one key of the state; an empty or null value removes it. */
	public synchronized void set(String key, String value) {
		if (value == null || value.isEmpty()) {
			data.remove(key);
		} else {
			data.setProperty(key, value);
		}
		stamp();
	}

	public synchronized String get(String key) {
		return data.getProperty(key);
	}

	int getPort(String key) {
		return Integer.parseInt(data.getProperty(key, "0").trim());
	}

	synchronized void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	/** Gives each delivery without a time the next time, so the feed sees it as new. */
	protected void stamp() {
		for (String id : ids("delivery")) {
			if (data.getProperty("delivery." + id + ".time") == null) {
				lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
				data.setProperty("delivery." + id + ".time", String.valueOf(lastTime));
			} else {
				lastTime = Math.max(lastTime, Long.parseLong(data.getProperty("delivery." + id + ".time")));
			}
		}
	}

	protected TreeSet<String> ids(String kind) {
		TreeSet<String> ids = new TreeSet<String>((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
		Pattern key = Pattern.compile("^" + kind + "\\.([^.]+)\\..*");
		for (String name : data.stringPropertyNames()) {
			Matcher matcher = key.matcher(name);
			if (matcher.matches()) {
				ids.add(matcher.group(1));
			}
		}
		return ids;
	}

	protected List<String> list(String key) {
		List<String> list = new ArrayList<String>();
		for (String item : data.getProperty(key, "").split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	protected boolean member(String key, String user) {
		List<String> list = list(key);
		return list.contains("*") || list.contains(user);
	}

	protected boolean flag(String key) {
		return Boolean.parseBoolean(data.getProperty(key, "true").trim());
	}

	protected long nextId(String kind) {
		long next = 1;
		for (String id : ids(kind)) {
			next = Math.max(next, Long.parseLong(id) + 1);
		}
		return next;
	}

	/** The inbox is channel 0. */
	protected long channelOf(String delivery) {
		return Long.parseLong(data.getProperty("delivery." + delivery + ".channel", "0").trim());
	}

	protected boolean canSee(String delivery, String user) {
		long channel = channelOf(delivery);
		return channel == 0 ? member("delivery." + delivery + ".users", user) : member("channel." + channel + ".readers", user);
	}

	/** The file a delivery lists under that name, or null. */
	synchronized File getDeliveryFile(String delivery, String name) {
		return data.getProperty("delivery." + delivery + ".title") != null && files(delivery).contains(name)
				? fileOf(delivery, name) : null;
	}

	/** The delivery's file names, each listed folder given as the files under it (folder/sub/a.txt). */
	protected List<String> files(String delivery) {
		List<String> names = new ArrayList<String>();
		for (String name : list("delivery." + delivery + ".files")) {
			addFiles(names, name, fileOf(delivery, name));
		}
		return names;
	}

	protected void addFiles(List<String> names, String name, File file) {
		if (!file.isDirectory()) {
			names.add(name);
			return;
		}
		for (File child : file.listFiles()) {
			addFiles(names, name + "/" + child.getName(), child);
		}
	}

	protected File fileOf(String delivery, String name) {
		String uploaded = data.getProperty("delivery." + delivery + ".agentUploadPath");
		return uploaded != null ? new File(new File(agentRoot, uploaded), name) : new File(filesFolder, name);
	}

	protected String status(String delivery) {
		String status = data.getProperty("delivery." + delivery + ".status");
		if (status != null) {
			return status;
		}
		for (String name : files(delivery)) {
			if (!fileOf(delivery, name).exists()) {
				return "IN_PROGRESS";
			}
		}
		return "SUCCESS";
	}

	/** Whether dotted version a is above b: a provider answers the API versions up to its own. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}

	/** The answer to one request under /spring; path starts after "/spring". */
	synchronized ProviderServer.Reply answer(String method, String path, String authorization, byte[] body) throws Exception {
		String user = null;
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8").split(":", 2);
			String password = data.getProperty("user." + credentials[0] + ".password");
			if (credentials.length == 2 && password != null && (password.equals(credentials[1])
					|| new DDSCrypt().encryptWrapper(credentials[0], password).equals(credentials[1]))) {
				user = credentials[0];
			}
		}
		if (user == null) {
			ProviderServer.Reply reply = new ProviderServer.Reply(401);
			reply.headers.put("WWW-Authenticate", "Basic realm=\"provider\"");
			return reply;
		}
		String apiVersion = data.getProperty("apiVersion", "").trim();
		Matcher versioned = VERSIONED.matcher(path);
		if (versioned.matches()) {
			if (apiVersion.isEmpty() || newer(versioned.group(1), apiVersion)) {
				return new ProviderServer.Reply(404);
			}
			path = versioned.group(2);
		}
		String[] p = path.substring(1).split("/");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		boolean get = method.equals("GET");
		if (get && path.equals("/api/version") && !apiVersion.isEmpty()) {
			answer.put("apiversion", apiVersion);
		} else if (get && p.length == 3 && path.startsWith("/api/license/")) {
			answer.put("islicensed", list("licensedFeatures").contains(p[2]));
		} else if (get && path.equals("/api/channels/gettree")) {
			answer.put("categories", channels("", user));
		} else if (get && path.equals("/api/user/cansend")) {
			answer.put("cansend", flag("user." + user + ".cansend"));
		} else if (get && path.equals("/api/user/canreceive")) {
			answer.put("canreceive", flag("user." + user + ".canreceive"));
		} else if (get && path.startsWith("/api/feed/")) {
			return feed(p, user, apiVersion);
		} else if (get && p.length == 5 && path.startsWith("/api/jte/download/")) {
			if (data.getProperty("delivery." + p[3] + ".title") == null || !canSee(p[3], user)) {
				return new ProviderServer.Reply(404);
			}
			return engineProperties("receive", fileUrl + p[3] + "/", String.join("\n", files(p[3])));
		} else if (get && p.length == 4 && path.startsWith("/api/jte/upload/")) {
			if (!user.equals(data.getProperty("package." + p[3] + ".owner")) || data.getProperty("agentUrl") == null) {
				return new ProviderServer.Reply(404);
			}
			return engineProperties("send", data.getProperty("agentUrl").replaceFirst("/*$", "") + "/package-" + p[3], null);
		} else if (get && p.length == 4 && p[1].equals("deliveries") && Arrays.asList("downloaded", "cancelled", "failed").contains(p[3])) {
			if (data.getProperty("delivery." + p[2] + ".title") == null || !canSee(p[2], user)) {
				return new ProviderServer.Reply(404);
			}
			data.setProperty("delivery." + p[2] + ".outcome." + user, p[3]);
			answer.put("success", true);
		} else if (get && p.length == 4 && p[1].equals("deliveries") && p[3].equals("status")) {
			String pack = data.getProperty("delivery." + p[2] + ".package");
			if (data.getProperty("delivery." + p[2] + ".title") == null
					|| !(canSee(p[2], user) || (pack != null && user.equals(data.getProperty("package." + pack + ".owner"))))) {
				return new ProviderServer.Reply(404);
			}
			answer.put("status", status(p[2]));
		} else if (method.equals("POST") && path.equals("/api/packages")) {
			if (!flag("user." + user + ".cansend")) {
				return new ProviderServer.Reply(403);
			}
			Map<?, ?> request = json.readValue(body, Map.class);
			long id = nextId("package");
			data.setProperty("package." + id + ".title", String.valueOf(request.get("title")));
			data.setProperty("package." + id + ".owner", user);
			List<String> names = new ArrayList<String>();
			for (Object file : (List<?>) request.get("files")) {
				names.add(new File(String.valueOf(((Map<?, ?>) file).get("name"))).getName());
			}
			data.setProperty("package." + id + ".files", String.join(",", names));
			answer.put("packageId", id);
		} else if (method.equals("POST") && p.length == 4 && p[1].equals("packages") && p[3].equals("deliver")) {
			if (!user.equals(data.getProperty("package." + p[2] + ".owner"))) {
				return new ProviderServer.Reply(404);
			}
			Map<?, ?> request = json.readValue(body, Map.class);
			long id = nextId("delivery");
			String key = "delivery." + id + ".";
			if (request.get("channels") != null) {
				Object channel = ((Map<?, ?>) ((List<?>) request.get("channels")).get(0)).get("id");
				if (!member("channel." + channel + ".publishers", user)) {
					return new ProviderServer.Reply(403);
				}
				data.setProperty(key + "channel", String.valueOf(channel));
			} else {
				// the client only ever sends user id 0: the sender's own inbox
				data.setProperty(key + "users", user);
			}
			data.setProperty(key + "title", String.valueOf(request.get("title")));
			data.setProperty(key + "files", data.getProperty("package." + p[2] + ".files"));
			data.setProperty(key + "package", p[2]);
			if (request.get("agentUploadPath") != null) {
				data.setProperty(key + "agentUploadPath", String.valueOf(request.get("agentUploadPath")));
			}
			stamp();
			answer.put("deliveryId", id);
		} else {
			return new ProviderServer.Reply(404);
		}
		return new ProviderServer.Reply("application/json;charset=UTF-8", json.writeValueAsBytes(answer));
	}

	protected List<Object> channels(String parent, String user) {
		List<Object> channels = new ArrayList<Object>();
		for (String id : ids("channel")) {
			if (data.getProperty("channel." + id + ".parent", "").trim().equals(parent)) {
				Map<String, Object> channel = new LinkedHashMap<String, Object>();
				channel.put("id", Long.parseLong(id));
				channel.put("name", data.getProperty("channel." + id + ".name", id));
				channel.put("canPublish", member("channel." + id + ".publishers", user));
				channel.put("canRead", member("channel." + id + ".readers", user));
				channel.put("children", channels(id, user));
				channels.add(channel);
			}
		}
		return channels;
	}

	/**
	 * /api/feed/inbox or /api/feed/channel/ID, then optionally /start/MS and /skipped/MS. Without a
	 * start every delivery so far is skipped; endDate is where the next poll starts. A channel the
	 * user may not read (or a user who may not receive) gets 204 with no content type.
	 */
	protected ProviderServer.Reply feed(String[] p, String user, String apiVersion) throws Exception {
		boolean inbox = p.length > 2 && p[2].equals("inbox");
		int at = inbox ? 3 : 4;
		if (!inbox && !(p.length > 3 && p[2].equals("channel"))) {
			return new ProviderServer.Reply(404);
		}
		long channel = inbox ? 0 : Long.parseLong(p[3]);
		Long start = null;
		Long skipped = null;
		for (; at + 1 < p.length; at += 2) {
			if (p[at].equals("start")) {
				start = Long.parseLong(p[at + 1]);
			} else if (p[at].equals("skipped")) {
				skipped = Long.parseLong(p[at + 1]);
			}
		}
		if (!flag("user." + user + ".canreceive") || (!inbox && !member("channel." + channel + ".readers", user))) {
			return new ProviderServer.Reply(204);
		}
		long end = start == null ? 0 : start;
		List<Object> deliveries = new ArrayList<Object>();
		for (String id : ids("delivery")) {
			long time = Long.parseLong(data.getProperty("delivery." + id + ".time"));
			if (channelOf(id) == channel && (!inbox || member("delivery." + id + ".users", user))) {
				end = Math.max(end, time);
				if (start != null && time > start) {
					Map<String, Object> delivery = new LinkedHashMap<String, Object>();
					delivery.put("id", Long.parseLong(id));
					delivery.put("title", data.getProperty("delivery." + id + ".title"));
					delivery.put("description", data.getProperty("delivery." + id + ".description", ""));
					deliveries.add(delivery);
				}
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("version", apiVersion);
		answer.put("size", deliveries.size());
		answer.put("startDate", start == null ? end : start);
		answer.put("endDate", end);
		answer.put("skippedEndDate", start == null ? end : (skipped == null ? 0 : skipped));
		answer.put("deliveries", deliveries);
		return new ProviderServer.Reply("application/json;charset=UTF-8", json.writeValueAsBytes(answer));
	}

	protected ProviderServer.Reply engineProperties(String mode, String url, String files) throws Exception {
		Properties properties = new Properties();
		properties.setProperty(ENGINE + "url", url);
		properties.setProperty(ENGINE + "mode", mode);
		if (files != null) {
			properties.setProperty(ENGINE + "files", files);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, null);
		return new ProviderServer.Reply("text/plain;charset=ISO-8859-1", out.toByteArray());
	}
}
