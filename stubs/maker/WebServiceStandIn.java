/*
 * Stand-in for the maker's web services, which cannot be had here:
 * - the mail web service that Syncronization.Pushers.ProxyJsonPusher posts to when "Use proxy" is on
 *   (POST /mail: one JSON request a line, the raw .eml after it for Append). It does each JsonAction's
 *   work itself against the IMAP server named by -Dawesync.imap.host / awesync.imap.port /
 *   awesync.imap.trustAll, and answers in JsonResponse's form;
 * - the update server that Utils.UpdateChecker asks (GET /latest-version): the text of the file named by
 *   -Dawesync.standin.versionFile (default stubs/maker/latest-version.txt), read on each request.
 * Start: stubs/maker/start.sh (listens on 127.0.0.1, port -Dawesync.standin.port, default 8490).
 */
package maker;

import Syncronization.Pushers.Json.JsonResponse;

import com.google.gson.Gson;
import com.sun.mail.imap.IMAPFolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.search.MessageIDTerm;

public final class WebServiceStandIn {

    /** The request fields this service reads (JsonRequest's names). */
    static final class Request {
        String sess_id, usr, pwd, action;
        String[] msg_folders, messageID, idx_folders;
        boolean[] seen;
    }

    private static final Gson gson = new Gson();
    /** Logged-in IMAP connections kept for each session until its Bye. */
    private static final Map<String, Deque<Store>> idle = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("awesync.standin.port", 8490)), 0);
        server.createContext("/mail", WebServiceStandIn::serveMail);
        server.createContext("/latest-version", WebServiceStandIn::serveLatestVersion);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Web service stand-in listening on " + server.getAddress());
    }

    private static void serveLatestVersion(HttpExchange exchange) throws IOException {
        byte[] version = Files.readAllBytes(Paths.get(System.getProperty("awesync.standin.versionFile", "stubs/maker/latest-version.txt")));
        answer(exchange, 200, "text/plain", version);
    }

    private static void serveMail(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int eol = 0;
        while (eol < body.length && body[eol] != '\n') eol++;
        // The JSON line ends at the first line break; an Append carries the raw .eml after its CRLF.
        Request request = gson.fromJson(new String(body, 0, eol, StandardCharsets.UTF_8), Request.class);
        byte[] eml = eol < body.length ? Arrays.copyOfRange(body, eol + 1, body.length) : null;
        if (!"POST".equals(exchange.getRequestMethod()) || request == null || request.action == null) {
            answer(exchange, 400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonResponse response = new JsonResponse();
        response.ResponseData = response.new ResponseDataType();
        try {
            perform(request, eml, response.ResponseData);
            response.Result = "OK";
        } catch (MessagingException e) {
            // A refused login is an error; a message that could not be handled now is tried again
            // later, and too many connections make the client wait and open fewer sessions.
            response.Result = e instanceof AuthenticationFailedException ? "Error" : "Bad";
            response.Error = String.valueOf(e.getMessage());
            response.RepeatAfterSleep = response.Error.contains("Maximum number of connections")
                    || response.Error.contains("Too many simultaneous connections");
        } catch (Exception e) {
            response.Result = "Error";
            response.Error = e.toString();
        }
        answer(exchange, 200, "application/json; charset=utf-8", gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static void perform(Request request, byte[] eml, JsonResponse.ResponseDataType data) throws Exception {
        String key = request.sess_id + "\n" + request.usr + "\n" + request.pwd;
        if (request.action.equals("Bye")) {
            synchronized (idle) {
                for (Iterator<Map.Entry<String, Deque<Store>>> it = idle.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Deque<Store>> session = it.next();
                    if (session.getKey().startsWith(request.sess_id + "\n")) {
                        session.getValue().forEach(WebServiceStandIn::close);
                        it.remove();
                    }
                }
            }
            return;
        }
        Store store;
        synchronized (idle) {
            store = idle.computeIfAbsent(key, k -> new ArrayDeque<>()).poll();
        }
        if (store == null || !store.isConnected()) store = connect(request.usr, request.pwd);
        List<Folder> opened = new ArrayList<>();
        boolean reusable = false;
        try {
            Work work = new Work(store, request, opened);
            switch (request.action) {
                case "Credentials": break;
                case "Folders": data.custom_folders = work.listFolders(); break;
                case "CreateFolder": for (String path : request.msg_folders) work.folder(path); break;
                case "Append": work.append(eml); break;
                case "Seen": data.is_processed = work.seen(); break;
                case "SeenBack": data.seen_back = work.seenBack(); break;
                case "DeleteBack": data.delete_back = work.deleteBack(); break;
                case "Delete": data.is_processed = work.delete(); break;
                case "CheckTrial": data.trial = work.checkTrial(); break;
                default: throw new IllegalArgumentException("Unknown action: " + request.action);
            }
            reusable = true;
        } finally {
            for (Folder folder : opened) {
                try {
                    if (folder.isOpen()) folder.close(false);
                } catch (MessagingException e) {
                    reusable = false;
                }
            }
            if (reusable) {
                synchronized (idle) {
                    idle.computeIfAbsent(key, k -> new ArrayDeque<>()).push(store);
                }
            } else close(store);
        }
    }

    private static Store connect(String user, String password) throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.imaps.connectiontimeout", "30000");
        props.setProperty("mail.imaps.timeout", "30000");
        if (Boolean.getBoolean("awesync.imap.trustAll")) props.setProperty("mail.imaps.ssl.trust", "*");
        Store store = Session.getInstance(props).getStore("imaps");
        store.connect(System.getProperty("awesync.imap.host", "imap.gmail.com"), Integer.getInteger("awesync.imap.port", 993), user, password);
        return store;
    }

    private static void close(Store store) {
        try {
            store.close();
        } catch (MessagingException e) {
            // already gone
        }
    }

    /** One request's IMAP work on one logged-in store. */
    private static final class Work {
        private final Store store;
        private final Request request;
        private final List<Folder> opened;

        Work(Store store, Request request, List<Folder> opened) {
            this.store = store;
            this.request = request;
            this.opened = opened;
        }

        /** LIST, leaving out INBOX, [Gmail] and what is under it, and folders that cannot hold both. */
        String[] listFolders() throws MessagingException {
            List<String> names = new ArrayList<>();
            for (Folder folder : store.getDefaultFolder().list("*")) {
                String name = folder.getFullName();
                if (folder.getType() == (Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES) && !name.equals("INBOX")
                        && !name.equals("[Gmail]") && !name.startsWith("[Gmail]/")) {
                    names.add(name);
                }
            }
            return names.toArray(new String[0]);
        }

        /** Opens the folder read-write, creating each missing level of its path first. */
        Folder folder(String path) throws MessagingException {
            String[] levels = path.split("/");
            for (int i = 1; i <= levels.length; i++) {
                Folder level = store.getFolder(String.join("/", Arrays.copyOf(levels, i)));
                if (!level.exists()) level.create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
            }
            return open(store.getFolder(path));
        }

        private Folder open(Folder folder) throws MessagingException {
            folder.open(Folder.READ_WRITE);
            opened.add(folder);
            return folder;
        }

        /** The folder with the given special-use attribute (\All, \Trash), else the Gmail name. */
        Folder special(String attribute, String gmailName) throws MessagingException {
            for (Folder folder : store.getDefaultFolder().list("*")) {
                if (Arrays.asList(((IMAPFolder) folder).getAttributes()).contains(attribute)) return open(folder);
            }
            return open(store.getFolder(gmailName));
        }

        static Message find(Folder folder, String messageId) throws MessagingException {
            Message[] found = folder.search(new MessageIDTerm(messageId));
            return found.length > 0 ? found[0] : null;
        }

        /** The first folder gets the upload, the others a copy; old folders no longer named lose it. */
        void append(byte[] eml) throws MessagingException {
            MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(eml));
            String[] ids = message.getHeader("Message-ID");
            if (ids == null || ids.length == 0) return;
            String id = ids[0].replaceAll("\r?\n[ \t]", "");
            List<String> folders = request.msg_folders == null ? List.of() : Arrays.asList(request.msg_folders);
            Folder first = null;
            Message stored = null;
            for (String path : folders) {
                Folder folder = folder(path);
                if (first == null) {
                    first = folder;
                    if ((stored = find(folder, id)) == null) {
                        folder.appendMessages(new Message[] { message });
                        stored = find(folder, id);
                    }
                    if (stored == null) throw new MessagingException("Can't find a created message. Id: " + id);
                    stored.setFlag(Flags.Flag.SEEN, request.seen != null && request.seen[0]);
                } else {
                    first.copyMessages(new Message[] { stored }, folder);
                }
            }
            if (request.idx_folders != null) {
                for (String old : request.idx_folders) {
                    if (!folders.contains(old)) remove(folder(old), id);
                }
            }
        }

        private static void remove(Folder folder, String messageId) throws MessagingException {
            Message message = find(folder, messageId);
            if (message != null) {
                message.setFlag(Flags.Flag.DELETED, true);
                ((IMAPFolder) folder).expunge(new Message[] { message });
            }
        }

        /** Sets the read state in the first folder that holds the message; true when it changed. */
        boolean seen() throws MessagingException {
            for (String path : request.msg_folders) {
                Message message = find(folder(path), request.messageID[0]);
                if (message != null) {
                    boolean changed = message.isSet(Flags.Flag.SEEN) != request.seen[0];
                    if (changed) message.setFlag(Flags.Flag.SEEN, request.seen[0]);
                    return changed;
                }
            }
            return false;
        }

        /**
         * The Gmail read state of each message whose state differs from the one sent. The label
         * folders are looked at before All Mail, as the client itself does over IMAP.
         */
        HashMap<String, Boolean> seenBack() throws MessagingException {
            List<Folder> folders = new ArrayList<>();
            for (Folder folder : store.getDefaultFolder().list("*")) {
                List<String> attributes = Arrays.asList(((IMAPFolder) folder).getAttributes());
                if (!attributes.contains("\\All") && !attributes.contains("\\Trash") && (folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                    folders.add(folder);
                }
            }
            Map<String, Boolean> left = new HashMap<>();
            for (int i = 0; i < request.messageID.length; i++) left.put(request.messageID[i], request.seen[i]);
            HashMap<String, Boolean> differing = new HashMap<>();
            for (Folder folder : folders) {
                if (left.isEmpty()) break;
                seenIn(open(folder), left, differing);
                folder.close(false); // one folder open at a time: each open folder holds an IMAP connection
                opened.remove(folder);
            }
            if (!left.isEmpty()) seenIn(special("\\All", "[Gmail]/All Mail"), left, differing);
            return differing;
        }

        private static void seenIn(Folder folder, Map<String, Boolean> left, HashMap<String, Boolean> differing) throws MessagingException {
            for (Iterator<Map.Entry<String, Boolean>> it = left.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Boolean> sent = it.next();
                Message message = find(folder, sent.getKey());
                if (message != null) {
                    if (message.isSet(Flags.Flag.SEEN) != sent.getValue()) differing.put(sent.getKey(), message.isSet(Flags.Flag.SEEN));
                    it.remove();
                }
            }
        }

        /** The ids that All Mail no longer holds. */
        String[] deleteBack() throws MessagingException {
            Folder allMail = special("\\All", "[Gmail]/All Mail");
            List<String> gone = new ArrayList<>();
            for (String id : request.messageID) {
                if (find(allMail, id) == null) gone.add(id);
            }
            return gone.toArray(new String[0]);
        }

        /** Removes the message from its folders, then copies it from All Mail to Trash. */
        boolean delete() throws MessagingException {
            String id = request.messageID[0];
            for (String path : request.msg_folders) remove(folder(path), id);
            Folder allMail = special("\\All", "[Gmail]/All Mail");
            Message message = find(allMail, id);
            if (message != null) allMail.copyMessages(new Message[] { message }, special("\\Trash", "[Gmail]/Trash"));
            return true;
        }

        /** The first X-AweSync-Hash stamp found on the given messages in All Mail. */
        String checkTrial() throws MessagingException {
            Folder allMail = special("\\All", "[Gmail]/All Mail");
            for (String id : request.messageID) {
                Message message = find(allMail, id);
                String[] stamp = message == null ? null : message.getHeader("X-AweSync-Hash");
                if (stamp != null && stamp.length > 0 && stamp[0].length() > 0) return stamp[0].replaceAll("\r?\n[ \t]", "");
            }
            return null;
        }
    }
}
