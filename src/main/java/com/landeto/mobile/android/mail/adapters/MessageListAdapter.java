package com.landeto.mobile.android.mail.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.MessageListActivity;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.android.mail.core.MessageHeaderOption;
import com.landeto.mobile.utils.LocaleUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data Adapter class to update message list item views
 * 
 */
public class MessageListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Position mMessageHeaderOptions.size() holds the load-more row, so the two types must stay in
     * step with getView and the recycled view it receives.
     */
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_LOAD_MORE = 1;
    private static final int COUNT_VIEW_TYPE = 2;
    
    private MessageListActivity mActivity;
    private LayoutInflater mInflater;
    private List<MessageHeaderOption> mMessageHeaderOptions;
    private Set<MessageHeaderOption> mSelectedSet;
    private MessageListDateFormatter mDateFormatter;
    private int mNotFlaggedCount;
    private int mExistsCount;
    private String mDisplayName;

    public MessageListAdapter(MessageListActivity activity) {
        mActivity = activity;
        mMessageHeaderOptions = new ArrayList<MessageHeaderOption>();
        mSelectedSet = new HashSet<MessageHeaderOption>();
        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDateFormatter = new MessageListDateFormatter(activity, DateFormat.SHORT, DateFormat.SHORT);
        mNotFlaggedCount = 0;
        mExistsCount = 0;
        mDisplayName = "";
    }

    @Override
    public int getCount() {
        // The extra row appears only while fewer headers are loaded than the folder reports, e.g.
        // 50 loaded of 120 gives 51 rows; 120 of 120 gives 120.
        int size = 0;
        if (mMessageHeaderOptions != null) {
            size = mMessageHeaderOptions.size();
            
            // increment size to accommodate 'load more messages' item
            if (size < mExistsCount) {
                size += 1;
            }
        }
        return size;
    }

    @Override
    public MessageHeaderOption getItem(int position) {
        return mMessageHeaderOptions != null ? mMessageHeaderOptions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return mMessageHeaderOptions != null ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // regular item
        if (position != mMessageHeaderOptions.size()) {
            NormalViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_list_item, null);
                viewHolder = new NormalViewHolder();

                viewHolder.tvSubject = (TextView)convertView.findViewById(R.id.tv_subject);
                viewHolder.tvFrom = (TextView)convertView.findViewById(R.id.tv_from);
                viewHolder.tvDate = (TextView)convertView.findViewById(R.id.tv_date);
                viewHolder.cbMessageListItem = (CheckBox)convertView.findViewById(R.id.cb_message_list_item);
                viewHolder.ivAttachment = (ImageView)convertView.findViewById(R.id.iv_icon_attachment);
                viewHolder.ivReply = (ImageView)convertView.findViewById(R.id.iv_icon_reply);
                viewHolder.ivFlag = (ImageView)convertView.findViewById(R.id.iv_icon_flag);
                viewHolder.ivForward = (ImageView)convertView.findViewById(R.id.iv_icon_forward);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (NormalViewHolder)convertView.getTag();
            }

            // Because getItemViewType separates the two layouts, a recycled convertView here
            // always carries a NormalViewHolder tag.
            MessageHeaderOption option = getItem(position);
            MessageHeader header = option.getMessageHeader();

            int typefaceStyle = header.isRead ? Typeface.NORMAL : Typeface.BOLD;
            viewHolder.tvSubject.setTypeface(null, typefaceStyle);
            viewHolder.tvFrom.setTypeface(null, typefaceStyle);
            viewHolder.tvDate.setTypeface(null, typefaceStyle);

            String fromLabel = getFromLabel(header);
            String date = mDateFormatter.formatMessageListDate(header.msgDate);

            viewHolder.tvSubject.setText(header.subject);
            viewHolder.tvFrom.setText(fromLabel);
            viewHolder.tvDate.setText(date);

            // Update check box
            // Set the id (position) so that
            // we can get the position upon check changed event.
            viewHolder.cbMessageListItem.setId(position);

            // clear listener before resetting check status
            viewHolder.cbMessageListItem.setOnCheckedChangeListener(null); 
            // With the listener detached, restoring a recycled row's check state does not change
            // the selection or mNotFlaggedCount.
            viewHolder.cbMessageListItem.setChecked(mSelectedSet.contains(option));
            viewHolder.cbMessageListItem.setOnCheckedChangeListener(this);

            // Update icon's visibility
            int attachmentVisibility = header.hasAttachment ? View.VISIBLE : View.GONE;
            int replyVisibility = header.isAnswered ? View.VISIBLE : View.GONE;
            int flagVisibility = header.flagged ? View.VISIBLE : View.GONE;
            int forwardVisibility = header.isForwarded ? View.VISIBLE : View.GONE;

            viewHolder.ivAttachment.setVisibility(attachmentVisibility);
            viewHolder.ivReply.setVisibility(replyVisibility);
            viewHolder.ivFlag.setVisibility(flagVisibility);
            viewHolder.ivForward.setVisibility(forwardVisibility);
        }
        // load more item
        else if (convertView == null) {
            convertView = mInflater.inflate(R.layout.message_list_item_load_more, null);
        }
        return convertView;
    }
    
    @Override
    public int getViewTypeCount() {
        return COUNT_VIEW_TYPE;
    }
    
    @Override
    public int getItemViewType(int position) {
        return position == mMessageHeaderOptions.size() ? VIEW_TYPE_LOAD_MORE : VIEW_TYPE_NORMAL;
    }

    /**
     * This method constructs and initializes list of MessageHeaderOption
     * object.
     * 
     * @param messageHeaders
     */
    public void buildMessageList(MessageHeader[] messageHeaders) {
        // Refreshes today's date so "today"/"yesterday" labels stay right when the list is rebuilt
        // after midnight.
        mDateFormatter.update();
        mMessageHeaderOptions.clear();
        // The options are rebuilt as new objects, so the old selection could no longer match any
        // row.
        mSelectedSet.clear();

        if (messageHeaders != null) {
            MessageHeaderOption option = null;
            int index = 0;
            for (MessageHeader header : messageHeaders) {
                option = new MessageHeaderOption();
                option.setIndex(index);
                option.setMessageHeader(header);
                option.setIsSelected(false);
                mMessageHeaderOptions.add(option);
                index++;
            }
        }

        // Reset not flag counter
        mNotFlaggedCount = 0;
    }

    /**
     * This method returns to or from label for message list item.
     * 
     * @param header
     *            - selected MessageHeader object
     * @return - name of to/from contact
     */
    private String getFromLabel(MessageHeader header) {
        // mDisplayName is lowercased in updateMailFolderInfo, so this matches the folder name in
        // any case; in that folder the recipient is shown instead of the sender.
        boolean isSent = mDisplayName.equals("sent items");

        String useString = isSent ? header.to : header.fromField;
        String nameString = getElementValue(useString, "\"", "\"");
        if (nameString == null && useString != null) {
            int endIndex = useString.indexOf('<');
            if (endIndex != -1) {
                nameString = useString.substring(0, endIndex);
            }
        }

        String fromLabel = (!TextUtils.isEmpty(nameString)) ? nameString : useString;
        return fromLabel;
    }

    /**
     * This method returns the sub-string between start tag and end tag from
     * "sourceString".
     * 
     * @param sourceString
     * @param startTag
     * @param endTag
     * @return - sub-string between start tag and end tag from sourceString
     */
    private String getElementValue(String sourceString, String startTag, String endTag) {
        String retValue = null;

        if (sourceString != null) {
            int startIndex = sourceString.indexOf(startTag);
            if (startIndex != -1) {
                // Skips exactly one character, so startTag must be a single character. A missing
                // start or end tag gives null, e.g. "\"Ann" returns null.
                startIndex++;
                int endIndex = sourceString.indexOf(endTag, startIndex);
                if (endIndex != -1) {
                    retValue = sourceString.substring(startIndex, endIndex);
                }
            }
        }
        return retValue;
    }

    /**
     * This method listens to check/uncheck event from check box. If it is
     * checked, get the selected option object and add it into selected set.
     * Otherwise, remove it from selected set. Whenever there is an update, we
     * update the MessageList activity for header and footer view.
     * 
     * @param btnView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
        // The id was set to the position of the checked message option
        // in getView, which is a more stable information.
        MessageHeaderOption option = mMessageHeaderOptions.get(btnView.getId());

        if (isChecked) {
            mSelectedSet.add(option);

            if (option.getMessageHeader().flagged == false) {
                mNotFlaggedCount++;
            }
        } else {
            mSelectedSet.remove(option);

            if (option.getMessageHeader().flagged == false) {
                mNotFlaggedCount--;
            }
        }

        // The unflag button is shown only when the selection is non-empty and every selected
        // message is flagged; a mixed or empty selection hides it.
        boolean hasFlagged = false;
        boolean hasUnFlagged = false;
        boolean showUnFlagButton = false;

        for (MessageHeaderOption mho : mSelectedSet) {
            if (mho.getMessageHeader().flagged == true) {
                hasFlagged = true;
            } else {
                hasUnFlagged = true;
            }
        }

        if (hasFlagged && hasUnFlagged) {
            showUnFlagButton = false;
        } else if (hasFlagged && (hasUnFlagged == false)) {
            showUnFlagButton = true;
        }

        // update header and footer view
        mActivity.adjustHeaderView();
        mActivity.adjustFooterView(showUnFlagButton);
    }

    /**
     * This method select/unselect all the messages from the list. If the list
     * is not selected, select all the messages from the list. Otherwise, the
     * list is currently selected, we need to unselect the list.
     * 
     */
    public void selectAll() {
        // Toggles: if every message is already selected the selection is cleared, otherwise all
        // are selected and mNotFlaggedCount is recounted from scratch.
        mNotFlaggedCount = 0;
        boolean select = getSelectedSetCount() != getOptionsCount();

        mSelectedSet.clear();

        if (select) {
            for (MessageHeaderOption option : mMessageHeaderOptions) {
                option.setIsSelected(select);
                mSelectedSet.add(option);

                if (option.getMessageHeader().flagged == false) {
                    mNotFlaggedCount++;
                }
            }
        }
    }

    /**
     * This method returns set of selected messages.
     * 
     * @return - set of selected messages
     */
    public Set<MessageHeaderOption> getSelectedMessages() {
        // This is the live set, so changes by the caller alter the selection without updating
        // mNotFlaggedCount.
        return mSelectedSet;
    }

    /**
     * This method returns number of selected messages.
     * 
     * @return - number of selected messages
     */
    public int getSelectedSetCount() {
        return mSelectedSet.size();
    }

    /**
     * This method returns number of messages that is not flagged.
     * 
     * @return - number of messages that is not flagged.
     */
    public int getNotFlaggedCount() {
        return mNotFlaggedCount;
    }

    /**
     * This method returns the list size.
     * 
     * @return - list size
     */
    public int getOptionsCount() {
        return mMessageHeaderOptions != null ? mMessageHeaderOptions.size() : 0;
    }
    
    /**
     * Update any MailFolder info used by this adapter
     * @param mailFolder
     */
    public void updateMailFolderInfo(MailFolder mailFolder) {
        if (mailFolder != null) {
            mExistsCount = mailFolder.getExistsCount();
            mDisplayName = mailFolder.getDisplayName().toLowerCase();
        } else {
            // With no folder the load-more row disappears and the sent-items check never matches.
            mExistsCount = 0;
            mDisplayName = "";
        }
    }

    // Class to hold UI views
    private static class NormalViewHolder {
        public TextView tvSubject;
        public TextView tvFrom;
        public TextView tvDate;
        public CheckBox cbMessageListItem;
        public ImageView ivAttachment;
        public ImageView ivReply;
        public ImageView ivFlag;
        public ImageView ivForward;
    }

    /**
     * Class for caching the current "today" and "yesterday" labels so we
     * don't need to allocate tons of strings just to check if a date is today.
     * Also caching the used calendar instance which eliminates
     * instance allocation.
     */
    private class MessageListDateFormatter {
        private DateFormat mDateFormatter;
        private DateFormat mTimeFormatter;
        private Calendar mDateCalendar;
        private StringBuilder mDateBuilder;

        private int mCurrentYear;
        private int mCurrentDayOfYear;
        private String mStringToday;
        private String mStringYesterday;

        public MessageListDateFormatter(Context context, int dateStyle, int timeStyle) {
            mDateFormatter = LocaleUtils.getDateFormat(dateStyle);
            mTimeFormatter = LocaleUtils.getTimeFormat(timeStyle);
            mDateCalendar = Calendar.getInstance();
            update();

            mDateBuilder = new StringBuilder();
            mStringToday = context.getString(R.string.tv_label_today);
            mStringYesterday = context.getString(R.string.tv_label_yesterday);
        }

        public String formatMessageListDate(long dateMillis) {
            // One builder is reused for every call, so this method must not run from more than one
            // thread at a time.
            mDateBuilder.setLength(0);
            mDateCalendar.setTimeInMillis(dateMillis);
            // "Today" and "yesterday" are only used within the current year, so a message from 31
            // December seen on 1 January shows a full date. Future dates give a negative
            // difference and also show the date.
            if (mDateCalendar.get(Calendar.YEAR) == mCurrentYear) {
                // Example: current day 100, message day 99 gives 1, so the row reads the yesterday
                // label, a space, then the time.
                int dayDifference = mCurrentDayOfYear - mDateCalendar.get(Calendar.DAY_OF_YEAR);
                if (dayDifference == 0) {
                    mDateBuilder.append(mStringToday);
                }
                else if (dayDifference == 1) {
                    mDateBuilder.append(mStringYesterday);
                }
            }
            if (mDateBuilder.length() == 0) {
                mDateBuilder.append(mDateFormatter.format(dateMillis));
            }
            mDateBuilder.append(' ');
            mDateBuilder.append(mTimeFormatter.format(dateMillis));

            return mDateBuilder.toString();
        }

        /**
         * Captures "now" once; labels are judged against this day until update is called again.
         */
        public void update() {
            Calendar currentCalendar = Calendar.getInstance();
            mCurrentYear = currentCalendar.get(Calendar.YEAR);
            mCurrentDayOfYear = currentCalendar.get(Calendar.DAY_OF_YEAR);
        }
    }
}
