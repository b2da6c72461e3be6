/*
 * Checks the settings screen built by PreferencesActivity. The enable checkbox defaults to on, the
 * screen holds four top-level entries, and the share, TTS engine and TTS settings entries launch
 * the expected intents or toasts. The click helper finds a preference by its string key and calls
 * its click listener directly, so each handler runs without a list view. Started intents are read
 * back from the activity's shadow in start order.
 */
package com.dravilix.baby.calltalk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;

import com.dravilix.baby.calltalk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private PreferencesActivity activity;
	private ShadowActivity shadow;

	@Before
	public void openScreen() {
		activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		shadow = shadowOf(activity);
	}

	private Preference click(int key) {
		Preference pref = activity.findPreference(activity.getString(key));
		// Calling the listener directly skips Preference.performClick; a preference without a
		// listener would throw NullPointerException here.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		return pref;
	}

	@Test
	public void screenShowsThePreferences() {
		CheckBoxPreference enable = (CheckBoxPreference) activity
				.findPreference(activity.getString(R.string.enable));
		assertTrue(enable.isChecked());
		// getPreferenceCount counts only the screen's direct children.
		assertEquals(4, activity.getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void shareOpensAChooserForASendIntent() {
		click(R.string.share);

		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.sharesub_text),
				send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the calltalk fragment is checked, so the surrounding wording may vary.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("calltalk"));
	}

	@Test
	public void ttsDataCheckPassesFailsOrCannotStart() {
		click(R.string.engine);
		Intent check = shadow.getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// receiveResult delivers the result to the activity's onActivityResult for that check
		// intent.
		shadow.receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals("Text-To-Speach Available on you device", ShadowToast.getTextOfLatestToast());
		// A passed check starts nothing further.
		assertNull(shadow.getNextStartedActivity());

		click(R.string.engine);
		check = shadow.getNextStartedActivity();
		shadow.receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		// A failed check makes the activity start the install-data intent.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
				shadow.getNextStartedActivity().getAction());

		// With checkActivities on, startActivity throws ActivityNotFoundException for intents
		// nothing resolves, so the handler's failure path runs.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.string.engine);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("'SpeechSynthesis Data Installer'"));
		// After the toast, the activity finishes itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ttsSettingsTriesComponentThenActionThenToast() {
		// Robolectric accepts unresolved intents by default, so the explicit settings component
		// starts on the first try.
		click(R.string.ttssettings);
		assertEquals("com.android.settings.TextToSpeechSettings",
				shadow.getNextStartedActivity().getComponent().getClassName());

		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		// With resolution checked and nothing registered, both the component and action attempts
		// fail, leaving only the toast.
		click(R.string.ttssettings);
		assertEquals("Unable to launch TTS Settings", ShadowToast.getTextOfLatestToast());

		Intent action = new Intent("com.android.settings.TTS_SETTINGS");
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "TtsSettings";
		// Registering a resolver for the action lets the second attempt succeed while the
		// component attempt still fails.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(action, settings);
		click(R.string.ttssettings);
		assertEquals(action.getAction(), shadow.getNextStartedActivity().getAction());
	}
}
