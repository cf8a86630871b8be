/*
 * Inflates a single-domain search field and listens for keys on it. When Enter or the D-pad centre
 * key is released, it hides the soft keyboard. It then passes the typed text, the hosting activity
 * and a null third argument to DomainSearchMgr.searchDomain.
 */
package com.landeto.mobile.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.utils.UIUtil;

public class DomainSearchFragment extends Fragment implements View.OnKeyListener {

    private EditText domainSearchEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.domain_search_fragment, container, false);

        this.domainSearchEdit = (EditText) view.findViewById(R.id.et_single_domain_search);
        // The fragment itself is the key listener, so onKey below receives the key events sent to
        // this field.
        this.domainSearchEdit.setOnKeyListener(this);

        return view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Stays false on every path, so every key event, including the Enter that starts a search,
        // still goes on to the field's own handling.
        boolean result = false;

        // Acting only on ACTION_UP keeps one key press from firing the search twice, once for down
        // and once for up.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                GDAndroidApp ga = GDAndroidApp.getInstance();
                // hide keypad - keyboard on tap of search button or enter
                UIUtil.hideSoftKeys(ga, domainSearchEdit.getWindowToken());

                // The keyboard is hidden whichever view sent the event, but the search runs only
                // for events from this fragment's field.
                if (v == domainSearchEdit) {
                    DomainSearchMgr.searchDomain(domainSearchEdit.getText().toString(), getActivity(), null);
                }
                break;
            }
        }

        return result;
    }

}
