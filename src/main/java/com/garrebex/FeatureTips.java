/*
 * Returns the tips not yet seen, in the order of the features array. A tip counts as unseen while
 * its preference int is 0 or absent, and markSeen stores 1.
 */
package com.garrebex;

import java.util.ArrayList;
import java.util.List;

public class FeatureTips {
	
	public static final FeatureTip[] features = new FeatureTip[] {
		FeatureTip.CALENDAR_SYNC,
	}; 
	
	public static List getUnseenFeatures() {
		List unseen = new ArrayList();
		for (FeatureTip feature : features) {
			if (AppUtils.getInt(feature.getPrefKey(), 0) == 0) {
				unseen.add(feature);
			}
		}
		return unseen;
	}
	
	public static void markSeen(FeatureTip feature) {
		AppUtils.putInt(feature.getPrefKey(), 1);
	}
}
