/*
 * Robolectric tests drive the mail screens end to end against the StubServer mail store, checking
 * what the screens show against what the store holds. signIn walks from the home screen through
 * MailLaunchActivity to LoginActivity, and openInbox completes the login round trip so the message
 * list opens. Robolectric records started activities instead of launching them, so each step reads
 * the recorded intent and builds the next activity from it by hand. Results for
 * startActivityForResult are also handed back manually through receiveResult. The helpers for
 * reading rows, ticking check boxes and tapping rows are shared by the move, delete, search, reply
 * and logout tests.
 */
package com.landeto.mobile.android;

import static com.landeto.mobile.android.ShopperLoginTest.await;
import static com.landeto.mobile.android.ShopperLoginTest.dialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.AccountScreenActivity;
import com.landeto.mobile.android.mail.ComposeActivity;
import com.landeto.mobile.android.mail.EmailMessageActivity;
import com.landeto.mobile.android.mail.FolderListActivity;
import com.landeto.mobile.android.mail.LoginActivity;
import com.landeto.mobile.android.mail.MailLaunchActivity;
import com.landeto.mobile.android.mail.MailSearchActivity;
import com.landeto.mobile.android.mail.MessageListActivity;
import com.landeto.mobile.android.mail.adapters.MessageListAdapter;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.stubs.MailStore;
import com.landeto.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * JUnit makes a fresh instance for each test, so the two fields below never carry over between
 * tests.
 */
@RunWith(StandInTestRunner.class)
public class MailTest {

    /**
     * Set by signIn and read by openInbox, so openInbox only works after signIn on the same
     * instance.
     */
    private MailLaunchActivity router;
    /**
     * Kept because receiveResult matches a result to the intent the router started for it.
     */
    private Intent loginIntent;

    /**
     * Looks up an address's mailbox in the server's mail store, for reading store state directly
     * rather than through the screens.
     */
    static MailStore.Mailbox mailbox(String address) {
        return StubServer.start().mailStore().mailbox(address);
    }

