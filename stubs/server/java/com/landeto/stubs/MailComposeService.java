package com.landeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Part of the stand-in back end (see StubServer): the composing side of the mail service (MSA,
 * the app's ws/GDMSAClient), on the same SoapEndpoint as MailService and answered from the same
 * MailStore. Replaces
 * <ul>
 * <li>SendSimpleMessage (a copy into the INBOX of every recipient the store holds, one into the
 * CopyTo folder of the sender), SaveDraft and RemoveDraftRevision (a draft's revision is its
 * uid in INBOX.Drafts, as the message list hands it to compose; a new revision replaces the
 * old one);</li>
 * <li>UploadFile (chunked, the file as hex), GetAttachmentKeysFromMailParts and
 * GetAttachmentFromOff: each gives an attachment key, kept with the session until a message
 * using it is sent;</li>
 * <li>GetOffUserNum, GetOffFolderList, GetOffFileList, GetAttachmentFromOff and
 * MoveAttachmentToOff on the Online File Folder account linked to the mailbox (FileFolders);</li>
 * <li>the workspace address book, one directory per mailbox: GetDirectories,
 * GetDirectoryFields, GetEntriesByDirectoryST, AddEntry, EditEntry, RemoveEntry; its first
 * contacts come from data/mail-contacts;</li>
 * <li>GetCalendarLink, naming the mailbox's calendar page, and that page (CALENDAR_PATH).</li>
 * </ul>
 */
final class MailComposeService implements HttpHandler {

    /** Where the calendar pages are, on the mail service host: CALENDAR_PATH + address. */
    static final String CALENDAR_PATH = "/calendar/";

    /** The directory's fields: id, type id (1 email, 2 first name, 4 last name), label. */
    private static final String[][] FIELDS = {{"101", "1", "Email Address"}, {"102", "2", "First Name"}, {"104", "4", "Last Name"}};

    private static final Pattern FIELD = Pattern.compile("\\{\"field_id\":\"(\\d+)\",\"value\":\"(.*?)\"\\}");

    /** A contact; values by field id. */
    private static final class Entry {
        final int id;
        final Map<String, String> values = new HashMap<>();

        Entry(int id) {
            this.id = id;
        }
    }

    private final MailStore store;
    private final FileFolders files;
    /** Contacts by mailbox address (lower case). */
    private final Map<String, List<Entry>> directories = new HashMap<>();
    /** Attachment keys of each session (its hash) with what they stand for. */
    private final Map<String, Map<String, MailStore.Attachment>> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextEntry = 1;

    MailComposeService(MailStore store, FileFolders files, Path contacts) throws IOException {
        this.store = store;
        this.files = files;
        for (String line : Files.readAllLines(contacts, StandardCharsets.UTF_8)) {
            if (line.startsWith("contact:")) {
                String[] p = line.substring(8).split("\\|", -1);
                if (p.length < 4) {
                    throw new IllegalStateException("data/mail-contacts: expected 'contact: <mailbox> | <first> | <last> | <email>': " + line);
                }
                Entry e = new Entry(nextEntry++);
                e.values.put("102", p[1].strip());
                e.values.put("104", p[2].strip());
                e.values.put("101", p[3].strip());
                directories.computeIfAbsent(p[0].strip().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(e);
            }
        }
    }

    void register(SoapEndpoint msa) {
        msa.on("SendSimpleMessage", call -> session(call, false, (box, hash) -> send(box, hash, call.params("Parameters"))));
        msa.on("SaveDraft", call -> session(call, false, (box, hash) -> saveDraft(box, hash, call.params("Parameters"))));
        msa.on("RemoveDraftRevision", call -> session(call, false, (box, hash) -> {
            MailStore.Message draft = draft(box, call.params("Parameters").get("Revision"));
            if (draft != null) {
                store.remove(draft);
            }
            return SoapEndpoint.Answer.ok(draft == null ? "no such revision" : "draft removed");
        }));
        msa.on("UploadFile", call -> session(call, false, (box, hash) -> {
            Map<String, String> p = call.params("Parameters");
            String name = decode(p.get("FileName"));
            byte[] data = HexFormat.of().parseHex(p.getOrDefault("FileData", ""));
            StubServer.log("mail " + box.address() + " uploads " + name + " (" + data.length + " bytes)");
            return SoapEndpoint.Answer.of(key(hash, name, data));
        }));
        msa.on("GetAttachmentKeysFromMailParts", call -> session(call, false, (box, hash) -> partKeys(box, hash, call.params("Parameters"))));
        msa.on("GetOffUserNum", call -> session(call, false, box -> {
            String login = files.linkedAccount(call.params("Parameters").getOrDefault("Email", ""));
            if (login == null) {
                return SoapEndpoint.Answer.of("No User");
            }
            return SoapEndpoint.Answer.of("<OffUser>" + Xml.element("user_numField", String.valueOf(files.userNum(login)))
                    + Xml.element("home_folder_idField", files.idOf(files.home(login))) + "</OffUser>");
        }));
        msa.on("GetOffFolderList", call -> session(call, false, box -> offList(box, call.params("Parameters"), true)));
        msa.on("GetOffFileList", call -> session(call, false, box -> offList(box, call.params("Parameters"), false)));
        msa.on("GetAttachmentFromOff", call -> session(call, false, (box, hash) -> {
            String login = files.linkedAccount(box.address());
            Path file = login == null ? null : files.pathOf(login, call.params("Parameters").get("FileID"));
            if (file == null || !Files.isRegularFile(file)) {
                return SoapEndpoint.Answer.error(-1, "Online File Folder", "There is no such file.");
            }
            return SoapEndpoint.Answer.of(key(hash, file.getFileName().toString(), Files.readAllBytes(file)));
        }));
        msa.on("MoveAttachmentToOff", call -> session(call, false, box -> moveToOff(box, call.params("Parameters"))));
        msa.on("GetDirectories", call -> session(call, false, box -> SoapEndpoint.Answer.of("<Directories><Directory>"
                + Xml.element("directory_id", String.valueOf(box.userNum())) + Xml.element("name", "Contacts") + "</Directory></Directories>")));
        msa.on("GetDirectoryFields", call -> session(call, false, box -> {
            StringBuilder b = new StringBuilder("<Fields>");
            for (String[] f : FIELDS) {
                b.append("<Field>").append(Xml.element("id", f[0])).append(Xml.element("type_id", f[1]))
                        .append(Xml.element("label", f[2])).append("</Field>");
            }
            return SoapEndpoint.Answer.of(b.append("</Fields>").toString());
        }));
        msa.on("GetEntriesByDirectoryST", call -> session(call, true, box -> entries(box, call.params("Parameters"))));
        msa.on("AddEntry", call -> session(call, false, box -> {
            Entry e;
            synchronized (this) {
                e = new Entry(nextEntry++);
                fields(e, call.params("Parameters").get("FieldArray"));
                directory(box).add(e);
            }
            StubServer.log("mail " + box.address() + " adds contact " + e.values);
            return SoapEndpoint.Answer.of(String.valueOf(e.id));
        }));
        msa.on("EditEntry", call -> session(call, false, box -> {
            Map<String, String> p = call.params("Parameters");
            synchronized (this) {
                Entry e = entry(box, p.get("EntryID"));
                if (e != null) {
                    fields(e, p.get("FieldArray"));
                }
                return SoapEndpoint.Answer.raw("{\"response\":" + (e != null) + "}");
            }
        }));
        msa.on("RemoveEntry", call -> session(call, false, box -> {
            synchronized (this) {
                Entry e = entry(box, call.params("Parameters").get("EntryID"));
                return SoapEndpoint.Answer.raw("{\"response\":" + (e != null && directory(box).remove(e)) + "}");
            }
        }));
        msa.on("GetCalendarLink", call -> session(call, true, box ->
                SoapEndpoint.Answer.raw(Xml.escape(MailService.HOST + CALENDAR_PATH + box.address()))));
    }

    private SoapEndpoint.Answer session(SoapEndpoint.Call call, boolean raw, MailService.ForMailbox op) throws Exception {
        return session(call, raw, (box, hash) -> op.answer(box));
    }

    /** As MailService: without a known session hash, ResultCode -100. */
    private SoapEndpoint.Answer session(SoapEndpoint.Call call, boolean raw, MailService.ForSession op) throws Exception {
        return MailService.session(store, call, raw, op);
    }

    // ---- sending and drafts ----

    private SoapEndpoint.Answer send(MailStore.Mailbox box, String hash, Map<String, String> p) {
        List<String> recipients = new ArrayList<>();
        for (String field : new String[] {"To", "Cc", "Bcc"}) {
            for (String a : decode(p.get(field)).split(",")) {
                if (!a.isBlank()) {
                    recipients.add(a.strip());
                }
            }
        }
        if (recipients.isEmpty()) {
            return SoapEndpoint.Answer.error(-1, "Send", "Please enter at least one recipient.");
        }
        for (String a : recipients) {
            MailStore.Mailbox to = store.mailbox(a);
            if (to != null) {
                store.deliver(to, MailStore.INBOX, message(box, hash, p));
            }
        }
        MailStore.Folder copyTo = store.folder(box, MailService.number(p.get("CopyTo")));
        if (copyTo != null) {
            MailStore.Message sent = message(box, hash, p);
            sent.read = true;
            store.deliver(box, copyTo.path(), sent);
        }
        MailStore.Message draft = draft(box, p.get("RevisionNum"));
        if (draft != null) {
            store.remove(draft);
        }
        synchronized (this) {
            for (String k : p.getOrDefault("AttachmentKey", "").split(",")) {
                uploads.getOrDefault(hash, new HashMap<>()).remove(k.strip());
            }
        }
        StubServer.log("mail " + box.address() + " sends \"" + decode(p.get("Subject")) + "\" to " + recipients);
        return SoapEndpoint.Answer.ok("sent");
    }

    /** The revision number is the uid of the new draft in INBOX.Drafts; it replaces the revision given. */
    private SoapEndpoint.Answer saveDraft(MailStore.Mailbox box, String hash, Map<String, String> p) {
        MailStore.Message old = draft(box, p.get("RevisionNum"));
        if (old != null) {
            store.remove(old);
        }
        MailStore.Message m = message(box, hash, p);
        m.draft = true;
        m.read = true;
        store.deliver(box, MailStore.DRAFTS, m);
        StubServer.log("mail " + box.address() + " saves draft \"" + m.subject + "\" revision " + m.uid());
        return SoapEndpoint.Answer.of(String.valueOf(m.uid()));
    }

    /** A new message of the request's fields, with the attachments of its keys. */
    private MailStore.Message message(MailStore.Mailbox box, String hash, Map<String, String> p) {
        MailStore.Message m = new MailStore.Message();
        m.from = box.name().equals(box.address()) ? box.address() : box.name() + " <" + box.address() + ">";
        m.to = decode(p.get("To"));
        m.cc = decode(p.get("Cc"));
        m.bcc = decode(p.get("Bcc"));
        m.subject = decode(p.get("Subject"));
        m.text = decode(p.get("Body"));
        synchronized (this) {
            Map<String, MailStore.Attachment> keys = uploads.getOrDefault(hash, Map.of());
            for (String k : p.getOrDefault("AttachmentKey", "").split(",")) {
                MailStore.Attachment a = keys.get(k.strip());
                if (a != null) {
                    m.attach(a.filename(), a.data());
                }
            }
        }
        return m;
    }

    /** The draft with this revision (uid in INBOX.Drafts); null if none. */
    private MailStore.Message draft(MailStore.Mailbox box, String revision) {
        for (MailStore.Message m : store.folder(box, MailStore.DRAFTS).newestFirst()) {
            if (revision != null && String.valueOf(m.uid()).equals(revision.strip())) {
                return m;
            }
        }
        return null;
    }

    /**
     * A field as compose sends it: %-encoded (StringUtil.escapeHTML, and every &amp; as %26),
     * backslashes doubled, quotes as \%22 and line breaks as \n.
     */
    static String decode(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        Matcher m = Pattern.compile("%([0-9A-Fa-f]{2})").matcher(s);
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(b);
        return Pattern.compile("\\\\(.)").matcher(b).replaceAll(r -> Matcher.quoteReplacement(r.group(1).equals("n") ? "\n" : r.group(1)));
    }

    // ---- attachments ----

    /** A new attachment key of the session for this file. */
    private synchronized String key(String hash, String filename, byte[] data) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        String key = "att-" + HexFormat.of().formatHex(b);
        uploads.computeIfAbsent(hash, h -> new HashMap<>()).put(key, new MailStore.Attachment(key, filename, data));
        return key;
    }

    private SoapEndpoint.Answer partKeys(MailStore.Mailbox box, String hash, Map<String, String> p) {
        MailStore.Message m = store.message(box, MailService.number(p.get("HeaderNum")));
        StringBuilder b = new StringBuilder("<AttachmentKeys>");
        for (String part : p.getOrDefault("Parts", "").split(",")) {
            for (MailStore.Attachment a : m == null ? List.<MailStore.Attachment>of() : m.attachments) {
                if (a.part().equals(part.strip())) {
                    b.append("<AttachmentKey>").append(Xml.element("filename", a.filename()))
                            .append(Xml.element("key", key(hash, a.filename(), a.data()))).append("</AttachmentKey>");
                }
            }
        }
        return SoapEndpoint.Answer.of(b.append("</AttachmentKeys>").toString());
    }

    // ---- the linked Online File Folder account ----

    /** The folders or files of a folder of the mailbox's linked account; the user number must be that account's. */
    private SoapEndpoint.Answer offList(MailStore.Mailbox box, Map<String, String> p, boolean folders) throws IOException {
        String login = files.linkedAccount(box.address());
        Path folder = login == null || files.userNum(login) != MailService.number(p.get("UserNum")) ? null : files.pathOf(login, p.get("FolderId"));
        if (folder == null || !Files.isDirectory(folder)) {
            return SoapEndpoint.Answer.error(-1, "Online File Folder", "There is no such folder.");
        }
        StringBuilder b = new StringBuilder(folders ? "<Folders>" : "<Files>");
        try (Stream<Path> list = Files.list(folder)) {
            for (Path c : list.sorted(Comparator.comparing(c -> c.getFileName().toString().toLowerCase(Locale.ROOT))).toList()) {
                if (Files.isDirectory(c) != folders) {
                    continue;
                }
                String name = c.getFileName().toString();
                b.append(folders
                        ? "<Folder>" + Xml.element("folder_idField", files.idOf(c)) + Xml.element("folder_nameField", name) + "</Folder>"
                        : "<File>" + Xml.element("file_idField", files.idOf(c)) + Xml.element("file_nameField", name)
                                + Xml.element("file_sizeField", String.valueOf(Files.size(c))) + "</File>");
            }
        }
        return SoapEndpoint.Answer.of(b.append(folders ? "</Folders>" : "</Files>").toString());
    }

    /** Saves an attachment into the home folder of the linked account (a free name); JSON with jsoap_fault on failure. */
    private SoapEndpoint.Answer moveToOff(MailStore.Mailbox box, Map<String, String> p) throws IOException {
        String login = files.linkedAccount(box.address());
        MailStore.Message m = store.message(box, MailService.number(p.get("HeaderNum")));
        MailStore.Attachment a = m == null ? null
                : m.attachments.stream().filter(x -> x.part().equals(p.get("PartNum"))).findFirst().orElse(null);
        if (login == null || a == null) {
            return SoapEndpoint.Answer.of("{\"jsoap_fault\":\"true\",\"message\":\""
                    + (login == null ? "No Online File Folder account is linked to this mailbox." : "There is no such attachment.") + "\"}");
        }
        String n = a.filename();
        int dot = n.lastIndexOf('.') > 0 ? n.lastIndexOf('.') : n.length();
        Path to = files.home(login).resolve(n);
        for (int i = 1; Files.exists(to); i++) {
            to = files.home(login).resolve(n.substring(0, dot) + " (" + i + ")" + n.substring(dot));
        }
        Files.write(to, a.data());
        StubServer.log("mail " + box.address() + " saves " + n + " to file folder " + login);
        return SoapEndpoint.Answer.of("{\"response\":true,\"file_id\":\"" + files.idOf(to) + "\"}");
    }

    // ---- the address book ----

    /** The contacts of a mailbox, "First Last <email>" each, in the order they were added. */
    synchronized List<String> contacts(String address) {
        List<String> out = new ArrayList<>();
        for (Entry e : directories.getOrDefault(address.toLowerCase(Locale.ROOT), List.of())) {
            out.add(e.values.get("102") + " " + e.values.get("104") + " <" + e.values.get("101") + ">");
        }
        return out;
    }

    private synchronized List<Entry> directory(MailStore.Mailbox box) {
        return directories.computeIfAbsent(box.address().toLowerCase(Locale.ROOT), k -> new ArrayList<>());
    }

    private synchronized Entry entry(MailStore.Mailbox box, String id) {
        return directory(box).stream().filter(e -> String.valueOf(e.id).equals(String.valueOf(id).strip())).findFirst().orElse(null);
    }

    /** Sets the values of FieldArray: {"field_id":"104","value":"Doe"},{...}. */
    private static void fields(Entry e, String fieldArray) {
        Matcher m = FIELD.matcher(String.valueOf(fieldArray));
        while (m.find()) {
            e.values.put(m.group(1), m.group(2));
        }
    }

    /** Each entry_id starts an entry, then field_name and value of each field asked for (GetEntriesByDirectoryHandler). */
    private synchronized SoapEndpoint.Answer entries(MailStore.Mailbox box, Map<String, String> p) {
        StringBuilder b = new StringBuilder("<Result>").append(Xml.element("ResultCode", "0")).append("<Entries>");
        for (Entry e : directory(box)) {
            b.append("<Entry>").append(Xml.element("entry_id", String.valueOf(e.id)));
            for (String id : p.getOrDefault("FieldIDs", "").split(",")) {
                for (String[] f : FIELDS) {
                    if (f[0].equals(id.strip())) {
                        b.append(Xml.element("field_name", f[2])).append(Xml.element("value", e.values.getOrDefault(f[0], "")));
                    }
                }
            }
            b.append("</Entry>");
        }
        return SoapEndpoint.Answer.raw(b.append("</Entries></Result>").toString());
    }

    // ---- the calendar page ----

    /** GET CALENDAR_PATH + address: the mailbox's calendar, the coming week. */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            MailStore.Mailbox box = store.mailbox(ex.getRequestURI().getPath().substring(CALENDAR_PATH.length()));
            if (box == null) {
                SoapEndpoint.send(ex, 404, "text/html; charset=utf-8", "<html><body>No such calendar.</body></html>");
                return;
            }
            StringBuilder b = new StringBuilder("<html><head><title>Calendar</title></head><body><h1>Calendar of ")
                    .append(Xml.escape(box.name())).append("</h1><p>").append(Xml.escape(box.address())).append("</p><ul>");
            for (int i = 0; i < 7; i++) {
                b.append("<li>").append(LocalDate.now().plusDays(i).format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US)))
                        .append(": no events</li>");
            }
            SoapEndpoint.send(ex, 200, "text/html; charset=utf-8", b.append("</ul></body></html>").toString());
        } finally {
            ex.close();
        }
    }
}
