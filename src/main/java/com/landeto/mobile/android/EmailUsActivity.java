/*
 * Collects a support question in a form, checks it one field at a time, and posts it as an XML
 * payload to a web service on a background task. The product spinner is filled from a product list
 * that is loaded on create and refilled when the listener reports a web-service update. Every fill
 * starts with a placeholder entry, which validation rejects. When the shopper is logged in, the
 * name, email and customer-number fields are hidden and their checks are skipped. A response
 * containing "Success" closes the screen and shows a confirmation toast.
 */
package com.landeto.mobile.android;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.landeto.mobile.IrisProduct;
import com.landeto.mobile.IrisProducts;
import com.landeto.mobile.Validator;
import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.IrisManager;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

/**
 * This creates the request to GDCSAClient.instance().irisSetWS( {request}).
 * 
 */
public class EmailUsActivity extends GDSlidingActivity {
	    
    /**
     * The dialog shown most recently by alert(String). It is kept so that a second failed check
     * does not open another dialog while this one is still on screen.
     */
    private AlertDialog alert;
	private Spinner prodSpn;
	private ArrayAdapter<DropDownIrisProduct> adapter;
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText emailEdit;
	private EditText questionTextEdit;
	private EditText custNumEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_us);
		
		// The returned list is used right away. updatedFromWS may be called later with a newer
		// list, and populateAdapterForUI moves that refill onto the UI thread.
		IrisProducts iprods = IrisManager.getInstance().loadCSAObject(Config.getConfigValues(), new CSAUpdateListener<IrisProducts>() {
			@Override
			public void updatedFromWS(final IrisProducts csaObj) {
				populateAdapterForUI(csaObj);
			}

			@Override
			public void noUpdateFromWS(final IrisProducts casObj) {
				// With no update, the list already in the spinner is kept.
				;
			}
			
		});
		
		prodSpn = (Spinner)findViewById(R.id.product_spinner);
		// Create an ArrayAdapter using a default spinner layout
        adapter = new ArrayAdapter<DropDownIrisProduct>(this,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.gd_spinner_dropdown_item);
        // Apply the adapter to the spinner
        prodSpn.setAdapter(adapter);
        
		// onCreate runs on the UI thread, so runOnUiThread inside populateAdapterForUI runs the
		// fill at once. The adapter is therefore full before the selection loop below reads it.
		populateAdapterForUI(iprods);
        
        // Selects the entry whose label, lowercased, equals "mobile application". The loop does
        // not break, so the last match wins. With no match, the placeholder at position 0 stays
        // selected.
        for (int i = 0; i < adapter.getCount(); i++) {
        	if (adapter.getItem(i).toString().toLowerCase().equals("mobile application")) {
        		prodSpn.setSelection(i);
        	}
        }
        
		firstNameEdit = (EditText)findViewById(R.id.first_name);
		lastNameEdit = (EditText)findViewById(R.id.last_name);
		emailEdit = (EditText)findViewById(R.id.email);
		questionTextEdit = (EditText)findViewById(R.id.question);
		
		// Pressing Enter here checks only this field. The listener returns the inverse of the
		// check, so the key is consumed when the field is blank and passed on when it is filled.
		questionTextEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