    /** Opens mail from the signed-out home's mail button and signs in on the login screen it leads to. */
    LoginActivity signIn(String address, String password) throws Exception {
        AppStartTest.awaitConfigAndCatalog();
        PushTest.splashSeen();
        // setup() runs the whole lifecycle up to a visible, resumed activity, so the mail button
        // can be clicked straight away.
        GoDaddyMainActivity home = Robolectric.buildActivity(GoDaddyMainActivity.class).setup().get();
        home.findViewById(R.id.email).performClick();
        // The click only records the start request; the router is built from the recorded intent.
        router = Robolectric.buildActivity(MailLaunchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The router starts the login screen for a result, so the request is read with the
        // ForResult variant.
        loginIntent = shadowOf(router).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.email_user)).setText(address);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The login runs asynchronously, so signIn returns before any outcome; callers wait on the
        // dialog or on the activity finishing.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Signs in; the router, given the login's result, opens the message list: returned once its first page shows. */
    MessageListActivity openInbox(String address, String password) throws Exception {
        LoginActivity login = signIn(address, password);
        // The login's result code is only final once it finishes, so the wait must come before the
        // code is read.
        await(() -> login.isFinishing());
        // Robolectric doesn't deliver results between activities, so the login's code is passed to
        // the router here, which then decides what to open next.
        shadowOf(router).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        Intent next = shadowOf(router).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), next.getComponent().getClassName());
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, next).setup().visible().get();
        // The first page loads asynchronously; an inbox that stays empty would keep this wait from
        // ending.
        await(() -> subjects(list).size() > 0);
        return list;
    }

    /**
     * Message and folder screens both use the platform list id, so one lookup serves both.
     */
    static ListView listOf(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The subjects the message list shows, in order. */
    static List<String> subjects(Activity activity) {
        List<String> out = new ArrayList<>();
        MessageListAdapter adapter = (MessageListAdapter) listOf(activity).getAdapter();
        // getOptionsCount counts message rows only: in the first test, 25 messages show while
        // getCount is 26 because of the extra load-more row.
        for (int i = 0; i < adapter.getOptionsCount(); i++) {
            out.add(adapter.getItem(i).getMessageHeader().subject);
        }
        return out;
    }

    static List<String> storeSubjects(MailStore.Mailbox box, String folder) {
        List<String> out = new ArrayList<>();
        // The store's newest-first order matches the list's order, so the two lists can be
        // compared with equals.
        for (MailStore.Message m : StubServer.start().mailStore().folder(box, folder).newestFirst()) {
            out.add(m.subject);
        }
        return out;
    }

    /** Ticks the check box of a message row, as the user does to select it. */
    static void select(Activity activity, String subject) {
        ListView list = listOf(activity);
        // Rows are found by subject, so the subjects in one mailbox need to be distinct for the
        // right row to be picked.
        int position = subjects(activity).indexOf(subject);
        // A fresh row view is built (convertView null) and its check box ticked; the tests then
        // rely on the activity seeing that selection when move or delete is pressed.
        View row = list.getAdapter().getView(position, null, list);
        ((CheckBox) find(row, CheckBox.class)).setChecked(true);
    }

    /**
     * Depth-first, parent before children, returning the first view of the type, or null when the
     * tree has none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(ListView list, int position) {
        // The position also serves as the row id, and the row view is built fresh, as in select.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens the message with this subject from the list, as a tap on its row does. */
    static EmailMessageActivity openMessage(MessageListActivity inbox, String subject) {
        // Opening a message starts it for a result, so the list can hear back when it closes.
        click(listOf(inbox), subjects(inbox).indexOf(subject));
        return Robolectric.buildActivity(EmailMessageActivity.class,
                shadowOf(inbox).getNextStartedActivityForResult().intent).setup().visible().get();
    }

    /**
     * The store holds 27 inbox messages; the first page shows 25, position 25 is the load-more
     * row, and tapping it brings the total to 27.
     */
    @Test
    public void signInShowsTheInboxNewestFirstAndLoadsMore() throws Exception {
        MessageListActivity inbox = openInbox("dana@dana-alvarez.example", "Inbox-Sunny-42");
        List<String> all = storeSubjects(mailbox("dana@dana-alvarez.example"), MailStore.INBOX);
        assertEquals(27, all.size());
        assertEquals(all.subList(0, 25), subjects(inbox));
        // Besides matching the store, the newest message must come first.
        assertEquals("Lunch on Friday?", subjects(inbox).get(0));

        // the row after the first page loads the next one
        assertEquals(26, listOf(inbox).getAdapter().getCount());
        click(listOf(inbox), 25);
        await(() -> subjects(inbox).size() == 27);
        assertEquals(all, subjects(inbox));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // Same password pattern with one word changed, so only the password check can fail.
        LoginActivity login = signIn("dana@dana-alvarez.example", "Inbox-Rainy-42");
        await(() -> dialogShows(login.getString(R.string.dialog_message_error_invalid_mail_login)));
        // The login stays open after the error, so the router never gets a result and no list
        // opens.
        assertFalse(login.isFinishing());
    }

    @Test
    public void openingAMessageShowsItsBodyAndMarksItRead() throws Exception {
        MessageListActivity inbox = openInbox("lee@parkfamily.example", "Maple-Mail-7");
        MailStore.Message photos = StubServer.start().mailStore().folder(mailbox("lee@parkfamily.example"), MailStore.INBOX)
                .newestFirst().get(0);
        assertEquals("Photos from the picnic", photos.subject);
        // Checked before opening, so the later wait proves that opening the message set the flag.
        assertFalse(photos.read);

        click(listOf(inbox), 0);
        Intent open = shadowOf(inbox).getNextStartedActivityForResult().intent;
        EmailMessageActivity message = Robolectric.buildActivity(EmailMessageActivity.class, open).setup().visible().get();
        // Polls the store's message object until the app's read marking reaches the server.
        await(() -> photos.read);
        // The body is handed to the WebView as HTML data with a base URL, so the italic markup
        // shows up as is.
        String page = shadowOf((android.webkit.WebView) message.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<i>picnic photos</i>"));
        assertEquals(message.getString(R.string.label_file_attached),
                ((TextView) message.findViewById(R.id.tv_attachment_count)).getText().toString());
    }

    @Test
    public void aMessageShowsItsTextAndSubjectButNotItsScript() throws Exception {
        MessageListActivity inbox = openInbox("lee@parkfamily.example", "Maple-Mail-7");
        EmailMessageActivity message = openMessage(inbox, "Season news <April>");
        android.webkit.WebView web = (android.webkit.WebView) message.findViewById(R.id.webview);
        // The body loads asynchronously; the wait ends once the page text includes the date.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("April 6"));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<b>April 6</b>"));
        // The subject's angle brackets must arrive escaped, so they print as text rather than
        // forming a tag.
        assertTrue(page.contains("Season news &lt;April&gt;"));
        assertFalse(page.contains("document.write"));
        // Together with the line above: document.write must be gone while the ToggleDetails
        // function stays, so a page stripped of all script fails too.
        assertTrue(page.contains("function ToggleDetails()"));
    }

    @Test
    public void savingAnAttachmentDownloadsItWithTheSessionCookie() throws Exception {
        // External storage is marked mounted before any save is attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MessageListActivity inbox = openInbox("dana@dana-alvarez.example", "Inbox-Sunny-42");
        EmailMessageActivity message = openMessage(inbox, "Logo drafts for the bakery");
        // The attachment bar only appears once the message and its attachment details have loaded.
        await(() -> message.findViewById(R.id.layout_attachment_bar).getVisibility() == View.VISIBLE);

        message.findViewById(R.id.layout_files_attached).performClick();
        ListView attachments = (ListView) message.findViewById(R.id.lv_attachments);
        attachments.getAdapter().getView(0, null, attachments).findViewById(R.id.btn_save).performClick();
        // Saving asks where to save through a dialog; the device choice writes under external
        // storage.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_to_device).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/logo-notes.txt");
        // Checking the length as well stops the test passing on a file that exists but hasn't been
        // written yet.
        await(() -> saved.exists() && saved.length() > 0);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Draft 1: whisk and wheat\n"));
    }

    @Test
    public void movingAndDeletingChangeTheStore() throws Exception {
        MailStore.Mailbox kim = mailbox("kim@kimstudio.example");
        MessageListActivity inbox = openInbox("kim@kimstudio.example", "Studio#Kim9");

        // move to the user's own folder, picked in the folder list
        select(inbox, "Wedding shoot in June");
        inbox.findViewById(R.id.btn_move).performClick();
        Intent move = shadowOf(inbox).getNextStartedActivityForResult().intent;
        FolderListActivity folders = Robolectric.buildActivity(FolderListActivity.class, move).setup().get();
        ListAdapter adapter = listOf(folders).getAdapter();
        // Stays -1 if no folder matches; the loop keeps the last match, and null items are
        // skipped.
        int clients = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            MailFolder f = (MailFolder) adapter.getItem(i);
            if (f != null && f.getFolderName().equals("INBOX.Clients")) {
                clients = i;
            }
        }
        click(listOf(folders), clients);
        // The folder list finishes once the move has been made, so the store can be read right
        // after.
        await(() -> folders.isFinishing());
        assertEquals(List.of("Wedding shoot in June"), storeSubjects(kim, "INBOX.Clients"));

        // delete: into the trash
        shadowOf(inbox).receiveResult(move, shadowOf(folders).getResultCode(), null);
        // After the result is passed back, the list reloads, dropping the moved message.
        await(() -> !subjects(inbox).contains("Wedding shoot in June"));
        select(inbox, "50% off lenses this week only");
        inbox.findViewById(R.id.btn_delete).performClick();
        await(() -> storeSubjects(kim, MailStore.TRASH).contains("50% off lenses this week only"));
        // Once one message is moved and one deleted, only the third is left in the inbox.
        assertEquals(List.of("Your prints have shipped"), storeSubjects(kim, MailStore.INBOX));
    }

    /** Dana's search form, from the message list's search menu. */
    MailSearchActivity searchForm() throws Exception {
        MessageListActivity inbox = openInbox("dana@dana-alvarez.example", "Inbox-Sunny-42");
        // The handler is called directly with a menu item carrying only the search id, and the
        // activity answers by starting the search form for a result.
        inbox.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(inbox, 0, R.id.menu_search_mail, 0, 0, ""));
        Intent search = shadowOf(inbox).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MailSearchActivity.class, search).setup().get();
    }

    /** Searches for the term on the form: the results screen, once it shows them. */
    static ActivityController<MessageListActivity> search(MailSearchActivity form, String term) throws Exception {
        ((EditText) form.findViewById(R.id.et_search)).setText(term);
        // The results come back as a message list started for a result, read from the form below.
        form.findViewById(R.id.btn_search).performClick();

        Intent results = shadowOf(form).getNextStartedActivityForResult().intent;
        // Returns the controller rather than the activity so the caller can drive the lifecycle,
        // as the back test does.
        ActivityController<MessageListActivity> found = Robolectric.buildActivity(MessageListActivity.class, results).setup().visible();
        // Waits for at least one row, so only terms with hits suit this helper.
        await(() -> subjects(found.get()).size() > 0);
        return found;
    }

    @Test
    public void searchFindsMessagesByTerm() throws Exception {
        // Exactly one inbox message matches the term.
        assertEquals(List.of("The real tres leches recipe"), subjects(search(searchForm(), "tres leches").get()));
    }

    @Test
    public void backFromSearchResultsKeepsTheUserSignedInForASecondSearch() throws Exception {
        MailSearchActivity form = searchForm();
        ActivityController<MessageListActivity> first = search(form, "tres leches");
        // Back and a full teardown of the first results come before the second search on the same
        // form.
        first.get().onBackPressed();
        first.pause().stop().destroy();
        assertEquals(List.of("Lunch on Friday?"), subjects(search(form, "terrace").get()));
        // Tearing down the results screen must leave the account signed in.
        assertTrue(AccountManager.getInstance().getCurrentAccount().isLoggedIn());
    }

    @Test
    public void replyAllLeavesTheOwnAddressOutOfCc() throws Exception {
        MessageListActivity inbox = openInbox("lee@parkfamily.example", "Maple-Mail-7");
        // The message has a second recipient besides the signed-in address, which reply-all
        // carries into cc.
        EmailMessageActivity message = openMessage(inbox, "Carpool for Saturday's game");
        MailComposeTest.menu(message, R.id.menu_reply);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reply_all).performClick();
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class,
                MailComposeTest.started(message, ComposeActivity.class)).setup().get();
        // Cc holds only the other address; the signed-in one is left out.
        assertEquals("ana@ruiz-home.example", MailComposeTest.text(compose, R.id.mactv_cc));
        String subject = MailComposeTest.text(compose, R.id.et_subject);
        MailComposeTest.menu(compose, R.id.ic_menu_send);
        await(() -> compose.isFinishing());
        // The sent copy keeps the same cc.
        assertEquals("ana@ruiz-home.example", MailComposeTest.find("lee@parkfamily.example", MailStore.SENT, subject).cc);
        // A null lookup shows the signed-in address got no copy in its own inbox.
        assertNull(MailComposeTest.find("lee@parkfamily.example", MailStore.INBOX, subject));
    }

    /** The status of the stand-in's web mail client page of a session. */
    static int clientPage(String clientUrl) throws Exception {
        // Opens a plain HTTP connection and returns only the status code; the body is never read.
        return ((HttpURLConnection) new URL(clientUrl).openConnection()).getResponseCode();
    }

    @Test
    public void loggingOutEndsTheSession() throws Exception {
        MessageListActivity inbox = openInbox("kim@kimstudio.example", "Studio#Kim9");
        // The session's web client URL, read before logout.
        String client = AccountManager.getInstance().getCurrentAccount().getClientUrl();
        // 200 shows the session is live before logout.
        assertEquals(200, clientPage(client));
        MailComposeTest.menu(inbox, R.id.menu_account_screen);
        AccountScreenActivity hub = Robolectric.buildActivity(AccountScreenActivity.class,
                shadowOf(inbox).getNextStartedActivityForResult().intent).setup().get();
        // the app's tasks start once the tap is handled, as they usually do on a device
        Semaphore tapped = new Semaphore(0);
        // The queued task holds the serial executor until release, so any AsyncTask queued on it
        // during the click waits until the click has been handled.
        AsyncTask.SERIAL_EXECUTOR.execute(tapped::acquireUninterruptibly);
        hub.findViewById(R.id.btn_log_out).performClick();
        tapped.release();
        // The screen finishes during the click itself, before any queued task has run.
        assertTrue(hub.isFinishing());
        // Once the logout reaches the server, the client page answers 401.
        await(() -> clientPage(client) == 401);
        // a Logout naming no session is refused too
        assertTrue(GDMSAClient.instance().logout(GDMSAClient.instance().getSoapHeaderXML()).contains("ResultCode&gt;-100&lt;"));
    }
}
