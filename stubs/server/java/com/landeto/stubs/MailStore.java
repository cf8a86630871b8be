package com.landeto.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in back end (see StubServer): the mail store behind the mail service
 * stand-in (MailService). Replaces the mail servers of Workspace Email: mailboxes with their
 * passwords, folders, and messages with headers, text and HTML bodies and attachments, and the
 * sessions opened by signing in.
 *
 * The store is read once from data/mailboxes (format described at the top of that file) and
 * then lives in memory: every change the app makes (move, mark, delete) changes it, and is
 * seen by the next request, until the stand-in restarts.
 *
 * Header numbers are unique in the whole store and stay with a message when it moves; folder
 * numbers are unique in their mailbox. Every mailbox has the system folders of SYSTEM_FOLDERS.
 *
 * For later services (sending, drafts, uploads, contacts, new mailboxes) the public methods
 * are the API: createMailbox, mailbox, deliver (put a new message into a folder), folder,
 * message, move, remove. All are synchronized on the store.
 */
public final class MailStore {

    /** Folder path and display name of the folders every mailbox has, in this order (folder numbers 1..). */
    public static final String[][] SYSTEM_FOLDERS = {
            {"INBOX", "Inbox"}, {"INBOX.Drafts", "Drafts"}, {"INBOX.Sent_Items", "Sent Items"},
            {"INBOX.Trash", "Trash"}, {"INBOX.Spam", "Spam"}};

    public static final String INBOX = "INBOX", DRAFTS = "INBOX.Drafts", SENT = "INBOX.Sent_Items",
            TRASH = "INBOX.Trash", SPAM = "INBOX.Spam";

    /** An attachment: its MIME part number within the message, file name and content. */
    public record Attachment(String part, String filename, byte[] data) {
    }

    /** A message. Header number and uid are given by the store when it is delivered. */
    public static final class Message {
        long headerNum;
        int uid;
        Folder folder;
        public String from = "", to = "", cc = "", bcc = "", replyTo = "", subject = "";
        /** Sent date, epoch seconds. */
        public long date = System.currentTimeMillis() / 1000;
        /** Bodies; either may be null (the other is then converted). */
        public String text, html;
        public boolean read, flagged, answered, forwarded, draft;
        public final List<Attachment> attachments = new ArrayList<>();

        public long headerNum() {
            return headerNum;
        }

        public int uid() {
            return uid;
        }

        public Folder folder() {
            return folder;
        }

        /** Adds an attachment with the next part number (parts 2.. ; part 1 is the body). */
        public Message attach(String filename, byte[] data) {
            attachments.add(new Attachment(String.valueOf(attachments.size() + 2), filename, data));
            return this;
        }

        /** The plain text body: the text, else the HTML without its tags. */
        public String textBody() {
            if (text != null) {
                return text;
            }
            return html == null ? "" : Xml.unescape(html.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", ""));
        }

        /** The HTML body: the HTML, else the text escaped with line breaks. */
        public String htmlBody() {
            if (html != null) {
                return html;
            }
            return text == null ? "" : Xml.escape(text).replace("\n", "<br>\n");
        }

        /** Size in bytes, as a mail server counts it roughly: headers, bodies and attachments. */
        public int size() {
            int n = (from + to + cc + subject).length() + 200 + textBody().getBytes(StandardCharsets.UTF_8).length;
            for (Attachment a : attachments) {
                n += a.data().length * 4 / 3;
            }
            return n;
        }
    }

    /** A folder of a mailbox; messages in the order they arrived. */
    public static final class Folder {
        final Mailbox mailbox;
        final int num;
        final String path;
        final String displayName;
        final boolean system;
        int uidNext = 1;
        final List<Message> messages = new ArrayList<>();

        Folder(Mailbox mailbox, int num, String path, String displayName, boolean system) {
            this.mailbox = mailbox;
            this.num = num;
            this.path = path;
            this.displayName = displayName;
            this.system = system;
        }

        public int num() {
            return num;
        }

        public String path() {
            return path;
        }

        public String displayName() {
            return displayName;
        }

        public boolean system() {
            return system;
        }

        /** The messages, newest first (sent date, then header number). */
        public List<Message> newestFirst() {
            synchronized (mailbox.store) {
                List<Message> out = new ArrayList<>(messages);
                out.sort(Comparator.comparingLong((Message m) -> m.date).thenComparingLong(m -> m.headerNum).reversed());
                return out;
            }
        }

