package com.garrebex.analytics;

import com.a.a.a.a_2;
import com.a.a.a.o;

/**
 * Each method sends one event with a fixed name. Only notificationToggle and setCalendar attach an
 * extra value.
 */
public class ClickEvents {

    public static void tutorialClick() {
        a_2.c().a(new o("BTN_CLICK_TUTORIAL"));
    }

    public static void clearDoneClick() {
        a_2.c().a(new o("BTN_CLICK_CLEARDONE"));
    }

    public static void upgradeClick() {
        a_2.c().a(new o("BTN_CLICK_UPGRADE"));
    }

    /**
     * The flag goes out under the "value" key as the text "true" or "false".
     */
    public static void notificationToggle(boolean isEnabled) {
        a_2.c().a((o) new o("BTN_CLICK_NOTIFICATION").a("value", Boolean.toString(isEnabled)));
    }

    public static void timePickerClick() {
        a_2.c().a(new o("BTN_CLICK_TIMEPICKER"));
    }

    public static void setCalendar(String value) {
        a_2.c().a((o) new o("EVENT_SET_CALENDAR").a("name", value));
    }
}
