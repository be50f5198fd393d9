/*
 * STAND-IN for a forum's server side (forumrunner/request.php, ad.php and image.php) and for the
 * app's home server (FR_URL), which cannot be had here. One small HTTP server on this machine
 * with an in-memory forum: passwords are checked, sessions are kept by cookie, pages are cut from
 * the posts, replies and edits are kept, and images are really resized. The home check always
 * refuses, as a licence server that does not know this copy would.
 *
 * Run alone: see README.md. Tests start it on a free port with new ForumServer(0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the forum's request, ad, image and poll pages and the app's home server, all held
 * in memory, so that every post, session and reply is lost when this object is dropped or the
 * process ends.
 */
public class ForumServer {
	public static final int POSTS_PER_PAGE = 5;
	/**
	 * Only these two fixed accounts exist here, while a real forum checks names and passwords
	 * against its own member list.
	 */
	private static final String[][] USERS = { { "alice", "wonderland" }, { "bob", "builder" } };

	/** Whether guests may read; when false the forum asks for a login first. */
	public volatile boolean guests = true;
	/** vb, phpbb or xen. */
	public volatile String platform = "vb";
	public volatile boolean cms = false;
	public volatile int ads = 0;
	public final String url;

	private final HttpServer server;
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final List<Topic> topics = new ArrayList<Topic>();
	private int lastPostID = 0;

	private static class Post {
		int id;
		String user;
		String source;
		String html;
		List<String> images = new ArrayList<String>();
	}

	private static class Topic {
		int id;
		String title;
		String pollurl;
		List<Post> posts = new ArrayList<Post>();
	}

	/** A request the forum turns down, with the message it gives. */
	private static class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	public ForumServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		url = "http://localhost:" + server.getAddress().getPort();
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/forumrunner/request.php", this::request);
		server.createContext("/forumrunner/image.php", this::resizedImage);
		server.createContext("/forumrunner/ad.php", ex -> send(ex, 200, "text/html", "<html><body>Advertisement</body></html>".getBytes("UTF-8")));
		server.createContext("/poll.php", this::pollPage);
		server.createContext("/images/", this::image);
		server.createContext("/home.php", ex -> send(ex, 200, "application/json",
				refusal("This copy of the app is not registered with its home server.").getBytes("UTF-8")));
		seed();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Arguments: [port] [login-required] [phpbb|xen] [cms] [ads] */
	public static void main(String[] args) throws IOException {
		List<String> flags = Arrays.asList(args);
		ForumServer forum = new ForumServer(args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 8080);
		forum.guests = !flags.contains("login-required");
		forum.platform = flags.contains("phpbb") ? "phpbb" : flags.contains("xen") ? "xen" : "vb";
		forum.cms = flags.contains("cms");
		forum.ads = flags.contains("ads") ? 1 : 0;
		forum.start();
		System.out.println("Forum stand-in at " + forum.url + " (users alice/wonderland and bob/builder)");
	}

	private void seed() {
		Topic welcome = addTopic("Welcome to the forum", null);
		Post first = addPost(welcome, "alice", "Welcome to the forum.");
		first.html = "Welcome to the forum.<blockquote>Outer quote<blockquote>Inner quote"
				+ "<blockquote>Innermost quote</blockquote></blockquote></blockquote>"
				+ "See <a href=\"tt://threadTableView/2\">the poll thread</a>, "
				+ "<a href=\"tt://forumTableView/3\">the news forum</a>, "
				+ "<a href=\"https://www.example.com/\">a web page</a> and <a name=\"top\">an anchor</a>.<br/>";
		for (int i = 1; i <= 4; i++) {
			first.images.add(url + "/images/" + i + ".png");
			first.html += "<img src=\"" + url + "/images/" + i + ".png\"/>";
		}
		for (int i = 2; i <= 12; i++) {
			addPost(welcome, i % 2 == 0 ? "bob" : "alice", "Post " + i + " of the welcome thread.");
		}
		Topic poll = addTopic("Which colour?", url + "/poll.php?threadid=2");
		addPost(poll, "bob", "Vote for your favourite colour.");
		addPost(poll, "alice", "[QUOTE=\"bob\"]Vote for your favourite colour.[/QUOTE]\nRed, of course.");
	}

