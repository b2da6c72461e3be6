/*
 * Drives the incoming-call flow under Robolectric. A faked phone-state broadcast reaches the app's
 * receiver, which adds a caller overlay window and starts CallHelperService, which speaks the
 * contact's name or plays one clip per digit. setUp installs a fake contacts provider under the
 * real ContactsContract authority and hooks MediaPlayer creation, so tests can list which raw
 * clips were played. The announcer runs on other threads and timers, so helpers advance the main
 * looper in 50 ms steps with short real sleeps and poll until a condition holds.
 */
package com.dravilix.baby.calltalk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.baby.calltalk.R;
import com.dravilix.baby.calltalk.ui.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A ringing call, from the phone-state broadcast through the caller window to the announcement.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	/**
	 * Numbers are plain digit strings because the fake provider compares them literally with the
	 * URI's last path segment.
	 */
	private static final String ALICE = "5551234", BOB = "5550000";

	private Application app;
	private ShadowTelephonyManager phone;
	private ShadowWindowManagerImpl windows;
	private AudioManager audio;
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registering under ContactsContract.AUTHORITY sends both PhoneLookup queries and contact
		// photo reads to the Contacts class below.
		Robolectric.buildContentProvider(Contacts.class).create(info);
		// rows is static and outlives each test, so it is cleared before refilling.
		Contacts.rows.clear();
		// Alice (id 7) has a 40x40 PNG photo; Bob (id 8) has none, which exercises the no-photo
		// path.
		Contacts.rows.add(new Object[] { ALICE, 7L, "Alice", photo() });
		Contacts.rows.add(new Object[] { BOB, 8L, "Bob", null });
		// Every data source reports a 100 ms duration with no preparation delay, so a clip
		// completes after about two 50 ms steps.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Players may be created off the test thread while played() iterates, hence the
		// copy-on-write list.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
	}

	@After
	public void stopTimer() {
		// updateTimer is static, so without this a timer from one test would keep ticking into the
		// next.
		if (CallHelperService.updateTimer != null)
			CallHelperService.updateTimer.cancel();
	}

	// ---- the caller window ----

	@Test
	public void ringingContactShowsCallerWindowAndStartsAnnouncer() throws Exception {
		View overlay = ring(ALICE);

		assertEquals("Alice Calling", text(overlay, R.id.txtview_contact_name));
		assertEquals(ALICE, text(overlay, R.id.txtview_contact_number));
		ImageView photo = overlay.findViewById(R.id.contact_image_view);
		// The stored photo is 40 px wide, so a width of 250 shows the receiver scaled it for the
		// window.
		assertEquals(250, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallHelperService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(CallHelperService.INTENT_CALL_START, false));
		assertEquals("Alice", started.getStringExtra("contact_name"));
		// The default is true, so the assertion also fails when the extra is missing.
		assertFalse(started.getBooleanExtra("unknowncall", true));
	}

	@Test
	public void unknownHiddenAndPhotolessCallers() throws Exception {
		// A number with no contact row gets the Unknown label and the launcher icon as background.
		View overlay = ring("5559999");
		assertEquals("Unknown Calling", text(overlay, R.id.txtview_contact_name));
		ImageView photo = overlay.findViewById(R.id.contact_image_view);
		assertEquals(R.drawable.ic_launcher, shadowOf(photo.getBackground()).getCreatedFromResId());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("Unknown Number", started.getStringExtra("contact_name"));
		assertTrue(started.getBooleanExtra("unknowncall", false));
		// The window must close before the next ring, because ring() reads the new window at the
		// old view count.
		hangUp();

		// An empty number counts as private: nonumber is set and the announced name is Private
		// Number.
		ring("");
		started = shadowOf(app).getNextStartedService();
		assertEquals("Private Number", started.getStringExtra("contact_name"));
		assertTrue(started.getBooleanExtra("nonumber", false));
		hangUp();

		overlay = ring(BOB);
		assertEquals("Bob Calling", text(overlay, R.id.txtview_contact_name));
		photo = overlay.findViewById(R.id.contact_image_view);
		// Bob has no photo, yet the launcher fallback is not used either: both drawable and
		// background stay null.
		assertNull(photo.getDrawable());
		assertNull(photo.getBackground());
	}

	@Test
	public void disabledAppIgnoresRinging() throws Exception {
		// The switch is turned off through the real settings screen, so the receiver reads the
		// value the screen stored.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.enable)))
				.setChecked(false);

		int before = windows.getViews().size();
		sendRinging(ALICE);
		// Twenty steps give one simulated second for a window or service to appear before
		// asserting that none did.
		runFor(20);

		assertEquals(before, windows.getViews().size());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void speakerButtonTogglesSpeakerphone() throws Exception {
		View speaker = ring(ALICE).findViewById(R.id.imageButton_speaker_state);
		speaker.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		// The icon shows the opposite state, the one the next click would switch to.
		assertEquals(R.drawable.ic_action_speakeroff, shadowOf(speaker.getBackground()).getCreatedFromResId());
		speaker.performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.ic_action_speakeron, shadowOf(speaker.getBackground()).getCreatedFromResId());
	}

	@Test
	public void muteButtonTogglesRinger() throws Exception {
		View mute = ring(ALICE).findViewById(R.id.imageButton_mute_state);
		mute.performClick();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(R.drawable.ic_action_soundoff, shadowOf(mute.getBackground()).getCreatedFromResId());
		mute.performClick();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(R.drawable.ic_action_soundon, shadowOf(mute.getBackground()).getCreatedFromResId());
	}

	@Test
	@Config(shadows = AnsweringTelecomManager.class)
	public void acceptAnswersAndSwitchesToInCallPanel() throws Exception {
		View overlay = ring(ALICE);
		// Services started by the ring are cleared, so the next started service must come from the
		// accept click.
		shadowOf(app).clearStartedServices();
		// Silencing first shows that accepting restores the normal ringer mode.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		overlay.findViewById(R.id.button_accept).performClick();

		assertEquals(View.GONE, overlay.findViewById(R.id.linearLayout_incomingcall).getVisibility());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.linearLayout_outgoingcall).getVisibility());
		assertEquals(CallHelperService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		Intent answer = shadowOf(app).getNextStartedService();
		assertEquals(AutoAnswerIntentService.class.getName(), answer.getComponent().getClassName());
		// Robolectric records started services without running them, so the answer service is
		// built and run here with the captured intent.
		Robolectric.buildIntentService(AutoAnswerIntentService.class, answer).create().handleIntent();
		assertTrue(AnsweringTelecomManager.answered);
	}

	@Test
	public void rejectEndsCallAndClosesWindow() throws Exception {
		View overlay = ring(ALICE);

		overlay.findViewById(R.id.button_reject).performClick();

		assertFalse(windows.getViews().contains(overlay));
		// Zero flags mean the last listen registration asked for no events, i.e. the window's
		// call-state listener was removed.
		assertEquals(0, phone.getEventFlags());
		assertEquals(CallHelperService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void offhookShowsInCallPanelAndEndClosesWindow() throws Exception {
		View overlay = ring(ALICE);

		// OFFHOOK reaches the app only through the registered listener, not a broadcast; one
		// looper step delivers it.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, ALICE);
		runFor(1);
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.linearLayout_outgoingcall).getVisibility());
		assertEquals(View.INVISIBLE, overlay.findViewById(R.id.imageButton_mute_state).getVisibility());
		assertNotNull(shadowOf(app).getNextStoppedService());

		overlay.findViewById(R.id.button_endcall).performClick();
		assertFalse(windows.getViews().contains(overlay));
		assertEquals(0, phone.getEventFlags());
	}

	@Test
	public void idleClosesWindowAndStopsAnnouncer() throws Exception {
		// Vibrate mode and ring volume 3 are set before ringing, so the test can check that idle
		// restores these exact values rather than defaults.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		View overlay = ring(ALICE);
		// The ringer is changed after ringing, so restoring it must use the saved values, not the
		// current ones.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		hangUp();

		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));

		assertFalse(windows.getViews().contains(overlay));
		assertEquals(0, phone.getEventFlags());
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void dialpadHidesWindowWithoutEndingCall() throws Exception {
		View overlay = ring(ALICE);

		overlay.findViewById(R.id.imageButton_showdialpad).performClick();

		assertFalse(windows.getViews().contains(overlay));
		assertEquals(0, phone.getEventFlags());
		// No service is stopped: the dialpad button only removes the window and leaves the call
		// and the announcer running.
		assertNull(shadowOf(app).getNextStoppedService());
	}

	// ---- the announcement ----

	@Test
	public void contactIsAnnouncedByNameAgainAndAgain() throws Exception {
		// Music volume 4 is set first, so the test can check that destroy puts it back.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		ServiceController<CallHelperService> announcer = startAnnouncer(ALICE, true);

		// Two intro clips mean the announcement repeated; the name itself goes through TTS, not a
		// clip.
		runUntil(() -> played().size() == 2);
		assertEquals("Alice", tts().getLastSpokenText());
		assertEquals(Arrays.asList(R.raw.parrot_callfrom, R.raw.parrot_callfrom), played());
		// The ringer stays silent while the announcement runs.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		announcer.destroy();
		// Forty steps, two simulated seconds, let teardown finish before the volume is read.
		runFor(40);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void unknownNumberIsAnnouncedDigitByDigitUntilStopped() throws Exception {
		ServiceController<CallHelperService> announcer = startAnnouncer("120", true);

		// For "120" each round is the intro clip plus one clip per digit. A clip already created
		// when destroy runs is still listed, so five before destroy give six in all, with none
		// after.
		runUntil(() -> played().size() == 5);
		announcer.destroy();
		runFor(40);

		assertEquals(Arrays.asList(R.raw.parrot_callfrom, R.raw.one, R.raw.two, R.raw.zero,
				R.raw.parrot_callfrom, R.raw.one), played());
	}

	@Test
	public void missingTtsLanguageAnnouncesNothing() throws Exception {
		// Without a registered language the default locale is unavailable, so the service shows a
		// toast, plays nothing and leaves the ringer alone.
		startAnnouncer(ALICE, false);
		runFor(40);

		assertEquals("TTS not working", ShadowToast.getTextOfLatestToast());
		assertTrue(played().isEmpty());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	// ---- helpers: the phone's side ----

	/** Rings through the receiver, then runs the announcer with the intent that it started. */
	private ServiceController<CallHelperService> startAnnouncer(String number, boolean language)
			throws Exception {
		ring(number);
		ServiceController<CallHelperService> announcer = Robolectric
				.buildService(CallHelperService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		// TTS is ready only after the timer's first tick, as on a phone; else two ticks race.
		runUntil(() -> ShadowLog.getLogsForTag("helperservice").stream()
				.anyMatch(log -> log.msg.contains("doTask")));
		// The language must be registered before onInit fires, since readiness is decided there.
		if (language)
			ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// onInit is fired by hand, so the test decides when the engine becomes ready.
		tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return announcer;
	}

	private static ShadowTextToSpeech tts() {
		// The service creates its own TextToSpeech; the most recently created instance is taken as
		// its engine.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	private List<Integer> played() {
		List<Integer> ids = new ArrayList<>();
		// Players not created from a raw resource report 0 and are skipped.
		for (ShadowMediaPlayer player : players)
			if (player.getSourceResId() != 0)
				ids.add(player.getSourceResId());
		return ids;
	}

	private void sendRinging(String number) {
		// The shadow's call state is set before the broadcast, so listeners and getCallState agree
		// with it.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		// incoming_number is the value of TelephonyManager.EXTRA_INCOMING_NUMBER.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra("incoming_number", number));
	}

	/** Rings and returns the caller window that the receiver adds. */
	private View ring(String number) throws Exception {
		int before = windows.getViews().size();
		sendRinging(number);
		runUntil(() -> windows.getViews().size() > before);
		// Windows are appended, so the caller window sits at the old count.
		View overlay = windows.getViews().get(before);
		// TYPE_PHONE confirms the overlay is added as a system phone window, not an activity
		// window.
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE,
				((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
		return overlay;
	}

	private void hangUp() throws InterruptedException {
		// Idle is delivered only through the shadow's listener, so one looper step is enough.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		runFor(1);
	}

	private static String text(View overlay, int id) {
		return ((TextView) overlay.findViewById(id)).getText().toString();
	}

	/** Lets the other threads run while the main looper's clock moves on, 50 ms a step. */
	private static void runFor(int steps) throws InterruptedException {
		for (int i = 0; i < steps; i++)
			step();
	}

	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// At most 400 steps: 20 simulated seconds and about 2 real ones. The assert after the loop
		// fails the test on timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
			step();
		assertTrue(done.getAsBoolean());
	}

	private static void step() throws InterruptedException {
		// The real sleep gives background threads time; idleFor then runs main-looper tasks due
		// within the next 50 ms.
		Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static byte[] photo() {
		// Encoded as PNG so that BitmapFactory decodes a real image from the provider's bytes.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** The device's contacts: rows of number, id, name and photo (or null). */
	public static class Contacts extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			// Lookup URIs end phone_lookup/number and photo URIs contacts/id/photo, so both have
			// at least two segments.
			if (uri.getPathSegments().size() < 2)
				throw new IllegalArgumentException("Unknown URI " + uri);
			MatrixCursor cursor = new MatrixCursor(projection);
			boolean photo = "photo".equals(uri.getLastPathSegment());
			for (Object[] row : rows) {
				// For example, contacts/7/photo matches Alice and returns her PNG bytes; Bob's
				// null photo gives an empty cursor.
				if (photo && uri.getPathSegments().get(1).equals(row[1].toString())) {
					if (row[3] != null)
						cursor.addRow(new Object[] { row[3] });
				} else if (!photo && row[0].equals(uri.getLastPathSegment())) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++)
						values[i] = projection[i].equals(PhoneLookup._ID) ? row[1] : row[2];
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The phone's call service, which records that the ringing call was answered. */
	@Implements(TelecomManager.class)
	public static class AnsweringTelecomManager extends ShadowTelecomManager {
		/**
		 * Static, so the test can read it without looking up the shadow instance that Robolectric
		 * created.
		 */
		static boolean answered;

		@Implementation
		@Override
		protected void acceptRingingCall() {
			answered = true;
		}
	}
}