        public int unreadCount() {
            synchronized (mailbox.store) {
                return (int) messages.stream().filter(m -> !m.read).count();
            }
        }
    }

    /** A mailbox: its address (the sign-in name), password, display name and folders by path. */
    public static final class Mailbox {
        final MailStore store;
        final String address;
        String password;
        String name;
        final int userNum;
        final Map<String, Folder> folders = new LinkedHashMap<>();

        Mailbox(MailStore store, String address, String password, int userNum) {
            this.store = store;
            this.address = address;
            this.password = password;
            this.name = address;
            this.userNum = userNum;
            for (String[] f : SYSTEM_FOLDERS) {
                addFolder(f[0], f[1], true);
            }
        }

        public String address() {
            return address;
        }

        public String name() {
            return name;
        }

        public int userNum() {
            return userNum;
        }

        /** The folders in the order they were made (system folders first). */
        public List<Folder> folders() {
            synchronized (store) {
                return new ArrayList<>(folders.values());
            }
        }

        /** Adds a folder (path "INBOX.Name"), or returns the one with that path. */
        public Folder addFolder(String path, String displayName, boolean system) {
            synchronized (store) {
                return folders.computeIfAbsent(path, p -> new Folder(this, folders.size() + 1, p, displayName, system));
            }
        }
    }

    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextHeaderNum = 1001;

    /** An empty store. */
    public MailStore() {
    }

