/*
 * Tests sending mail, drafts, attachments, the workspace address book and the calendar under
 * Robolectric, against the mail, file and contact stores served through StubServer. Each test
 * signs in with MailTest.openInbox, then walks from screen to screen. It builds each activity from
 * the intent the previous one started, usually for a result, and passes the finished activity's
 * result code and intent back with receiveResult, as the framework would. Sending, saving and
 * uploading run asynchronously, so outcomes are polled with await in the server's MailStore
 * folders and contact lists rather than read from the screens at once.
 */
package com.landeto.mobile.android;

import static com.landeto.mobile.android.ShopperLoginTest.await;
import static com.landeto.mobile.android.ShopperLoginTest.dialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.AccountScreenActivity;
import com.landeto.mobile.android.mail.AttachmentListActivity;
import com.landeto.mobile.android.mail.ComposeActivity;
import com.landeto.mobile.android.mail.EmailMessageActivity;
import com.landeto.mobile.android.mail.FolderListActivity;
import com.landeto.mobile.android.mail.MailProgressBar;
import com.landeto.mobile.android.mail.MessageListActivity;
import com.landeto.mobile.android.mail.WorkspaceContactEditActivity;
import com.landeto.mobile.android.mail.WorkspaceContactsActivity;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.off.AbstractFolderObject;
import com.landeto.mobile.android.off.OFFAttachmentChooserActivity;
import com.landeto.stubs.MailStore;
import com.landeto.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Composing, drafts, attachments, the workspace address book and the calendar of a signed-in mailbox. */
@RunWith(StandInTestRunner.class)
public class MailComposeTest {

    /**
     * The sender, whose inbox every inbox() call signs into, and the recipient, whose inbox
     * receives the sent messages.
     */
    private static final String MIA = "mia@rossi-bakery.example", NOAH = "noah@fischer-mill.example";

    /**
     * Feeds an ActionBarSherlock menu item with only the id set to the activity's options handler;
     * an activity that is not a SherlockFragmentActivity fails the cast.
     */
    static void menu(Activity activity, int id) {
        ((SherlockFragmentActivity) activity).onOptionsItemSelected(new ActionMenuItem(activity, 0, id, 0, 0, ""));
    }

    /** Mia's inbox, signed in. */
    static MessageListActivity inbox() throws Exception {
        // A fresh MailTest is built on every call, so each test signs in again instead of sharing
        // state with another test's instance.
        return new MailTest().openInbox(MIA, "Flour-Mill-5");
    }

    /** A new message, from the message list's compose menu. */
    static ComposeActivity compose(MessageListActivity inbox) {
        menu(inbox, R.id.menu_compose);
        // The compose menu starts ComposeActivity for a result, and this consumes that intent.
        Intent intent = shadowOf(inbox).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
    }

    /** The intent of the next activity of this class started for a result, once the app's task has started it. */
    static Intent started(Activity from, Class<?> type) throws Exception {
        // Only the head of the for-result queue is checked, without consuming it, so an unrelated
        // intent queued ahead keeps the wait from succeeding.
        await(() -> shadowOf(from).peekNextStartedActivityForResult() != null && shadowOf(from)
                .peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(type.getName()));
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    static void fill(Activity compose, int field, String text) {
        ((EditText) compose.findViewById(field)).setText(text);
    }

    /**
     * Reads the field as plain text, so separators the screen adds, such as ", " after a
     * recipient, are part of the value.
     */
    static String text(Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    /** Whether a mail task of the activity shows its progress bar. */
    static boolean busy(Activity activity) {
        // Looks only at the direct children of the content frame; a task counts as finished once
        // its MailProgressBar is no longer attached there.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MailProgressBar) {
                return true;
            }
        }
        return false;
    }

