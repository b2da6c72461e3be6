/*
 * Settings screen built from R.xml.prefs, with click handlers on three entries. Share opens a
 * chooser to send a text message. The engine entry starts a TTS data check; its result comes back
 * in onActivityResult, which launches the data installer when the check does not pass. The TTS
 * settings entry tries an explicit settings screen first and then an action string. The screen
 * registers itself as a shared-preference listener in onCreate and unregisters in onDestroy; the
 * listener and dismiss callbacks do nothing.
 */
package com.dravilix.baby.calltalk.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.dravilix.baby.calltalk.R;

public class PreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		DialogInterface.OnDismissListener {

	/**
	 * Request code that onActivityResult matches to recognize the TTS check result.
	 */
	private static final int CHECK_TTS_AVAILABILITY = 100;
	public static final String PREF_SETTINGS_KEY = "settings_key";

	/**
	 * Shown when the TTS checker or installer cannot be started.
	 */
	private String NO_TTS_AVAILABLE = "'SpeechSynthesis Data Installer' is not available on your system, you may have to install it manually yourself. "
			+ "You may also be able to install it my going to the 'Home Screen' then (Menu -> Settings -> Voice Input & output -> Text-to-speech settings)";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		Preference sharePref = findPreference(getString(R.string.share));

		sharePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						getString(R.string.share_text);
						String shareBody = "Hey there Im using Baby Call Speaker! Download it from play store and enjoy: https://play.google.com/store/apps/details?id=com.dravilix.baby.calltalk";
						String shareSub = getString(R.string.sharesub_text);

						final Intent shareIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/html");
						shareIntent
								.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								shareSub);
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								shareBody);

						startActivity(Intent.createChooser(shareIntent,
								"How do you want to share?"));

						return true;
					}
				});

		// Returning false rejects every value change, so the share entry never stores anything.
		sharePref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						return false;
					}
				});

		Preference ttsEnginePref = findPreference(getString(R.string.engine));

		ttsEnginePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// If no activity handles the check action, startActivityForResult throws;
						// the toast is shown and the screen closes.
						try {

							Intent checkIntent = new Intent();
							checkIntent
									.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
							startActivityForResult(checkIntent,
									CHECK_TTS_AVAILABILITY);

						} catch (Exception e) {
							Toast.makeText(PreferencesActivity.this,
									NO_TTS_AVAILABLE, Toast.LENGTH_LONG).show();

							PreferencesActivity.this.finish();
						}

						return true;
					}
				});

		Preference ttsSettingsPref = findPreference(getString(R.string.ttssettings));

		ttsSettingsPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						try {

							// First tries the settings app's TTS screen by explicit component
							// name. If that throws, the action string is tried next, and if that
							// also fails a toast is shown.
							ComponentName componentToLaunch = new ComponentName(
									"com.android.settings",
									"com.android.settings.TextToSpeechSettings");
							Intent ttsIntent = new Intent();
							ttsIntent
									.addCategory(Intent.CATEGORY_LAUNCHER);
							ttsIntent.setComponent(componentToLaunch);
							ttsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(ttsIntent);
						} catch (Exception e) {
							try {
								Intent ttsIntent = new Intent();
								ttsIntent
										.setAction("com.android.settings.TTS_SETTINGS");
								ttsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(ttsIntent);
							} catch (Exception e1) {
								Toast.makeText(PreferencesActivity.this,
										"Unable to launch TTS Settings",
										Toast.LENGTH_LONG).show();
							}
						}

						return true;
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CHECK_TTS_AVAILABILITY) {
			// Any result code other than CHECK_VOICE_DATA_PASS leads to the installer.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// TTS data is available

				Toast.makeText(this, "Text-To-Speach Available on you device",
						Toast.LENGTH_LONG).show();

			} else {
				// missing data, install it

				try {
					Intent installIntent = new Intent();
					installIntent
							.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installIntent);
				} catch (Exception e) {
					// If the installer cannot start, the screen shows a hint and stays open.
					e.printStackTrace();
					Toast.makeText(this, NO_TTS_AVAILABLE, Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration made in onCreate, so the listener does not outlive the
		// activity.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