//            	 If the event is a key-up event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // Perform action on key press
                	return !validateAlertQuestion();
                }
                return false;
            }
        });
		custNumEdit = (EditText)findViewById(R.id.customer_num);
		// Focus moves from the customer number field to the product spinner.
		custNumEdit.setNextFocusDownId(R.id.product_spinner);
		
		// Hidden fields keep their text. createContactXML still reads them but leaves out any that
		// are empty.
		if (ShopperMgr.isCurrentShopperLoggedIn()) {
			// Do not show the contact fields if the shopper is logged in 
			firstNameEdit.setVisibility(View.GONE);
			lastNameEdit.setVisibility(View.GONE);
			emailEdit.setVisibility(View.GONE);
			custNumEdit.setVisibility(View.GONE);
			findViewById(R.id.first_name_lbl).setVisibility(View.GONE);
			findViewById(R.id.last_name_lbl).setVisibility(View.GONE);
			findViewById(R.id.email_lbl).setVisibility(View.GONE);
			findViewById(R.id.customer_num_lbl).setVisibility(View.GONE);
		} else {
			firstNameEdit.setOnKeyListener(new View.OnKeyListener() {
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
//	            	 If the event is a key-up event on the "enter" button
	                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
	                    // Perform action on key press
	                	return !validateAlertFirstName();
	                }
	                return false;
	            }
        	});
        	lastNameEdit.setOnKeyListener(new View.OnKeyListener() {
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
//	            	 If the event is a key-up event on the "enter" button
	                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
	                    // Perform action on key press
	                	return !validateAlertLastName();
	                }
	                return false;
	            }
	        });
        	emailEdit.setOnKeyListener(new View.OnKeyListener() {
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
//	            	 If the event is a key-up event on the "enter" button
	                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
	                    // Perform action on key press
	                	return !validateAlertEmail();
	                }
	                return false;
	            }
	        });
        }
        
        findViewById(R.id.submit_email_btn).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		// Each failed check has already shown its own dialog, so a failed form needs no
        		// further message here.
        		if (!validateForm()) {
        			return;
        		}
        		
        		// Runs the network request off the UI thread, and onPostExecute handles the
        		// result.
        		AsyncTask<Void, Void, String> async = new SubmitTask();
    			async.execute();
        	}
        });
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.SHOPPER_MODE;
	}
	  
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu(this, menu, 0, getSupportMenuInflater());
    }
	
    /**
     * Clears the adapter, then adds the placeholder at position 0 followed by one entry for each
     * product in list order. iprods and its products list must be non-null, because both are
     * dereferenced.
     */
    private void populateAdapterForUI(final IrisProducts iprods) {

    	EmailUsActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.clear();
				adapter.add(new DropDownIrisProduct(null));
				int numProd = iprods.products.size();
		        for (int i = 0; i < numProd; i++) {
		        	adapter.add(new DropDownIrisProduct(iprods.products.get(i)));
		        }
			}

    	});
 
		
	}

    private void alert(int id) {
    	String message = getString(id);
    	alert(message);
    }
    
	/**
	 * Synchronized on the activity, and builds a dialog only when none exists or the last one has
	 * been closed. A message that arrives while a dialog is showing is dropped.
	 */
	private void alert(String msg) {
		synchronized(this) {
			if (alert == null || !alert.isShowing()) {
				alert = new AlertDialog.Builder(this)
					.setMessage(msg)
					.setPositiveButton(getString(R.string.btn_ok), null)
					.show();
			}
		}
	}
	
	/**
	 * The && chains stop at the first failure, so only one dialog is shown. Contact fields are
	 * checked first, and product and question only if those pass. Example: blank first name and
	 * blank question gives only the first-name alert.
	 */
	private boolean validateForm() {
		boolean valid = true;
		// user info validations
		if (!ShopperMgr.isCurrentShopperLoggedIn() && firstNameEdit != null) {
			if (!(validateAlertFirstName() && validateAlertLastName() && validateAlertEmail())) {
        		valid = false;
    		}
		}
		
		if (valid) {
			if (!(validateAlertProduct() && validateAlertQuestion())) {
        		valid = false;
    		}
		}
		
		return valid;
	}

	private boolean validateAlertQuestion() {
		boolean valid = true;
		if(!Validator.validateNotBlank(questionTextEdit.getText().toString())) {
		    alert(Validator.noFieldProvided(this,getString(R.string.question)));
		    valid = false;
		}
		
		return valid;
	}

	private boolean validateAlertProduct() {
		// The placeholder at position 0 wraps a null product, so leaving it selected fails this
		// check.
		IrisProduct product = adapter.getItem(prodSpn.getSelectedItemPosition()).irisProduct;
		boolean valid = true;
		if (product == null) {
			valid = false;
	        alert(R.string.alert_message_choose_product);
		}
		return valid;
	}

	private boolean validateAlertEmail() {
		boolean valid = true;
		if(!Validator.validateEmail(emailEdit.getText().toString())) {
		    alert(getString(R.string.email_invalid));
		    valid = false;
		}  
		
		return valid;
	}

	private boolean validateAlertLastName() {
		boolean valid = true;
		if(!Validator.validateNotBlank(lastNameEdit.getText().toString())) {
		    alert(Validator.noFieldProvided(this, getString(R.string.last_name)));
		    valid = false;
		}
		
		return valid;
	}

	private boolean validateAlertFirstName() {
		boolean valid = true;
		if(!Validator.validateNotBlank(firstNameEdit.getText().toString())) {
		    alert(Validator.noFieldProvided(this, getString(R.string.first_name)));
		    valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Spinner row wrapper. ArrayAdapter shows its toString(), and a null product displays the
	 * choose-product prompt. It is an inner class so that toString can reach getResources().
	 */
	public class DropDownIrisProduct {
		private IrisProduct irisProduct;

		public DropDownIrisProduct(IrisProduct irisProduct) {
			this.irisProduct = irisProduct;
		}

		@Override
		public String toString() {
			return irisProduct != null ? irisProduct.text : getResources().getString(R.string.choose_product);
		}
		
	}
	
	/**
	 * Posts the contact form to IRIS. The request looks like:
	 * <Contact><Entries>
	 *	<Entry>First Name<Answer>...</Answer></Entry>
	 *	<Entry>Last Name<Answer>...</Answer></Entry>
	 *	<Entry>Email Address<Answer>...</Answer></Entry>
	 *	<Entry>Customer #<Answer>...</Answer></Entry>
	 *	<Entry>Question<Answer>...</Answer></Entry>
	 *	<Entry>Product<Answer>...</Answer></Entry>
	 *</Entries></Contact>
	 */
	private class SubmitTask extends AsyncTask<Void,Void,String> {
		@Override
		protected String doInBackground(Void... params) {
			// Reads the form views from the background thread. The payload string is non-null
			// here, so the request is always attempted.
			String payload = createContactXML();
			if (payload != null) {
				try {
					String response = GDCSAClient.instance().irisSetWS(payload);
					return response;
				} catch ( Exception e ) {
					e.printStackTrace();
					UIUtil.alert(EmailUsActivity.this,getString(R.string.server_contact_error));
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, and result may be null after a failure. Only the first
			// reported error is displayed.
			DisplayError[] errors = GDCSAClient.instance().checkForErrors(result);
			if (errors != null && errors.length > 0) {
				UIUtil.displayError(EmailUsActivity.this, errors[0]);
			}
			// Success is found by looking for "Success" anywhere in the response text. The toast
			// uses the activity as its context and still shows after finish().
			if (result != null && result.indexOf("Success") >= 0) {
				EmailUsActivity.this.finish();
				Toast toast = Toast.makeText(EmailUsActivity.this, getResources().getString(R.string.email_submitted), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Entries follow a fixed order: first name, last name, email, customer number, question,
	 * product. Empty fields are left out. The product entry is always added and dereferences the
	 * selected product, so it depends on validateAlertProduct having rejected the placeholder.
	 */
	private String createContactXML() {

		String firstName = entryForField(firstNameEdit,"First Name");
		String lastName = entryForField(lastNameEdit,"Last Name");
		String email = entryForField(emailEdit,"Email Address");
		String custNum = entryForField(custNumEdit,"Customer #");
		String question = entryForField(questionTextEdit,"Question");
		IrisProduct product = adapter.getItem(prodSpn.getSelectedItemPosition()).irisProduct;
		return "<Contact><Entries>"+firstName+lastName+email+custNum+question+entryForTextAndLabel(product.text,"Product")+"</Entries></Contact>";
	}


	/**
	 * Returns an empty string when the view is null or its text is empty. Example: a blank
	 * customer number adds nothing to the payload.
	 */
	private String entryForField(TextView fld, String label) {
		String entry = "";
		if (fld != null) {
			String text = fld.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				entry = entryForTextAndLabel(text,label);
			}
		}
		return entry;
	}

	private String entryForTextAndLabel(String text, String label) {
		// Only the answer text goes through Utils.xml().cdata; the label is inserted as written.
		return "<Entry>"+label+"<Answer>"+Utils.xml().cdata(text)+"</Answer></Entry>";
	}
}
