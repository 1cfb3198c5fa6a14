package com.garrebex.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.garrebex.R;
import com.garrebex.analytics.ClickEvents;
import com.garrebex.api.ApiClient;
import com.garrebex.core.BillingResult;
import com.garrebex.core.IabPurchase;
import com.garrebex.core.TodoResultListener;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;
import com.garrebex.util.CalendarEvents;
import com.garrebex.util.Feature;
import com.garrebex.util.FeatureFlags;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class SettingsMainActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, TodoResultListener {

    @Bind(R.id.setting_view) View mSettingView;
    @Bind(R.id.checkbox_notification) CheckBox mCheckNotification;
    @Bind(R.id.spinner_calendar) Spinner mSpinnerCalendar;
    @Bind(R.id.text_version) TextView mTextVersion;

    /**
     * Built for the first pending feature and reused for every later one; it stays null if nothing
     * was pending.
     */
    ShowcaseView showcaseView;
    /**
     * Keys are calendar names shown in the spinner; a value of -1 decides whether a placeholder
     * entry is added.
     */
    HashMap calendars;
    /**
     * Queue of features still to show; processNextFeature removes from the front, so each entry is
     * shown once.
     */
    private List features;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);

        // getActionBar returns null when the theme has no action bar, so the up arrow is enabled
        // only when a bar exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        calendars = CalendarEvents.loadCalendarIds(this);
        ArrayList<String> calendarNames = new ArrayList<String>(calendars.keySet());

        // Without a -1 entry, a "no calendar" placeholder is inserted at index 0. For example,
        // names [Home, Work] become [placeholder, Home, Work], so every real calendar shifts down
        // by one.
        if(!calendars.containsValue(-1L)) {
            calendarNames.add(0, getString(R.string.no_calendar_select));
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, calendarNames);
        mSpinnerCalendar.setAdapter(spinnerArrayAdapter);
        mSpinnerCalendar.setOnItemSelectedListener(this);

        String selected = AppSettings.getCalendarName();
        // The saved name is matched against spinner entries rather than map keys, because the
        // placeholder may have shifted positions.
        if (calendars.containsKey(selected)) {
            int position = -1;
            for (int pos = 0; pos < mSpinnerCalendar.getCount(); pos++) {
                if (selected.equals(mSpinnerCalendar.getItemAtPosition(pos).toString())) {
                    position = pos;
                    break;
                }
            }
            // A match at position 0 is not applied, but the spinner already starts at position 0,
            // so what is shown is the same.
            if (position > 0) {
                mSpinnerCalendar.setSelection(position);
            }
        }

        // Notification setting
        mCheckNotification.setOnCheckedChangeListener(this);

        // Version info
        Resources res = getResources();
        // The setting_version string is a format filled with the user name and the app version
        // name.
        mTextVersion.setText(res.getString(R.string.setting_version, AppSettings.getUserName(),
                AppSettings.getAppVersionName()));

        // Pending feature showcase
        features = FeatureFlags.getPendingFeatures();
        // Shows the first pending feature; each later one follows a click on the overlay's button
        // through onClick.
        processNextFeature();
    }

    /**
     * Takes the head of the queue and calls markShown on it before displaying it, then points the
     * overlay at that feature's view. When the queue is empty, it hides any open overlay. With two
     * pending features, onCreate shows the first, the first click shows the second, and the next
     * click hides the overlay.
     */
    private void processNextFeature() {
        Timber.d("feature size: " + features.size());
        if (features.size() == 0) {
            if (showcaseView != null) {
                showcaseView.hide();
            }

            return;
        }

        // next feature
        Feature pending = (Feature) features.get(0);
        features.remove(0);
        FeatureFlags.markShown(pending);

        if (showcaseView == null) {
            showcaseView = new ShowcaseView.Builder(this).setTarget(new ViewTarget(pending.getViewId(), this))
                    .setContentTitle(pending.getTitleResId())
                    .setContentText(pending.getTextResId())
                    .setOnClickListener(this)
                    .build();
        } else {
            // The existing overlay is moved to the next feature's view instead of a second overlay
            // being built.
            showcaseView.setShowcase(new ViewTarget(pending.getViewId(), this), true);
        }
    }

    @Override
    public void onClick(View view) {
        // This activity is the overlay's click listener, so only clicks on the showcase button
        // advance the tour.
        if (view.getId() == R.id.showcase_button) {
            processNextFeature();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
        switch (compoundButton.getId()) {

            // Logs the toggle and persists the new value; onNotification may reverse it right
            // after, see there.
            case R.id.checkbox_notification:
                ClickEvents.notificationToggle(on);
                AppSettings.setNotificationEnabled(on);
                break;

            default:
        }
    }

    @OnClick(R.id.button_upgrade)
    public void onUpgrade() {
        // While billing is not ready, no purchase flow starts and a warning dialog explains why.
        if (!AppSettings.gReady) {
            Timber.w("IAB not ready");
            new AlertDialog.Builder(this).setTitle(R.string.warning)
                    .setMessage(R.string.billing_unavailable_details)
                    .setPositiveButton(R.string.yes, null)
                    .show();
            return;
        }

        // Owning the upgrade already shows a notice instead of starting a second purchase of the
        // same product.
        if (AppSettings.isPurchased("com.garrebex.premium.upgrade")) {
            Timber.w("Already purchased");

            new AlertDialog.Builder(this).setTitle(R.string.confirm)
                    .setMessage(R.string.purchased_already)
                    .setPositiveButton(R.string.yes, null)
                    .show();
            return;
        }

        ClickEvents.upgradeClick();

        // An IllegalStateException from launching the purchase is logged to crash reports, and
        // flagEndAsync is called on the helper, so the tap does not crash the screen.
        try {
            // This activity is passed as the result listener, so the outcome arrives in onResult.
            AppSettings.gBillingHelper.launchPurchaseFlow(this, "com.garrebex.premium.upgrade", 10001, this);

        } catch (IllegalStateException error) {
            Crashlytics.logException(error);
            AppSettings.gBillingHelper.flagEndAsync();
        }
    }

    /**
     * The checkbox toggles and reports through onCheckedChanged before this click handler runs.
     * When push is unavailable: checked=true is stored first, then a warning with the last error
     * appears, and setChecked(false) re-enters onCheckedChanged, storing disabled again.
     */
    @OnClick(R.id.checkbox_notification)
    public void onNotification() {
        if (!AppSettings.isPushAvailable()) {
            AppSettings.showWarning(this, String.format(getString(R.string.notification_unavailable), AppSettings.lastError));
            mCheckNotification.setChecked(false);
        }
    }

    @OnClick(R.id.button_tutorial)
    public void onTutorial() {
        ClickEvents.tutorialClick();
        startActivity(new Intent(this, TutorialActivity.class));
    }

    @OnClick(R.id.button_support)
    public void onSupport() {
        // Send support email
        sendEmail("support@acme-tasks.example", "Acme Tasks Feedback", buildSupportBody());
    }

    private String buildSupportBody() {
        // The two leading line breaks leave blank lines at the top of the mail for the user's
        // text, above a line with the app version, the Android release and the user name.
        final String CRLF = "\r\n";

        return CRLF + CRLF + "- Acme Tasks " + AppSettings.version + ", android " + Build.VERSION.RELEASE + ", " + AppSettings.getUserName();
    }

    /**
     * Wraps a text/plain ACTION_SEND in a chooser so the user picks the mail app each time;
     * EXTRA_EMAIL takes an array even for a single recipient.
     */
    private void sendEmail(String toEmail, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        String title = getString(R.string.send_mail);
        Intent chooser = Intent.createChooser(emailIntent, title);

        startActivity(chooser);
    }

    @OnClick(R.id.button_logout)
    public void onLogout() {
        new AlertDialog.Builder(this).setTitle(R.string.confirm)
                .setMessage(R.string.confirm_log_out)
                .setPositiveButton(R.string.yes, SettingsDialogListener.create(this))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Shows the progress state over the settings view first. The logout request then sends the
     * stored registration id and reports back to SettingsLogoutCallback.
     */
    final void onLogoutConfirmed(DialogInterface dialogInterface, int i) {
        showLogoutProgress(true);
        ApiClient.getInstance().logout(AppSettings.getRegistrationId(), new SettingsLogoutCallback(this));
    }

    @OnClick(R.id.button_clear_completed)
    public void OnClearCompleted() {
        ClickEvents.clearDoneClick();
        new AlertDialog.Builder(this).setTitle(R.string.confirm)
                .setMessage(R.string.confirm_clear_completed)
                .setPositiveButton(R.string.yes, SettingsOptionListener.create(this))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Both dialog arguments are ignored; any positive confirmation leads to the same archive call.
     */
    void onClearConfirmed(DialogInterface dialogInterface, int i) {
        clearCompleted();
    }

    private void clearCompleted() {
        // The sync manager does all the work; nothing on this screen is refreshed afterwards.
        TodoSyncManager.getInstance().archiveCompleted();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        // Both views are refreshed on every return, because push availability, the notification
        // setting and the purchase state live in shared settings that other code changes.
        super.onResume();

        updateNotificationState();
        updateUpgradeButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first look at each activity result; only results it does not
        // claim reach the default handling.
        if (!AppSettings.gBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by in-app billing, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResult(BillingResult result, IabPurchase purchase) {
        // A failure is only logged. The purchase value is still stored, and the button then
        // reflects whatever isPurchased reports.
        if (result.isFailure()) {
            Timber.e("In-app Billing purchase failed: " + result);
        }

        AppSettings.gPurchase = purchase;
        updateUpgradeButton();
    }

    private void updateNotificationState() {
        // The box shows as checked only when notifications are enabled and push is available. For
        // example, enabled notifications after a failed device registration show unchecked with
        // the unavailable label.
        mCheckNotification.setChecked(AppSettings.isNotificationEnabled() && AppSettings.isPushAvailable());

        if (AppSettings.isPushAvailable()) {
            mCheckNotification.setText(R.string.pref_title_notification);
        } else {
            mCheckNotification.setText(R.string.pref_title_notification_na);
        }
    }

    private void updateUpgradeButton() {
        boolean purchased = AppSettings.isPurchased("com.garrebex.premium.upgrade");

        // The button is looked up here because the binder only attaches a click listener to it and
        // keeps no field.
        Button button = (Button) findViewById(R.id.button_upgrade);
        int stringResId = purchased ? R.string.premium_version : R.string.premium_upgrade;
        // An owned upgrade disables the button and switches its text and background to the owned
        // style; otherwise the upgrade text and active background are set.
        button.setEnabled(!purchased);
        button.setText(stringResId);

        // Set different background
        if (purchased) {
            button.setBackgroundResource(R.drawable.settings_action_button_disabled_bg);
        } else {
            button.setBackgroundResource(R.drawable.settings_action_button_bg);
        }
    }

    final void showLogoutProgress(boolean show) {
        AppSettings.showProgress(this, R.string.progress_loggint_out, show, mSettingView);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Saves the entry's text as the calendar name, including the placeholder text when that
        // entry is picked.
        String calendarName = adapterView.getItemAtPosition(position).toString();
        ClickEvents.setCalendar(calendarName);
        // Update selected calendar name
        AppSettings.setCalendarName(calendarName);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
