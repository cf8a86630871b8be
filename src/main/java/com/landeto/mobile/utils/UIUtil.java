package com.landeto.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.sax.DisplayError;

import java.util.List;

/**
 * Provides helper methods for common tasks with your Android user interface.
 * 
 * 
 */
public class UIUtil {

	/**
	 * Displays a popup with the error message information
	 * 
	 * @param ctx Activity to create the popup from.
	 * @param error The {@link DisplayError} containing the error message information.
	 * @return An alert {@link Dialog}
	 * <pre>
	 * <code>
	 * // Get the alert popup
	 * UIUtil.displayError(this, xmlError);
	 * </code>
	 * </pre>
	 */
	public static AlertDialog displayError(Activity ctx, DisplayError error) {
		// error must not be null. The result is null when the activity is finishing.
		String title = error.errorTitle;
		String msg = error.errorMsg;

		return alert(ctx, title, msg);
	}

	/**
	 * Returns whether the phone is in portrait or landscape mode
	 * 
	 * @param activity app's current activity
	 * @return in portrait mode or not
	 */
	public static boolean isPortrait(Activity activity){

		Configuration config = activity.getResources().getConfiguration();
		boolean isPortrait = false;
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			isPortrait = true;
		}
		return isPortrait;
	}

	/**
	 * Attempts to hide the soft keys
	 * 
	 * @param ctx Context of the activity.
	 * @param windowToken Unique identifier for the window to hide the keys from.
	 * @return true, if the soft keyboard was visible and is now gone; otherwise, false.
	 */
	public static boolean hideSoftKeys(final Context ctx, final IBinder windowToken) {
		InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		return inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * Removes full screen mode
	 *
	 * @param context
	 */
	public static void removeFullScreenMode(SherlockFragmentActivity context) {
		context.getSupportActionBar().show();
	}

	/**
	 * Places app in fullscreen mode when called from within an activity
	 * by hiding the action bar
	 *
	 * @param context activity to put in fullscreen mode
	 */
	public static void changeToFullScreenMode(SherlockFragmentActivity context){		
		// requestWindowFeature must run before the activity sets its content view, or Android
		// throws.
		context.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		context.getSupportActionBar().hide();
	}

	/**
	 * Hides the soft keys when called from within an activity
	 */
	public static void hideSoftKeys(Activity activity) {
		// Hide the soft keyboard if it was showing.
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token, so nothing is hidden.
        View focusView = activity.getCurrentFocus();                    

        // Hide the keyboard if there was focus to a view on the current Activity
        if ( focusView != null ) {
            // HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED.
            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
        }
	}

	/**
	 * Show the soft keys when called from within an activity
	 */
	public static void showSoftKeys(Activity activity, View view) {
		// Show the soft keyboard if it was hidden.
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view,0);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);


	}

	/**
	 * Builds an {@link AlertDialog} with a title and a message.
	 * 
	 * <p>
	 * If the {@link Activity} is finishing, the dialog will not be created and thus, the method will return a null value.
	 * </p>
	 * 
	 * @param ctx The current {@link Activity} context.
	 * @param title The title of the alert.
	 * @param msg The message that goes inside the alert.
	 * @return An {@link AlertDialog}
	 */
	public static AlertDialog alert(Activity ctx, String title, String msg) {
		AlertDialog ad = null;
		// A finishing activity cannot show a dialog, so null is returned and callers must check
		// for it.
		if (!ctx.isFinishing()) {
			ad = UIUtil.chooseDialogStyle(ctx, title, msg, null, null);
		}
		return ad;
	}

	/**
	 * This method will attempt to build the {@link AlertDialog} without a title box.
	 * 
	 * <p>
	 * If the {@link Activity} is finishing, the dialog will not be created and thus, the method will return a null value.
	 * </p>
	 * 
	 * @param ctx The current {@link Activity} context.
	 * @param msg The message that goes inside the alert.
	 * @return An {@link AlertDialog}
	 * <pre>
	 * <code>
	 * // Call to create a alert
	 * UIUtil.alert(this, "Test Message");
	 * <code>
	 * <pre> 
	 */
	public static AlertDialog alert(Activity ctx, String msg) {
		AlertDialog ad = null;
		if (!ctx.isFinishing()) {
			// The empty title hides the title view and divider on the custom layout. On SDK 11 and
			// below it sets an empty title.
			ad = UIUtil.chooseDialogStyle(ctx, "", msg, null, null);
		}
		return ad;
	}

	/**
	 * 
	 * <p>This will create an {@link AlertDialog} for you with a message, and the buttons you give it.</p>
	 * <p>If the {@link Activity} is finishing, the dialog will not be created and thus, the method will return a null value.</p>
	 * <br>
	 * <b>Note:</b> use the pattern as explained below when using this method. 
	 * <br>
	 * @param ctx
	 * @param title
	 * @param msg
	 * @param listeners This is a ArrayList of DialogInterface.OnClickListeners that determine what happens on button click
	 * @param buttonNames This is a list of the names for your buttons.   The list MUST match the order of the listeners ArrayList
	 * @return AlertDialog
	 * 
	 * <pre>
	 * <code>
	 * List<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
	 * listeners.add(new DialogInterface.OnClickListener() {
	 *		public void onClick(DialogInterface arg0, int arg1) {
	 *			// Do something when the button is clicked
	 *		}
	 *	});
	 *
	 * listeners.add(new DialogInterface.OnClickListener() {
	 * 		public void onClick(DialogInterface arg0, int arg1) {
	 * 			// Do something when the button is clicked
	 * 		}
	 * 	});
	 *
	 * List<String> buttonNames = new ArrayList<String>();
	 * buttonNames.add("Ok");
	 * buttonNames.add("Cancel");
	 * UIUtil.alert(this, "Example", "Did something happen?", listeners, buttonNames);
	 * <code>
	 * <pre>
	 */
	public static AlertDialog alert(Activity ctx, String title, String msg, List<DialogInterface.OnClickListener> listeners, List<String> buttonNames) {
		AlertDialog ad = null;
		if (!ctx.isFinishing()) {
			ad = UIUtil.chooseDialogStyle(ctx, title, msg, listeners, buttonNames);
		}
		return ad;
	}

	/**
	 * Returns the orientation of the current screen.
	 * 
	 * @param activity Current Android {@link Activity}.
	 * @return Integer representing its orientation.
	 * <pre>
	 * <code>
	 * if(UIUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) 
	 * 		onPortraitCreate();
	 * else
	 * 		onLandscapeCreate();
	 * </code>
	 * </pre>
	 */
	public static int getScreenOrientation(Activity activity)
	{
		Display getOrient = activity.getWindowManager().getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		// Based on the default display's width and height, not the configuration. Equal sides give
		// ORIENTATION_SQUARE.
		if(getOrient.getWidth()==getOrient.getHeight()){
			orientation = Configuration.ORIENTATION_SQUARE;
		} else{ 
			if(getOrient.getWidth() < getOrient.getHeight()){
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else { 
				 orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * Creates a {@link AlertDialog} with a basic progress bar within it.
	 * 
	 * @param context App context
	 * @param msg Message to display within the progress dialog.
	 * @return The ready-to-show {@link AlertDialog} with a progress bar.
	 * 
	 * <pre>
	 * <code>	
	 * AlertDialog progress = null;
	 * 		progress = UIUtil.createProgressDialog(this, "Loading...");
     * 
	 * progress.show(); 
	 * 
	 * progress.dismiss();
	 * </code>
	 * </pre>
	 * 
	 */
	public static AlertDialog createProgressDialog(Context context, String msg){
		return createProgressDialog(context, "", msg);
	}

	/**
	 * Creates a {@link AlertDialog} with a basic progress bar and title within it.
	 * 
	 * <b>Note:</b> on SDK versions above 11 the title and divider are hidden when the title is empty.
	 *  
	 * @param context Specificed context of the App.
	 * @param title Title of the dialog to create.
	 * @param msg Message to display within the progress dialog.
	 * 
	 * @return The ready-to-show {@link AlertDialog}, with title and progress bar.
	 * <pre>
	 * <code>	
	 * AlertDialog progress = null;
	 * 		progress = UIUtil.createProgressDialog(this, "Please wait...", "Loading...");
     * 
	 * progress.show(); 
	 * 
	 * progress.dismiss();
	 * </code>
	 * </pre>
	 */
	public static AlertDialog createProgressDialog(Context context, String title, String msg){
		AlertDialog progress;
		// SDK 12 and up inflate the custom layout. SDK 11 and below use the stock ProgressDialog.
		if (Build.VERSION.SDK_INT > 11) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.basic_progress_dialog, null);
			TextView text = (TextView) view.findViewById(R.id.dialogMessage);
			TextView dTitle = (TextView) view.findViewById(R.id.dialogTitle);
			View divider = view.findViewById(R.id.divider);
			text.setText(msg);
			dTitle.setText(title);
			// An empty title hides both the title and the divider.
			if (dTitle.getText().equals("")) {
				divider.setVisibility(View.GONE);
				dTitle.setVisibility(View.GONE);
			} else {
				dTitle.setText(title);
			}

			// create() does not show the dialog; the caller calls show().
			progress = new AlertDialog.Builder(context).create();
			progress.setView(view);
		} else {
			ProgressDialog pd = new ProgressDialog(context);
			pd.setMessage(msg);
			pd.setTitle(title);
			progress = pd;
		}
		return progress;
	}

	/**
	 * This will choose the correct AlertDialog based on SDK in this order:
	 * 
	 * <p>checks to see if it needs to add button listeners based on size of button names
	 * 		<ol>
	 * 			<li>builds custom layout dialog for SDK's greater than 11</li>
	 * 			<li>build basic layout for SDK 11 and under</li>
	 * 		</ol>
	 * </p>
	 * @param context
	 * @param title
	 * @param text
	 * @param listeners
	 * @param buttonNames
	 * @return AlertDialog
	 */
	public static AlertDialog chooseDialogStyle(Context context, String title, String text, List<DialogInterface.OnClickListener> listeners, List<String> buttonNames) {
		AlertDialog ad;
		// Same SDK split as createProgressDialog. Only the custom path gets the restyled buttons
		// in addButtons.
		if (Build.VERSION.SDK_INT > 11) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.basic_dialog, null);
			TextView t = (TextView) view.findViewById(R.id.dialogText);
			TextView dTitle = (TextView) view.findViewById(R.id.dialogTitle);
			View divider = view.findViewById(R.id.divider);
			t.setText(text);

			// Only an empty string hides the title. A null title keeps the title view visible.
			if ("".equals(title)) {
				dTitle.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			} else {
				dTitle.setText(title);
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(context).setView(view);
			// addButtons already shows the dialog, so every caller gets a dialog that is on
			// screen.
			ad = UIUtil.addButtons(adb, listeners, buttonNames, true);
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(context).setTitle(title)
					.setMessage(text);
			ad = UIUtil.addButtons(adb, listeners, buttonNames, false);
		}
		return ad;
	}

	/**
	 * This adds button listeners to the dialog based on the number of listeners
	 * 
	 * <p>
	 * These are the possible combinations:
	 * 		<ol>
	 * 			<li><b>1 button</b> --> positive aka button1</li>
	 * 			<li><b>2 buttons</b> --> positive aka button1 and negative aka button2</li>
	 * 			<li><b>3 buttons</b> --> positive, negative and neutral aka button3</li>
	 * 		</ol>
	 * Without listeners a single OK button is added.
	 * </p>
	 * 
	 * @param adb
	 * @param listeners
	 * @param buttonNames
	 * @param uiChange
	 */
	public static AlertDialog addButtons(AlertDialog.Builder adb, 
			List<DialogInterface.OnClickListener> listeners, List<String> buttonNames, boolean uiChange) {
		AlertDialog ad;

		/** If there are listeners given to the UIUtil.alert method */
		if (listeners != null) {
			// Sizes other than 1 to 3 add no buttons. buttonNames must hold at least as many
			// entries as listeners, in the same order.
			switch (listeners.size()) {
			case 1:
				adb.setPositiveButton(buttonNames.get(0), listeners.get(0));
				break;
			case 2:
				adb.setPositiveButton(buttonNames.get(0), listeners.get(0));
				adb.setNegativeButton(buttonNames.get(1), listeners.get(1));
				break;
			case 3:
				adb.setPositiveButton(buttonNames.get(0), listeners.get(0));
				adb.setNegativeButton(buttonNames.get(1), listeners.get(1));
				adb.setNeutralButton(buttonNames.get(2), listeners.get(2));
				break;
			}
			// The button views can be looked up only after the dialog has been shown.
			ad = adb.show();

			/** If using the custom dialog layout */
			if (uiChange ) {
				// Buttons 2 and 3 are set only for two or three listeners.
				if (listeners.size() >= 2) {
					/** Get second button */
					ad.findViewById(android.R.id.button2).setBackgroundResource(R.drawable.list_selector_holo_dark);

					Button btn = (Button) ad.findViewById(android.R.id.button2);
					btn.setTextColor(Color.WHITE);
				}

				if (listeners.size() == 3) {
					/** Get third button*/
					ad.findViewById(android.R.id.button3).setBackgroundResource(R.drawable.list_selector_holo_dark);
					Button btn = (Button) ad.findViewById(android.R.id.button3);
					btn.setTextColor(Color.WHITE);

				}
			}
		} else {
			// With no listeners, a single OK button simply closes the dialog.
			adb.setPositiveButton(R.string.btn_ok, null);
			ad = adb.show();
		}
		// Back cannot dismiss the dialog; only a button can. Button 1 is styled after both
		// branches because each branch has shown the dialog by then.
		ad.setCancelable(false);

		/** Must find button one at the end*/
		if (uiChange) {
			/** Get first button */
			ad.findViewById(android.R.id.button1).setBackgroundResource(R.drawable.list_selector_holo_dark);
			Button btn = (Button) ad.findViewById(android.R.id.button1);
			btn.setTextColor(Color.WHITE);
		}
		return ad;
	}
}
