/*
 * A scroll view that, in portrait, treats Back while the soft keyboard is active as a request to
 * finish its activity, instead of letting the key only close the keyboard.
 */
package com.landeto.mobile.android.core.dpp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.landeto.mobile.utils.UIUtil;

public class DPPSearchView  extends ScrollView {
  private Activity mActivity;

  public DPPSearchView(Context context) {
      super(context);
  }

  public DPPSearchView(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  public DPPSearchView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // setActivity must have been called before a key event arrives in portrait, since mActivity is
    // used here.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      InputMethodManager imm = (InputMethodManager) mActivity
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      // Only the key-up of Back acts, so the down event still reaches the superclass; returning
      // true consumes the up event.
      if (imm.isActive() && event.getAction() == KeyEvent.ACTION_UP
          && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        mActivity.finish();
        UIUtil.hideSoftKeys(mActivity, getWindowToken());
        
        return true;
      }
    }
    
    return super.dispatchKeyEventPreIme(event);
  }

  public void setActivity(Activity activity) {
      this.mActivity = activity;
  }

}
