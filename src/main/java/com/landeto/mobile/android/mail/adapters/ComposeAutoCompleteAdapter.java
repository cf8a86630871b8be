/*
 * Supplies email suggestions for an autocomplete field. The filter merges contact matches from
 * ContactsHelper with directory entries from AccountManager, drops duplicates and sorts the
 * result. publishResults then installs the list or clears it. Filter runs performFiltering on a
 * worker thread and publishResults on the UI thread, so mMailDirectoryEntries is replaced only in
 * publishResults.
 */
package com.landeto.mobile.android.mail.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.ContactsHelper;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ComposeAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater mInflater;
    private Context mContext;
    private int mResourceId;

    private List<MailDirectoryEntry> mMailDirectoryEntries;

    public ComposeAutoCompleteAdapter(Context context) {
        mContext = context;
        mResourceId = R.layout.compose_autocomplete_list_item;
        mMailDirectoryEntries = null;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private class ViewHolder {
        private TextView tvDisplayName;
        private TextView tvEmail;
    }

    @Override
    public int getCount() {
        // A null list, before any filtering or after an empty result, counts as zero rows.
        return mMailDirectoryEntries != null ? mMailDirectoryEntries.size() : 0;
    }

    @Override
    public MailDirectoryEntry getItem(int position) {
        // Positions past the end give null.
        return position < mMailDirectoryEntries.size() ? mMailDirectoryEntries.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        return (long)i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View viewResult = null;

        // Only positions within the current list are bound; other positions return null.
        if (i < getCount()) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(mResourceId, null);
            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.tvDisplayName = (TextView)convertView.findViewById(R.id.tv_display_name);
                viewHolder.tvEmail = (TextView)convertView.findViewById(R.id.tv_email);
                convertView.setTag(viewHolder);
            }

            MailDirectoryEntry entry = getItem(i);
            viewHolder.tvDisplayName.setText(entry.mDisplayName);
            viewHolder.tvEmail.setText(entry.mEmail);

            viewResult = convertView;
        }
        return viewResult;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = null;
                // Empty input leaves filterResults null, which publishResults treats as clearing
                // the list.
                if (!TextUtils.isEmpty(constraint)) {
                    List<MailDirectoryEntry> contactEmails = ContactsHelper.getEmailsFiltered(mContext, constraint.toString());

                    String message = constraint.toString().toLowerCase();
                    // The directory lookup gets the lowercased text, while the contacts query gets
                    // it as typed.
                    HashMap<Character, List<MailDirectoryEntry>> completeResultsMap = AccountManager.getInstance().getFilteredMailDirectoryEntriesMap(message);
                    if (completeResultsMap != null) {
                        // A null contacts result becomes an empty list only when the directory
                        // returned a map; otherwise it stays null and no results are returned.
                        if (contactEmails == null) {
                            contactEmails = new ArrayList<MailDirectoryEntry>();
                        }
                        for(Character key : completeResultsMap.keySet()) {
                            List<MailDirectoryEntry> emailsList = completeResultsMap.get(key);
                            for(MailDirectoryEntry email : emailsList) {
                                // contains relies on MailDirectoryEntry.equals; directory entries
                                // come after contacts, so an equal contact entry is the one kept.
                                // Null entries and empty emails are skipped.
                                if (email != null && !TextUtils.isEmpty(email.mEmail) &&
                                    !contactEmails.contains(email)) {
                                    contactEmails.add(email);
                                }
                            }
                        }
                    }
                    if (contactEmails != null && contactEmails.size() > 0) {
                        // Sorts by the entries' natural ordering.
                        Collections.sort(contactEmails);

                        filterResults = new FilterResults();
                        filterResults.values = contactEmails;
                        filterResults.count = contactEmails.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null means no input or no matches: the list is dropped and the view invalidated
                // instead of just refreshed.
                if (results != null) {
                    mMailDirectoryEntries = (List<MailDirectoryEntry>) results.values;
                    notifyDataSetChanged();
                } else {
                    mMailDirectoryEntries = null;
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
