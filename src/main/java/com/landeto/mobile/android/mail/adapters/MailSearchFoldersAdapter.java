/*
 * Backs a checkable list for choosing which mail folders to search. Row 0 is an all-folders entry
 * and rows 1 to n show the folders, so row p maps to array index p-1. Checked rows are kept as a
 * set of row numbers, and every folder starts out checked. Callers wrap an edit in onEditStart and
 * onEditFinish, send taps through onItemClick, and read the result with buildFolderNumString.
 */
package com.landeto.mobile.android.mail.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.core.MailFolder;

import java.util.HashSet;

public class MailSearchFoldersAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private MailFolder [] mMailFolders;

    /**
     * Holds adapter row numbers, not array indices, so folder entries run from 1 to the folder
     * count and row 0 is never stored.
     */
    private HashSet<Integer> mCheckedIndices;
    /**
     * Snapshot taken by onEditStart for a cancelled edit to restore; null outside an edit.
     */
    private HashSet<Integer> mCheckedIndicesBackup;
    private String ALL_FOLDERS_LABEL;
    private class ViewHolder {
        CheckedTextView ctvFolder;
    }

    public MailSearchFoldersAdapter(Context context, MailFolder [] folders) {
        ALL_FOLDERS_LABEL = context.getString(R.string.spinner_entry_search_folders_all);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMailFolders = folders;

        mCheckedIndices = new HashSet<Integer>();
        if (mMailFolders != null) {
            // Starts at 1 because of the all-folders row, so three folders add rows 1, 2 and 3.
            for (int i= 1 , len = mMailFolders.length + 1; i < len; i ++) {
                mCheckedIndices.add(i);
            }
        }
        mCheckedIndicesBackup = null;
    }
    public int getCount() {
        // The all-folders row is always counted, so this is 1 even when folders is null.
        int ret = 1;
        if (mMailFolders != null) {
            ret += mMailFolders.length;
        }
        return ret;
    }

    /*
     * The result can be null.
     */
    public MailFolder getItem(int position) {
        // Takes an array index, not a row number, so row-based callers subtract one; a null or
        // empty array gives null.
        MailFolder ret = null;

        if (mMailFolders != null && mMailFolders.length > 0) {
            ret = mMailFolders[position];
        }

        return ret;
    }

    public long getItemId(int position) {
           return position;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {

        View view;
        ViewHolder holder = null;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.search_folders_list_item, null);
        } else {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        if (holder == null) {
            holder = new ViewHolder();
            holder.ctvFolder = (CheckedTextView) view.findViewById(R.id.ctv_folder);
            holder.ctvFolder.setTextColor(Color.BLACK);
            view.setTag(holder);
        }


        String folderName;
        boolean checked ;

        if (position > 0) {
            MailFolder currentFolder = getItem(position-1);
            folderName = currentFolder.getDisplayName();
            checked = mCheckedIndices.contains(position);
        }
        else
        {
            folderName = ALL_FOLDERS_LABEL;
            // The all row shows checked only when every folder row is checked, for example 3 of 3.
            checked =  mMailFolders != null ?  mCheckedIndices.size() == mMailFolders.length : false;
        }

        holder.ctvFolder.setText(folderName);

        holder.ctvFolder.setChecked(checked);
        return view;
    }

    /**
     * Must run before onEditFinish so a cancel has something to restore; the clone is a separate
     * set, so later clicks leave it unchanged.
     */
    public void onEditStart() {
        //back up the status of the checking items;
        mCheckedIndicesBackup = (HashSet<Integer>)mCheckedIndices.clone();
    }

    public void onEditFinish(boolean isOk) {
        //if not ok,restore the backup item list
        if (!isOk) {
            // A cancelled edit brings back the snapshot taken by onEditStart.
            mCheckedIndices = mCheckedIndicesBackup;
        }
        mCheckedIndicesBackup = null;
    }

    public void onItemClick(int position) {

        if (position > 0) {

            if (mCheckedIndices.contains(position)) {
                // The position is boxed to an Integer, so this removes that element from the set.
                mCheckedIndices.remove(position);
            }else {
                mCheckedIndices.add(position);
            }
        }
        else {
            // Tapping the all row clears any selection, even a partial one; it checks every folder
            // only when the set is empty.
            if (mCheckedIndices.size() > 0) {
                mCheckedIndices.clear();
            }
            else {
                for (int i = 1, len = (mMailFolders != null) ? (mMailFolders.length + 1): 1; i < len; i++) {
                    mCheckedIndices.add(i);
                }
            }
        }

        notifyDataSetChanged();
    }

    public void  reset() {
        mCheckedIndices.clear();
        mCheckedIndicesBackup = null;
        notifyDataSetChanged();
    }

    public int getCheckedCount() {
        return (mCheckedIndices != null) ? mCheckedIndices.size() : 0;
    }


    public boolean areAllItemsChecked() {
        // Compares sizes only, so a match means all folders are checked as long as the set holds
        // only folder row numbers.
        return mMailFolders != null && mCheckedIndices != null &&  mMailFolders.length == mCheckedIndices.size();
    }

    public String buildFolderNumString() {
        StringBuilder ret = new StringBuilder();
        int folderNum = -1;
        // An empty selection is treated as every folder, so the search still covers them all.
        if (mCheckedIndices.size() > 0) {
            for (int i : mCheckedIndices) {
                // Row i maps to array index i-1; a folder whose number is -1 is left out.
                folderNum = getItem(i -1).getFolderNum();
                if (folderNum != -1) {
                    ret.append(folderNum).append(',');
                }
            }
        }
        else {
            for (int i = 0, len = mMailFolders != null? mMailFolders.length : 0; i < len; i++) {

                folderNum = mMailFolders[i].getFolderNum();
                if (folderNum != -1) {
                    ret.append(folderNum).append(',');
                }
            }
        }

        // Drops the trailing comma, so folder numbers 4 and 7 give "4,7" in HashSet order, which
        // is unsorted; returns null if nothing was appended.
        return ret.length() > 0 ? ret.substring(0, ret.length() - 1) : null;
    }

}
