/*
 * Checks, with the app's own string resources loaded by Robolectric, that
 * DateFormatUtil.relativeDayLabel puts the current time, a time three days back and a time forty
 * days back into their day-bucket labels.
 */
package com.lorreto.vblocker.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateFormatUtilTest {

    @Test
    public void labelsATimeByItsDayBucketFromTheAppsStrings() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // One day in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000. The long literal keeps 40 ×
        // day, about 3.46 billion, from overflowing int.
        long day = 24L * 60 * 60 * 1000;
        assertEquals("Today", DateFormatUtil.relativeDayLabel(context, now));
        assertEquals("Last 7 days", DateFormatUtil.relativeDayLabel(context, now - 3 * day));
        assertEquals("More than 30 days", DateFormatUtil.relativeDayLabel(context, now - 40 * day));
    }
}
