/*
 * Checks under Robolectric that CustomCheckboxPreference lets a long title wrap. The test builds
 * the preference in the test application, has it create and bind its view into a new parent, and
 * asserts that the framework title view is not set to a single line.
 */
package com.ralritec.djsayangjanganmarahmarah;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWrapsOntoSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download the tracks over mobile data as well as over Wi-Fi");
        // A null view to reuse makes the preference create a fresh row before binding it, so the
        // title view checked is the one the binding has just set up.
        TextView title = preference.getView(null, new FrameLayout(context)).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
