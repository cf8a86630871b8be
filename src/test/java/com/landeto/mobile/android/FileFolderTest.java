/*
 * Drives the file-folder screens end to end under Robolectric, against a file store reached
 * through StubServer.start().files(), whose per-login home directories are what each account's
 * folders list. The helpers seed an account with files on disk and sign in through the launcher's
 * router. They build FoldersListActivity from the intent the login starts, then act through
 * context-menu, options-menu and dialog calls. Because the app answers asynchronously, each check
 * after an action is an await that polls the on-disk directory or the adapter, not an immediate
 * assert. OFFAccountManager.getInstance() is shared by all tests, so signIn resets its current
 * account and account map before every sign-in.
 */
package com.landeto.mobile.android;

import static com.landeto.mobile.android.ShopperLoginTest.await;
import static com.landeto.mobile.android.ShopperLoginTest.dialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.off.AbstractFolderObject;
import com.landeto.mobile.android.off.FolderFileChooserActivity;
import com.landeto.mobile.android.off.FoldersListActivity;
import com.landeto.mobile.android.off.OFFAccountManager;
import com.landeto.mobile.android.off.OFFAccountsFragment;
import com.landeto.mobile.android.off.OFFLoginActivity;
import com.landeto.mobile.android.off.OffLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.landeto.stubs.FileFolders;
import com.landeto.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(StandInTestRunner.class)
public class FileFolderTest {

    /** Opens the file folder from the navigation's OFFView, as the launcher does, and signs in. */
    static OFFLoginActivity signIn(String login, String password) throws Exception {
        // Delegates with keep-logged-in unchecked; the tests that need the account remembered call
        // the three-argument form instead.
        return signIn(login, password, false);
    }

