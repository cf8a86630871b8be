/*
 * Offers to turn on push notifications with three buttons that share one click listener, and each
 * button closes the screen. Enable saves the push preference as on, then registers with GCM.
 * Settings opens GDSettingsActivity with the PUSH_SPLASH_ENABLED extra set to true. Dismiss only
 * closes the screen and changes no preference.
 */
package com.landeto.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.landeto.mobile.android.core.notifications.GCMUtilities;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;

/**
 * Dialog-style screen offering to turn on push notifications (shown once, see
 * PushPreferencesHelper.showPushSplashModal): enable them right away, go to the
 * settings screen to choose, or dismiss.
 */
public class PushSplashActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_splash);
        setTitle(R.string.push_opt_in_title);

        findViewById(R.id.btn_push_splash_enable).setOnClickListener(this);
        findViewById(R.id.btn_push_splash_settings).setOnClickListener(this);
        findViewById(R.id.btn_push_splash_dismiss).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_push_splash_enable:
                // The preference is saved before registering, so it is on even while registration
                // is still in progress.
                PushPreferencesHelper.setPushEnabled(this, true);
                GCMUtilities.registerForGCM(this);
                finish();
                break;

            case R.id.btn_push_splash_settings:
                Intent intent = new Intent(this, GDSettingsActivity.class);
                intent.putExtra(PushPreferencesHelper.PUSH_SPLASH_ENABLED, true);
                startActivity(intent);
                // Finishing after the start means back from the settings screen does not return to
                // this dialog.
                finish();
                break;

            case R.id.btn_push_splash_dismiss:
                finish();
                break;

            default:
                break;
        }
    }
}
