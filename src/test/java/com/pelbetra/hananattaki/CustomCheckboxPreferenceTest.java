/*
 * Binds a long-titled CustomCheckboxPreference through the same adapter a preference list uses. It
 * then checks that the preference's title view may take more than one line.
 */
package com.pelbetra.hananattaki;

import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

	@Test
	public void itsTitleWrapsOverSeveralLines() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title too long for one line of a narrow settings screen");
		screen.addPreference(preference);
		PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
		// The holder is inflated for the view type at position 0, which is this preference's own
		// layout. It is then bound there so the preference can adjust its title view.
		PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
		adapter.onBindViewHolder(holder, 0);
		assertTrue(((TextView) holder.findViewById(android.R.id.title)).getMaxLines() > 1);
	}
}
