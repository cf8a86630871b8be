package com.landeto.mobile.android.mail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.adapters.WorkspaceContactsListAdapter;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;
import com.landeto.mobile.android.mail.tasks.PopulateWorkspaceContactsTask;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * Activity class which displays an alphabetical list
 * of email contacts contained in the user's Workspace.
 */
public class WorkspaceContactsActivity extends GDSlidingListActivity
    implements AdapterView.OnItemClickListener, TextWatcher {

  /**
   * Extra indicating that the activity should work
   * in email contact selection mode.
   */
  public static final String EXTRA_SELECT_WORKSPACE_CONTACT = "extra_select_workspace_contact";

  /**
   * Position index for when no list item is clicked.
   */
  private static final int POSITION_CLICKED_NONE = -1;

  /**
   * Activity constant specifying that the user is selecting a contact. In this
   * mode, the user can click on a contact in the list and the activity returns
   * the selected contact to the caller.
   */
  private static final int MODE_SELECT_CONTACTS = 0;

  /**
   * Activity constant specifying that the user is editing contacts. In this
   * mode, the user can click on a contact in the list and launch the
   * edit contact activity.
   */
  private static final int MODE_EDIT_CONTACTS = 1;

  private EditText mETSearchField;
  private TextView mTVEmptyListMessage;
  private ProgressBar mProgressBar;
  private FetchWorkspaceContactsTask mFetchWorkspaceContactsTask;
  private ContactFilterTask mContactFilterTask;

  private WorkspaceContactsListAdapter mListAdapter;

  /**
   * Member var to track which mode the user is
   * operating under, be it selecting contacts or editing contacts.
   */
  private int mMode;

  /**
   * Adapter index of the row last sent to the edit activity. It is reset to POSITION_CLICKED_NONE
   * after every filter, because positions from the previous list no longer match the rows.
   */
  private int mPositionClicked;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.workspace_contacts_view);

    // A null fetch task means no fetch is running. onResume and the refresh item both rely on
    // this.
    mFetchWorkspaceContactsTask = null;

    /* Set up our list. */
    mListAdapter = new WorkspaceContactsListAdapter(this);
    setListAdapter(mListAdapter);
    ListView listView = getListView();
    listView.setOnItemClickListener(this);
    listView.setOnCreateContextMenuListener(this);

    mETSearchField = (EditText)findViewById(R.id.et_search_field);
    mETSearchField.addTextChangedListener(this);

    /* Check to see if we're selecting contacts or editing contacts. */
    final Intent intent = getIntent();
    // Only the presence of the extra is checked; its value is ignored.
    if(intent != null && intent.hasExtra(EXTRA_SELECT_WORKSPACE_CONTACT)) {
      mMode = MODE_SELECT_CONTACTS;
    } else {
      mMode = MODE_EDIT_CONTACTS;
    }

    mProgressBar = (ProgressBar)findViewById(R.id.pb_filter_activity);
    mTVEmptyListMessage = (TextView)findViewById(R.id.tv_empty_list_message);
  }

  @Override
  public void onResume() {
    super.onResume();

    final HashMap<Character, List<MailDirectoryEntry>> mailDirectoryEntriesMap =
        AccountManager.getInstance().getMailDirectoryEntriesMap();
      if (mailDirectoryEntriesMap != null) {
        /* Only filter here when no fetch is running; a finished fetch starts the filter itself. */
        if(mFetchWorkspaceContactsTask == null) {
          mContactFilterTask = new ContactFilterTask();
          mContactFilterTask.execute();
        }
      } else {
        // Nothing is loaded yet, so the contacts are fetched. The fetch starts the filter itself
        // when it completes.
        resetList();
      }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A cancelled fetch skips the filter its completion would otherwise start.
    if(mFetchWorkspaceContactsTask != null) {
      mFetchWorkspaceContactsTask.cancelTask();
    }
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
      final long id) {
    final MailDirectoryEntry entry = mListAdapter.getItem(position);

    switch(mMode) {
      case MODE_SELECT_CONTACTS:
        selectContact(entry);
        break;

      // Every mode other than selection opens the contact for editing.
      default:
        editContact(position, entry);
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
    getSupportMenuInflater().inflate(R.menu.workspace_contacts, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.menu_refresh:
        // A refresh is ignored while a fetch is pending. The reference is cleared when that fetch
        // completes.
        if(mFetchWorkspaceContactsTask == null) {
          mFetchWorkspaceContactsTask = new FetchWorkspaceContactsTask();
          mFetchWorkspaceContactsTask.execute();
        }
        handled = true;
        break;

      case R.id.menu_add_contact:
        final Intent launchIntent = new Intent(this, WorkspaceContactEditActivity.class);
        launchIntent.putExtra("EXTRA_ADD_CONTACT", true);
        startActivityForResult(launchIntent, GDMailConstants.REQUEST_CODE_EDIT_WORKSPACE_CONTACT);
        handled = true;
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    final MailDirectoryEntry entry = mListAdapter.getItem(info.position);
    // With no entry at this position, the menu gets no header and no items.
    if (entry != null) {
      final StringBuilder titleBuilder = new StringBuilder();

      if(!TextUtils.isEmpty(entry.mFirstName)) {
        titleBuilder.append(entry.mFirstName);
      }

      if(!TextUtils.isEmpty(entry.mLastName)) {
        if(titleBuilder.length() > 0) {
          titleBuilder.append(' ');
        }
        titleBuilder.append(entry.mLastName);
      }

      // The title is "First Last", or just the name that is present, e.g. "Ann" when the last name
      // is empty. When both are empty, the email address is used.
      String title;
      if(titleBuilder.length() > 0) {
        title = titleBuilder.toString();
      } else {
        title = entry.mEmail;
      }

      menu.setHeaderTitle(title);
      getMenuInflater().inflate(R.menu.cm_workspace_contacts, menu);
    }
  }

  /**
   * Context menus go through the platform, so this takes android.view.MenuItem rather than the
   * ActionBarSherlock type.
   */
  @Override
  public boolean onContextItemSelected(final android.view.MenuItem item) {
    boolean handled = false;

    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    final int position = info.position;
    final MailDirectoryEntry entry = mListAdapter.getItem(position);

    switch (item.getItemId()) {
      case R.id.mi_edit_contact:
        editContact(position, entry);
        handled = true;
        break;

      default:
        handled = super.onContextItemSelected(item);
        break;
    }

    return handled;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch(requestCode) {
      case GDMailConstants.REQUEST_CODE_EDIT_WORKSPACE_CONTACT:
        switch(resultCode) {
          case GDMailConstants.RESULT_CODE_EDIT_WORKSPACE_CONTACT_SAVED:
            UIUtil.alert(this, getString(R.string.dialog_message_save_contact_success));
            // A save result without the entry extra shows the alert but leaves the list unchanged.
            if(data != null && data.hasExtra("EXTRA_MAIL_DIRECTORY_ENTRY")) {
              /* Update the row that was edited. */
              if(mPositionClicked != POSITION_CLICKED_NONE) {
                final MailDirectoryEntry entry = data.getParcelableExtra("EXTRA_MAIL_DIRECTORY_ENTRY");
                // This replaces the row at the stored position, which is valid only if no filter
                // ran since the edit started.
                mListAdapter.updateEntry(mPositionClicked, entry);
                mListAdapter.notifyDataSetChanged();
              } else {
                resetList();
              }
            }
            break;

          case GDMailConstants.RESULT_CODE_EDIT_WORKSPACE_CONTACT_DELETED:
            // A delete result needs no data. Without a known row, the whole list is fetched again.
            if(mPositionClicked != POSITION_CLICKED_NONE) {
              mListAdapter.deleteItem(mPositionClicked);
              mListAdapter.notifyDataSetChanged();
            } else {
              resetList();
            }
            break;

          case GDMailConstants.RESULT_CODE_EDIT_WORKSPACE_CONTACT_ADDED:
            UIUtil.alert(this, getString(R.string.dialog_message_add_contact_success));
            if(data != null && data.hasExtra("EXTRA_MAIL_DIRECTORY_ENTRY")) {
              final MailDirectoryEntry entry = data.getParcelableExtra("EXTRA_MAIL_DIRECTORY_ENTRY");
              mListAdapter.addEntry(entry);
              mListAdapter.notifyDataSetChanged();
            }
            break;
        }
        break;
    }
  }

  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

  @Override
  public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    if(mContactFilterTask != null) {
      // Each keystroke starts a new filter. Cancelling the previous one keeps its older result
      // from overwriting the newer one, because a cancelled AsyncTask never reaches onPostExecute.
      mContactFilterTask.cancel(true);
    }

    mContactFilterTask = new ContactFilterTask();
    mContactFilterTask.execute();
  }

  @Override
  public void afterTextChanged(final Editable s) { }

  private class ContactFilterTask extends AsyncTask<Void, Void, HashMap<Character, List<MailDirectoryEntry>>> {
    @Override
    protected void onPreExecute() {
      mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected HashMap<Character, List<MailDirectoryEntry>> doInBackground(Void... params) {
      return getMailDirectoryEntriesMap();
    }

    @Override
    protected void onPostExecute(HashMap<Character, List<MailDirectoryEntry>> map) {
      // A null map leaves the current rows in place.
      if (map != null) {
        loadWorkspaceContacts(map);
      }

      mProgressBar.setVisibility(View.GONE);
      // Rows were rebuilt, so a stored position could point at a different contact.
      mPositionClicked = POSITION_CLICKED_NONE;
      // This message is set only after a filter finishes. The fetch blanks it, so "no contacts
      // found" is not shown while loading.
      mTVEmptyListMessage.setText(R.string.tv_label_mws_search_no_contacts_found);
    }
  }

  /**
   * Loads the contacts into our list of Workspace contacts.
   */
  private void loadWorkspaceContacts(HashMap<Character, List<MailDirectoryEntry>> map) {
    /* Disable fast scroll while the list is rebuilt. */
    final ListView lv = getListView();
    lv.setFastScrollEnabled(false);

    mListAdapter.buildList(map);
    mListAdapter.notifyDataSetChanged();

    /* Enable fast scroll. */
    lv.setFastScrollEnabled(true);
  }

  /**
   * Returns the provided Contact to the caller as the
   * activity result and finishes the activity.
   */
  private void selectContact(final MailDirectoryEntry entry) {
    String infoString;

    // With no entry or an empty email, the caller receives a null extra but still gets RESULT_OK.
    if(entry == null || TextUtils.isEmpty(entry.mEmail)) {
      infoString = null;
    } else {
      infoString = entry.toString();
    }

    final Intent intent = new Intent();
    intent.putExtra(EXTRA_SELECT_WORKSPACE_CONTACT, infoString);
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Edits the selected Contact such that the user
   * may make modifications to the selected contact
   * as well as view the contact's details.
   *
   * @param position Position of the edited item in the list.
   * @param entry Contact to edit.
   */
  private void editContact(final int position, final MailDirectoryEntry entry) {
    mPositionClicked = position;

    Intent launchIntent = new Intent(this, WorkspaceContactEditActivity.class);
    launchIntent.putExtra("EXTRA_MAIL_DIRECTORY_ENTRY", entry);
    launchIntent.putExtra("EXTRA_EDIT_CONTACT", true);
    startActivityForResult(launchIntent, GDMailConstants.REQUEST_CODE_EDIT_WORKSPACE_CONTACT);
  }

  /**
   * Returns a map of Mail Directory Entries, filtered by
   * the search filter in the submit text field.
   *
   * @return HashMap Map of Mail Directory Entries, filtered by
   *            the search filter in the submit text field.
   */
  private HashMap<Character, List<MailDirectoryEntry>> getMailDirectoryEntriesMap() {
    // The filter is always passed in lower case.
    String filterText = Utils.getTextFromEditText(mETSearchField).toLowerCase();
    AccountManager accountManager = AccountManager.getInstance();
    HashMap<Character, List<MailDirectoryEntry>> mailDirectoryEntriesMap;

    /**
     * If there is no filter text, then use the original list of
     * entries from the AccountManager - otherwise use the filtered list.
     */
    if(TextUtils.isEmpty(filterText)) {
      // Empty filter text means the full map is used.
      mailDirectoryEntriesMap = accountManager.getMailDirectoryEntriesMap();
    } else {
      mailDirectoryEntriesMap = accountManager.getFilteredMailDirectoryEntriesMap(filterText);
    }

    return mailDirectoryEntriesMap;
  }

  /**
   * Clears the list and fetches the Workspace contacts again.
   */
  private void resetList() {
    // The rows are cleared first, so stale contacts are not shown or clicked while the fetch runs.
    mListAdapter.clear();
    mListAdapter.notifyDataSetChanged();
    mFetchWorkspaceContactsTask = new FetchWorkspaceContactsTask();
    mFetchWorkspaceContactsTask.execute();
  }

  private class FetchWorkspaceContactsTask extends PopulateWorkspaceContactsTask {

    public FetchWorkspaceContactsTask() {
      super(WorkspaceContactsActivity.this);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      mMailProgressBar.setText(getString(R.string.progress_msg_loading_workspace_contacts));
      mMailProgressBar.setSteps(7);
      mMailProgressBar.show(true);
      // The empty-list message stays blank while contacts load.
      mTVEmptyListMessage.setText("");
    }

    @Override
    protected void onPostExecute(final Void result) {
      super.onPostExecute(result);
      if(mThrowable != null) {
        UIUtil.alert(mActivity, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_loading_workspace_contacts_failed));
      }
      // This is cleared before the filter starts, so later refreshes and onResume can start a new
      // fetch or filter.
      mFetchWorkspaceContactsTask = null;

      /**
       * If the task was cancelled or if the activity is finishing,
       * the list is not reloaded.
       */
      if(!isCancelled() && !mActivity.isFinishing()) {
        mContactFilterTask = new ContactFilterTask();
        mContactFilterTask.execute();
      }
    }
  }

  @Override
  protected AppMode getAppMode() {
    return AppMode.EMAIL_MODE;
  }
}