    static MailStore.Message find(String address, String folder, String subject) {
        // Messages are scanned newest first, so the newest with the subject is returned, or null
        // when none matches.
        for (MailStore.Message m : StubServer.start().mailStore().folder(MailTest.mailbox(address), folder).newestFirst()) {
            if (m.subject.equals(subject)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void aMessageWithoutRecipientIsRefusedAndWithAPickedOneIsDelivered() throws Exception {
        ComposeActivity compose = compose(inbox());
        fill(compose, R.id.et_subject, "Rye order for next week");
        fill(compose, R.id.et_body, "Hi Noah,\n6 bags of rye, \"stone-ground\" & fine.");
        menu(compose, R.id.ic_menu_send);
        // Sending with no recipient must fail with an error dialog while the message stays open.
        await(() -> dialogShows(compose.getString(R.string.dialog_message_error_send_message_failed)));
        assertFalse(compose.isFinishing());
        // Dismissed so that later dialog lookups find the contacts dialog rather than this error.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the recipient picked from the workspace address book
        compose.findViewById(R.id.btn_add_contacts_to).performClick();
        // The add-recipient button opens a source dialog; its workspace button starts the address
        // book for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_workspace_contacts).performClick();
        Intent pick = started(compose, WorkspaceContactsActivity.class);
        WorkspaceContactsActivity book = Robolectric.buildActivity(WorkspaceContactsActivity.class, pick).setup().get();
        // The book loads its entries asynchronously, so the recipient's row must appear before its
        // list index is clicked.
        await(() -> contacts(MailTest.listOf(book)).contains(NOAH));
        MailTest.click(MailTest.listOf(book), contacts(MailTest.listOf(book)).indexOf(NOAH));
        shadowOf(compose).receiveResult(pick, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        // The picked address is put in the To field followed by the ", " separator.
        assertEquals(NOAH + ", ", text(compose, R.id.mactv_to));
        menu(compose, R.id.ic_menu_send);
        await(() -> compose.isFinishing());
        MailStore.Message got = find(NOAH, MailStore.INBOX, "Rye order for next week");
        // The body's line break, quotes and ampersand must arrive unchanged, so any escaping on
        // the way must be undone.
        assertEquals("Hi Noah,\n6 bags of rye, \"stone-ground\" & fine.", got.text);
        assertEquals("Mia Rossi <" + MIA + ">", got.from);
        // The sender's own copy goes to Sent and is marked read.
        assertTrue(find(MIA, MailStore.SENT, "Rye order for next week").read);
    }

    @Test
    public void aDraftIsSavedReopenedReplacedAndDiscarded() throws Exception {
        MessageListActivity inbox = inbox();
        ComposeActivity compose = compose(inbox);
        fill(compose, R.id.mactv_to, NOAH);
        fill(compose, R.id.et_subject, "Easter bread order");
        fill(compose, R.id.et_body, "Twelve loaves");
        menu(compose, R.id.ic_menu_save_draft);
        // Waits on the server's Drafts folder, since saving returns before the draft is stored.
        await(() -> find(MIA, MailStore.DRAFTS, "Easter bread order") != null);

        // the drafts folder, picked in the folder list, opens the draft in compose
        menu(inbox, R.id.menu_folders);
        Intent pick = shadowOf(inbox).getNextStartedActivityForResult().intent;
        FolderListActivity folders = Robolectric.buildActivity(FolderListActivity.class, pick).setup().get();
        ListView list = MailTest.listOf(folders);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object f = list.getAdapter().getItem(i);
            // Only MailFolder items are compared; any other item in the list is skipped.
            if (f instanceof MailFolder && ((MailFolder) f).getFolderName().equals(MailStore.DRAFTS)) {
                MailTest.click(list, i);
            }
        }
        await(() -> folders.isFinishing());
        // The folder choice is passed back with the result code only; the message list then
        // switches to the chosen folder.
        shadowOf(inbox).receiveResult(pick, shadowOf(folders).getResultCode(), null);
        await(() -> MailTest.subjects(inbox).contains("Easter bread order"));
        MailTest.click(MailTest.listOf(inbox), MailTest.subjects(inbox).indexOf("Easter bread order"));
        // Clicking a draft opens it in compose, started for a result, with its saved fields filled
        // in.
        ComposeActivity draft = Robolectric.buildActivity(ComposeActivity.class, started(inbox, ComposeActivity.class)).setup().get();
        assertEquals(NOAH, text(draft, R.id.mactv_to));
        assertEquals("Twelve loaves", text(draft, R.id.et_body));

        // saved again it replaces its revision; discarded it is gone
        fill(draft, R.id.et_body, "Fourteen loaves");
        menu(draft, R.id.ic_menu_save_draft);
        // Waits until the save's progress bar is gone before reading the server, since the save
        // runs in the background.
        await(() -> !busy(draft));
        assertEquals("Fourteen loaves", find(MIA, MailStore.DRAFTS, "Easter bread order").text);
        // Exactly one draft with the subject must remain, so saving again replaces the earlier
        // revision instead of adding a second one.
        assertEquals(1, StubServer.start().mailStore().folder(MailTest.mailbox(MIA), MailStore.DRAFTS).newestFirst().stream()
                .filter(m -> m.subject.equals("Easter bread order")).count());
        menu(draft, R.id.ic_menu_discard);
        // Discarding removes the draft from the server, not just from the screen.
        await(() -> find(MIA, MailStore.DRAFTS, "Easter bread order") == null);
    }

    @Test
    public void aDraftThatCannotBeSavedFromTheBackKeyStaysOnScreen() throws Exception {
        ComposeActivity compose = compose(inbox());
        fill(compose, R.id.et_subject, "Rye for the autumn");
        fill(compose, R.id.et_body, "Eight bags, please.");
        StubServer.stop(); // the mail service cannot be reached
        try {
            // The back key on an unsent message opens a dialog that offers to save it as a draft.
            compose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_draft).performClick();
            // With the service stopped, the save fails and its error is shown.
            await(() -> dialogShows(compose.getString(R.string.dialog_message_error_save_draft_failed)));
            assertFalse(compose.isFinishing());
            // The typed body is kept, so a failed save loses nothing.
            assertEquals("Eight bags, please.", text(compose, R.id.et_body));
        } finally {
            // Restarted in finally so that later tests have a server even when an assertion here
            // fails.
            StubServer.start();
            Thread.sleep(2100); // the app's pooled connections to the stopped service are then checked before reuse
        }
    }

    @Test
    public void anUploadedFileIsAttachedAndSent() throws Exception {
        // A relative path under target, which resolves against the test's working directory;
        // mkdirs creates the folder on the first run.
        File file = new File("target/attach-test/price-list.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "Rye 24.00\nSpelt 31.50\n".getBytes(StandardCharsets.UTF_8));
        ComposeActivity compose = compose(inbox());
        fill(compose, R.id.mactv_to, NOAH);
        fill(compose, R.id.et_subject, "Our price list");

        // compose is a share target
        assertEquals(ComposeActivity.class.getName(), compose.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png"), 0).activityInfo.name);
        // another app's share names its recipients as a list
        ComposeActivity shared = Robolectric.buildActivity(ComposeActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_EMAIL, new String[] {NOAH, MIA})).setup().get();
        // The EXTRA_EMAIL array is joined into the To field with ", " in array order.
        assertEquals(NOAH + ", " + MIA, text(shared, R.id.mactv_to));

        // attach: a file from the device, uploaded
        menu(compose, R.id.ic_menu_attach);
        Intent attach = shadowOf(compose).getNextStartedActivityForResult().intent;
        AttachmentListActivity attachments = Robolectric.buildActivity(AttachmentListActivity.class, attach).setup().get();
        // The attachment screen's add menu opens a source dialog; the device option starts a
        // content chooser for a result.
        menu(attachments, R.id.ic_menu_add_attachment);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_from_content_on_device).performClick();
        Intent chooser = shadowOf(attachments).getNextStartedActivityForResult().intent;
        // Returns the file Uri as a content chooser would, which starts the upload.
        shadowOf(attachments).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        // The attachment screen sets its result only after the upload, so a non-null result intent
        // marks the file as uploaded.
        await(() -> shadowOf(attachments).getResultIntent() != null);
        // The done button finishes the attachment screen, and its result is then handed to
        // compose.
        attachments.findViewById(R.id.done_adding_att).performClick();
        shadowOf(compose).receiveResult(attach, shadowOf(attachments).getResultCode(), shadowOf(attachments).getResultIntent());

        menu(compose, R.id.ic_menu_send);
        await(() -> compose.isFinishing());
        MailStore.Message got = find(NOAH, MailStore.INBOX, "Our price list");
        assertEquals("price-list.txt", got.attachments.get(0).filename());
        // The attachment must arrive under the file's name with the file's exact bytes.
        assertEquals("Rye 24.00\nSpelt 31.50\n", new String(got.attachments.get(0).data(), StandardCharsets.UTF_8));
    }

    @Test
    public void forwardingSendsTheOriginalsAttachmentAndMarksIt() throws Exception {
        MessageListActivity inbox = inbox();
        EmailMessageActivity message = MailTest.openMessage(inbox, "Flour delivery on Monday");
        // The attachment bar shows only after the message's attachment details have loaded, so
        // forwarding waits for them.
        await(() -> message.findViewById(R.id.layout_attachment_bar).getVisibility() == View.VISIBLE);
        menu(message, R.id.menu_reply);
        // The reply menu opens a dialog whose forward button starts compose for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_forward).performClick();
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, started(message, ComposeActivity.class)).setup().get();
        fill(compose, R.id.mactv_to, NOAH);
        // The subject compose fills in is read back and used to find the delivered message.
        String subject = text(compose, R.id.et_subject);
        menu(compose, R.id.ic_menu_send);
        await(() -> compose.isFinishing());

        MailStore.Message got = find(NOAH, MailStore.INBOX, subject);
        // The subject is passed as the failure message; the prefix check ignores case.
        assertTrue(subject, subject.toLowerCase().startsWith("[fwd"));
        assertEquals("Rye flour, 4 bags\nTotal: 96.00", new String(got.attachments.get(0).data(), StandardCharsets.UTF_8));
        // Forwarding also marks the original as forwarded on the server, which may happen after
        // compose closes.
        await(() -> find(MIA, MailStore.INBOX, "Flour delivery on Monday").forwarded);
    }

    static List<String> names(ListView list) {
        // Each adapter item is cast to AbstractFolderObject, so this serves only the file-folder
        // chooser's list.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((AbstractFolderObject) list.getAdapter().getItem(i)).name);
        }
        return out;
    }

