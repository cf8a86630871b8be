/*
 * Screen where a shopper types several domains, one per line, and starts a bulk availability
 * search. The search button reads the text, splits it into lines, normalizes each line and keeps
 * only those that Validator.validateDomain accepts. A non-empty list goes to a new
 * BulkDomainSearchThread, which gets a BulkDomainSearchThreadHandler before it starts. The options
 * button opens a TldDialog instead. Empty input and input with no valid domain each show a
 * different error dialog.
 */
package com.landeto.mobile.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.landeto.mobile.Validator;
import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.dpp.TldDialog;
import com.landeto.mobile.android.core.dpp.async.BulkDomainSearchThread;
import com.landeto.mobile.android.core.dpp.async.BulkDomainSearchThreadHandler;
import com.landeto.mobile.android.tracking.BatchTrackingManager;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BulkDomainSearchActivity extends GDSlidingActivity implements View.OnClickListener
{
    /**
     * Holds the most recently started search thread; each search creates a new one and replaces
     * this reference.
     */
    private BulkDomainSearchThread mBulkDomainSearchThread;
    private TldDialog mTldDialog;
    private EditText mETBulkDomainSearch;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dpp_search_bulk_area);
        getSupportActionBar().setHomeButtonEnabled(true);
        findViewById(R.id.btn_bulk_options).setOnClickListener(this);
        findViewById(R.id.btn_bulk_search).setOnClickListener(this);

        mETBulkDomainSearch = (EditText) findViewById(R.id.et_bulk_domain_search);
    }

    @Override
    protected AppMode getAppMode()
    {
        return AppMode.SHOPPER_MODE;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        return GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu(this, menu, 0,
                getSupportMenuInflater());
    }

    private void runBulkDomainSearch()
    {
        // The text is trimmed before the emptiness test, so a field holding only spaces or
        // newlines takes the enter-a-domain branch below.
        String searchValue = Utils.getTextFromEditText(mETBulkDomainSearch).trim();
        if (!TextUtils.isEmpty(searchValue))
        {
            // extractDomains reads the raw text again rather than the trimmed value; each line is
            // trimmed separately in cleanDomainString.
            List<String> domains = extractDomains(mETBulkDomainSearch);
            if (domains != null && domains.size() > 0)
            {
                mBulkDomainSearchThread = new BulkDomainSearchThread(BulkDomainSearchActivity.this, domains);
                // The handler is assigned before start(), so it is already set when the thread
                // begins running.
                mBulkDomainSearchThread.setHandler(new BulkDomainSearchThreadHandler(this));
                mBulkDomainSearchThread.start();
                // The tracking code is recorded only when a search actually starts, not when
                // validation fails.
                BatchTrackingManager.getInstance().addCICodeEntry("61308");
            }
            else
            {
                UIUtil.alert(this, getString(R.string.dialog_title_error_generic),
                        getString(R.string.dialog_message_error_invalid_domains));
            }
        }
        else
        {
            new AlertDialog.Builder(this).setTitle(R.string.dialog_title_error_generic)
            .setMessage(R.string.enter_a_domain)
            .setPositiveButton(R.string.btn_ok, null)
            .show();
        }
    }

    /**
     * Returns an empty list rather than null when nothing is valid. Duplicate lines are kept, so
     * the same domain entered twice appears twice.
     */
    private List<String> extractDomains(EditText editText)
    {
        List<String> domains = new ArrayList<String>();
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text))
        {
            // The text is split on "\n" only; a trailing "\r" on a line is removed later by trim()
            // in cleanDomainString. Empty lines are skipped here.
            String[] splits = text.split("\n");
            for (String split : splits)
            {
                if (!TextUtils.isEmpty(split))
                {
                    split = cleanDomainString(split);
                    if (Validator.validateDomain(split))
                        domains.add(split);

                }
            }
        }
        return domains;
    }

    private String cleanDomainString(String searchValue)
    {
        return (searchValue == null) ? null : searchValue.trim().toLowerCase(Locale.US).replaceAll(" ", "").replaceAll("^www\\.",
                "");
    }

    @Override
    public void onClick(View view)
    {
        // Hides the soft keyboard before handling either button.
        UIUtil.hideSoftKeys(this, view.getWindowToken());
        int id = view.getId();
        switch (id)
        {
            case R.id.btn_bulk_options:
                mTldDialog = new TldDialog(this);
                mTldDialog.show();
                break;
            case R.id.btn_bulk_search:
                runBulkDomainSearch();
                break;
        }
    }
}
