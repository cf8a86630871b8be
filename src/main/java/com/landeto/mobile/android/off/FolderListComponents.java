/*
 * Shows the path to the current folder as a breadcrumb row in a Gallery, and shows or hides a
 * status message. The ancestry stack and the current folder together make up the row:
 * updateBreadcrumbGallery lists the stack from bottom to top and then the current folder, and
 * BreadCrumbAdapter draws the current one differently. setCurrentFolder has to run before the row
 * is drawn, because each item is compared against it. A tap on any crumb other than the current
 * one is passed to the FolderNavListener.
 */
package com.landeto.mobile.android.off;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.landeto.mobile.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * Component for dealing with the display of the FolderList's
 * breadcrumb gallery and its status message.
 */
public class FolderListComponents implements AdapterView.OnItemClickListener
{
    private FolderNavListener folderNavListener;
    AbstractFolderObject targetedFolderItem;
    /**
     * Ancestors of the current folder; the stack iterates from bottom to top, which is the
     * left-to-right order of the breadcrumb.
     */
    Stack<FolderObject> ancestry = new Stack<FolderObject>();

    HashSet<AsyncTask> tasks = new HashSet<AsyncTask>();

    Activity activity;
    Gallery breadCrumbGallery;
    BreadCrumbAdapter badapter;

    private TextView tvOffMsg;

	private static final String BREADCRUMB_PFX = "...";

    /**
     * The activity's layout must already contain breadcrumb_gallery, since the gallery is used at
     * once.
     */
    public FolderListComponents(Activity act, FolderNavListener fListener)
	{
		this.activity = act;
        this.folderNavListener = fListener;

        tvOffMsg = (TextView) activity.findViewById(R.id.off_msg);
        breadCrumbGallery = (Gallery) act.findViewById(R.id.breadcrumb_gallery);
        badapter = new BreadCrumbAdapter(act, 0);
        breadCrumbGallery.setAdapter(badapter);
        breadCrumbGallery.setOnItemClickListener(this);
    }

    /**
     * Joins the prefix, the ancestor names and the current name with slashes, e.g. ancestry [A, B]
     * and current C give .../A/B/C.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private String getBreadCrumb()
	{
        List<String> folderNames = new ArrayList<String>();

        folderNames.add(BREADCRUMB_PFX);

        if (!this.ancestry.isEmpty())
        {
            for (FolderObject afolder : this.ancestry)
			{
                folderNames.add(afolder.name);
            }
        }
        folderNames.add(getCurrentFolder().name);
        return TextUtils.join("/", folderNames);
    }

	void hideOffMsg()
	{
		if (tvOffMsg != null)
		{
			 tvOffMsg.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes a string resource id; both message methods do nothing when the layout has no off_msg
	 * view.
	 */
	void setOffMsg(int txtRes)
	{
		if (tvOffMsg != null)
		{
			tvOffMsg.setVisibility(View.VISIBLE);
			tvOffMsg.setText(txtRes);
		}
	}

	/**
	 * If the given folder is in the ancestry, pops the ancestry back through it,
	 * then refreshes the breadcrumb gallery.
	 */
	public void updateCurrentFolderUI(FolderObject goToThis)
	{
        if (this.ancestry.contains(goToThis))
        {
            // Pops through the first match by equals, e.g. ancestry [Root, A, B] with goToThis A
            // pops B and then A, leaving [Root]; a folder not in the stack leaves it unchanged.
            while (true)
			{
                FolderObject popped = this.ancestry.pop();
                if (popped.equals(goToThis))
				{
                    break;
                }
            }
        }

        updateBreadcrumbGallery();
	}

	protected void updateBreadcrumbGallery()
	{
        badapter.clear();
        if (this.ancestry != null)
		{
            for (FolderObject fob : this.ancestry)
			{
                badapter.add(fob);
            }

            badapter.add(this.currentFolder);
            // Selects the last item, which is the current folder, e.g. two ancestors give index 2.
            this.breadCrumbGallery.setSelection(badapter.getCount() - 1, true);
        }
    }

    private FolderObject currentFolder;
    void setCurrentFolder(FolderObject nuCurrent)
	{
        currentFolder = nuCurrent;
    }

    FolderObject getCurrentFolder()
	{
        return currentFolder;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        FolderObject fob = badapter.getItem(position);
        // A tap on the current folder's own crumb does nothing.
        if (!fob.equals(currentFolder))
		{
            folderNavListener.navTo(fob);
        }
    }

    class BreadCrumbAdapter extends ArrayAdapter<FolderObject>
	{
        public BreadCrumbAdapter(Activity activity, int textViewResourceId)
		{
            super(activity, textViewResourceId);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
		{
	        View view;
            FolderObject fob = getItem(position);

	        // Reuses a recycled row when one is offered; new rows are inflated without a parent.
	        if (convertView == null)
			{
                view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.breadcrumb_item, null);
	        }
	        else
	        {
	            view = convertView;
	        }

            TextView tv_parent = (TextView) view.findViewById(R.id.tv_breadcrumb);
            TextView tv_current = (TextView) view.findViewById(R.id.tv_breadcrumb_current);

            // Both views get the same name below, so only their visibility marks the current crumb
            // apart from its ancestors.
            if (currentFolder.equals(fob))
			{
                tv_parent.setVisibility(View.GONE);
                tv_current.setVisibility(View.VISIBLE);

            }
			else
			{
                tv_parent.setVisibility(View.VISIBLE);
                tv_current.setVisibility(View.GONE);
            }

            // The first crumb has nothing before it, so its separator arrow is hidden.
            if (position == 0)
			{
                view.findViewById(R.id.icon_arrow).setVisibility(View.GONE);
            }
			else
			{
                view.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
            }

            tv_parent.setText(fob.name);
            tv_current.setText(fob.name);

	        return view;
        }

    }

}
