/*
 * Stand-in for the Google Contacts API (GData 3.0 Atom feeds at www.google.com/m8/feeds): the
 * contacts feed of the signed-in account with updated-min, showdeleted, group, orderby, sortorder and
 * paging; one entry by its self link; insert, update and delete with etags. Deleted entries stay
 * as tombstones (<gd:deleted/>). The groups feed: its list and insert of a group. Each entry is one
 * Atom file under <data>/feeds/<account>/<kind>/, written and read with the GData library's own classes.
 */
package google;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.ILink;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.extensions.Deleted;
import com.google.gdata.util.ParseException;
import com.google.gdata.util.VersionRegistry;
import com.google.gdata.util.common.xml.XmlWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
final class ContactsFeed implements HttpHandler {

	private static final int DEFAULT_PAGE = 25;

	/** Thrown for a request that fails with an HTTP status. */
	private static final class Failure extends Exception {
		final int code;

		Failure(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	private final File root;
	private final SignIn signIn;
	private final ExtensionProfile profile = new ExtensionProfile();
	/** account/kind -> short id -> entry, loaded from disk on first use */
	private final Map<String, Map<String, BaseEntry>> folders = new HashMap<String, Map<String, BaseEntry>>();
	private long lastStamp;

	ContactsFeed(File dataDir, SignIn signIn) {
		this.root = new File(dataDir, "feeds");
		this.signIn = signIn;
		new ContactFeed().declareExtensions(profile);
		new ContactGroupFeed().declareExtensions(profile);
		profile.setAutoExtending(true);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		VersionRegistry.ensureRegistry().setThreadVersion(ContactsService.Versions.V3);
		ex.getResponseHeaders().set("GData-Version", "3.0");
		try {
			// /m8/feeds/contacts/<user>/full[/<id>], /m8/feeds/groups/<user>/full
			String[] parts = ex.getRequestURI().getRawPath().split("/");
			boolean groups = parts.length > 3 && parts[3].equals("groups");
			// Only the full projection of the contacts and groups feeds is served here. The
			// Contacts API also has thin and property projections, a batch URL and a photos feed;
			// in this stub these return 404 or 405.
			if (parts.length < 6 || parts.length > (groups ? 6 : 7) || !"full".equals(parts[5]) || !(groups || parts[3].equals("contacts"))) {
				throw new Failure(404, "Not Found");
			}
			String account = signIn.accountOf(ex.getRequestHeaders().getFirst("Authorization"));
			if (account == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://www.google.com/m8/feeds\"");
				throw new Failure(401, "Unauthorized: a valid Bearer token is required");
			}
			String user = URLDecoder.decode(parts[4], "UTF-8");
			if (!user.equals("default") && !user.equalsIgnoreCase(account)) {
				throw new Failure(403, "Forbidden: " + user + " is not the signed-in account");
			}
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/m8/feeds/" + parts[3] + "/"
					+ URLEncoder.encode(account, "UTF-8");
			Folder folder = new Folder(account, groups, base);
			String id = parts.length == 7 ? parts[6] : null;
			// The request method is used exactly as sent. The X-HTTP-Method-Override header, which
			// GData servers honour for PUT and DELETE tunnelled through POST, is ignored.
			String method = ex.getRequestMethod();
			String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
			if (id == null && method.equals("GET")) {
				sendAtom(ex, 200, list(folder, ex.getRequestURI().getRawQuery()));
			} else if (id == null && method.equals("POST")) {
				sendAtom(ex, 201, folder.output(folder.save(null, read(folder.groups, ex.getRequestBody()))));
			} else if (id != null && method.equals("GET")) {
				sendAtom(ex, 200, folder.output(folder.find(id)));
			} else if (id != null && method.equals("PUT")) {
				folder.check(id, ifMatch);
				sendAtom(ex, 200, folder.output(folder.save(id, read(folder.groups, ex.getRequestBody()))));
			} else if (id != null && method.equals("DELETE")) {
				folder.check(id, ifMatch);
				folder.delete(id);
				SignIn.send(ex, 200, "text/plain", "");
			} else {
				throw new Failure(405, "Method Not Allowed");
			}
		} catch (Failure f) {
			SignIn.send(ex, f.code, "text/plain", f.getMessage());
		} catch (ParseException | IllegalArgumentException e) {
			SignIn.send(ex, 400, "text/plain", "Bad Request: " + e.getMessage());
		} finally {
			ex.close();
		}
	}

	/** One page of the feed: updated-min, showdeleted, group (a group's id), orderby/sortorder, start-index, max-results. */
	private BaseFeed list(Folder folder, String rawQuery) throws IOException {
		// This stub always answers with an Atom feed. It reads no other query parameters: the
		// Contacts API also accepts alt=json for a JSON response and q for a full-text search, and
		// both are ignored here, as is orderby.
		Map<String, String> query = SignIn.parseForm(rawQuery);
		DateTime min = query.containsKey("updated-min") ? DateTime.parseDateTime(query.get("updated-min")) : null;
		boolean showDeleted = "true".equals(query.get("showdeleted"));
		String group = query.get("group");
		List<BaseEntry> hits = new ArrayList<BaseEntry>();
		for (BaseEntry e : folder.entries.values()) {
			if ((showDeleted || !e.hasExtension(Deleted.class)) && (min == null || e.getUpdated().compareTo(min) >= 0)
					&& (group == null || ((ContactEntry) e).getGroupMembershipInfos().stream().anyMatch(m -> group.equals(m.getHref())))) {
				hits.add(e);
			}
		}
		// lastmodified is the one order the API offers; it is also used when none is asked for
		Comparator<BaseEntry> byUpdated = (a, b) -> a.getUpdated().compareTo(b.getUpdated());
		hits.sort("descending".equals(query.get("sortorder")) ? byUpdated.reversed() : byUpdated);
		int start = Math.max(1, Integer.parseInt(query.getOrDefault("start-index", "1")));
		int max = Integer.parseInt(query.getOrDefault("max-results", String.valueOf(DEFAULT_PAGE)));

		BaseFeed feed = folder.groups ? new ContactGroupFeed() : new ContactFeed();
		feed.setId(folder.base + "/base");
		feed.setUpdated(new DateTime(System.currentTimeMillis(), 0));
		feed.setTitle(new PlainTextConstruct(folder.account + (folder.groups ? "'s Contact Groups" : "'s Contacts")));
		feed.setTotalResults(hits.size());
		feed.setStartIndex(start);
		feed.setItemsPerPage(max);
		String feedUrl = folder.base + "/full";
		feed.addLink(ILink.Rel.FEED, ILink.Type.ATOM, feedUrl);
		feed.addLink(ILink.Rel.ENTRY_POST, ILink.Type.ATOM, feedUrl);
		feed.addLink(ILink.Rel.SELF, ILink.Type.ATOM, pageUrl(feedUrl, query, start, max));
		if (start - 1 + max < hits.size()) {
			feed.addLink(ILink.Rel.NEXT, ILink.Type.ATOM, pageUrl(feedUrl, query, start + max, max));
		}
		for (BaseEntry e : hits.subList(Math.min(start - 1, hits.size()), Math.min(start - 1 + max, hits.size()))) {
			feed.getEntries().add(folder.output(e));
		}
		return feed;
	}

	private static String pageUrl(String feedUrl, Map<String, String> query, int start, int max) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>(query);
		params.put("start-index", String.valueOf(start));
		params.put("max-results", String.valueOf(max));
		StringBuilder url = new StringBuilder(feedUrl);
		for (Map.Entry<String, String> p : params.entrySet()) {
			url.append(url.length() == feedUrl.length() ? '?' : '&').append(p.getKey()).append('=')
					.append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		return url.toString();
	}

	/** The entries of one account and kind, kept in memory and written through to disk. */
	private final class Folder {
		final String account;
		final boolean groups;
		final String base;
		final File dir;
		final Map<String, BaseEntry> entries;

		Folder(String account, boolean groups, String base) throws IOException, ParseException {
			this.account = account;
			this.groups = groups;
			this.base = base;
			this.dir = new File(new File(root, account.toLowerCase()), groups ? "groups" : "contacts");
			Map<String, BaseEntry> loaded = folders.get(dir.getPath());
			if (loaded == null) {
				loaded = new HashMap<String, BaseEntry>();
				File[] files = dir.listFiles();
				for (File f : files == null ? new File[0] : files) {
					try (InputStream in = new FileInputStream(f)) {
						loaded.put(f.getName().replace(".xml", ""), read(groups, in));
					}
				}
				folders.put(dir.getPath(), loaded);
			}
			this.entries = loaded;
		}

		BaseEntry find(String id) throws Failure {
			BaseEntry e = entries.get(id);
			if (e == null || e.hasExtension(Deleted.class)) {
				throw new Failure(404, "Not Found: " + id);
			}
			return e;
		}

		/** If-Match: none or "*" matches any entry, otherwise the etag must be the current one. */
		void check(String id, String ifMatch) throws Failure {
			BaseEntry e = find(id);
			if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(e.getEtag())) {
				throw new Failure(412, "Precondition Failed: the entry was changed (etag " + e.getEtag() + ")");
			}
		}

		/** Stores an entry under the given id (a new id when null) with a fresh updated time and etag. */
		BaseEntry save(String id, BaseEntry e) throws IOException {
			long stamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
			lastStamp = stamp;
			if (id == null) {
				id = Long.toHexString(stamp);
			}
			e.setId(base + "/base/" + id);
			e.setUpdated(new DateTime(stamp, 0));
			e.setEdited(new DateTime(stamp, 0));
			e.setEtag("\"" + Long.toString(stamp, 36) + "\"");
			e.removeLinks();
			dir.mkdirs();
			try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, id + ".xml")), StandardCharsets.UTF_8)) {
				w.write(xml(e));
			}
			entries.put(id, e);
			return e;
		}

		/** Replaces the entry by a tombstone that keeps only its id. */
		void delete(String id) throws IOException {
			BaseEntry tombstone = new ContactEntry();
			tombstone.setExtension(new Deleted());
			save(id, tombstone);
		}

		/** A copy of a stored entry with its self and edit links. */
		BaseEntry output(BaseEntry e) throws IOException {
			try {
				BaseEntry copy = read(groups, new ByteArrayInputStream(xml(e).getBytes(StandardCharsets.UTF_8)));
				String shortId = e.getId().substring(e.getId().lastIndexOf('/') + 1);
				copy.addLink(ILink.Rel.SELF, ILink.Type.ATOM, base + "/full/" + shortId);
				copy.addLink(ILink.Rel.ENTRY_EDIT, ILink.Type.ATOM, base + "/full/" + shortId);
				return copy;
			} catch (ParseException pe) {
				throw new IOException(pe);
			}
		}
	}

	private BaseEntry read(boolean group, InputStream source) throws IOException, ParseException {
		BaseEntry e = group ? new ContactGroupEntry() : new ContactEntry();
		e.parseAtom(profile, source);
		return e;
	}

	private String xml(Object atom) throws IOException {
		StringWriter out = new StringWriter();
		XmlWriter w = new XmlWriter(out, "UTF-8");
		if (atom instanceof BaseFeed) {
			((BaseFeed) atom).generateAtom(w, profile);
		} else {
			((BaseEntry) atom).generateAtom(w, profile);
		}
		w.flush();
		return out.toString();
	}

	private void sendAtom(HttpExchange ex, int status, Object atom) throws IOException {
		SignIn.send(ex, status, atom instanceof BaseFeed ? "application/atom+xml" : "application/atom+xml; type=entry", xml(atom));
	}
}