	private Topic addTopic(String title, String pollurl) {
		Topic topic = new Topic();
		topic.id = topics.size() + 1;
		topic.title = title;
		topic.pollurl = pollurl;
		topics.add(topic);
		return topic;
	}

	private Post addPost(Topic topic, String user, String message) {
		Post post = new Post();
		post.id = ++lastPostID;
		post.user = user;
		setText(post, message);
		topic.posts.add(post);
		return post;
	}

	/** Keeps the BBCode and its HTML: text escaped, quotes as blockquotes, line breaks as br. */
	private static void setText(Post post, String message) {
		post.images.clear();
		post.source = message;
		post.html = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replaceAll("(?i)\\[quote[^\\]]*\\]", "<blockquote>").replaceAll("(?i)\\[/quote\\]", "</blockquote>")
				.replace("\n", "<br/>");
	}

	private synchronized void request(HttpExchange ex) throws IOException {
		Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), "UTF-8"));
		String sessionID = cookie(ex, "sid");
		String user = sessionID == null ? null : sessions.get(sessionID);
		JSONObject reply = new JSONObject();
		String body;
		try {
			JSONObject data = new JSONObject();
			String cmd = form.containsKey("cmd") ? form.get("cmd") : "";
			if (cmd.equals("login")) {
				String name = form.get("username");
				if (name != null) {
					if (!String.valueOf(form.get("password")).equals(password(name))) {
						throw new Refusal("Wrong username or password.");
					}
					sessionID = UUID.randomUUID().toString();
					sessions.put(sessionID, name);
					ex.getResponseHeaders().add("Set-Cookie", "sid=" + sessionID + "; Path=/");
					data.put("username", name);
				}
				data.put("authenticated", name != null).put("requires_authentication", !guests)
						.put("p", platform).put("v", "4.2").put("cms", cms).put("cms_section", 7);
				reply.put("ads", ads);
			} else if (cmd.equals("logout")) {
				if (sessionID != null) {
					sessions.remove(sessionID);
				}
				data.put("requires_authentication", !guests);
			} else if (cmd.equals("get_thread")) {
				Topic topic = topic(form.get("threadid"));
				if (!guests && user == null) {
					throw new Refusal("Log in to read this forum.");
				}
				int pages = Math.max(1, (topic.posts.size() + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE);
				int page = Math.min(Math.max(1, Integer.parseInt(form.get("page"))), pages);
				JSONArray posts = new JSONArray();
				for (Post post : topic.posts.subList((page - 1) * POSTS_PER_PAGE, Math.min(page * POSTS_PER_PAGE, topic.posts.size()))) {
					posts.put(toJSON(topic, post, user));
				}
				data.put("title", topic.title).put("page", page).put("total_pages", pages).put("posts", posts);
				if (topic.pollurl != null) {
					data.put("pollurl", topic.pollurl);
				}
			} else if (cmd.equals("post_reply")) {
				Topic topic = topic(form.get("threadid"));
				data.put("postid", addPost(topic, loggedIn(user), form.get("message")).id);
			} else if (cmd.equals("edit_post")) {
				loggedIn(user);
				Post post = post(form.get("postid"));
				if (!post.user.equals(user)) {
					throw new Refusal("You can only edit your own posts.");
				}
				setText(post, form.get("message"));
			} else {
				throw new Refusal("Unknown command: " + cmd);
			}
			body = reply.put("success", true).put("data", data).toString();
		} catch (Refusal e) {
			body = refusal(e.getMessage());
		} catch (Exception e) {
			body = refusal("Bad request: " + e);
		}
		send(ex, 200, "application/json", body.getBytes("UTF-8"));
	}

	private static String refusal(String message) {
		return "{\"success\":false,\"message\":" + JSONObject.quote(message) + "}";
	}

	private JSONObject toJSON(Topic topic, Post post, String user) throws Exception {
		int count = 0;
		for (Topic t : topics) {
			for (Post p : t.posts) {
				count += p.user.equals(post.user) ? 1 : 0;
			}
		}
		boolean alice = post.user.equals("alice");
		// The user ID, user title and date are made up rather than stored. Alice is always user 1
		// and Administrator, and everyone else is user 2 and Member. The day of the month is the
		// post ID capped at 28, so post 30 is dated the 28th. A real forum reports each member's
		// own ID and title and the date the post was made.
		return new JSONObject().put("postID", post.id).put("threadID", topic.id).put("postUsername", post.user)
				.put("postUserID", alice ? 1 : 2).put("postUserTitle", alice ? "Administrator" : "Member")
				// bob's avatar is missing on the server, so the app falls back to its own
				.put("postAvatar", url + (alice ? "/images/alice.png" : "/images/bob.gif"))
				.put("postDate", String.format("2026-08-%02d 12:00", Math.min(post.id, 28)))
				.put("postNumPosts", String.valueOf(count)).put("postText", post.html)
				.put("quoteText", post.source).put("editText", post.source).put("postImages", new JSONArray(post.images))
				.put("canPost", user != null).put("canEdit", post.user.equals(user)).put("isDeleted", false);
	}

	private static String password(String name) {
		for (String[] user : USERS) {
			if (user[0].equals(name)) {
				return user[1];
			}
		}
		return null;
	}

	private static String loggedIn(String user) throws Refusal {
		if (user == null) {
			throw new Refusal("You must be logged in to do that.");
		}
		return user;
	}

	private Topic topic(String id) throws Refusal {
		for (Topic topic : topics) {
			if (String.valueOf(topic.id).equals(id)) {
				return topic;
			}
		}
		throw new Refusal("No such thread.");
	}

	private Post post(String id) throws Refusal {
		for (Topic topic : topics) {
			for (Post post : topic.posts) {
				if (String.valueOf(post.id).equals(id)) {
					return post;
				}
			}
		}
		throw new Refusal("No such post.");
	}

	/** The poll page of a thread: its question is the thread's title. */
	private synchronized void pollPage(HttpExchange ex) throws IOException {
		try {
			String title = topic(parse(ex.getRequestURI().getRawQuery()).get("threadid")).title;
			send(ex, 200, "text/html", ("<html><body><h1>Poll: " + title + "</h1></body></html>").getBytes("UTF-8"));
		} catch (Refusal e) {
			send(ex, 404, "text/plain", e.getMessage().getBytes("UTF-8"));
		}
	}

	/** A picture for each name ending in .png, one solid colour by name; anything else is missing. */
	private void image(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/images/".length());
		if (!name.endsWith(".png")) {
			send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		// Any name ending in .png gets a 160 by 120 block of one colour picked from the name's
		// hash, whatever picture was asked for, while a real server returns the stored image file.
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() % 360) / 360f, 0.6f, 0.8f));
		g.fillRect(0, 0, 160, 120);
		g.dispose();
		sendImage(ex, image);
	}

	/** image.php?url=&w=&h=: the image at url, scaled to w x h. */
	private void resizedImage(HttpExchange ex) throws IOException {
		Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
		BufferedImage source = null;
		try {
			source = ImageIO.read(new URL(query.get("url")));
		} catch (IOException e) {
			// answered below as missing
		}
		if (source == null) {
			send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		int w = Integer.parseInt(query.get("w"));
		int h = Integer.parseInt(query.get("h"));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		sendImage(ex, image);
	}

	private static void sendImage(HttpExchange ex, BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String cookie : header.split(";\\s*")) {
				if (cookie.startsWith(name + "=")) {
					return cookie.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null && encoded.length() > 0) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
