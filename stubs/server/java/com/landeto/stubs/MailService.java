package com.landeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in back end (see StubServer): the mail service (MSA,
 * https://mail-api.vendor.example/msa/service.asmx, namespace #MailServiceAggregator, the
 * app's ws/GDMSAClient), answered from the MailStore. Replaces Login, Logout,
 * GetFolderListST, GetMessageListST, FetchMessageST, Move, Mark, AdvancedMessageSearch and
 * GetDownloadUrl, and the web mail client behind the Login's clienturl: its page sets the
 * session cookie, and attachments download from it with that cookie (WEB_PATH).
 *
 * The session is the Hash of the SOAP AuthHeader, given by Login. Without a known one the
 * operations answer ResultCode -100 (session expired); a folder number the mailbox does not
 * have gives -400. The ...ST operations are read by the app as a stream of plain XML, so they
 * answer raw elements (backend.md section 4).
 */
final class MailService implements HttpHandler {

    /** The path of the web mail client and its attachment downloads, on the service host. */
    static final String WEB_PATH = "/webmail/";
    static final String HOST = "https://mail-api.vendor.example";
    private static final String COOKIE = "msa_session";
    /** Most messages a search answers (the app says "50 or more"). */
    private static final int SEARCH_MAX = 50;

    private final MailStore store;

    MailService(MailStore store) {
        this.store = store;
    }

    void register(SoapEndpoint msa) {
        msa.on("Login", this::login);
        msa.on("Logout", call -> session(store, call, false, (box, hash) -> {
            store.signOut(hash);
            return SoapEndpoint.Answer.ok("signed out");
        }));
        msa.on("GetFolderListST", call -> session(call, true, this::folders));
        msa.on("GetMessageListST", call -> session(call, true, box -> messages(box, call.params("Parameters"))));
        msa.on("FetchMessageST", call -> session(call, true, box -> fetch(box, call.params("Parameters"))));
        msa.on("Move", call -> session(call, false, box -> move(box, call.params("Parameters"))));
        msa.on("Mark", call -> session(call, false, box -> mark(box, call.params("Parameters"))));
        msa.on("AdvancedMessageSearch", call -> session(call, false, box -> search(box, call.params("Parameters"))));
        msa.on("GetDownloadUrl", call -> session(call, false, box -> downloadUrl(box, call.params("Parameters"))));
    }

    /** An operation of the mailbox signed in with the call's session hash. */
    interface ForMailbox {
        SoapEndpoint.Answer answer(MailStore.Mailbox box) throws Exception;
    }

    /** An operation of the mailbox signed in with the call's session hash, given that hash. */
    interface ForSession {
        SoapEndpoint.Answer answer(MailStore.Mailbox box, String hash) throws Exception;
    }

    private SoapEndpoint.Answer session(SoapEndpoint.Call call, boolean raw, ForMailbox op) throws Exception {
        return session(store, call, raw, (box, hash) -> op.answer(box));
    }

    /** Without a session hash the store knows, ResultCode -100 (raw for the operations read as a stream). */
    static SoapEndpoint.Answer session(MailStore store, SoapEndpoint.Call call, boolean raw, ForSession op) throws Exception {
        String hash = Xml.value(call.envelope(), "Hash");
        MailStore.Mailbox box = store.session(hash);
        if (box == null) {
            String expired = "<Result>" + Xml.element("ResultCode", "-100") + "</Result>";
            return raw ? SoapEndpoint.Answer.raw(expired) : SoapEndpoint.Answer.of(expired);
        }
        return op.answer(box, hash.trim());
    }

    /** The password comes %-encoded, with backslashes doubled and quotes as \%22 (mail/LoginActivity). */
    private SoapEndpoint.Answer login(SoapEndpoint.Call call) {
        Map<String, String> p = call.params("Credentials");
        String user = p.getOrDefault("Username", "");
        String password = URLDecoder.decode(p.getOrDefault("Password", "").replace("+", "%2B"), StandardCharsets.UTF_8)
                .replaceAll("\\\\([\\\\\"])", "$1");
        String hash = store.signIn(user, password);
        if (hash == null) {
            return SoapEndpoint.Answer.error(-200, "Sign in", "The email address or password is incorrect.");
        }
        StubServer.log("mail " + user + " signed in");
        return SoapEndpoint.Answer.of("<LoginData>" + Xml.element("baseurl", HOST + "/msa/")
                + Xml.element("hash", hash) + Xml.element("clienturl", HOST + WEB_PATH + "client/" + hash) + "</LoginData>");
    }

    /** The folders with their counts (mail/sax/FolderListHandler). */
    private SoapEndpoint.Answer folders(MailStore.Mailbox box) {
        StringBuilder b = new StringBuilder("<Result>").append(Xml.element("ResultCode", "0")).append("<MailFolders>");
        for (MailStore.Folder f : box.folders()) {
            int exists = f.newestFirst().size();
            b.append("<MailFolder>").append(Xml.element("folder", f.path())).append(Xml.element("display_name", f.displayName()))
                    .append(Xml.element("folder_num", String.valueOf(f.num())))
                    .append(Xml.element("exists_count", String.valueOf(exists)))
                    .append(Xml.element("seen_count", String.valueOf(exists - f.unreadCount())))
                    .append(Xml.element("is_dirty", "false")).append(Xml.element("system_folder", String.valueOf(f.system())))
                    .append(Xml.element("uid_next", String.valueOf(f.uidNext))).append(Xml.element("uid_validity", "1"))
                    .append(Xml.element("user_num", String.valueOf(box.userNum()))).append("</MailFolder>");
        }
        return SoapEndpoint.Answer.raw(b.append("</MailFolders></Result>").toString());
    }

    /** A page of a folder's messages, newest first (mail/sax/MessageListHandler). */
    private SoapEndpoint.Answer messages(MailStore.Mailbox box, Map<String, String> p) {
        MailStore.Folder f = store.folder(box, number(p.get("FolderNum")));
        if (f == null) {
            return SoapEndpoint.Answer.raw("<Result>" + Xml.element("ResultCode", "-400") + "<MessageList/></Result>");
        }
        List<MailStore.Message> all = f.newestFirst();
        int from = Math.min(Math.max(number(p.get("Offset")), 0), all.size());
        int count = Math.max(number(p.get("MessageCount")), 0);
        StringBuilder b = new StringBuilder("<Result>").append(Xml.element("ResultCode", "0"))
                .append(Xml.element("TotalMessages", String.valueOf(all.size())));
        if ("true".equalsIgnoreCase(p.get("IncludeFolderUnreadCount"))) {
            b.append(Xml.element("FolderUnreadCount", String.valueOf(f.unreadCount())));
        }
        return SoapEndpoint.Answer.raw(list(b, all.subList(from, Math.min(from + count, all.size()))).append("</Result>").toString());
    }

    private static StringBuilder list(StringBuilder b, List<MailStore.Message> messages) {
        b.append("<MessageList>");
        for (MailStore.Message m : messages) {
            b.append("<MailHeader>").append(Xml.element("header_num", String.valueOf(m.headerNum())))
                    .append(Xml.element("msg_uid", String.valueOf(m.uid())))
                    .append(Xml.element("folder_num", String.valueOf(m.folder().num())))
                    .append(Xml.element("from_fld", m.from)).append(Xml.element("from_sort", m.from.toLowerCase(Locale.ROOT)))
                    .append(Xml.element("to_fld", m.to)).append(Xml.element("to_sort", m.to.toLowerCase(Locale.ROOT)))
                    .append(Xml.element("cc", m.cc)).append(Xml.element("replyto", m.replyTo))
                    .append(Xml.element("subject", m.subject)).append(Xml.element("subject_sort", m.subject.toLowerCase(Locale.ROOT)))
                    .append(Xml.element("msg_date", String.valueOf(m.date))).append(Xml.element("internal_date", String.valueOf(m.date)))
                    .append(Xml.element("modified_date", String.valueOf(m.date))).append(Xml.element("msg_size", String.valueOf(m.size())))
                    .append(Xml.element("read", String.valueOf(m.read))).append(Xml.element("flagged", String.valueOf(m.flagged)))
                    .append(Xml.element("is_answered", String.valueOf(m.answered))).append(Xml.element("is_forwarded", String.valueOf(m.forwarded)))
                    .append(Xml.element("is_draft", String.valueOf(m.draft)))
                    .append(Xml.element("has_attachment", String.valueOf(!m.attachments.isEmpty())))
                    .append(Xml.element("filename", m.attachments.isEmpty() ? "" : m.attachments.get(0).filename()))
                    .append(Xml.element("message_id", "<" + m.headerNum() + "." + m.uid() + "@mail-api.vendor.example>"))
                    .append(Xml.element("preferred", "false")).append(Xml.element("priority", "3"))
                    .append(Xml.element("recallable", "false")).append("</MailHeader>");
        }
        return b.append("</MessageList>");
    }

    /** A message's body in the type asked for, its attachments, and To/Cc when the extended header is asked for. */
    private SoapEndpoint.Answer fetch(MailStore.Mailbox box, Map<String, String> p) {
        MailStore.Message m = store.message(box, number(p.get("HeaderNum")));
        if (m == null) {
            return SoapEndpoint.Answer.raw("<Result>" + Xml.element("ResultCode", "0") + "<Message nil=\"true\"/></Result>");
        }
        String body = "html".equalsIgnoreCase(p.get("PreferredType")) ? m.htmlBody() : m.textBody();
        StringBuilder b = new StringBuilder("<Result>").append(Xml.element("ResultCode", "0")).append("<Message>")
                .append(Xml.element("body_cdata", body));
        if ("1".equals(p.get("ExtendedHeader"))) {
            b.append(Xml.element("to", m.to)).append(Xml.element("cc", m.cc));
        }
        for (MailStore.Attachment a : m.attachments) {
            b.append("<MessageAttachment>").append(Xml.element("filename", a.filename())).append(Xml.element("part", a.part()))
                    .append(Xml.element("Size", String.valueOf(a.data().length))).append("</MessageAttachment>");
        }
        return SoapEndpoint.Answer.raw(b.append("</Message></Result>").toString());
    }

    private SoapEndpoint.Answer move(MailStore.Mailbox box, Map<String, String> p) {
        MailStore.Folder to = store.folder(box, number(p.get("TargetFolder")));
        if (to == null) {
            return SoapEndpoint.Answer.error(-400, "Move", "There is no such folder.");
        }
        List<MailStore.Message> moved = byHeaderNums(box, p.get("HeaderNums"));
        for (MailStore.Message m : moved) {
            store.move(m, to);
        }
        return SoapEndpoint.Answer.ok(moved.size() + " moved to " + to.path());
    }

    /** read, unread, flag, unflag, spam (into the Spam folder), deleted (removed), reply and forward (as compose marks them). */
    private SoapEndpoint.Answer mark(MailStore.Mailbox box, Map<String, String> p) {
        String action = p.getOrDefault("Action", "");
        List<MailStore.Message> marked = byHeaderNums(box, p.get("HeaderNums"));
        for (MailStore.Message m : marked) {
            switch (action) {
                case "read" -> m.read = true;
                case "unread" -> m.read = false;
                case "flag" -> m.flagged = true;
                case "unflag" -> m.flagged = false;
                case "spam" -> store.move(m, store.folder(box, MailStore.SPAM));
                case "deleted" -> store.remove(m);
                case "reply" -> m.answered = true;
                case "forward" -> m.forwarded = true;
                default -> {
                    return SoapEndpoint.Answer.error(-1, "Mark", "Unknown action " + action + ".");
                }
            }
        }
        return SoapEndpoint.Answer.ok(marked.size() + " marked " + action);
    }

    /**
     * Messages of the folders asked for whose field holds the term (case-insensitive), with
     * the read and flagged filters; newest first, at most SEARCH_MAX. The term comes
     * %-encoded, backslashes doubled and quotes as \%22 (GDMSAClient.advancedMessageSearch).
     */
    private SoapEndpoint.Answer search(MailStore.Mailbox box, Map<String, String> p) {
        String term = URLDecoder.decode(p.getOrDefault("SearchTerm", "").replace("+", "%2B"), StandardCharsets.UTF_8)
                .replaceAll("\\\\([\\\\\"])", "$1").toLowerCase(Locale.ROOT);
        String field = p.getOrDefault("SearchField", "all");
        String read = p.getOrDefault("ReadFilter", "all");
        String flagged = p.getOrDefault("FlaggedFilter", "all");
        List<MailStore.Message> found = new ArrayList<>();
        for (String n : p.getOrDefault("FolderNums", "").split(",")) {
            MailStore.Folder f = n.isBlank() ? null : store.folder(box, number(n));
            if (f == null) {
                continue;
            }
            for (MailStore.Message m : f.newestFirst()) {
                String text = switch (field) {
                    case "from" -> m.from;
                    case "to" -> m.to + " " + m.cc;
                    case "subject" -> m.subject;
                    case "body" -> m.textBody();
                    default -> m.from + " " + m.to + " " + m.cc + " " + m.subject + " " + m.textBody();
                };
                if (text.toLowerCase(Locale.ROOT).contains(term)
                        && (read.equals("all") || m.read == read.equals("read"))
                        && (flagged.equals("all") || m.flagged == flagged.equals("flagged"))) {
                    found.add(m);
                }
            }
        }
        found.sort((a, c) -> Long.compare(c.date, a.date));
        List<MailStore.Message> page = found.subList(0, Math.min(found.size(), SEARCH_MAX));
        return SoapEndpoint.Answer.of(list(new StringBuilder("<Result>").append(Xml.element("ResultCode", "0"))
                .append(Xml.element("TotalMessages", String.valueOf(found.size()))), page).append("</Result>").toString());
    }

    /** Where the web client serves an attachment: on the client's host, so the session cookie goes with it. */
    private SoapEndpoint.Answer downloadUrl(MailStore.Mailbox box, Map<String, String> p) {
        MailStore.Message m = store.message(box, number(p.get("HeaderNum")));
        String part = p.getOrDefault("Part", "");
        if (m == null || m.attachments.stream().noneMatch(a -> a.part().equals(part))) {
            return SoapEndpoint.Answer.error(-1, "Download", "There is no such attachment.");
        }
        return SoapEndpoint.Answer.of(HOST + WEB_PATH + "download?header=" + m.headerNum() + "&part=" + part);
    }

    private List<MailStore.Message> byHeaderNums(MailStore.Mailbox box, String headerNums) {
        List<MailStore.Message> out = new ArrayList<>();
        for (String n : String.valueOf(headerNums).split(",")) {
            MailStore.Message m = n.isBlank() ? null : store.message(box, number(n));
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    /** A number of the request, -1 when it is none. */
    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The web mail client: GET client/{hash} sets the session cookie (mail/LoginHelper reads
     * it), GET download?header=n&part=p sends an attachment of the cookie's mailbox.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(WEB_PATH.length());
            if (path.startsWith("client/")) {
                String hash = path.substring("client/".length());
                MailStore.Mailbox box = store.session(hash);
                if (box == null) {
                    SoapEndpoint.send(ex, 401, "text/html; charset=utf-8", "<html><body>Your session has expired.</body></html>");
                    return;
                }
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + hash + "; Path=/");
                SoapEndpoint.send(ex, 200, "text/html; charset=utf-8",
                        "<html><body><h1>Webmail</h1><p>" + Xml.escape(box.address()) + "</p></body></html>");
                return;
            }
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            int at = cookie.indexOf(COOKIE + "=");
            MailStore.Mailbox box = at < 0 ? null : store.session(cookie.substring(at + COOKIE.length() + 1).split(";")[0]);
            Map<String, String> q = SignInHandler.form(ex.getRequestURI().getRawQuery());
            MailStore.Message m = box == null ? null : store.message(box, number(q.get("header")));
            MailStore.Attachment a = m == null ? null
                    : m.attachments.stream().filter(x -> x.part().equals(q.get("part"))).findFirst().orElse(null);
            if (!path.equals("download") || a == null) {
                SoapEndpoint.send(ex, box == null ? 403 : 404, "text/plain; charset=utf-8", "No such attachment.\n");
                return;
            }
            StubServer.log("mail " + box.address() + " downloads " + a.filename());
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + a.filename() + "\"");
            ex.sendResponseHeaders(200, a.data().length == 0 ? -1 : a.data().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(a.data());
            }
        } finally {
            ex.close();
        }
    }
}
