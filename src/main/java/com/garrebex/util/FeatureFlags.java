package com.garrebex.util;

import java.util.ArrayList;
import java.util.List;

public class FeatureFlags {

    public static final Feature[] features = {
        Feature.CALENDAR_SYNC
    };

    /** 최근에 추가된 기능을 확인하기 위해 아직 한번도 보여지지 않은 기능들을 반환함 */
    public static List getPendingFeatures() {
        final ArrayList pending = new ArrayList();
        for (Feature f : features) {
            // An unset preference reads as 0, so a feature stays pending until markShown stores 1.
            if (AppSettings.getIntPref(f.getKey(), 0) == 0) {
                pending.add(f);
            }
        }

        return pending;
    }

    /** 최근기능에 대한 보여줌을 표시함 */
    public static void markShown(Feature feature) {
        AppSettings.putIntPref(feature.getKey(), 1);
    }

}
