/*
 * Inflates the splash layout into its container without attaching it, and holds no state or input
 * handling of its own.
 */
package com.landeto.mobile.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landeto.mobile.android.R;

public class GoDaddySplashFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.godaddy_splash, container, false);
  }

}
