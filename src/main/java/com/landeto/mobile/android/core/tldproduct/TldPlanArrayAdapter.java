/*
 * Supplies TldPlan items to a list view, showing each drop-down row with the plan's name and
 * detail. The row also shows the price of the plan's 12-month duration when get1YearDuration finds
 * one, and hides the price block otherwise.
 */
package com.landeto.mobile.android.core.tldproduct;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldDuration;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldOption;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldPlan;

import java.util.Iterator;
import java.util.TreeSet;

public class TldPlanArrayAdapter extends ArrayAdapter<TldPlan> {

  private Activity activity;

  public TldPlanArrayAdapter(Activity activ, int textViewResourceId) {
    super(activ, textViewResourceId);
    activity = activ;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    TldPlan plan = getItem(position);
    View vv;
    // A recycled row is reused as is, which assumes it came from the same xsell_dropdown layout.
    if (convertView != null) {
      vv = convertView;
    } else {
      vv = activity.getLayoutInflater().inflate(R.layout.xsell_dropdown, null);
    }
    TextView l1 = (TextView) vv.findViewById(android.R.id.text1);
    TextView l2 = (TextView) vv.findViewById(android.R.id.text2);

    l1.setText(plan.name);
    l2.setText(plan.detail);

    View price = vv.findViewById(R.id.tier_pricing);
    TldDuration a1year = get1YearDuration(plan);
    if (a1year != null) {
      price.setVisibility(View.VISIBLE);
      TextView p = (TextView) vv.findViewById(R.id.price);
      // Keeps only the text before the first slash, e.g. "9.99/yr" shows "9.99"; with no slash, or
      // a slash at index 0, the whole string is shown.
      int slash = a1year.price.indexOf("/");
      if (slash > 0) {
        p.setText(a1year.price.substring(0, slash));
      } else {
        p.setText(a1year.price);
      }
    } else {
      price.setVisibility(View.GONE);
    }

    return vv;
  }

  /**
   * Takes the durations of the first option that has its own durations. For an option whose
   * selected child has durations, it takes the durations of the first child, not of the selected
   * one. It then returns the first 12-month entry in that set's order, or null.
   */
  private TldDuration get1YearDuration(TldPlan plan) {
    TreeSet<TldDuration> durations = null;

    for (Iterator<TldOption> iterator = plan.options.iterator(); iterator.hasNext();) {
      TldOption option = iterator.next();
      if (!option.durations.isEmpty()) {
        durations = option.durations;
        break;
      } else if (!option.options.isEmpty() && !(option.selectedOption()).durations.isEmpty()) {
        durations = (option.options.first()).durations;
        break;
      }
    }

    TldDuration rval = null;

    // no option carries durations, so there is no price to show
    if (durations == null) {
      return rval;
    }

    for (Iterator<TldDuration> iterator = durations.iterator(); iterator.hasNext();) {
      TldDuration dur = iterator.next();
      if (dur.lengthMonths == 12) {
        rval = dur;
        break;
      }
    }

    return rval;
  }
}
