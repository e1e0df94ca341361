/*
 * Declares empty Robolectric shadows for TabHost and TabHost.TabSpec, so both run their own
 * framework code under test instead of the default shadow's behaviour.
 */
package net.milavio.android.medipharm;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Pass-through shadows (robolectric.properties) that let TabHost run its own code: Robolectric's
 * shadow gives the tab bar no height or labels and shows every tab's content after a switch.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
