/*
 * Shows the saved domain search history as a list and lets the user act on it: tapping a row
 * searches that domain again, long-pressing opens a Delete/Edit menu, and a button clears the
 * whole history after a yes/no prompt. The adapter is rebuilt from DomainSearchMgr.searchHistory()
 * on every resume, so history changes made elsewhere show up on return. Deleting one row removes
 * it from the stored history and from the adapter directly, without a full rebuild.
 */
package com.landeto.mobile.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.utils.UIUtil;

import java.util.Arrays;

public class DomainSearchHistoryActivity extends GDSlidingListActivity {
    /**
     * Holds one string per history entry; refreshSearchHistoryList replaces its contents and
     * deleteDomainAt removes single entries.
     */
    private ArrayAdapter<String> adapter;
    private Button clearHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.domain_search_history_view);

        /** setup an array adapter to the list view */
        this.adapter = new ArrayAdapter<String>(this,
                R.layout.domain_search_history_item);
        this.setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        /** setup clear search cache button */
        clearHistory = (Button) findViewById(R.id.clear_history_btn);
        clearHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored history is cleared first; the activity then finishes instead
                        // of refreshing the list, so the toast shows over the previous screen.
                        DomainSearchMgr.clearHistory();
                        // A failure to dismiss is only printed, so finish and the toast still run.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        DomainSearchHistoryActivity.this.finish();
                        Toast.makeText(
                                DomainSearchHistoryActivity.this,
                                R.string.toast_domain_search_history_cleared,
                                Toast.LENGTH_SHORT).show();
                    }
                };
                // Listeners and labels are paired by position: "yes" runs the clearing listener
                // and "no" is given a null listener.
                UIUtil.alert(DomainSearchHistoryActivity.this, "",
                        getString(R.string.dialog_message_clear_domain_searches_from_history),
                        Arrays.asList(yes, null),
                        Arrays.asList(
                                getString(R.string.btn_yes),
                                getString(R.string.btn_no)
                       ));
            }
        });

        // Long-pressing a row builds the menu in onCreateContextMenu and handles the choice in
        // onContextItemSelected.
        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the button's window token to hide the keyboard when the screen comes back into
        // view.
        UIUtil.hideSoftKeys(this, clearHistory.getWindowToken());

        refreshSearchHistoryList();
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.SHOPPER_MODE;
    }

    /**
     * Fills the adapter, then checks its count. With zero entries the clear button is disabled and
     * the header is GONE; with, say, three entries the button is enabled and the header is
     * visible.
     */
    private void refreshSearchHistoryList() {
        adapter.clear();
        for (String s : DomainSearchMgr.searchHistory()) {
            adapter.add(s);
        }
        boolean clearHistoryEnabled = true;
        int headerVisibility = View.VISIBLE;
        if (adapter.getCount() == 0) {
            clearHistoryEnabled = false;
            headerVisibility = View.GONE;
        }

        clearHistory.setEnabled(clearHistoryEnabled);
        findViewById(R.id.lv_header).setVisibility(headerVisibility);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // info.position is the adapter position of the long-pressed row, used by both the delete
        // and edit cases.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
        case GDAndroidConstants.CTX_MENU_DELETE_ID:
            deleteDomainAt(info.position);
            break;
        case GDAndroidConstants.CTX_MENU_EDIT_ID:
            editDomainAt(info.position);
            break;
        default:
            // Any other menu id is passed to the base class, and its result becomes the return
            // value.
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    private void editDomainAt(int selectedPosition) {
        /**
         * Fetch the selected domain
         */
        String selectedDomain = this.adapter
                .getItem(selectedPosition);
        Log.w("gd", "gdPage.setDomainInHeader was called here before");
    }

    /**
     * Both getItem lookups run before the adapter changes, so the same string is removed from
     * storage and from the list.
     */
    private void deleteDomainAt(int selectedPosition) {
        /**
         * Remove the selected domain from the history and the list
         */
        DomainSearchMgr.removeFromHistory(adapter.getItem(selectedPosition));
        adapter.remove(adapter.getItem(selectedPosition));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Edit gets order 0 and Delete order 1, so Edit is listed first even though it is added
        // second.
        menu.add(0, GDAndroidConstants.CTX_MENU_DELETE_ID, 1,
                getString(R.string.context_menu_item_delete));
        menu.add(0, GDAndroidConstants.CTX_MENU_EDIT_ID, 0,
                getString(R.string.context_menu_item_edit));
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String selectedDomain = this.adapter
                .getItem(info.position);
        // The menu header shows the domain that was long-pressed.
        menu.setHeaderTitle(selectedDomain);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        /**
         * Fetch the selected domain text from the list view item
         */
        if (v instanceof TextView) {
            // The row's displayed text is used as the domain to search, so the row layout must
            // show the domain unaltered.
            String selectedDomain = ((TextView) v).getText().toString();
            DomainSearchMgr.searchDomain(selectedDomain, this, null);
        }

    }
}