    /** The store of a data file (see data/mailboxes). */
    static MailStore load(Path file) {
        MailStore store = new MailStore();
        try {
            store.parse(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        StubServer.log("loaded " + store.mailboxes.size() + " mailboxes from " + file);
        return store;
    }

    // ---- the API ----

    /** Creates a mailbox with the system folders; null if the address is taken. */
    public synchronized Mailbox createMailbox(String address, String password) {
        String key = address.trim().toLowerCase();
        if (mailboxes.containsKey(key)) {
            return null;
        }
        Mailbox m = new Mailbox(this, address.trim(), password, 5000 + mailboxes.size() + 1);
        mailboxes.put(key, m);
        return m;
    }

    /** The mailbox with this address (case-insensitive); null if none. */
    public synchronized Mailbox mailbox(String address) {
        return address == null ? null : mailboxes.get(address.trim().toLowerCase());
    }

    /** Puts a message into a folder of a mailbox (the folder by path; made if missing), giving it a header number. */
    public synchronized Message deliver(Mailbox box, String folderPath, Message m) {
        Folder f = box.folders.get(folderPath);
        if (f == null) {
            f = box.addFolder(folderPath, folderPath.substring(folderPath.lastIndexOf('.') + 1).replace('_', ' '), false);
        }
        m.headerNum = nextHeaderNum++;
        put(m, f);
        return m;
    }

    /** The folder of a mailbox with this number; null if none. */
    public synchronized Folder folder(Mailbox box, int num) {
        for (Folder f : box.folders.values()) {
            if (f.num == num) {
                return f;
            }
        }
        return null;
    }

    /** The folder of a mailbox with this path; null if none. */
    public synchronized Folder folder(Mailbox box, String path) {
        return box.folders.get(path);
    }

    /** The message of a mailbox with this header number, in whatever folder; null if none. */
    public synchronized Message message(Mailbox box, long headerNum) {
        for (Folder f : box.folders.values()) {
            for (Message m : f.messages) {
                if (m.headerNum == headerNum) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Moves a message into another folder of its mailbox (a new uid there, the same header number). */
    public synchronized void move(Message m, Folder to) {
        if (m.folder != to) {
            m.folder.messages.remove(m);
            put(m, to);
        }
    }

    /** Removes a message for good. */
    public synchronized void remove(Message m) {
        m.folder.messages.remove(m);
    }

    // ---- sessions ----

    /** Signs in: a new session hash if the password is right, else null. */
    synchronized String signIn(String address, String password) {
        Mailbox box = mailbox(address);
        if (box == null || !box.password.equals(password)) {
            return null;
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        String hash = HexFormat.of().formatHex(b);
        sessions.put(hash, box.address.toLowerCase());
        return hash;
    }

    /** The mailbox of a session; null if the hash is unknown or ended (the session has expired). */
    Mailbox session(String hash) {
        String address = hash == null ? null : sessions.get(hash.trim());
        return address == null ? null : mailbox(address);
    }

    void signOut(String hash) {
        if (hash != null) {
            sessions.remove(hash.trim());
        }
    }

    private void put(Message m, Folder f) {
        m.folder = f;
        m.uid = f.uidNext++;
        f.messages.add(m);
    }

    // ---- the data file ----

    private void parse(List<String> lines) {
        Mailbox box = null;
        Message msg = null;
        String msgFolder = null;
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!Character.isWhitespace(raw.charAt(0))) {
                finish(box, msg, msgFolder);
                msg = null;
                if (line.startsWith("mailbox ")) {
                    String[] p = line.substring(8).strip().split("\\s+");
                    box = createMailbox(p[0], "");
                    if (box == null) {
                        throw new IllegalArgumentException("mailboxes line " + n + ": mailbox given twice: " + p[0]);
                    }
                } else if (line.startsWith("message ") && box != null) {
                    msgFolder = line.substring(8).strip();
                    msg = new Message();
                    msg.to = box.name.equals(box.address) ? box.address : box.name + " <" + box.address + ">";
                } else {
                    throw new IllegalArgumentException("mailboxes line " + n + ": expected 'mailbox <address>' or 'message <folder>': " + raw);
                }
                continue;
            }
            int colon = line.indexOf(':');
            if (box == null || colon < 0) {
                throw new IllegalArgumentException("mailboxes line " + n + ": expected 'key: value': " + raw);
            }
            String key = line.substring(0, colon).strip();
            String value = line.substring(colon + 1).strip();
            if (msg == null) {
                switch (key) {
                    case "password" -> box.password = value;
                    case "name" -> box.name = value;
                    case "folder" -> {
                        String[] p = value.split("\\|");
                        box.addFolder(p[0].strip(), p.length > 1 ? p[1].strip() : p[0].strip(), false);
                    }
                    default -> throw new IllegalArgumentException("mailboxes line " + n + ": unknown mailbox key " + key);
                }
            } else {
                switch (key) {
                    case "from" -> msg.from = value;
                    case "to" -> msg.to = value;
                    case "cc" -> msg.cc = value;
                    case "subject" -> msg.subject = value;
                    case "date" -> msg.date = date(value, n);
                    case "flags" -> {
                        for (String f : value.split("[,\\s]+")) {
                            switch (f) {
                                case "read" -> msg.read = true;
                                case "flagged" -> msg.flagged = true;
                                case "answered" -> msg.answered = true;
                                case "forwarded" -> msg.forwarded = true;
                                case "draft" -> msg.draft = true;
                                default -> throw new IllegalArgumentException("mailboxes line " + n + ": unknown flag " + f);
                            }
                        }
                    }
                    case "text" -> msg.text = msg.text == null ? value : msg.text + "\n" + value;
                    case "html" -> msg.html = msg.html == null ? value : msg.html + "\n" + value;
                    case "attachment" -> {
                        int bar = value.indexOf('|');
                        if (bar < 0) {
                            throw new IllegalArgumentException("mailboxes line " + n + ": attachment is '<file name> | <content>'");
                        }
                        msg.attach(value.substring(0, bar).strip(),
                                value.substring(bar + 1).strip().replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    default -> throw new IllegalArgumentException("mailboxes line " + n + ": unknown message key " + key);
                }
            }
        }
        finish(box, msg, msgFolder);
    }

    private void finish(Mailbox box, Message msg, String folder) {
        if (msg != null) {
            deliver(box, folder, msg);
        }
    }

    /** "-3 09:15" (days from today, time) or "2024-05-01 09:15"; local time zone. */
    private static long date(String v, int line) {
        String[] p = v.split("\\s+");
        try {
            LocalDate day = p[0].matches("[+-]\\d+") ? LocalDate.now().plusDays(Long.parseLong(p[0])) : LocalDate.parse(p[0]);
            LocalTime time = p.length > 1 ? LocalTime.parse(p[1]) : LocalTime.NOON;
            return LocalDateTime.of(day, time).atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("mailboxes line " + line + ": bad date '" + v + "'");
        }
    }
}
