package org.brivinia.android;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow flips children without their in and out animations, so
 * the listeners the quiz screen hangs on them never run. This shadow replaces it (see
 * robolectric.properties) and lets ViewAnimator's real code run.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
