package com.weldanor.alarmclock;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Host set-up (robolectric.properties): Robolectric's own TabActivity shadow hands out a TabHost
 * without its tab content, so a tab screen cannot start; this one leaves TabActivity to the
 * platform's code, as on a device.
 */
@Implements(android.app.TabActivity.class)
public class HostTabActivity extends ShadowActivityGroup {
}
