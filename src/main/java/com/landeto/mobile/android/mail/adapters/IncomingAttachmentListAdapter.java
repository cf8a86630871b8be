/*
 * Shows a message's attachments in a ListView, one row per attachment with its file type icon,
 * name, optional size text and View and Save buttons. Both buttons of every row share the two
 * click listeners given to the adapter, and each button is tagged with its row position so a
 * listener can look the attachment up through getItem. The listeners are attached only when a
 * row's holder is first built, so they must be set before the list first draws its rows.
 */
package com.landeto.mobile.android.mail.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.AttachmentManager;
import com.landeto.mobile.android.mail.core.MessageAttachment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class IncomingAttachmentListAdapter  extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<MessageAttachment> mAttachments;

    private OnClickListener mOnClickViewListener;

    private OnClickListener mOnClickSaveListener;

    /**
     * Listeners start out null, and buttons created while they are null get no click handler.
     */
    public IncomingAttachmentListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAttachments = new ArrayList<MessageAttachment>();
        mOnClickViewListener = null;
        mOnClickSaveListener = null;
    }

    public int getCount() {
        return mAttachments.size();
    }

    public MessageAttachment getItem(int position) {
        return mAttachments.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row keeps its holder and listeners, and only the position tags and attachment
     * fields are refreshed.
     */
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.incoming_attachment_list_item, null);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder == null) {
            holder = new ViewHolder();
            holder.ivFileIcon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
            holder.tvFileName = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.tvFileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
            holder.btnView = (Button) convertView.findViewById(R.id.btn_view);
            holder.btnSave = (Button) convertView.findViewById(R.id.btn_save);

            if (mOnClickViewListener != null) {
                holder.btnView.setOnClickListener(mOnClickViewListener);
            }

            if (mOnClickSaveListener != null) {
                holder.btnSave.setOnClickListener(mOnClickSaveListener);
            }

            convertView.setTag(holder);
        }

        // Reset on every bind because a recycled row may now stand for a different position.
        holder.btnView.setTag(position);
        holder.btnSave.setTag(position);

        MessageAttachment attachment = getItem(position);
        holder.ivFileIcon.setBackgroundResource(
            AttachmentManager.getFileIconForFilename(attachment.mFilename));
        holder.tvFileName.setText(attachment.mFilename);

        int filesizeVisibility = View.GONE;
        String filesizeStr = attachment.mFilesize;
        // TextUtils.isEmpty treats null as empty, so the size line is hidden both for a null and
        // an empty size string.
        if (!TextUtils.isEmpty(filesizeStr)) {
            filesizeVisibility = View.VISIBLE;
            holder.tvFileSize.setText(filesizeStr);
        }
        holder.tvFileSize.setVisibility(filesizeVisibility);

        return convertView;
    }

    /**
     * Scales by powers of 1024 and keeps one decimal, e.g. 1536 gives digit group 1 and "1.5 KB";
     * zero or negative sizes give "0 B", and sizes in the terabyte range or above get no unit.
     */
    private static String filesizeToString(long filesize) {
        if (filesize <= 0) {
            return "0 B";
        }

        final String[] units = new String[] { " B", " KB", " MB", " GB" };
        int digitGroup = (int) (Math.log10(filesize) / Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#0.#");
        StringBuilder sb = new StringBuilder(df.format(filesize / Math.pow(1024, digitGroup)));
        if (digitGroup < units.length) {
            sb.append(units[digitGroup]);
        }
        return sb.toString();
    }

    /**
     * Keeps the caller's list rather than a copy and notifies no observers, so a shown list
     * redraws only once notifyDataSetChanged is called.
     */
    public void setAttachments(List<MessageAttachment> attachments) {
        mAttachments = attachments;
    }

    public void setOnClickViewListener(OnClickListener listener) {
        mOnClickViewListener = listener;
    }

    public void setOnClickSaveListener(OnClickListener listener) {
        mOnClickSaveListener = listener;
    }

    private static class ViewHolder {
        ImageView ivFileIcon;

        TextView tvFileName;

        TextView tvFileSize;

        Button btnView;

        Button btnSave;
    }

}
