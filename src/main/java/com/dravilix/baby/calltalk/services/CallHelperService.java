/*
 * Announces an incoming call aloud. A start intent supplies the caller's name or, for an unknown
 * caller, a number whose digits are stored in a list. A one-second timer calls doTask until
 * TextToSpeech has initialized, and doTask then cancels it. For a known caller a "call from" clip
 * plays, then the name is spoken, and each finished utterance calls doTask again. For an unknown
 * caller the clip is followed by one raw clip per digit, chained through completion listeners,
 * after which the sequence repeats. The end intent restores the ringer mode and stops the service,
 * and onDestroy shuts down TTS, restores the music volume and cancels the timer.
 */
package com.dravilix.baby.calltalk.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dravilix.baby.calltalk.R;
import com.dravilix.baby.calltalk.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CallHelperService extends Service implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {

	public static final String INTENT_CALL_START = "com.dravilix.calltalk.service.START";
	public static final String INTENT_CALL_END = "com.dravilix.calltalk.service.END";

	private String caller_name, caller_number;
	private boolean unknown;

	private TextToSpeech tts;

	private boolean mute;

	private static final String TAG = "helperservice";

	/**
	 * Digits of the caller number in order, one entry per digit character. For example "+1 555"
	 * becomes [1, 5, 5, 5].
	 */
	private ArrayList<Integer> number = new ArrayList<Integer>();

	private HashMap<String, String> hashAudio;

	private MediaPlayer mp;

	private boolean isEndCall = false;

	/**
	 * ringerMode holds the mode saved before silencing. A musicVolume of -1 means no volume has
	 * been saved yet, so onDestroy leaves the volume alone.
	 */
	private int ringerMode = AudioManager.RINGER_MODE_NORMAL, musicVolume = -1;

	/**
	 * Static, so it is shared by every instance and is replaced by each startTimer call.
	 */
	protected static Timer updateTimer;

	/**
	 * serviceShouldStop is set in onDestroy and checked by pending completion callbacks so the
	 * repeat loop ends. isTtsStarted is set by onInit and gates doTask.
	 */
	private boolean serviceShouldStop, isTtsStarted;

	/**
	 * Reset to 0 when the call-from clip ends, so each pass starts at the first digit.
	 */
	private int index = 0; // index for number speaking

	// Binder for client (views) to communicate with the service
	private final IBinder mBinder = new ServiceBinder();

	@Override
	public void onCreate() {

		index = 0;

		// onInit runs later, after the engine answers; until it reports success, doTask does
		// nothing.
		if (tts == null)
			tts = new TextToSpeech(this, this);

		if (mp == null)
			mp = new MediaPlayer();

		Log.e("CallHelperService", "onCreate()");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("CallHelperService", "Received start id " + startId + ": " + intent);
		Log.e("CallHelperService", "----------Service STarted-------------");

		try {

			// The end extra is checked before the start extra.
			if (intent.getBooleanExtra(CallHelperService.INTENT_CALL_END, false)) {
				// Restores the ringer mode that onInit silenced.
				setMute(false);

				Log.e("CallHelperService", "call ended");

				tts.stop();
				stopSelf();// stop service
			}

			if (intent.getBooleanExtra(CallHelperService.INTENT_CALL_START,
					false)) {

				// Cleared so digits from an earlier call are not read again.
				number.clear(); // clear the number from arraylist for new
								// incoming number

				caller_name = intent.getStringExtra("contact_name");

				// When "nonumber" is true, caller_number and unknown keep whatever values an
				// earlier intent gave this instance.
				if (!intent.getBooleanExtra("nonumber", false)) {

					caller_number = intent.getStringExtra("phonenumber");

					unknown = intent.getBooleanExtra("unknowncall", false);

					Log.e("CallHelperService", "Caller : " + caller_name + " " + caller_number
							+ " " + unknown);

					if (unknown) {

						if (caller_number != null)
							for (int i = 0; i < caller_number.length(); i++) {

								// Each character is tested on its own, so separators such as '+',
								// '-' or spaces are skipped.
								if (TextUtils.isDigitsOnly(caller_number.charAt(i) + ""))
								{
									number.add(Integer.parseInt(caller_number
											.charAt(i) + ""));
								}
							}
					}
				}

				Log.i(TAG, "--------" + caller_name + " " + caller_number
						+ "--------");

				// Starts or restarts the timer; its task keeps polling until onInit has set
				// isTtsStarted.
				startTimer();

			}

		} catch (Exception e) {
			// Any exception here, such as a null intent, stops the service and shows a toast.
			e.printStackTrace();
			this.stopSelf();
			Toast.makeText(getBaseContext(), "OOPS! Something went wrong ",
					Toast.LENGTH_SHORT).show();
		}

		// The service is not recreated by the system after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {

		Log.e("CallHelperService", "service destoyed()");

		if (tts != null) {
			// Set first so MediaPlayer callbacks that are still pending stop the announcement
			// chain instead of continuing it.
			serviceShouldStop = true;
			Log.e("CallHelperService", "tts stopped");
			tts.stop();
			tts.shutdown();
		}
		// Restored only if speakOut saved a volume.
		if (musicVolume >= 0)
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(
					AudioManager.STREAM_MUSIC, musicVolume, 0);
		if (updateTimer != null)
			updateTimer.cancel();
		if (mp != null)
			mp.release();

		super.onDestroy();
	}

	public class ServiceBinder extends Binder {
		/**
		 * Package-private, so only clients in this package can reach the running instance.
		 */
		CallHelperService getService() {
			return CallHelperService.this;
		}
	}

	/**
	 * Any existing timer is cancelled and replaced, because a cancelled Timer cannot be scheduled
	 * again. The first run happens at once, then one every 1000 ms.
	 */
	private void startTimer() {

		Log.d(CallHelperService.TAG, "--------Timer started----------");
		if (updateTimer == null) {
			updateTimer = new Timer();
			updateTimer.schedule(new UpdateTask(), 0, 1 * 1000);
		} else {
			updateTimer.cancel();
			updateTimer = null;
			updateTimer = new Timer();
			updateTimer.schedule(new UpdateTask(), 0, 1 * 1000);
		}
	}

	/**
	 * Runs first on the timer thread. After the first pass it cancels the timer, so later repeats
	 * come only from completion callbacks, either onUtteranceCompleted or the end of speakNumber.
	 */
	private void doTask() {
		Log.d(CallHelperService.TAG, "--------doTask----------");
		if (isTtsStarted) {
			if (!unknown) {

				SoundPlayer.playSoundMP(CallHelperService.this,
						R.raw.parrot_callfrom, new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {

								Log.i(CallHelperService.TAG,
										"--------Done speaking Call From----------");

								// The name is spoken only while the service is still running.
								if (!serviceShouldStop)
									speakOut(caller_name);

								if (mp != null) {
									mp.release();
								}
							}
						});

			} else {

				// Digits are played from raw clips rather than TTS, so the engine is stopped and
				// shut down here.
				if (tts != null) {
					tts.stop();
					tts.shutdown();
				}

				SoundPlayer.playSoundMP(CallHelperService.this,
						R.raw.parrot_callfrom, new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {

								Log.i(CallHelperService.TAG,
										"--------Done speaking Call From----------");

								index = 0;
								speakNumber();

								if (mp != null) {
									mp.release();
								}
							}
						});

			}
			updateTimer.cancel();
			
		}
		

	}

	/**
	 * Plays the clip for number[index]. Its completion listener advances index and calls this
	 * method again, so the digits play one after another. For [4, 2], "four" plays, then index
	 * becomes 1 and "two" plays, then index becomes 2, which equals the size, so doTask starts
	 * another pass. If the list is empty, nothing plays and the chain ends.
	 */
	private void speakNumber() {

		int resid = 0;
		
		if (number != null && index < number.size()
				&& number.get(index) != null) {
			
			switch (number.get(index)) {
			case 0:
				resid = R.raw.zero;
				break;

			case 1:
				resid = R.raw.one;
				break;

			case 2:
				resid = R.raw.two;
				break;

			case 3:
				resid = R.raw.three;
				break;

			case 4:
				resid = R.raw.four;
				break;

			case 5:
				resid = R.raw.five;
				break;

			case 6:
				resid = R.raw.six;
				break;

			case 7:
				resid = R.raw.seven;
				break;

			case 8:
				resid = R.raw.eight;
				break;

			case 9:
				resid = R.raw.nine;
				break;

			default:
				break;
			}

			Log.i(CallHelperService.TAG, "--------Speak number index:- " + index
					+ "( " + String.valueOf(number.get(index))
					+ ") ----------");

			SoundPlayer.playSoundMP(CallHelperService.this, resid,
					new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {

							if (mp != null) {
								mp.release();
							}

							// Once the service is stopping, no further digit plays and the service
							// stops itself.
							if (!serviceShouldStop) {

							index++;

							if (index < number.size()) {
								speakNumber();

							} else {
								// speaking done, repeat from the start
								doTask();
								Log.i(CallHelperService.TAG,
										"----------------Repeat Speaking-----------------");

							}

							}else {
								stopSelf();
							}
						}
					});

		}

	}

	/**
	 * Passing true saves the current ringer mode before silencing the ringer. Passing false
	 * restores the saved mode, which is RINGER_MODE_NORMAL if nothing was ever saved.
	 */
	private void setMute(boolean mute) {

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (mute) {
			ringerMode = audioManager.getRingerMode();
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			audioManager.setRingerMode(ringerMode);
		}
	}

	// TTS

	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {

		// On failure or a missing language, isTtsStarted stays false, so the timer keeps firing
		// doTask without playing anything.
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.getDefault());

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {

				Log.e("TTS", "This Language is not supported");
				mute = false;
				isTtsStarted = false;

				Toast.makeText(getBaseContext(), "TTS not working",
						Toast.LENGTH_SHORT).show();
			} else {

				Log.e("TTS", "TTS Started Normally");

				// Silences the ringer while announcements play. The end-call intent sets back the
				// mode it had.
				mute = true;
				isTtsStarted = true;

				tts.setOnUtteranceCompletedListener(this);

				hashAudio = new HashMap<String, String>();

				// Sends speech to the music stream, whose volume speakOut raises.
				hashAudio.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
						String.valueOf(AudioManager.STREAM_MUSIC));

				setMute(mute);
				startTimer();
			}

		} else {
			isTtsStarted = false;
			mute = false;
			Toast.makeText(getBaseContext(), "Initilization Failed!",
					Toast.LENGTH_SHORT).show();
		}

	}

	@SuppressWarnings("deprecation")
	private void speakOut(String text) {

		Log.e("service", "Got text to speak " + text);

		// set system volume
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Sets music volume to its maximum before every utterance. Flags 0 shows no volume UI.
		// The first call notes the volume that onDestroy puts back.
		if (musicVolume < 0)
			musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxMusicVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVolume, 0);

		// An utterance id is required for onUtteranceCompleted to be called for this text.
		hashAudio.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);

		tts.setLanguage(Locale.getDefault());

		// QUEUE_FLUSH drops anything still queued before the name is spoken.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, hashAudio);
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {

		Log.e("tts", "******************");

		Log.e("tts", "Done talking utteranceId");

		if (!serviceShouldStop)
			doTask();
		else {

			Log.e("tts", "in onUtteranceCompleted serviceShouldStop = "
					+ serviceShouldStop);

			tts.stop();
			tts.shutdown();
			stopSelf();

		}

	}

	private class UpdateTask extends TimerTask {
		@Override
		public void run() {
			doTask();
		}
	}

}
