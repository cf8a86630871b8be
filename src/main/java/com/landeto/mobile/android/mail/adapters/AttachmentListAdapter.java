/*
 * Shows the attachments of a message, one row each with an icon, file name, size and a status line
 * derived from the attachment's progress value. getView maps that value to one of four status
 * texts and colours: attached, error, queued, or otherwise uploading, with the progress bar
 * showing the value. Remove and preview buttons carry their row position in tags so the listeners
 * the owner supplies can find the attachment; preview is enabled only once attached. addItem,
 * removeItem and setAttachments change the list without notifying the view, and
 * getCompletedAttachments returns just the attached entries.
 */
package com.landeto.mobile.android.mail.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.AttachmentManager;
import com.landeto.mobile.android.mail.core.MailAttachment;

import java.util.ArrayList;

public class AttachmentListAdapter extends BaseAdapter {
    /**
     * Static, yet assigned by every constructor from that Context's string resources with a
     * trailing space, so all instances share whatever the most recent constructor loaded.
     */
    private static String ATTACH_STATUS_TEXT_UPLOADING;
    private static String ATTACH_STATUS_TEXT_ATTACHED;
    private static String ATTACH_STATUS_TEXT_FAILED;
    private static String ATTACH_STATUS_TEXT_QUEUED;
    private static int ATTACH_STATUS_COLOR_UPLOADING;
    private static int ATTACH_STATUS_COLOR_ATTACHED;
    private static int ATTACH_STATUS_COLOR_FAILED;
    private static int ATTACH_STATUS_COLOR_QUEUED;

    private ArrayList<MailAttachment> mAttachments;
    private int mSizeTotal;
    private LayoutInflater mInflater;
    private OnClickListener mOnClickRemoveListener;
    private OnClickListener mOnClickPreviewListener;

    private static class ViewHolder {
        Button btnRemove;
        ImageView ivIcon;
        TextView tvFileName;
        LinearLayout llFileSizeArea;
        TextView tvFileSize;
        TextView tvAttachStatus;
        Button btnPreview;
        ProgressBar progressBar;
    }
    
    public AttachmentListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAttachments = new ArrayList<MailAttachment>();

        mOnClickRemoveListener = null;
        mOnClickPreviewListener = null;

        ATTACH_STATUS_TEXT_UPLOADING = context.getString(R.string.tv_attach_status_uploading) + " ";
        ATTACH_STATUS_TEXT_ATTACHED = context.getString(R.string.tv_attach_status_attached) + " ";
        ATTACH_STATUS_TEXT_FAILED = context.getString(R.string.tv_attach_status_failed) + " ";
        ATTACH_STATUS_TEXT_QUEUED = context.getString(R.string.tv_attach_status_queued) + " ";

