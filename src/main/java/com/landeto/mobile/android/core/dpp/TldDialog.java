/*
 * A dialog listing TLDs as checkboxes whose state lives in the shared set
 * DomainSearchMgr.selectedBulkTlds. Each box starts checked if its TLD is in the set, and toggling
 * it adds or removes that TLD. The list is built from whatever TldManager.loadCSAObject returns
 * and is rebuilt if the web service later reports an update.
 */
package com.landeto.mobile.android.core.dpp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.mobile.TldInfo;
import com.landeto.mobile.android.R;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.TldManager;

public class TldDialog extends Dialog
{
	private LinearLayout tldDlgList;
	private Activity mActivity;
	
	/**
	 * A single static listener serves every checkbox; it relies on each box's tag holding its TLD
	 * string, set in populateTLDUI.
	 */
	private static final CompoundButton.OnCheckedChangeListener TLD_CHECKED_CHANGE_LISTENER = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			String tldTag = (String)buttonView.getTag();
			if(isChecked)
			{
				DomainSearchMgr.selectedBulkTlds.add(tldTag);
			}
			else
			{
				DomainSearchMgr.selectedBulkTlds.remove(tldTag);
			}
			
		}
	};
	
	@Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.tld_picker);
    
    //set the dialog header
    TextView dlgTitle = (TextView)findViewById(R.id.dialogTitle);
    dlgTitle.setText(R.string.tld_options);
    
    //set the ok button
    Button okButton = (Button)this.findViewById(android.R.id.button1);
    okButton.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(View v) {
         try
         {
        	 // Any exception from dismiss is printed instead of leaving the click handler.
        	 TldDialog.this.dismiss();
         }
         catch(Exception e)
         {
       	 e.printStackTrace();
         }
       }
     });
    
		
		 // The returned object is shown at once; updatedFromWS may later call populateTLDUI again
		 // with fresh data, while noUpdateFromWS does nothing.
		 TldInfo theTldInfo = TldManager.getInstance().loadCSAObject(Config.getConfigValues(), 
            new CSAUpdateListener<TldInfo>()
            {
            @Override
            public void updatedFromWS(TldInfo csaObj) {
                populateTLDUI(csaObj); 
            }
            @Override
            public void noUpdateFromWS(TldInfo tldInfo) {;}
        });
	
		// The list view must be found before populateTLDUI runs, since its runnable clears and
		// fills tldDlgList.
		tldDlgList = (LinearLayout) this.findViewById(R.id.tld_list);
		populateTLDUI(theTldInfo);
	}
	
	public TldDialog(Activity activity)
	{
		super(activity);
		mActivity = activity;
	}
	
	private void populateTLDUI(final TldInfo tldInfo)
	{
		// runOnUiThread runs the work at once when already on the UI thread and posts it
		// otherwise, so both onCreate and the update callback can call this.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Clearing first keeps a rebuild after an update from adding a second set of rows.
				tldDlgList.removeAllViews();
				
	      for(String tld: tldInfo.tlds){
	      	
	      	View theRow = getLayoutInflater().inflate(R.layout.tld_picker_row, null);
	      	
	      	CheckBox cb = (CheckBox)theRow.findViewById( R.id.tld_chk);
					TextView tvPrice = (TextView)theRow.findViewById( R.id.tld_txt);
					tvPrice.setText(tld);
					tldDlgList.addView(theRow);
					
					cb.setTag(tld);
					//init the check status
					boolean chkd = DomainSearchMgr.selectedBulkTlds.contains(tld);
					// The box is checked before the listener is attached, so setting its starting
					// state does not add to or remove from the shared set.
					cb.setChecked(chkd);
					cb.setOnCheckedChangeListener(TLD_CHECKED_CHANGE_LISTENER);
	      	
	      }			
			}
			
		});
	}
}
