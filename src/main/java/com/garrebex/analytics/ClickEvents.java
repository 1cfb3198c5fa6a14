/*
 * Sends one custom analytics event per user action through the Answers singleton, each call
 * fire-and-forget with a fixed event name; two methods also attach a single string attribute.
 */
package com.garrebex.analytics;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class ClickEvents {

    public static void tutorialClick() {
        Answers.getInstance().logCustom(new CustomEvent("BTN_CLICK_TUTORIAL"));
    }

    public static void clearDoneClick() {
        Answers.getInstance().logCustom(new CustomEvent("BTN_CLICK_CLEARDONE"));
    }

    public static void upgradeClick() {
        Answers.getInstance().logCustom(new CustomEvent("BTN_CLICK_UPGRADE"));
    }

    public static void notificationToggle(boolean isEnabled) {
        // The flag travels under the attribute "value" in text form, "true" or "false".
        Answers.getInstance().logCustom(new CustomEvent("BTN_CLICK_NOTIFICATION")
                .putCustomAttribute("value", Boolean.toString(isEnabled)));
    }

    public static void timePickerClick() {
        Answers.getInstance().logCustom(new CustomEvent("BTN_CLICK_TIMEPICKER"));
    }

    public static void setCalendar(String value) {
        // The calendar value is passed through as given, under the attribute "name".
        Answers.getInstance().logCustom(new CustomEvent("EVENT_SET_CALENDAR")
                .putCustomAttribute("name", value));
    }
}
