/*
 * Array adapter that renders remote files and folders as list rows. getView reuses the recycled
 * row if there is one, or inflates the subclass's layout. decorate then sets the name and
 * dispatches on the item's type field to the subclass hooks. The baseDecorate helpers give those
 * hooks a shared row look: a size or "folder" label with an optional date, an icon, and a right
 * arrow shown only for folders. Subclasses choose the layout and decide how much of each base
 * decoration to apply.
 */
package com.landeto.mobile.android.off;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.utils.FileInfoUtils;

/**
 * Base class for list adapters showing files and folders.
 * 
 */
public abstract class AbstractFilesFoldersListAdapter extends ArrayAdapter<AbstractFolderObject> {
    protected static final String COMMA_SPACE = ", ";
    /**
     * Obtained once from the context's system services and reused for every row inflation.
     */
    protected LayoutInflater layutInflatur;

    public AbstractFilesFoldersListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        layutInflatur = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        AbstractFolderObject folderOb = getItem(position);
        // A recycled row still holds the previous item's text, icon and arrow state, so every hook
        // must reset whatever it touches.
        if (convertView != null) {
            view = convertView;
        } else {
            view = layutInflatur.inflate(getListItemLayout(), null);
        }
        decorate(view, folderOb);
        return view;
    }

    protected void baseDecorateFolder(View view, FolderObject foldy) {
        TextView desc = (TextView) view.findViewById(R.id.list_row_desc);
        StringBuilder sb = new StringBuilder();
        // The description reads as the localized folder word, plus ", " and the formatted date
        // only when modifiedDate is non-null.
        sb.append(getContext().getString(R.string.folder));
        if (foldy.modifiedDate != null) {
            sb.append(COMMA_SPACE);
            sb.append(OFF.formatDate(foldy.modifiedDate));
        }
        desc.setText(sb.toString());
        ImageView thumb = (ImageView) view.findViewById(R.id.list_row_thumb);
        thumb.setImageResource(R.drawable.icon_folder);
        view.findViewById(R.id.iv_arrow_right).setVisibility(View.VISIBLE);
    }

    protected void baseDecorateFile(View view, FileObject filey) {
        TextView desc = (TextView) view.findViewById(R.id.list_row_desc);
        ImageView thumb = (ImageView) view.findViewById(R.id.list_row_thumb);
        StringBuilder sb = new StringBuilder();
        // The size text comes first, and the date is appended after ", " only when one exists.
        sb.append(FileInfoUtils.offFilesizeToString(filey.size));
        if (filey.modifiedDate != null) {
            sb.append(COMMA_SPACE);
            sb.append(OFF.formatDate(filey.modifiedDate));
        }
        // Clearing the icon first keeps a recycled row from showing the previous item's icon if
        // the MIME lookup below throws.
        thumb.setImageResource(0);
        // Any exception from the MIME type or icon lookup is printed and swallowed, leaving the
        // row with no icon but still filled in.
        try {
            String mimeType = FileInfoUtils.mimeType(filey.name);
            int resId = FileInfoUtils.getFileIcon(mimeType);
            thumb.setImageResource(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        desc.setText(sb.toString());
        // Files hide the arrow because only folders can be opened from a row.
        view.findViewById(R.id.iv_arrow_right).setVisibility(View.GONE);
    }

    protected void decorate(View view, AbstractFolderObject folderOb) {
        TextView name = (TextView) view.findViewById(R.id.list_row_name);
        name.setText(folderOb.name);
        // The branch follows the type field rather than instanceof, so an item whose type matches
        // neither constant keeps only its name and any leftover decoration from a recycled row.
        if (OFFRestApi.FolderObjectType.file.equals(folderOb.type)) {
            FileObject filey = (FileObject) folderOb;
            decorateFile(view, filey);
        } else if (OFFRestApi.FolderObjectType.folder.equals(folderOb.type)) {
            FolderObject foldy = (FolderObject) folderOb;
            decorateFolder(view, foldy);
        }
    }

    protected abstract int getListItemLayout();

    protected abstract void decorateFolder(View view, FolderObject foldy);

    protected abstract void decorateFile(View view, FileObject filey);

}
