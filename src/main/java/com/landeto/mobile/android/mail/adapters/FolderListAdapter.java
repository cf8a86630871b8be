/*
 * Feeds a ListView with a two-section folder list: addAll rebuilds the row list with system
 * folders first and all other folders after them, each group led by a header row, and getView
 * renders each row from that list. Header rows hold only a label and a null folder, so getItem
 * returns null for them and isEnabled makes them unclickable. Folder rows show the name, unseen
 * and total counts, in bold for the account manager's default folder. Non-system folders also get
 * a level-based background, a left indent and top or bottom shadows where the nesting level
 * changes against the neighbouring row.
 */
package com.landeto.mobile.android.mail.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.core.MailFolder;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends BaseAdapter {

    private static final int BASE_PADDING_LEFT = 10;

    private static final int VIEW_TYPE_HEADER = 0;

    private static final int VIEW_TYPE_NORMAL = 1;

    private static final int COUNT_VIEW_TYPE  = 2;

    /**
     * Levels above this value get no extra indent, so the indent stops growing at 14 base steps.
     */
    private static final int MAX_LEVEL_WITH_PADDING = 15;

    private Context mContext;

    private LayoutInflater mInflater;

    private List<DisplayListItem> mDisplayItems;

    /**
     * The 10dp base indent converted to pixels for the current screen density and truncated to
     * int, e.g. 15 at a density of 1.5; computed once in the constructor.
     */
    private int mBasePaddingLeftFolderNameDIP;

    /**
     * One row of the list: either a header with a label and a null folder, or a folder row whose
     * label is the folder's display name.
     */
    private class DisplayListItem {
        boolean mIsHeader;

        String mLabel;

        MailFolder mFolder;

        public DisplayListItem(boolean isHeader, String label, MailFolder folder) {
            mIsHeader = isHeader;
            mLabel = label;
            mFolder = folder;
        }
    }

    public FolderListAdapter(Context context) {
        this.mContext = context;
        mDisplayItems = new ArrayList<DisplayListItem>();
        mInflater =
            (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBasePaddingLeftFolderNameDIP =
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BASE_PADDING_LEFT, mContext.getResources().getDisplayMetrics());
    }

    public int getCount() {
        return mDisplayItems.size();
    }

    /**
     * Returns null both for header rows and for positions outside the list, so callers looking at
     * neighbouring rows must handle null.
     */
    public MailFolder getItem(int position) {
        if (position >= 0 && position < mDisplayItems.size()) {
            return mDisplayItems.get(position).mFolder;
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        DisplayListItem dli = mDisplayItems.get(position);
        // getItemViewType sends header and folder rows to separate recycling pools, so a recycled
        // convertView here always comes from the same layout as the row being drawn.
        if (!dli.mIsHeader) {
            NormalViewHolder holder = null;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.folder_list_item, null);
            } else {
                view = convertView;
                holder = (NormalViewHolder) view.getTag();
            }

            // A recycled view without a holder tag gets one built here, so the findViewById
            // lookups run only once per inflated view.
            if (holder == null) {
                holder = new NormalViewHolder();
                holder.tvFolderName = (TextView) view.findViewById(R.id.tv_folder_name);
                holder.tvUnseenCount = (TextView) view.findViewById(R.id.tv_unseen_count);
                holder.tvSeenCount = (TextView) view.findViewById(R.id.tv_seen_count);
                holder.llShadowTop = (LinearLayout) view.findViewById(R.id.ll_shadow_top);
                holder.llShadowBottom = (LinearLayout) view.findViewById(R.id.ll_shadow_bottom);
                view.setTag(holder);
            }

            MailFolder folder = getItem(position);
            int folderNameTypeface;
            // Compared by reference, so only the very folder instance held by the account manager
            // is shown in bold.
            if (AccountManager.getInstance().getDefaultFolder() == folder) {
                folderNameTypeface = Typeface.BOLD;
            } else {
                folderNameTypeface = Typeface.NORMAL;
            }
            holder.tvFolderName.setText(folder.getDisplayName());
            holder.tvFolderName.setTypeface(null, folderNameTypeface);

            // Clamped at zero in case the seen count exceeds the exists count, e.g. 5 existing and
            // 7 seen shows 0 rather than -2.
            int unseenCount = folder.getExistsCount() - folder.getSeenCount();
            if (unseenCount < 0) {
                unseenCount = 0;
            }
            holder.tvUnseenCount.setText(Integer.toString(unseenCount));
            holder.tvSeenCount.setText(Integer.toString(folder.getExistsCount()));

            int shadowTopVisibility;
            int shadowBottomVisibility;
            int folderViewBackgroundId = 0;
            int paddingLeftFolderName = 0;
            // Every branch starts with both shadows hidden, no background and no indent, because
            // recycled views keep whatever the previous row set on them.
            if (folder.isSystemFolder()) {
                shadowTopVisibility = View.GONE;
                shadowBottomVisibility = View.GONE;
            } else {
                shadowTopVisibility = View.GONE;
                shadowBottomVisibility = View.GONE;

                // The row above is a header for the first personal folder, and getItem returns
                // null for it, so no top shadow is drawn there.
                if (position > 0) {
                    MailFolder upperFolder = getItem(position - 1);
                    if (upperFolder != null) {
                        if (upperFolder.getLevel() < folder.getLevel()) {
                            shadowTopVisibility = View.VISIBLE;
                        }
                    }
                }

                // Personal folders come last in the list, so the row below a personal folder is
                // another personal folder and never a header.
                if (position + 1 < getCount()) {
                    MailFolder sublevelFolder = getItem(position + 1);
                    if (sublevelFolder.getLevel() < folder.getLevel()) {
                        shadowBottomVisibility = View.VISIBLE;
                    }
                }

                int level = folder.getLevel();
                // Levels 0 and 1 keep background id 0, which removes any background left on a
                // recycled view.
                if (level >= 2) {
                    // Backgrounds repeat every ten levels: level 2 uses the level2 drawable, level
                    // 10 the level10 drawable, level 11 the level11 drawable and level 12 the
                    // level2 drawable again.
                    switch (level % 10) {
                        case 1:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level11;
                            break;
                        case 2:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level2;
                            break;
                        case 3:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level3;
                            break;
                        case 4:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level4;
                            break;
                        case 5:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level5;
                            break;
                        case 6:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level6;
                            break;
                        case 7:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level7;
                            break;
                        case 8:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level8;
                            break;
                        case 9:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level9;
                            break;
                        case 0:
                            folderViewBackgroundId = R.drawable.bg_folder_list_item_level10;
                            break;
                    }
                }

                // Indent grows one base step per level below the top: level 1 gets 0, level 3 gets
                // two steps, level 20 gets 14 steps.
                paddingLeftFolderName =
                    mBasePaddingLeftFolderNameDIP * (Math.min(level, MAX_LEVEL_WITH_PADDING) - 1);
            }

            holder.llShadowTop.setVisibility(shadowTopVisibility);
            holder.llShadowBottom.setVisibility(shadowBottomVisibility);
            view.setBackgroundResource(folderViewBackgroundId);
            holder.tvFolderName.setPadding(paddingLeftFolderName, 0, 0, 0);
        } else {
            HeaderViewHolder holder = null;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.folder_list_header_item, null);
            } else {
                view = convertView;
                holder = (HeaderViewHolder) view.getTag();
            }

            if (holder == null) {
                holder = new HeaderViewHolder();
                holder.tvHeaderLabel = (TextView) view.findViewById(R.id.tv_header_label);
                view.setTag(holder);
            }

            holder.tvHeaderLabel.setText(dli.mLabel);
        }
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        DisplayListItem dli = mDisplayItems.get(position);
        return !dli.mIsHeader;
    }

    @Override
    public int getViewTypeCount() {
        return COUNT_VIEW_TYPE;
    }

    @Override
    public int getItemViewType(int position) {
        DisplayListItem dli = mDisplayItems.get(position);
        return dli.mIsHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
    }

    /**
     * A null array leaves the current rows untouched; otherwise the list is cleared and rebuilt,
     * and callers refresh the view themselves since no observers are notified here.
     */
    public void addAll(MailFolder[] folders) {
        if (folders != null) {
            mDisplayItems.clear();

            int systemFolderIndex = 0;
            boolean hasPersonalFolders = false;
            for (MailFolder folder : folders) {
                int idx;
                // System folders are inserted at the front in their input order and the rest
                // appended at the end, so [S1, P1, S2, P2] becomes S1, S2, P1, P2.
                if (folder.isSystemFolder()) {
                    idx = systemFolderIndex;
                    systemFolderIndex++;
                } else {
                    idx = mDisplayItems.size();
                    hasPersonalFolders = true;
                }
                mDisplayItems.add(idx,
                    new DisplayListItem(false, folder.getDisplayName(), folder));
            }

            // The system header is always added, even when no system folders exist.
            mDisplayItems.add(0, new DisplayListItem(true,
                mContext.getString(R.string.tv_header_system_folders), null));
            if (hasPersonalFolders) {
                // After the system header at 0, the system folders occupy 1..systemFolderIndex, so
                // the personal header lands right after them: H, S1, S2, HP, P1, P2 for the
                // example above.
                mDisplayItems.add(systemFolderIndex + 1, new DisplayListItem(true,
                    mContext.getString(R.string.tv_header_personal_folders), null));
            }
        }
    }

    private static class NormalViewHolder {
        TextView tvFolderName;

        TextView tvUnseenCount;

        TextView tvSeenCount;

        LinearLayout llShadowTop;

        LinearLayout llShadowBottom;
    }

    private static class HeaderViewHolder {
        TextView tvHeaderLabel;
    }

}
