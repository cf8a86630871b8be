/*
 * Shows workspace directory contacts as rows grouped under alphabetical headers managed by
 * AlphaHeadersAdapter, each row filled with display name and email through a view holder. Edits
 * are applied in several places: the adapter's own list, the AccountManager's shared
 * character-keyed map, and the entry list of the first directory in the AccountManager. After each
 * change, the header positions are rebuilt. An update is a delete followed by an add, so an edited
 * contact can move to a different header.
 */
package com.landeto.mobile.android.mail.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.adapters.AlphaHeadersAdapter;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.WorkspaceContactEditActivity;
import com.landeto.mobile.android.mail.core.MailDirectory;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkspaceContactsListAdapter extends AlphaHeadersAdapter<MailDirectoryEntry> {
    
    public WorkspaceContactsListAdapter(Context context) {
        super(context, R.layout.workspace_contacts_list_item);
    }

    // Class to hold UI views
    private class ListItemViewHolder extends AbstractListItemViewHolder {
        TextView        tvDisplayName;
        TextView        tvEmail;
        
        @Override
        public void update(MailDirectoryEntry mailDirectoryEntry) {
            // The view lookups in buildListItemViewHolder can yield null if the layout lacks an
            // id, so each field is set only when its view was found.
            if (tvDisplayName != null) {
                tvDisplayName.setText(mailDirectoryEntry.mDisplayName);
            }
            if (tvEmail != null) {
                tvEmail.setText(mailDirectoryEntry.mEmail);                    
            }
        }
    }

    @Override
    public AbstractListItemViewHolder buildListItemViewHolder(View view) {
        ListItemViewHolder viewHolder = new ListItemViewHolder();

        viewHolder.tvDisplayName = (TextView)view.findViewById(R.id.tv_display_name);
        viewHolder.tvEmail = (TextView)view.findViewById(R.id.tv_email);

        return viewHolder;
    }
    
    @Override
    public String getSortingString(MailDirectoryEntry mailDirectoryEntry) {
        // Picks the first non-empty of last name, first name and email; for example, an empty last
        // name with first name "Ana" gives "Ana", and all three empty gives null.
        String sortingString = null;
        if (!TextUtils.isEmpty(mailDirectoryEntry.mLastName)) {
            sortingString = mailDirectoryEntry.mLastName;
        } else if (!TextUtils.isEmpty(mailDirectoryEntry.mFirstName)) {
            sortingString = mailDirectoryEntry.mFirstName;
        } else if(!TextUtils.isEmpty(mailDirectoryEntry.mEmail)) {
            sortingString = mailDirectoryEntry.mEmail;
        }
        return sortingString;
    }
    
    /**
     * Builds this list from the passed in map
     * @param mailDirectoryEntriesMap
     */
    public void buildList(HashMap<Character, List<MailDirectoryEntry>> mailDirectoryEntriesMap) {
        // A null map leaves the current list unchanged.
        if (mailDirectoryEntriesMap != null) {
            setCharacterListMap(mailDirectoryEntriesMap);
        }
    }

    /**
     * Updates this mail directory entry at the specified position
     * @param itemPosition
     * @param MailDirectoryEntry
     */
    public void updateEntry(int itemPosition, MailDirectoryEntry MailDirectoryEntry) {
        // itemPosition must point at the entry's current row; addEntry then places the changed
        // entry by its new field values.
        deleteItem(itemPosition);
        addEntry(MailDirectoryEntry);
    }
    
    /**
     * Delete the MailDirectoryEntry item at the specified position
     * @param itemPosition
     */
    @Override
    public MailDirectoryEntry deleteItem(int itemPosition) { 
        // Get the character header
        int headerPosition = mHeaderPositionsSet.headSet(itemPosition).last();
        // headSet is exclusive, so last() gives the nearest header above the item; with headers at
        // 0 and 5, item 3 maps to header 0. This lookup must run before super.deleteItem, which
        // shifts positions.
        char headerCharacter = mHeaderPositionToKeyMap.get(headerPosition).charValue();
        
        // Delete from this list
        MailDirectoryEntry mailDirectoryEntry = super.deleteItem(itemPosition);
        
        // And from the account manager workspace directory list (map)
        HashMap<Character, List<MailDirectoryEntry>> mailDirectoryEntriesMap = 
                AccountManager.getInstance().getMailDirectoryEntriesMap();
        
        // Remove from the map
        List<MailDirectoryEntry> mailDirectoryEntriesList = mailDirectoryEntriesMap.get(headerCharacter);
        // The entry is removed from the map only when its header character has a list.
        if (mailDirectoryEntriesList != null) {
            mailDirectoryEntriesList.remove(mailDirectoryEntry);
            // An emptied list is dropped so that no header character is left without contacts.
            if (mailDirectoryEntriesList.size() == 0) {
                mailDirectoryEntriesMap.remove(headerCharacter);
            }
        }
        
        // Remove from the workspace master directory list
        ArrayList<MailDirectory> dirList = AccountManager.getInstance().getDirectoryList();
        // The first directory is the one kept in step here; when there are no directories, the
        // step is skipped.
        if (dirList != null && dirList.size() > 0) {
            ArrayList<MailDirectoryEntry> workspaceMailDirectoryEntriesList 
                        = dirList.get(0).mDirectoryEntriesList;
            workspaceMailDirectoryEntriesList.remove(mailDirectoryEntry);
        }
        // Positions after the removed row have shifted, so the header index must be recomputed.
        rebuildHeaderPositionsSet();
        return mailDirectoryEntry;
    }
    

    /**
     * Add the passed in contact to this list and the account manager
     * @param mailDirectoryEntry
     */
    public void addEntry(MailDirectoryEntry mailDirectoryEntry) {
        
        // Add to the account manager workspace directory list
        HashMap<Character, List<MailDirectoryEntry>> mailDirectoryEntriesMap 
                = AccountManager.getInstance().getMailDirectoryEntriesMap();
        // Puts the entry into the shared map under its character via the edit activity's static
        // helper.
        WorkspaceContactEditActivity.addEntryToMailDirectoryEntriesMap(
                mailDirectoryEntry, mailDirectoryEntriesMap, true);
        
        // Add to the workspace master directory list
        ArrayList<MailDirectory> dirList = AccountManager.getInstance().getDirectoryList();
        if (dirList != null && dirList.size() > 0) {
            ArrayList<MailDirectoryEntry> workspaceMailDirectoryEntriesList 
                        = dirList.get(0).mDirectoryEntriesList;
            // Keeps the first directory's entry list in step with the map, as deleteItem does on
            // removal.
            workspaceMailDirectoryEntriesList.add(mailDirectoryEntry);
        }
        // The new entry changes the row positions, so the header index is recomputed.
        rebuildHeaderPositionsSet();
    }
}
