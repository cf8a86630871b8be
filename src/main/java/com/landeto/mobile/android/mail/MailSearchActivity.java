/*
 * Builds a mail search form with a search term, a field choice, a read-status filter, a flagged
 * filter and a set of folders picked in a checkbox dialog. Starting a search packs these choices
 * into MessageListActivity.SearchParameters and opens the message list in search mode for a
 * result. If that list returns the modify code, its search term is copied back into the field so
 * the search can be refined. The options menu resets the form, cancels, or logs out, passing a
 * logged-out result to the caller.
 */
package com.landeto.mobile.android.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.adapters.MailSearchFoldersAdapter;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.Arrays;

public class MailSearchActivity extends GDActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, View.OnKeyListener {

    /**
     * Identifies the message-list launch in onActivityResult.
     */
    private static final int REQUEST_CODE_SEARCH = 12;

    private EditText mETSearchField;
    private Spinner mSPFields;
    private Button mBtnFolders;
    private Spinner mSPReadStatus;
    private Spinner mSPFlagged;
    private Button mBtnSearch;

    private MailSearchFoldersAdapter mFoldersAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_search_view);

        setGoBackNotUp(true);

        // Sorted in place by MailFolder's natural ordering before the adapter shows them in the
        // folder dialog.
        MailFolder[] folders = AccountManager.getInstance().getFolderArray();

        // sort the folders
        Arrays.sort(folders);

        mFoldersAdapter = new MailSearchFoldersAdapter(this, folders);

        mETSearchField = (EditText)findViewById(R.id.et_search);
        mSPFields = (Spinner)findViewById(R.id.spinner_search_fields);
        // Looked up by a spinner id but used as a Button whose label summarises the checked
        // folders, and pressing it opens the folder dialog.
        mBtnFolders = (Button)findViewById(R.id.spinner_search_folders);
        mSPReadStatus = (Spinner)findViewById(R.id.spinner_search_read_status);
        mSPFlagged = (Spinner)findViewById(R.id.spinner_search_flagged);
        mBtnSearch = (Button)findViewById(R.id.btn_search);

        mBtnSearch.setOnClickListener(this);
        mBtnFolders.setOnClickListener(this);
        mETSearchField.setOnEditorActionListener(this);
        mETSearchField.setOnKeyListener(this);
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.EMAIL_MODE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_search:
            searchClicked();
            break;

        case R.id.spinner_search_folders:
            createFoldersDialog();
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // The menu is cleared before inflating, so items added by the superclass or by an earlier
        // prepare are not shown twice.
        super.onPrepareOptionsMenu(menu);
        menu.clear();

        getSupportMenuInflater().inflate(R.menu.mail_search, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // The superclass handles the item first; when it does not, the default branch asks it
        // again so the result reflects its answer.
        boolean result = true;
        boolean actionbarHandled = super.onOptionsItemSelected(item);
        if (!actionbarHandled) {
            switch (item.getItemId()) {
            case R.id.menu_reset:
                resetClicked();
                break;

            case R.id.menu_cancel:
                UIUtil.hideSoftKeys(this);
                finish();
                break;

            case R.id.menu_logout:
                // Clears the current login and transitory accounts, then reports the logout
                // through the result code before closing.
                AccountManager accountManager = AccountManager.getInstance();
                accountManager.logoutAndClear();

                accountManager.deleteTransitoryMailAccounts();

                setResult(GDMailConstants.RESULT_CODE_LOGGED_OUT);
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard is hidden for any editor action, but only the search action starts a search
        // and consumes the event.
        UIUtil.hideSoftKeys(this);

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchClicked();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Only the modify result from the search list is acted on; a missing term leaves the field
        // as it was.
        case REQUEST_CODE_SEARCH:
            if (resultCode == GDMailConstants.RESULT_CODE_SEARCH_MODIFY) {
                String searchTerm = data.getStringExtra("extra_search_term");
                if (searchTerm != null) {
                    mETSearchField.setText(searchTerm);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Returns each control to its first entry and clears the folder choice; the button label is
     * refreshed after the adapter reset so it reads as all folders again.
     */
    private void resetClicked() {
        UIUtil.hideSoftKeys(this);
        mETSearchField.setText("");
        mSPFields.setSelection(0);
        mFoldersAdapter.reset();
        updateFoldersSpinner();
        mSPReadStatus.setSelection(0);
        mSPFlagged.setSelection(0);
    }

    private void searchClicked() {
        UIUtil.hideSoftKeys(this);

        MessageListActivity.SearchParameters searchParameters = new MessageListActivity.SearchParameters();
        searchParameters.mFolderNums = mFoldersAdapter.buildFolderNumString();
        searchParameters.mSearchTerm = Utils.getTextFromEditText(mETSearchField);

        Resources res = getResources();
        // Each spinner position indexes a parallel value array, e.g. position 1 picks the second
        // value. Nothing selected leaves that parameter unset, and each value array must be at
        // least as long as its spinner's entries.
        int fieldSelection = mSPFields.getSelectedItemPosition();
        if (fieldSelection != AdapterView.INVALID_POSITION) {
            String[] fieldValues = res.getStringArray(R.array.spinner_entries_search_field_values);
            searchParameters.mSearchField = fieldValues[fieldSelection];
        }
        int readStatusSelection = mSPReadStatus.getSelectedItemPosition();
        if (readStatusSelection != AdapterView.INVALID_POSITION) {
            String[] readStatusValues = res.getStringArray(R.array.spinner_entries_search_read_status_values);
            searchParameters.mReadFilter = readStatusValues[readStatusSelection];
        }
        int flagSelection = mSPFlagged.getSelectedItemPosition();
        if (flagSelection != AdapterView.INVALID_POSITION) {
            String[] flaggedValues = res.getStringArray(R.array.spinner_entries_search_flagged_values);
            searchParameters.mFlaggedFilter = flaggedValues[flagSelection];
        }

        Intent intent = new Intent(this, MessageListActivity.class);
        // Search mode is flagged in the intent, and starting for a result lets a modify request
        // return to onActivityResult.
        intent.putExtra("extra_mode_search", true);
        searchParameters.loadParametersIntoIntent(intent);
        startActivityForResult(intent, REQUEST_CODE_SEARCH);
    }

    /**
     * Wraps the dialog in an edit session: onEditStart runs before showing, OK refreshes the label
     * and finishes with true, and both Cancel and back dismissal finish with false.
     */
    private void createFoldersDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.spinner_entries_title_search_folders)
                .setAdapter(mFoldersAdapter, null)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateFoldersSpinner();
                        mFoldersAdapter.onEditFinish(true);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFoldersAdapter.onEditFinish(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mFoldersAdapter.onEditFinish(false);
                    }
                })
                .create();

        mFoldersAdapter.onEditStart();

        ListView listView = dialog.getListView();
        // The builder gets no click listener, so item taps are routed to the adapter from the
        // dialog's own list view.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mFoldersAdapter.onItemClick(position);
            }
        });

        dialog.show();
    }

    private void updateFoldersSpinner() {
        String folders;
        int numChecked = mFoldersAdapter.getCheckedCount();
        // No folders checked and all checked both read as all folders; otherwise one gives the
        // single label, and e.g. 3 gives the multiple label formatted with 3.
        if (numChecked == 0 || mFoldersAdapter.areAllItemsChecked()) {
            folders = getString(R.string.spinner_entry_search_folders_all);
        }
        else {
            if (numChecked == 1) {
                folders = getString(R.string.spinner_entry_search_folders_count_single);
            }
            else {
                folders = getString(R.string.spinner_entry_search_folders_count_multiple,
                        numChecked);
            }
        }
        mBtnFolders.setText(folders);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is consumed on both key down and key up, but the search runs only on key up, so
        // one press starts one search.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                searchClicked();
            }
            return true;
        }
        return false;
    }

}