    @Test
    public void attachmentsGoToAndComeFromTheLinkedFileFolder() throws Exception {
        MessageListActivity inbox = inbox();
        // Waits until the mail account knows its linked file-folder account; -1 is what the code
        // treats as not yet known.
        await(() -> AccountManager.getInstance().getAssociatedOFFUserNum() != -1);

        // an incoming attachment saved to the file folder
        EmailMessageActivity message = MailTest.openMessage(inbox, "Flour delivery on Monday");
        await(() -> message.findViewById(R.id.layout_attachment_bar).getVisibility() == View.VISIBLE);
        // Opens the attachment list; its first row is then rendered so that row's save button can
        // be clicked.
        message.findViewById(R.id.layout_files_attached).performClick();
        ListView incoming = (ListView) message.findViewById(R.id.lv_attachments);
        incoming.getAdapter().getView(0, null, incoming).findViewById(R.id.btn_save).performClick();
        // Choosing the file folder uploads the attachment into the linked account's home
        // directory.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_to_online_file_folder).performClick();
        Path saved = StubServer.start().files().home("mia.files").resolve("invoice-2291.txt");
        await(() -> Files.exists(saved));
        // Closed so that later result and intent lookups come only from the new compose flow.
        message.finish();

        // a file of the file folder attached to a new message
        ComposeActivity compose = compose(inbox);
        fill(compose, R.id.mactv_to, NOAH);
        fill(compose, R.id.et_subject, "The order form");
        menu(compose, R.id.ic_menu_attach);
        Intent attach = shadowOf(compose).getNextStartedActivityForResult().intent;
        AttachmentListActivity attachments = Robolectric.buildActivity(AttachmentListActivity.class, attach).setup().get();
        menu(attachments, R.id.ic_menu_add_attachment);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_from_online_file_folder).performClick();
        Intent choose = started(attachments, OFFAttachmentChooserActivity.class);
        OFFAttachmentChooserActivity chooser = Robolectric.buildActivity(OFFAttachmentChooserActivity.class, choose).setup().get();
        ListView files = MailTest.listOf(chooser);
        // The chooser lists the linked account's root first; the Forms folder must be listed
        // before it can be opened.
        await(() -> names(files).contains("Forms"));
        MailTest.click(files, names(files).indexOf("Forms"));
        // Opening Forms replaces the list with its contents; only when the list is exactly that
        // one file is row 0 clicked.
        await(() -> names(files).equals(List.of("order-form.txt")));
        MailTest.click(files, 0);
        shadowOf(attachments).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The attachment screen sets its result only after the chosen file has been fetched.
        await(() -> shadowOf(attachments).getResultIntent() != null);
        shadowOf(compose).receiveResult(attach, shadowOf(attachments).getResultCode(), shadowOf(attachments).getResultIntent());
        menu(compose, R.id.ic_menu_send);
        await(() -> compose.isFinishing());
        MailStore.Attachment got = find(NOAH, MailStore.INBOX, "The order form").attachments.get(0);
        assertEquals("order-form.txt", got.filename());
        // Only the start of the file is checked, so the rest of its content is free to vary.
        assertTrue(new String(got.data(), StandardCharsets.UTF_8).startsWith("Order form\n"));
    }

    /** The email addresses the address book lists, by list position (null for the letter headers). */
    static List<String> contacts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MailDirectoryEntry e = (MailDirectoryEntry) list.getAdapter().getItem(i);
            // Letter-header rows give null items and are kept as null entries, so each index in
            // the returned list is the row's list position and indexOf can be clicked directly.
            out.add(e == null ? null : e.mEmail);
        }
        return out;
    }

    static long count(ListView list) {
        // Counts only the real contacts: three contacts spread under letter headers count as 3.
        return contacts(list).stream().filter(e -> e != null).count();
    }

    /** Clicks a contact of the address book and returns the edit screen it opens. */
    static WorkspaceContactEditActivity open(WorkspaceContactsActivity book, String email) {
        ListView list = MailTest.listOf(book);
        // The contact must already be listed; otherwise indexOf yields -1 and that is clicked.
        MailTest.click(list, contacts(list).indexOf(email));
        return Robolectric.buildActivity(WorkspaceContactEditActivity.class, shadowOf(book).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Fills in and adds a contact on the edit screen the address book opened; the book gets its result. */
    static void addContact(WorkspaceContactsActivity book, String first, String last, String email) throws Exception {
        // Requires that the book has already started its edit screen for a result, as its
        // add-contact menu does.
        Intent add = shadowOf(book).getNextStartedActivityForResult().intent;
        WorkspaceContactEditActivity edit = Robolectric.buildActivity(WorkspaceContactEditActivity.class, add).setup().get();
        fill(edit, R.id.et_first_name, first);
        fill(edit, R.id.et_last_name, last);
        fill(edit, R.id.et_email, email);
        edit.findViewById(R.id.btn_add_contact).performClick();
        // The edit screen finishes only after the server has accepted the contact, so its result
        // is final.
        await(() -> edit.isFinishing());
        // Passing the result back is what makes the book refresh its list with the new contact.
        shadowOf(book).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void contactsAreListedFilteredAddedEditedAndDeleted() throws Exception {
        // Called only to sign in; the address book is then built without an intent.
        inbox();
        WorkspaceContactsActivity book = Robolectric.buildActivity(WorkspaceContactsActivity.class).setup().get();
        ListView list = MailTest.listOf(book);
        await(() -> count(list) == 3);
        // The search field filters the list by the text typed into it; clearing the field shows
        // all three contacts again.
        fill(book, R.id.et_search_field, "olg");
        await(() -> count(list) == 1 && contacts(list).contains("olga@petrova-farm.example"));
        fill(book, R.id.et_search_field, "");
        await(() -> count(list) == 3);

        // add
        menu(book, R.id.menu_add_contact);
        addContact(book, "Ines", "Costa", "ines@costa-eggs.example");
        // The server stores each contact as "First Last <address>".
        assertTrue(StubServer.start().contacts(MIA).contains("Ines Costa <ines@costa-eggs.example>"));
        assertTrue(contacts(list).contains("ines@costa-eggs.example"));

        // edit, then delete
        WorkspaceContactEditActivity change = open(book, "ines@costa-eggs.example");
        fill(change, R.id.et_last_name, "Costa-Lima");
        change.findViewById(R.id.btn_save_contact).performClick();
        await(() -> change.isFinishing());
        // The edit keeps the same address but changes the stored name.
        assertTrue(StubServer.start().contacts(MIA).contains("Ines Costa-Lima <ines@costa-eggs.example>"));

        WorkspaceContactEditActivity delete = open(book, "ines@costa-eggs.example");
        delete.findViewById(R.id.btn_delete_contact).performClick();
        // Deleting asks for confirmation, which is accepted here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> delete.isFinishing());
        // The whole contact list is searched as text, so any entry still holding the address fails
        // the test.
        assertFalse(StubServer.start().contacts(MIA).toString().contains("ines@"));
    }

    /** The action bar's menu as the framework builds it: created, then prepared before it shows. */
    static Menu actionBar(Activity activity) {
        RoboMenu bar = new RoboMenu(activity);
        // Create, then prepare, as the framework does before showing the bar, so visibility that
        // is set while preparing is applied to the items.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, bar);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, bar);
        return bar;
    }

    @Test
    public void theAddressBooksAddContactMenuAddsAContact() throws Exception {
        // A different mailbox, whose address book starts empty; that is why the list after one add
        // must hold exactly that contact.
        MessageListActivity inbox = new MailTest().openInbox("kim@kimstudio.example", "Studio#Kim9");
        menu(inbox, R.id.menu_account_screen);
        AccountScreenActivity hub = Robolectric.buildActivity(AccountScreenActivity.class,
                shadowOf(inbox).getNextStartedActivityForResult().intent).setup().get();
        // The account screen opens the address book with a plain start, not for a result.
        hub.findViewById(R.id.li_workspace_address_book).performClick();
        WorkspaceContactsActivity book = Robolectric.buildActivity(WorkspaceContactsActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        MenuItem add = actionBar(book).findItem(R.id.menu_add_contact);
        assertTrue(add.isVisible());
        // Goes through onMenuItemSelected with the panel's own item, as a tap in the action bar
        // does, rather than the menu() helper.
        book.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, add);
        addContact(book, "Olivia", "Grant", "olivia@grant-events.example");
        assertEquals(List.of("Olivia Grant <olivia@grant-events.example>"), StubServer.start().contacts("kim@kimstudio.example"));
        assertTrue(contacts(MailTest.listOf(book)).contains("olivia@grant-events.example"));
    }

    @Test
    public void theCalendarOpensTheMailboxsPage() throws Exception {
        MessageListActivity inbox = inbox();
        menu(inbox, R.id.menu_calendar);
        // The calendar menu starts its screen with a plain start, not for a result.
        MobileCalendarActivity calendar = Robolectric.buildActivity(MobileCalendarActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
        WebView web = (WebView) calendar.findViewById(R.id.webview);
        // The page loads asynchronously, so the wait ends at the first URL the WebView loads.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The URL loaded ends with the signed-in mailbox's address.
        assertEquals("https://mail-api.vendor.example/calendar/" + MIA, shadowOf(web).getLastLoadedUrl());
    }
}
