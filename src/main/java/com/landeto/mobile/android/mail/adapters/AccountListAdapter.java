/*
 * Builds the rows of an account picker from a map of mail accounts and draws them. rebuild
 * flattens the map into header rows and account rows, placing the account that AccountManager
 * reports as current first, under its own header. getView inflates one of two layouts per row kind
 * and reuses holders kept in view tags. Headers report as disabled, so only account rows can be
 * picked. The current account's row shows a log-out button handled by this adapter's onClick,
 * which asks for confirmation, logs out, clears transitory accounts and restarts the hosting
 * Activity.
 */
package com.landeto.mobile.android.mail.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.GDMailAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountListAdapter extends BaseAdapter implements OnClickListener {
    /**
     * getItemViewType returns 0 or 1, and each value must stay below this count because the list
     * uses the type to pick a pool of recycled views.
     */
    private static final int COUNT_VIEW_TYPE = 2;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_NORMAL = 1;

    private Context mContext;
    private List<DisplayListItem> mDisplayItems;
    private LayoutInflater mInflater;
    private OnClickListener mOnClickRemoveListener;
    /**
     * Flipped by toggleDeleteMode and returned by getDeleteMode.
     */
    private boolean mDeleteMode;

    /**
     * Header rows carry a label and a null account; account rows carry the account, and
     * mIsCurrentAccount marks the row of the current account.
     */
    private class DisplayListItem {
        boolean mIsHeader;
        boolean mIsCurrentAccount;
        String mLabel;
        GDMailAccount mAccount;

        public DisplayListItem(boolean isHeader, boolean isCurrentAccount, String label, GDMailAccount account) {
            mIsHeader = isHeader;
            mIsCurrentAccount = isCurrentAccount;
            mLabel = label;
            mAccount = account;
        }
    }

    private static class HeaderViewHolder
    {
        TextView tvHeaderLabel;
    }

    private static class NormalViewHolder {
        Button btnRemove;
        TextView tvAccountName;
        ImageView ivRightArrow;
    }

    public AccountListAdapter(Context context) {
        mContext = context;
        mDisplayItems = new ArrayList<DisplayListItem>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDeleteMode = false;
    }

    @Override
    public int getCount() {
        return mDisplayItems.size();
    }

    @Override
    public GDMailAccount getItem(int i) {
        GDMailAccount account = null;
        if (i >= 0 && i < mDisplayItems.size()) {
            account = mDisplayItems.get(i).mAccount;
        }
        return account;
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        DisplayListItem item = mDisplayItems.get(i);

        // getItemViewType keeps the two kinds apart, so a recycled convertView reaching this
        // branch was built from the matching layout and the tag cast holds.
        if(mDisplayItems.get(i).mIsHeader == false) {
            NormalViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.account_list_item_dark, null);
            }
            else {
                viewHolder = (NormalViewHolder) convertView.getTag();
            }
            // A holder is made for a new view or a reused view without a tag, and the remove
            // listener is attached only then, so it must be set before rows are first drawn.
            if (viewHolder == null) {
                viewHolder = new NormalViewHolder();
                viewHolder.btnRemove = (Button) convertView.findViewById(R.id.btn_log_out);
                viewHolder.tvAccountName = (TextView) convertView.findViewById(R.id.tv_account_name);
                viewHolder.ivRightArrow = (ImageView) convertView.findViewById(R.id.iv_arrow_right);
                convertView.setTag(viewHolder);
                if (mOnClickRemoveListener != null) {
                    viewHolder.btnRemove.setOnClickListener(mOnClickRemoveListener);
                }
            }

            // The position is rewritten on every bind because recycled views move between
            // positions, and click handlers read it back from the button.
            viewHolder.btnRemove.setTag(Integer.valueOf(i));

            // Never null here, since only header rows carry a null account.
            GDMailAccount account = getItem(i);

            viewHolder.tvAccountName.setText(account.getEmail());

            // On the current account's row this adapter replaces mOnClickRemoveListener as the
            // button's handler; other rows hide the button with GONE, so it takes no space.
            if (item.mIsCurrentAccount) {
                viewHolder.ivRightArrow.setVisibility(View.INVISIBLE);
                viewHolder.btnRemove.setVisibility(View.VISIBLE);
                viewHolder.btnRemove.setOnClickListener(this);
            }
            else {
                viewHolder.ivRightArrow.setVisibility(View.VISIBLE);
                viewHolder.btnRemove.setVisibility(View.GONE);
            }
        }
        else
        {
            // Same holder reuse pattern as account rows, with a single label.
            HeaderViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.account_list_header_item, null);
            }
            else {
                viewHolder = (HeaderViewHolder)convertView.getTag();
            }
            if (viewHolder == null) {
                viewHolder = new HeaderViewHolder();
                viewHolder.tvHeaderLabel = (TextView)convertView.findViewById(R.id.tv_header_label);
                convertView.setTag(viewHolder);
            }
            viewHolder.tvHeaderLabel.setText(item.mLabel);
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled per position, which is how header rows
        // become unselectable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        DisplayListItem item = mDisplayItems.get(position);

        return (!item.mIsHeader);
    }

    @Override
    public int getViewTypeCount() {
        return COUNT_VIEW_TYPE;
    }

    @Override
    public int getItemViewType(int position) {
        DisplayListItem item = mDisplayItems.get(position);
        return item.mIsHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
    }

    /**
     * With accounts {A, B, C} and B current, the rows become [current header, B, change header, A,
     * C], with A and C in map order. With no current account and {A}, they become [change header,
     * A]; an empty map gives no rows and a null map leaves them untouched. The list is not
     * notified here.
     */
    public void rebuild(Map<String, GDMailAccount> accounts) {
        if (accounts != null) {
            mDisplayItems.clear();

            GDMailAccount[] accountsArray = accounts.values().toArray(new GDMailAccount[0]);

            GDMailAccount currentAccount = AccountManager.getInstance().getCurrentAccount();

            for (GDMailAccount account : accountsArray) {
                // Reference comparison, so the current account is left out only when the map holds
                // that same object.
                if (currentAccount != account) {
                    mDisplayItems.add(new DisplayListItem(false, false, account.getEmail(), account));
                }
            }

            // The header and the current account go in at fixed indexes 0 and 1, ahead of the
            // other accounts added above.
            if (currentAccount != null) {
                mDisplayItems.add(0, new DisplayListItem(true, false, mContext.getString(R.string.tv_header_view_current_account), null));
                mDisplayItems.add(1, new DisplayListItem(false, true, currentAccount.getEmail(), currentAccount));

                // length counts every account in the map, the current one included, so a map
                // holding one account gets no second header.
                if (accountsArray.length > 1) {
                    mDisplayItems.add(2, new DisplayListItem(true, false, mContext.getString(R.string.tv_header_view_change_account), null));
                }
            }
            else {
                // If no current account, only show header for list of other accounts if there are any
                if (mDisplayItems.size() > 0) {
                    mDisplayItems.add(0, new DisplayListItem(true, false, mContext.getString(R.string.tv_header_view_change_account), null));
                }
            }
        }
    }

    public void toggleDeleteMode() {
        mDeleteMode = !mDeleteMode;
        // Rebinds the visible rows with the new mode.
        notifyDataSetChanged();
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    public void setOnClickRemoveListener(OnClickListener onClickListener) {
        mOnClickRemoveListener = onClickListener;
    }

    /**
     * Only the log-out button id is handled; clicks from other views do nothing.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btn_log_out :

                // Runs only when the confirmation dialog calls it as its positive action.
                DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        AccountManager accountManager = AccountManager.getInstance();

                        // Logout comes before the transitory accounts are deleted. The Activity
                        // then restarts with its own Intent so the screen is rebuilt from the new
                        // account state.
                        accountManager.logoutAndClear();
                        accountManager.deleteTransitoryMailAccounts();

                        // Refresh state of this activity
                        Intent intent = ((Activity)mContext).getIntent();
                        ((Activity)mContext).finish();
                        ((Activity)mContext).startActivity(intent);
                    }
                };

                // mContext is cast to Activity here and in pos, so this path needs the adapter to
                // be built with an Activity.
                AccountManager.logoutConfirmDialog((Activity) mContext, pos);

                break;

        }
    }
}