    static OFFLoginActivity signIn(String login, String password, boolean keepLoggedIn) throws Exception {
        // Clearing the shared account manager first means no earlier test's current or remembered
        // account can change where the router sends the intent, which the assertion below expects
        // to be the login screen.
        OFFAccountManager.getInstance().setCurrentAccount(null);
        OFFAccountManager.getInstance().getAccountMap().clear();
        // The launcher's main activity is used only as the context that starts the OFF_VIEW
        // intent, the way a tap in its navigation would.
        GoDaddyMainActivity home = LauncherTest.launch();
        GDView off = new GDView();
        off.type = GDViewController.OFF_VIEW;
        GDViewController.launchIntentForView(home, off);
        // Only create() is run on the router, and its started activity is read right after, so its
        // routing decision is made during creation.
        OffLaunchActivity router = Robolectric.buildActivity(OffLaunchActivity.class, shadowOf(home).getNextStartedActivity()).create().get();
        Intent next = shadowOf(router).getNextStartedActivity();
        assertEquals(OFFLoginActivity.class.getName(), next.getComponent().getClassName());

        // setup() runs the full create/start/resume cycle so the views exist; the fields are
        // filled before the click because the login reads them when the button is pressed.
        OFFLoginActivity activity = Robolectric.buildActivity(OFFLoginActivity.class, next).setup().get();
        ((CheckBox) activity.findViewById(R.id.cb_keep_logged_in)).setChecked(keepLoggedIn);
        ((EditText) activity.findViewById(R.id.off_user)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The login request runs asynchronously, so this returns right after the click; callers
        // await either the started FoldersListActivity or an error dialog.
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /** Signs in and opens the home folder the login leads to, once it lists as many items as the directory holds. */
    static FoldersListActivity openHome(String login, String password) throws Exception {
        final OFFLoginActivity activity = signIn(login, password);
        // Peeking does not consume the intent, so the next line can still take it once it exists.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FoldersListActivity.class.getName(), started.getComponent().getClassName());
        FoldersListActivity home = Robolectric.buildActivity(FoldersListActivity.class, started).setup().get();
        // The home folder counts as opened only when the adapter equals the ordered directory
        // listing, so later position lookups see every item.
        awaitListing(home, files().home(login));
        return home;
    }

    static FileFolders files() {
        // Goes through StubServer.start() on each call rather than keeping a reference, so callers
        // reach the file store of the server that is currently started.
        return StubServer.start().files();
    }

    /** A new account of the stand-in holding the given files (name, text) in its home folder. */
    static String account(String login, String... files) throws Exception {
        // Every seeded account gets the same password, which is why the tests sign in with that
        // literal.
        files().createAccount(login, "Test-Pass-1");
        // Arguments are taken in pairs (relative path, UTF-8 text); the i + 1 < length test drops
        // a trailing odd argument. For example ("notes.txt", "first notes", "old/keep.txt",
        // "keep") writes two files, the second inside a new folder old.
        for (int i = 0; i + 1 < files.length; i += 2) {
            Path p = files().home(login).resolve(files[i]);
            // Needed for nested paths such as old/keep.txt; for a top-level file it only finds the
            // home folder already there.
            Files.createDirectories(p.getParent());
            Files.write(p, files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return login;
    }

    static ListView list(Activity activity) {
        // Both the folder list and the folder chooser put their list under the platform id
        // android.R.id.list, so this one lookup serves both.
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Names the list shows. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to AbstractFolderObject, so a list holding any other item
            // type throws ClassCastException here.
            names.add(((AbstractFolderObject) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    static int position(ListView list, String name) {
        // Yields -1 when the name is not listed; callers await a non-negative position before
        // using it as a row.
        return names(list).indexOf(name);
    }

    /** Names in the directory: folders first, then files, by name, as the list shows them. */
    static List<String> directory(Path dir) throws Exception {
        try (Stream<Path> all = Files.list(dir)) {
            // Sorting on !isDirectory puts false (folders) before true (files), then by lowercased
            // name: directories Photos and Recipes plus file price-list.txt give [Photos, Recipes,
            // price-list.txt], the order the app's list is expected to show.
            return all.sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p))
                    .thenComparing(p -> p.getFileName().toString().toLowerCase()))
                    .map(p -> p.getFileName().toString()).collect(Collectors.toList());
        }
    }

    static void awaitListing(final Activity activity, final Path dir) throws Exception {
        // Both sides are recomputed on every poll and compared as whole ordered lists, so an
        // extra, missing or misplaced entry keeps it waiting.
        await(() -> names(list(activity)).equals(directory(dir)));
    }

    /** Picks a context menu item on a row, as a long press on it does. */
    static void contextItem(Activity activity, final int id, final int position) {
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The menu info carries only the row position (no target view, id 0), so the
                // activity can tell the row apart only by position.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    /** Types into the text field of the dialog on top and presses OK. */
    static void answerDialog(String text) {
        // Takes the most recently shown alert dialog, so it must be called after the action that
        // opens the prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = editText(dialog.getWindow().getDecorView());
        // The text is set before OK is pressed because the dialog reads its field when the
        // positive button fires; if no EditText is found, input is null and this throws.
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search in child order that returns the first EditText reached, or null when the
     * subtree has none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the destination folder in the folder chooser the activity started and hands it back. */
    static void chooseFolder(FoldersListActivity activity, String folder) throws Exception {
        // Consumes the chooser intent the copy or move action started for a result, so it must
        // follow that context action and is good for one chooser only.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        final FolderFileChooserActivity chooser = Robolectric.buildActivity(FolderFileChooserActivity.class, started).setup().get();
        // The chooser loads its listing asynchronously, so the target folder must appear before
        // its row can be clicked.
        await(() -> position(list(chooser), folder) >= 0);
        chooser.onItemClick(null, null, position(list(chooser), folder), 0);
        // Clicking a folder opens it in the chooser; the wait ends once the list is empty or no
        // longer shows the folder's own name, taken to mean the chooser now shows that folder's
        // contents.
        await(() -> list(chooser).getAdapter().getCount() == 0 || position(list(chooser), folder) < 0);
        chooser.findViewById(android.R.id.button1).performClick();
        // Pressing button1 confirms the folder and must finish the chooser, or there would be no
        // result to pass back.
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code and intent back to the listing activity, as the
        // framework does when the chooser closes.
        shadowOf(activity).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void goodPasswordOpensTheHomeFolderListingItsDirectory() throws Exception {
        FoldersListActivity home = openHome("dana.files", "Paper-Boat-9");
        assertTrue(OFFAccountManager.getInstance().getCurrentAccount().isLoggedIn());
        // The preset account's home holds two folders and one file, and the expected list is
        // already in folder-first, case-insensitive order.
        assertEquals(Arrays.asList("Photos", "Recipes", "price-list.txt"), names(list(home)));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final OFFLoginActivity login = signIn("dana.files", "wrong-password");
        await(() -> dialogShows("The user name or password is incorrect."));
        assertFalse(login.isFinishing());
        // The current account stays null only because signIn cleared it; a refused login must not
        // set one.
        assertEquals(null, OFFAccountManager.getInstance().getCurrentAccount());
    }

    /** Picks an item of the screen's options menu. */
    static void menuItem(FoldersListActivity activity, int id) {
        // The wrapper adapts the Robolectric menu item to the ActionBarSherlock MenuItem type that
        // the activity's handler receives.
        activity.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
    }

    static void confirm() {
        // Presses OK on the newest alert dialog, which here is the confirmation that a delete
        // opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void createRenameAndDeleteChangeTheDirectory() throws Exception {
        // One file at the top and one file inside folder old, so renaming the folder can be
        // checked to carry its contents along.
        String login = account("ff-create", "notes.txt", "first notes", "old/keep.txt", "keep");
        final Path dir = files().home(login);
        final FoldersListActivity home = openHome(login, "Test-Pass-1");

        menuItem(home, 7649); // add new: a folder
        // The add-new menu opens a dialog whose button1 creates a folder; button2 starts an upload
        // instead.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        answerDialog("Invoices");
        // The disk is checked first, then the listing, because the list refreshes only after the
        // server has made the change.
        await(() -> Files.isDirectory(dir.resolve("Invoices")));
        awaitListing(home, dir);

        contextItem(home, GDAndroidConstants.CTX_MENU_EDIT_ID, position(list(home), "notes.txt"));
        answerDialog("minutes.txt");
        await(() -> Files.exists(dir.resolve("minutes.txt")) && !Files.exists(dir.resolve("notes.txt")));
        contextItem(home, GDAndroidConstants.CTX_MENU_EDIT_ID, position(list(home), "old"));
        answerDialog("archive");
        // The renamed folder must still hold keep.txt, and the old name must be gone.
        await(() -> Files.exists(dir.resolve("archive/keep.txt")) && !Files.exists(dir.resolve("old")));
        // containsAll is used instead of full equality because the list may still be refreshing
        // while the check runs.
        await(() -> names(list(home)).containsAll(Arrays.asList("archive", "minutes.txt")));

        contextItem(home, GDAndroidConstants.CTX_MENU_DELETE_ID, position(list(home), "minutes.txt"));
        confirm();
        await(() -> !Files.exists(dir.resolve("minutes.txt")));
        // The folder is deleted with its contents inside, which a plain empty-directory delete
        // would not allow.
        contextItem(home, GDAndroidConstants.CTX_MENU_DELETE_ID, position(list(home), "archive"));
        confirm();
        await(() -> !Files.exists(dir.resolve("archive")));
        awaitListing(home, dir);
        // After the deletes, only the folder created at the start remains.
        assertEquals(Arrays.asList("Invoices"), names(list(home)));
    }

    @Test
    public void moveAndCopyChangeTheDirectory() throws Exception {
        String login = account("ff-move", "report.txt", "first quarter", "Drafts/plan.txt", "plan");
        final Path dir = files().home(login);
        // Created on disk before sign-in, so the empty Archive folder is already in the first
        // listing.
        Files.createDirectories(dir.resolve("Archive"));
        final FoldersListActivity home = openHome(login, "Test-Pass-1");

        contextItem(home, GDAndroidConstants.CTX_MENU_COPY_ID, position(list(home), "report.txt"));
        chooseFolder(home, "Archive");
        // A copy leaves the source in place, unlike the move below.
        await(() -> Files.exists(dir.resolve("Archive/report.txt")) && Files.exists(dir.resolve("report.txt")));
        // After a copy the activity shows the destination folder, which is why the listing
        // compared is Archive and not the home folder.
        awaitListing(home, dir.resolve("Archive"));

        // Returns to the root listing so the Drafts row can be found again.
        menuItem(home, 7651); // home
        awaitListing(home, dir);
        contextItem(home, GDAndroidConstants.CTX_MENU_MOVE_ID, position(list(home), "Drafts"));
        chooseFolder(home, "Archive");
        await(() -> Files.exists(dir.resolve("Archive/Drafts/plan.txt")) && !Files.exists(dir.resolve("Drafts")));
        awaitListing(home, dir.resolve("Archive"));
        // Inside Archive the moved folder sorts before the copied file, matching the folder-first
        // order of directory().
        assertEquals(Arrays.asList("Drafts", "report.txt"), names(list(home)));
    }

    @Test
    public void uploadedFileArrivesWithItsBytesAndDownloadsBack() throws Exception {
        String login = account("ff-upload", "existing.txt", "already here");
        final Path dir = files().home(login);
        final FoldersListActivity home = openHome(login, "Test-Pass-1");
        // 20000 varied bytes make the byte-for-byte comparisons catch truncation or reordering.
        // For example, i = 1 gives 31, and i = 300 gives 9300 + 1 = 9301, stored as 9301 mod 256 =
        // 85.
        final byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + i / 256);
        }
        // Written to the app's cache directory so a file Uri can point at it like a picked
        // document.
        File local = new File(home.getCacheDir(), "photo.bin");
        Files.write(local.toPath(), bytes);

        menuItem(home, 7649); // add new: upload a file
        // button2 of the add-new dialog is the upload choice.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        // Discards a plainly started activity that the upload path leaves in the queue, so the
        // later peek at the view intent is not satisfied by it.
        shadowOf(home).getNextStartedActivity();
        // Returns the file Uri as a document picker would, which starts the upload.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        await(() -> Files.exists(dir.resolve("photo.bin")) && Arrays.equals(bytes, Files.readAllBytes(dir.resolve("photo.bin"))));

        // the listed upload, viewed, downloads back the same bytes (to the device's storage)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Waits for both the row and a non-null id on its item, so viewing is requested for an
        // item that the server's listing has identified.
        await(() -> position(list(home), "photo.bin") >= 0
                && ((AbstractFolderObject) list(home).getAdapter().getItem(position(list(home), "photo.bin"))).id != null);
        contextItem(home, GDAndroidConstants.CTX_MENU_VIEW_ID, position(list(home), "photo.bin"));
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data is a local file path, and the file there must hold exactly the
        // uploaded bytes.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(view.getData().getPath()).toPath())));

        // a listed file that the server no longer has is not opened: the download's error is shown
        Files.delete(dir.resolve("existing.txt"));
        contextItem(home, GDAndroidConstants.CTX_MENU_VIEW_ID, position(list(home), "existing.txt"));
        await(() -> dialogShows(home.getString(R.string.off_view_error)));
        // Nothing may be started: a failed download shows its error instead of opening a viewer.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void keptAccountLoggedOutIsListedByTheAccountPagerAndSignsInAgain() throws Exception {
        // Keeping the login makes the login screen show a disclaimer that must be accepted before
        // it moves on.
        final OFFLoginActivity login = signIn(account("ff-kept", "a.txt", "a"), "Test-Pass-1", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the disclaimer
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        FoldersListActivity folders = Robolectric.buildActivity(FoldersListActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // The log-out menu finishes the folder list and starts the router again.
        menuItem(folders, 7665); // log out: back to the router, which offers the kept account
        assertTrue(folders.isFinishing());
        OffLaunchActivity router = Robolectric.buildActivity(OffLaunchActivity.class, shadowOf(folders).getNextStartedActivity()).create().get();
        // With a kept account known, the router starts the account pager for a result instead of
        // the login screen.
        Intent pagerIntent = shadowOf(router).getNextStartedActivityForResult().intent;
        assertEquals(AccountsPager.class.getName(), pagerIntent.getComponent().getClassName());
        // visible() attaches the window so the pager's rows are laid out and their texts can be
        // read.
        final AccountsPager pager = Robolectric.buildActivity(AccountsPager.class, pagerIntent).setup().visible().get();
        await(() -> StartApp.texts(pager.getWindow().getDecorView()).contains("ff-kept"));

        OFFAccountsFragment page = (OFFAccountsFragment) pager.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.accounts_pager + ":" + AccountsPager.PAGE_OFF);
        ListView accounts = page.getListView();
        // Each row view is rendered and searched for the login text; row stays -1 if no row
        // matches, and the last matching row wins.
        int row = -1;
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            if (StartApp.texts(accounts.getAdapter().getView(i, null, accounts)).contains("ff-kept")) {
                row = i;
            }
        }
        // The row is passed as both position and id.
        page.onItemClick(accounts, null, row, row);
        await(() -> shadowOf(pager).peekNextStartedActivity() != null
                && FoldersListActivity.class.getName().equals(shadowOf(pager).peekNextStartedActivity().getComponent().getClassName()));
        // The kept account becomes current without a password being typed again.
        assertEquals("ff-kept", OFFAccountManager.getInstance().getCurrentAccount().getUsername());
    }

    @Test
    public void signingInAgainWithAChangedPasswordKeepsTheNewOne() throws Exception {
        // An account with no files; its first sign-in keeps it in the account manager with the
        // first password.
        final OFFLoginActivity first = signIn(account("ff-changed"), "Test-Pass-1", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the disclaimer
        await(() -> shadowOf(first).peekNextStartedActivity() != null);
        // Consumes the folder-list intent so the queue holds nothing from this first sign-in.
        shadowOf(first).getNextStartedActivity();
        files().createAccount("ff-changed", "Test-Pass-2"); // changed elsewhere

        // Built without an intent, as opening the login screen directly would.
        final OFFLoginActivity again = Robolectric.buildActivity(OFFLoginActivity.class).setup().get();
        ((CheckBox) again.findViewById(R.id.cb_keep_logged_in)).setChecked(true);
        ((EditText) again.findViewById(R.id.off_user)).setText("ff-changed");
        ((EditText) again.findViewById(R.id.password)).setText("Test-Pass-2");
        again.findViewById(R.id.btn_login).performClick();
        // Keeping the login shows the disclaimer again, and it is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        // The remembered account must now carry the new password rather than the one saved at the
        // first sign-in.
        assertEquals("Test-Pass-2", OFFAccountManager.getInstance().getAccountByUsername("ff-changed").getPassword());
    }

    @Test
    public void signedInShopperPlansAreFetchedAtTheLoginScreen() throws Exception {
        final ShopperLoginActivity shopper = ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        // The shopper login finishes only once its sign-in is done, and the plans fetch depends on
        // it.
        await(() -> shopper.isFinishing());
        // Setting up the login screen is what starts fetching the signed-in shopper's plans.
        Robolectric.buildActivity(OFFLoginActivity.class).setup();
        final OFFAccountManager manager = OFFAccountManager.getInstance();
        // the lists are replaced when dana's plans arrive (another shopper's may be there before)
        await(() -> manager.getAssociatedUserOffAccounts() != null && !manager.getAssociatedUserOffAccounts().isEmpty()
                && "dana.files".equals(manager.getAssociatedUserOffAccounts().get(0).mUserId));

        // Once the right plans have arrived, each list is checked to hold exactly one account.
        assertEquals(1, manager.getAssociatedUserOffAccounts().size());
        assertEquals("dana.files", manager.getAssociatedUserOffAccounts().get(0).mUserId);
        assertEquals("dana@dana-alvarez.example", manager.getAssociatedUserOffAccounts().get(0).mEmail);
        assertEquals(1, manager.getUnassociatedUserOffAccounts().size());
        assertEquals("off-20932", manager.getUnassociatedUserOffAccounts().get(0).mAccountUid);
    }
}