        // Opaque colours; uploading and queued use the same value.
        ATTACH_STATUS_COLOR_UPLOADING = Color.argb(255, 101, 101, 101);
        ATTACH_STATUS_COLOR_ATTACHED = Color.argb(255, 64, 128, 0);
        ATTACH_STATUS_COLOR_FAILED = Color.RED;
        ATTACH_STATUS_COLOR_QUEUED = Color.argb(255, 101, 101, 101);
    }

    @Override
    public int getCount() {
        return mAttachments.size();
    }

    @Override
    public MailAttachment getItem(int i) {
        // ArrayList.get, so an index out of range throws instead of returning null.
        return mAttachments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long)i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.attachment_list_item, null);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // Listeners are attached only when a holder is created, so both setters must be called
        // before the first getView.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.btnRemove = (Button)convertView.findViewById(R.id.btn_remove);
            viewHolder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_icon);
            viewHolder.tvFileName = (TextView)convertView.findViewById(R.id.tv_file_name);
            viewHolder.llFileSizeArea = (LinearLayout)convertView.findViewById(R.id.ll_file_size_area);
            viewHolder.tvFileSize = (TextView)convertView.findViewById(R.id.tv_file_size);
            viewHolder.tvAttachStatus = (TextView)convertView.findViewById(R.id.tv_attach_status);
            viewHolder.btnPreview = (Button)convertView.findViewById(R.id.btn_preview);
            viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
            if (mOnClickRemoveListener != null) {
                viewHolder.btnRemove.setOnClickListener(mOnClickRemoveListener);
            }
            if (mOnClickPreviewListener != null) {
                viewHolder.btnPreview.setOnClickListener(mOnClickPreviewListener);
            }
            convertView.setTag(viewHolder);
        }

        // The position is autoboxed to Integer and rewritten on each bind because recycled views
        // change position.
        viewHolder.btnRemove.setTag(i);
        viewHolder.btnPreview.setTag(i);

        MailAttachment item = getItem(i);

        ImageView ivIcon = viewHolder.ivIcon;
        // A thumbnail wins; without one the icon comes from the MIME type, or from the file name
        // when the MIME type is null or empty.
        Bitmap thumbnail = item.getThumbnail();
        if (thumbnail != null)
        {
            ivIcon.setImageBitmap(thumbnail);
        }
        else
        {
            // Use mime type and file extension to determine file type icon
            String mimeType = item.getMimeType();
            int fileIconId;
            if (!TextUtils.isEmpty(mimeType))
                fileIconId = AttachmentManager.getFileIconForMimeType(mimeType);
            else
                fileIconId = AttachmentManager.getFileIconForFilename(item.getFilename());

            ivIcon.setImageResource(fileIconId);
        }

        viewHolder.tvFileName.setText(item.getFilename());
        viewHolder.tvFileSize.setText(item.getFilesizeString());
        // A negative size hides the whole size area rather than showing the size string.
        viewHolder.llFileSizeArea.setVisibility(item.getFilesize() < 0 ? View.GONE : View.VISIBLE);

        boolean showProgressBar = true;
        boolean enablePreview = false;
        // Any value other than the three constants counts as upload progress: a value of 40 shows
        // the uploading text in grey and sets the bar to 40.
        int intProgress = item.getAttachProgress();
        String progressText;
        int progressTextColor;
        if (intProgress == MailAttachment.PROGRESS_ATTACHED)
        {
            progressText = ATTACH_STATUS_TEXT_ATTACHED;
            progressTextColor = ATTACH_STATUS_COLOR_ATTACHED;
            showProgressBar = false;
            enablePreview = true;
        }
        else if (intProgress == MailAttachment.PROGRESS_ERROR)
        {
            progressText = ATTACH_STATUS_TEXT_FAILED;
            progressTextColor = ATTACH_STATUS_COLOR_FAILED;
            showProgressBar = false;
        }
        else if (intProgress == MailAttachment.PROGRESS_QUEUED)
        {
            progressText = ATTACH_STATUS_TEXT_QUEUED;
            progressTextColor = ATTACH_STATUS_COLOR_QUEUED;
            showProgressBar = false;
        }
        else
        {
            progressText = ATTACH_STATUS_TEXT_UPLOADING;
            progressTextColor = ATTACH_STATUS_COLOR_UPLOADING;
        }

        viewHolder.tvAttachStatus.setText(progressText);
        viewHolder.tvAttachStatus.setTextColor(progressTextColor);
        if (showProgressBar)
        {
            viewHolder.progressBar.setProgress(intProgress);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the bar's space, so the row layout does not shift between states.
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
        }

        // Preview is clickable only for attached items.
        viewHolder.btnPreview.setEnabled(enablePreview);

        return convertView;
    }

    public void addItem(MailAttachment attachment) {
        mAttachments.add(attachment);
    }

    /**
     * Indexes at or past the end are ignored; a negative index still reaches ArrayList.remove and
     * throws.
     */
    public void removeItem(int i) {
        if (i < mAttachments.size()) {
            mAttachments.remove(i);
        }
    }

    public void setOnClickRemoveListener(OnClickListener onClickListener) {
        mOnClickRemoveListener = onClickListener;
    }
    public void setOnClickPreviewListener(OnClickListener onClickListener) {
        mOnClickPreviewListener = onClickListener;
    }

    /**
     * Keeps the caller's list object, so later changes by either side are seen by both.
     */
    public void setAttachments(ArrayList<MailAttachment> mailAttachments) {
        mAttachments = mailAttachments;
    }

    /**
     * Builds a new list on each call, in adapter order.
     */
    public ArrayList<MailAttachment> getCompletedAttachments() {
        ArrayList<MailAttachment> completedAttachments = new ArrayList<MailAttachment>();
        for (MailAttachment attachment : mAttachments)
        {
            if (attachment.getAttachProgress() == MailAttachment.PROGRESS_ATTACHED)
            {
                completedAttachments.add(attachment);
            }
        }
        return completedAttachments;
    }
}
