/*
 * Settings screen. It binds its views with ButterKnife, fills the calendar spinner, wires the
 * notification checkbox, shows a version line and walks a queue of unseen feature tips through one
 * ShowcaseView. Button handlers confirm clearing completed tasks and logging out through dialogs,
 * open the tutorial, start a support email and launch the premium purchase through
 * AppUtils.billingHelper. onResult receives purchase results, and onActivityResult offers activity
 * results to the helper first. onResume redraws the notification box and the upgrade button from
 * AppUtils state, so changes made while the screen was away show on return.
 */
package com.garrebex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.garrebex.analytics.ClickEvents;
import com.garrebex.api.ApiClient;
import com.garrebex.core.BillingResult;
import com.garrebex.core.IabPurchase;
import com.garrebex.core.TodoResultListener;
import com.garrebex.ui.TutorialActivity;
import com.garrebex.util.CalendarEvents;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsMainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, TodoResultListener
{

    /**
     * Created by the first processFeatureQueue call and then moved to each later tip, rather than
     * rebuilt.
     */
    ShowcaseView                    showcaseView;

    /**
     * Calendar names mapped to ids from CalendarEvents.loadCalendarIds. The keys fill the spinner,
     * and if any value equals -1L, manageCalendar adds no separate no-calendar label.
     */
    HashMap  calendars;
    @Bind(R.id.setting_view) View mSettingView;
    /**
     * Tips still to show, filled once in onCreate and taken from the front one at a time.
     */
    private List<FeatureTip>        pendingFeatures;
    @Bind(R.id.checkbox_notification) CheckBox mCheckNotification;
    @Bind(R.id.spinner_calendar) Spinner mSpinnerCalendar;
    @Bind(R.id.text_version) TextView mTextVersion;

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked)
    {
        // Runs for user taps and also for setChecked calls that change the state, such as those in
        // onNotification and refreshNotificationToggle. Each of those calls therefore also logs a
        // toggle event and writes the preference.
        switch (btn.getId())
        {
            case R.id.checkbox_notification:
            {
                ClickEvents.notificationToggle(checked);
                AppUtils.setNotificationEnabled(checked);
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No items are added, so the menu stays empty.
        return true;
    }

    /**
     * launchPurchaseFlow in onUpgrade is started from this activity, so its result comes back here
     * and the helper sees it first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!AppUtils.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This only opens a confirmation. Yes gets the listener from
     * SettingsConfirmClickListener.create, and No has no listener, so it just closes the dialog.
     */
    @OnClick(R.id.button_clear_completed)
    public void OnClearCompleted() {
        ClickEvents.clearDoneClick();
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.confirm_clear_completed)
                .setPositiveButton(R.string.yes, SettingsConfirmClickListener.create(this))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The parameters follow the DialogInterface.OnClickListener onClick shape, and neither one is
     * read.
     */
    void onClearConfirmed(DialogInterface dialog, int which) {
        clearCompletedTasks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // bind must run before manageCalendar, manageNotifications and the version text below,
        // because they all use bound fields that stay null until then.
        ButterKnife.bind(this);

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        manageCalendar();
        manageNotifications();
        // setting_version is formatted with the user name as its first argument and the version
        // name as its second.
        mTextVersion.setText(getResources().getString(
                R.string.setting_version, AppUtils.getUserName(), AppUtils.getVersionName()));

        // Tips are read once per creation, and processFeatureQueue then shows the first one.
        pendingFeatures = FeatureTips.getUnseenFeatures();
        processFeatureQueue();
    }

    /**
     * Shows the next unseen tip. showcaseView is created on the first call and reused after that,
     * and onClick calls this again when showcase_button is pressed. With the queue empty, it hides
     * the showcase and stops.
     */
    private void processFeatureQueue() {
        Logger.info("feature size: " + pendingFeatures.size());
        if (pendingFeatures.size() == 0) {
            if (showcaseView != null)
                showcaseView.hide();
            return;
        }

        // The head of the queue is removed and passed to markSeen before the showcase appears, so
        // a tip counts as seen as soon as it is shown. Example: with two tips queued, onCreate
        // shows the first, the showcase button shows the second, and a third press finds the list
        // empty and hides the view.
        FeatureTip tip = pendingFeatures.get(0);
        pendingFeatures.remove(0);

        FeatureTips.markSeen(tip);

        // The first tip builds the view with its title, its text and this activity as click
        // listener. Later tips reuse that view through setShowcase with a new ViewTarget.
        if (showcaseView == null) {
            showcaseView = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(tip.getViewId(), this))
                    .setContentTitle(tip.getTitleResId())
                    .setContentText(tip.getTextResId())
                    .setOnClickListener(this)
                    .build();
        } else {
            showcaseView.setShowcase(new ViewTarget(tip.getViewId(), this), true);
        }
    }

    /**
     * Leading blank lines keep this footer below whatever the user types, e.g. "- Garrebex 3.2,
     * android 9, " followed by the user name.
     */
    private String buildDebugInfo() {
        return "\r\n\r\n- Garrebex " + AppUtils.appVersion + ", android " + Build.VERSION.RELEASE + ", " + AppUtils.getUserName();
    }

    private void clearCompletedTasks() {
        TodoManager.getInstance().archiveCompleted();
    }

    @OnClick(R.id.button_logout)
    public void onLogout() {
        // Same pattern as the clear dialog: SettingsLogoutClickListener.create supplies the Yes
        // action, and No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.confirm_log_out)
                .setPositiveButton(R.string.yes, SettingsLogoutClickListener.create(this))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    void onLogoutConfirmed(DialogInterface dialog, int which) {
        // Progress covers mSettingView before the request is sent. The stored registration id goes
        // with logout, and LogoutResponseHandler receives the reply.
        showLogoutProgress(true);
        ApiClient.getInstance().logout(AppUtils.getStoredRegId(), new LogoutResponseHandler(this));
    }

    @OnClick(R.id.button_upgrade)
    public void onUpgrade() {
        // Checks run in order. If billing is not ready, a warning is shown; if the product is
        // already owned, a notice is shown. Otherwise the purchase flow starts, with this activity
        // as both launcher and listener.
        if (!AppUtils.billingReady) {
            Logger.warn("IAB not ready");
            new AlertDialog.Builder(SettingsMainActivity.this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.billing_unavailable_details)
                    .setPositiveButton(R.string.yes, null)
                    .show();
            return;
        }

        // The same product id string appears here, in the launch below and in
        // refreshUpgradeButton, so all three must be kept the same.
        if (AppUtils.isPurchased("com.garrebex.premium.upgrade")) {
            Logger.warn("Already purchased");
            new AlertDialog.Builder(SettingsMainActivity.this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.purchased_already)
                    .setPositiveButton(R.string.yes, null)
                    .show();
            return;
        }

        ClickEvents.upgradeClick();
        try {
            AppUtils.billingHelper.launchPurchaseFlow(this,
                    "com.garrebex.premium.upgrade",
                    10001,
                    this);
        } catch (IllegalStateException ex) {
            // An IllegalStateException from the launch is handed to Crashlytics.logException and
            // the helper is reset. No dialog is shown.
            Crashlytics.logException(ex);
            AppUtils.billingHelper.flagEndAsync();
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on each return to the screen, for example after the purchase UI
        // or the tutorial closes, so both controls reflect current state.
        super.onResume();
        refreshNotificationToggle();
        refreshUpgradeButton();
    }

    @OnClick(R.id.button_tutorial)
    public void onTutorial() {
        ClickEvents.tutorialClick();
        Intent i = new Intent(this, TutorialActivity.class);
        startActivity(i);
    }

    @OnClick(R.id.button_support)
    public void onSupport() {
        // The body starts with buildDebugInfo's footer, and a chooser lets the user pick the mail
        // app.
        sendEmail("support@mail.example", "Garrebex Feedback", buildDebugInfo());
    }

    /**
     * Runs on click in addition to onCheckedChanged. When push notifications are unavailable, it
     * shows lastError and forces the box off, which stores false through onCheckedChanged.
     */
    @OnClick(R.id.checkbox_notification)
    public void onNotification() {
        if (!AppUtils.isPushAvailable()) {
            AppUtils.showWarning(this,
                    String.format(getString(R.string.notification_unavailable), AppUtils.lastError));
            mCheckNotification.setChecked(false);
        }
    }

    private void sendEmail(String address, String subject, String debugInfo) {
        // ACTION_SEND with type text/plain. EXTRA_EMAIL expects a String array, here with the
        // single address.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, debugInfo);
        startActivity(Intent.createChooser(i, getString(R.string.send_mail)));
    }

    @Override
    public void onResult(BillingResult result, IabPurchase info)
    {
        if (result.isFailure()) {
            String msg = "In-app Billing purchase failed: " + result;
            Logger.error(msg);
        }

        // info is stored whether or not the result failed. The button's label and state are then
        // recomputed from isPurchased.
        AppUtils.premiumPurchase = info;
        refreshUpgradeButton();
    }

    private void manageNotifications() {
        // The listener is attached in onCreate, before onResume, so the setChecked in
        // refreshNotificationToggle already reaches onCheckedChanged whenever it changes the
        // state.
        mCheckNotification.setOnCheckedChangeListener(this);
    }

    /**
     * The box is checked only when both the stored preference and push support are on. The label
     * switches to the unavailable text when push is not available.
     */
    private void refreshNotificationToggle() {
        // Example: with the preference on but push unavailable, a checked box flips off, and
        // onCheckedChanged then stores false as the preference.
        mCheckNotification.setChecked(
                AppUtils.isNotificationEnabled()
                        && AppUtils.isPushAvailable());

        if (AppUtils.isPushAvailable()) {
            mCheckNotification.setText(R.string.pref_title_notification);
        }
        else {
            mCheckNotification.setText(R.string.pref_title_notification_na);
        }
    }

    private void refreshUpgradeButton() {
        final boolean isPremium = AppUtils.isPurchased("com.garrebex.premium.upgrade");
        // The upgrade button is not a bound field, so it is looked up here on each refresh.
        Button btnUpgrade = (Button)findViewById(R.id.button_upgrade);
        // When premium is owned, the button shows premium_version on the disabled background and
        // cannot be clicked. Otherwise it shows premium_upgrade and stays enabled.
        final int labelId = isPremium ? R.string.premium_version : R.string.premium_upgrade;
        btnUpgrade.setEnabled(!isPremium);
        btnUpgrade.setText(labelId);
        if(isPremium){
            btnUpgrade.setBackgroundResource(R.drawable.settings_action_button_disabled_bg);
        }else {
            btnUpgrade.setBackgroundResource(R.drawable.settings_action_button_bg);
        }
    }

    private void manageCalendar() {
        calendars = CalendarEvents.loadCalendarIds(this);

        // HashMap key order is unspecified, so the order of calendar names in the spinner can vary
        // between loads.
        List<String> cals = new ArrayList<>(calendars.keySet());
        // The no-calendar label is inserted at position 0, which puts every calendar name one
        // position later.
        if (!calendars.containsValue(-1L))
            cals.add(0, getString(R.string.no_calendar_select));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, cals);
        mSpinnerCalendar.setAdapter(dataAdapter);
        mSpinnerCalendar.setOnItemSelectedListener(this);

        String savedCalendar = AppUtils.getCalendarName();
        // Only a saved name that is still among the loaded calendars is restored, and the loop
        // finds its spinner position.
        if (calendars.containsKey(savedCalendar)) {
            int savedIndex = -1;
            for (int j = 0; j < mSpinnerCalendar.getCount(); ++j) {
                Object item = mSpinnerCalendar.getItemAtPosition(j);
                if (savedCalendar.equals(item.toString())) {
                    savedIndex = j;
                    break;
                }
            }

            // Position 0 is already the spinner's default selection, so only later positions need
            // setSelection.
            if (savedIndex > 0) {
                mSpinnerCalendar.setSelection(savedIndex);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The label at the position is stored as it stands, including the no-calendar text, and
        // Spinner also reports its initial selection here.
        String calendarName = parent.getItemAtPosition(position).toString();
        ClickEvents.setCalendar(calendarName);
        AppUtils.setCalendarName(calendarName);
    }

    final void showLogoutProgress(boolean shown){
        // Called with true before the logout request. The progress_loggint_out text shows over
        // mSettingView.
        AppUtils.showProgress(this, R.string.progress_loggint_out, shown, mSettingView);
    }

    @Override
    public void onClick(View view) {
        // Only the showcase button is handled here, and it advances the tip queue. Clicks from
        // other views reaching this listener do nothing.
        if (view.getId() == R.id.showcase_button) {
            processFeatureQueue();
            return;
        }
    }
}
