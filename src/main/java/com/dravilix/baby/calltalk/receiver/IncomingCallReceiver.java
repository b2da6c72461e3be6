/*
 * Reacts to phone-state broadcasts. When a ringing state arrives and the enable preference is on,
 * it resets the mute and speaker flags and records the number, and a short-lived thread then posts
 * a message so the handler builds a full-screen overlay. The handler starts CallHelperService,
 * registers a PhoneReceiver for call-state changes, and fills the overlay with the caller's name,
 * number and thumbnail. It also wires buttons that answer through AutoAnswerIntentService, end the
 * call through a telephony interface obtained by reflection, toggle speakerphone and ringer
 * silence, or hide the overlay. PhoneReceiver switches the overlay to its in-call panel on
 * off-hook and tears everything down on idle. Fields such as context, phonenumber, manager,
 * phoneReceiver, windowManager and displayView are shared by onReceive, the handler, the click
 * listeners and the listener, so the handler must have run before the others use them.
 */
package com.dravilix.baby.calltalk.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.dravilix.baby.calltalk.ContactsManager;
import com.dravilix.baby.calltalk.NewThumbnailLoader;
import com.dravilix.baby.calltalk.R;
import com.dravilix.baby.calltalk.services.AutoAnswerIntentService;
import com.dravilix.baby.calltalk.services.CallHelperService;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * All state lives in fields of this receiver object; the handler, click listeners and registered
 * PhoneReceiver are inner classes that keep a reference to it after onReceive returns.
 */
public class IncomingCallReceiver extends BroadcastReceiver{
    private final static String TAG="KM";
    private WindowManager windowManager;
    RelativeLayout displayView;
    private ITelephony telephonyService;
    private TelephonyManager manager;
    private PhoneReceiver phoneReceiver;
    private AnimationDrawable animationDrawable;
    /**
     * Number taken from the ringing broadcast; null or empty is treated as no number by
     * loadCallerDetail and startTalkingService.
     */
    private String phonenumber;
    private Context context;
    private boolean enabled;
    /**
     * True from the moment startTalkingService launches CallHelperService until stopTalkingService
     * clears it, so a second start in between is skipped.
     */
    private boolean mServiceStarted;
    /**
     * A fresh Message is created for each ringing broadcast and filled by the delay thread before
     * it is sent.
     */
    private Message msg = null;
    /**
     * The mute and sound flags mirror the two toggle buttons; onReceive resets both to false on
     * each ringing broadcast.
     */
    private Boolean mute = false;
    private Boolean sound = false;
    /**
     * Noted by startTalkingService and written back by setMute(false); until they are noted they
     * hold the int default 0.
     */
    private int ringerMode, ringVolume;
    /**
     * Created without a Looper argument, this handler binds to the looper of the thread that
     * constructs the receiver, so the overlay is built there rather than on the delay thread.
     */
    Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
            // Only messages with arg1 set to 991 do anything; the delay thread started in
            // onReceive is the only sender shown.
            if (msg.arg1 == 991) {
                // Runs first so the ringer mode and volume are noted before any mute toggle can
                // change them.
                startTalkingService();
                if (windowManager == null) { // called only once.
                    windowManager = (WindowManager) context
                            .getSystemService(Context.WINDOW_SERVICE);
                }

                // A new PhoneReceiver is registered for each ring; every tear-down path
                // unregisters it by calling listen with 0.
                phoneReceiver = new PhoneReceiver(context);
                manager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                manager.listen(phoneReceiver, PhoneStateListener.LISTEN_CALL_STATE);

                RelativeLayout group = new RelativeLayout(context);
                // With a non-null root, inflate attaches the layout to group and returns group, so
                // displayView is the wrapper with the layout as its child.
                displayView = (RelativeLayout) RelativeLayout.inflate(context,
                        R.layout.activity_fullcaller, group);
                Log.v(TAG, "View Class:" + displayView);
                final ImageView displayContact = (ImageView) displayView
                        .findViewById(R.id.contact_image_view);
                ImageView catBackground = (ImageView) displayView.findViewById(R.id.cat_background);
                catBackground.setBackgroundResource(R.drawable.background_actual);
                ImageView displayCat = (ImageView) displayView.findViewById(R.id.cat_image_view);
                displayCat.setBackgroundResource(R.drawable.baby_animation);
                // The cast holds only if baby_animation is an animation list; otherwise a
                // ClassCastException ends this message.
                animationDrawable = (AnimationDrawable) displayCat
                        .getBackground();
                animationDrawable.start();
                final TextView mtxtContactname = (TextView) displayView
                        .findViewById(R.id.txtview_contact_name);
                final TextView mtxtContactNumber = (TextView) displayView
                        .findViewById(R.id.txtview_contact_number);
                final ImageButton speakerButton = (ImageButton) displayView
                        .findViewById(R.id.imageButton_speaker_state);
                final ImageButton muteButton = (ImageButton) displayView.findViewById(R.id.imageButton_mute_state);
                final ImageButton dialButton = (ImageButton) displayView.findViewById(R.id.imageButton_showdialpad);
                // The image is chosen from the state before the flip: with sound false the button
                // gets the speakeroff image, then sound becomes true and speakerphone is switched
                // on.
                speakerButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if(sound)
                    		speakerButton.setBackgroundResource(R.drawable.ic_action_speakeron);
                    	else
	                    	speakerButton.setBackgroundResource(R.drawable.ic_action_speakeroff);
                    	sound = ! sound;
                    	setSpeakerPhone(sound);
                    }
                });
                // Same pattern: with mute false the button gets the soundoff image, then mute
                // becomes true and the ringer is set to silent.
                muteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if(mute)
                    		muteButton.setBackgroundResource(R.drawable.ic_action_soundon);
                    	else
	                    	muteButton.setBackgroundResource(R.drawable.ic_action_soundoff);
	                    mute = ! mute;
	                    setMute(mute);
                        }
                });
                // Hides the overlay without ending the call or stopping the helper service; once
                // listening stops, no idle callback from this listener will run
                // stopTalkingService.
                dialButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manager.listen(phoneReceiver, 0);
                        try {
                            // removeView throws when the view is no longer attached, so the catch
                            // turns a repeated removal into a log entry.
                            windowManager.removeView(displayView);
                        } catch (Exception e) {
                            Log.v(TAG, "Error Removing View", e);
                        }
                        displayView.setVisibility(View.INVISIBLE);
                    }
                });
                
                Button acceptBtn = (Button) displayView.findViewById(R.id.button_accept);
                Button rejectBtn = (Button) displayView.findViewById(R.id.button_reject);
                Button endBtn = (Button) displayView.findViewById(R.id.button_endcall);
                acceptBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayView.findViewById(R.id.linearLayout_incomingcall)
                                .setVisibility(View.GONE);
                        // Answering is handed to AutoAnswerIntentService. stopTalkingService also
                        // calls setMute(false), which puts back the ringer mode and volume that the
                        // ring found.
                        context.startService(new Intent(context,AutoAnswerIntentService.class));
                        // The overlay now shows the in-call panel; the mute button is hidden once
                        // the call is taken.
                        displayView.findViewById(R.id.linearLayout_outgoingcall)
                                .setVisibility(View.VISIBLE);
                        muteButton.setVisibility(View.INVISIBLE);
                        stopTalkingService();
                    }
                });
                Log.v(TAG,"rejectBtn = "+rejectBtn);
                rejectBtn.setOnClickListener(new OnClickListener() {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
					@Override
                    public void onClick(View view) {
                        Log.v(TAG, "Onclick of Reject");
                        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        try {
                            // Looks up the hidden getITelephony method on the runtime class of the
                            // TelephonyManager, forces access, and calls endCall on the returned
                            // interface. Any failure, including a missing method, is only logged
                            // and the overlay still closes.
                            Class c = Class.forName(telephony.getClass().getName());
                            Method m = c.getDeclaredMethod("getITelephony");
                            m.setAccessible(true);
                            telephonyService = (ITelephony) m.invoke(telephony);
                            telephonyService.endCall();
                        } catch (Exception | NoSuchMethodError e) {
                            Log.v(TAG, "Error Rejecting call", e);
                        }
                        // After ending the call, listening stops, stopTalkingService runs, and the
                        // overlay is removed.
                        manager.listen(phoneReceiver, 0);
                        stopTalkingService();
                        try {
                                windowManager.removeView(displayView);
                        } catch (Exception e) {
                                Log.v(TAG, "Error Removing View", e);
                        }
                        displayView.setVisibility(View.INVISIBLE);
                    }
                });
                // Ends the call the same way as reject, but it does not call stopTalkingService
                // before removing the overlay.
                endBtn.setOnClickListener(new OnClickListener() {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
					@Override
                    public void onClick(View view) {
                        Log.v(TAG, "Onclick of Reject");
                        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        try {
                            Class c = Class.forName(telephony.getClass().getName());
                            Method m = c.getDeclaredMethod("getITelephony");
                            m.setAccessible(true);
                            telephonyService = (ITelephony) m.invoke(telephony);
                            telephonyService.endCall();
                        } catch (Exception | NoSuchMethodError e) {
                            Log.v(TAG, "Error Rejecting call", e);
                        }
                        manager.listen(phoneReceiver, 0);
                        try {
                                windowManager.removeView(displayView);
                        } catch (Exception e) {
                                Log.v(TAG, "Error Removing View", e);
                        }
                        displayView.setVisibility(View.INVISIBLE);
                    }
                });

                // The window fills the screen as a phone-type window drawn over other apps.
                // FLAG_NOT_FOCUSABLE keeps key input going to the windows behind it, and the
                // translucent format lets the layout use transparency.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                        WindowManager.LayoutParams.FILL_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = 0;
                params.y = 0;

                // The view is attached first; the name, number, image and panel visibility set
                // below update it within this same message.
                windowManager.addView(displayView, params);
                String contactname = "Unknown";
                String id = "";
                // A detail of "Home;42" splits into contactname "Home" and id "42"; an empty
                // detail keeps "Unknown" and an empty id.
                String detail = loadCallerDetail();
                if (!TextUtils.isEmpty(detail)) {
                    // detail = displayname;_id
                    contactname = detail.split(";")[0];
                    id = detail.split(";")[1];
                }

                // With no contact id the launcher icon is used as the background instead of a
                // thumbnail.
                if (!TextUtils.isEmpty(id)) {
                    loadImage(id, displayContact);
                } else {
                    displayContact.setBackgroundResource(R.drawable.ic_launcher); 
                }
                // Each ring inflates a new view and sets it to the ringing layout: mute button and
                // incoming panel shown, in-call panel gone.
                muteButton.setVisibility(View.VISIBLE);
                displayView.findViewById(R.id.linearLayout_incomingcall)
                        .setVisibility(View.VISIBLE);
                displayView.findViewById(R.id.linearLayout_outgoingcall)
                        .setVisibility(View.GONE);
                mtxtContactname.setText(contactname + " Calling");
                // TextView shows a null number as empty text.
                mtxtContactNumber.setText(phonenumber);

            }
        }
    };

    MediaPlayer.OnPreparedListener mListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mp.setLooping(true);
            mp.setVolume(0, 0);
        }
    };

    /**
     * Context is stored before the bundle check so later code can use it. States other than
     * ringing do nothing here; PhoneReceiver handles changes after the first ring.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle bundle = intent.getExtras();
        this.context = context;
        if (bundle == null) {
            return;
        }
        String state = bundle.getString(TelephonyManager.EXTRA_STATE);

        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
            mute = false;
            sound = false;
            msg = new Message();
            // "incoming_number" is the incoming-number extra. An empty value sends
            // startTalkingService down the private-number branch.
            phonenumber = bundle.getString("incoming_number");

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The enable preference falls back to the enable_default resource when it has never
            // been set.
            boolean defaultValue = context.getResources().getBoolean(R.bool.enable_default);

            enabled = sp.getBoolean(context.getString(R.string.enable), defaultValue);
            if(enabled){
            // The thread sleeps 10 ms and sends the message from finally, so the message goes out
            // even if the sleep is interrupted.
            Thread delayTimer = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {

                    } finally {
                        msg.arg1 = 991;
                        handler.sendMessage(msg);
                    }
                }
            };
            delayTimer.start();
            }
        }
    }
    /**
     * Returns "name;id", or "" when there is no number, the cursor is null or nothing matches. With
     * several matching rows the last one wins, and an empty name becomes "Unknown".
     */
    private String loadCallerDetail() {
        String details = "";
        if (TextUtils.isEmpty(phonenumber))
            return details;
        ContentResolver contentResolver = context.getContentResolver();
        // Uri.encode makes the number a single path segment, so characters such as '+' or '#'
        // survive the lookup.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phonenumber));
        String[] projection = new String[] {
            PhoneLookup.DISPLAY_NAME, PhoneLookup._ID
        };
        String displayname;
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                displayname = cursor.getString(cursor
                        .getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                if (TextUtils.isEmpty(displayname)) {
                    displayname = "Unknown";
                }
                String _id = cursor.getString(cursor
                        .getColumnIndexOrThrow(PhoneLookup._ID));
                details = displayname + ";" + _id;
            }
            cursor.close();
        }
        return details;

    }
    /**
     * Turns speakerphone on when b is true and off when b is false.
     */
    private void setSpeakerPhone(boolean b) {
    	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	audioManager.setSpeakerphoneOn(b);
	}
    /**
     * Asks a 250 by 250 thumbnail loader for the image keyed by the contact id, with file name id
     * plus ".jpg"; on null the image view keeps its current content.
     */
    private void loadImage(String id, ImageView displayContact) {
        NewThumbnailLoader mloader = new NewThumbnailLoader(
                context.getApplicationContext(), 250, 250);
        Bitmap bitmap = mloader.getBitmap(null, id, id + ".jpg");
        if (null != bitmap) {
            displayContact.setImageBitmap(bitmap);
        }
    }


  @SuppressLint("NewApi")
private static Point getDisplaySize(final Display display) {
    final Point point = new Point();
    try {
        display.getSize(point);
    } catch (java.lang.NoSuchMethodError ignore) { // Older device
        point.x = display.getWidth();
        point.y = display.getHeight();
    }
    return point;
  }

    /**
     * Starts CallHelperService at most once until stopTalkingService clears mServiceStarted, noting
     * first the ringer mode and ring volume that setMute(false) puts back. A
     * number that resolves to a name sends that name with unknowncall false. An empty number sends
     * "Private Number" with nonumber true. A name equal to chat_call_hidden is sent as "Unknown
     * Number" with unknowncall true.
     */
    public void startTalkingService() {
        Log.e("receiver", "in startTalkingService");
        // enabled comes from the preference read in onReceive; mServiceStarted blocks a second
        // start during the same ring.
        if (enabled && !mServiceStarted) {
            Log.e("receiver", "starting service from startTalkingService");
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Noted here, before the service starts and before any mute toggle, so setMute(false)
            // can put them back.
            ringerMode = audioManager.getRingerMode();
            ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            String contact_name = "Private Number";
            if (!TextUtils.isEmpty(phonenumber))
                contact_name = ContactsManager.getContactName(context, phonenumber);
            Intent intent = new Intent(context, CallHelperService.class);
            intent.putExtra("com.dravilix.calltalk.service.START", true);
            
            if (!contact_name.equalsIgnoreCase(context.getString(R.string.chat_call_hidden)) && !TextUtils.isEmpty(phonenumber)) {
            	Log.e("receiver", "service Started contact_name : " + contact_name + " " + phonenumber);
                intent.putExtra("contact_name", contact_name);
                intent.putExtra("phonenumber", phonenumber);
                intent.putExtra("unknowncall", false);

            } else if(TextUtils.isEmpty(phonenumber) && contact_name.equalsIgnoreCase("Private Number")){
            	intent.putExtra("contact_name", "Private Number");
            	intent.putExtra("nonumber", true);
            }else {
            	intent.putExtra("contact_name", "Unknown Number");
            	intent.putExtra("phonenumber", phonenumber);
                intent.putExtra("unknowncall", true);
            	Log.e("receiver", "service Started contact_name : " + "Unknown Number " + phonenumber);
            }

            // The flag is set only after startService has been called.
            context.startService(intent);
            mServiceStarted = true;
        }
    }
	/**
	 * Muting switches the ringer to silent. Unmuting sets back the ringer mode and then the ring
	 * volume that startTalkingService noted.
	 */
	private void setMute(boolean b) {
			// Muting changes only the ringer mode and leaves the noted values untouched, so
			// repeated toggles still restore the settings found at ring time.
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if(b)
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			else{
				audioManager.setRingerMode(ringerMode);
				// FLAG_ALLOW_RINGER_MODES lets this volume call change the ringer mode too, and
				// FLAG_PLAY_SOUND plays the volume feedback sound.
				audioManager.setStreamVolume(AudioManager.STREAM_RING,ringVolume,
						AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
			}
	}
	/**
	 * Called from accept, reject, off-hook and idle. It stops the helper service, clears
	 * mServiceStarted so the next ring can start it again, and restores the ringer settings
	 * through setMute(false).
	 */
	private void stopTalkingService() {
		Intent intent = new Intent(context,CallHelperService.class);
		intent.putExtra("com.dravilix.calltalk.service.END",true);
		context.stopService(intent);
		mServiceStarted = false;
		setMute(false);
	}
    /**
     * Registered in the handler for call-state changes and unregistered by every path that closes
     * the overlay.
     */
    class PhoneReceiver extends PhoneStateListener
    {
        private int prevState;

        PhoneReceiver(Context context){
            this.context = context;
        }

        Context context;
        @Override
        public void onCallStateChanged(int state,String incomingNumber){
            super.onCallStateChanged(state, incomingNumber);
            Log.v(TAG, "State Changed Receiver :" + state + ", Date :" + new Date() +" number:"+incomingNumber);
            if(state == TelephonyManager.CALL_STATE_RINGING){
                prevState = state;
            }else if(state == TelephonyManager.CALL_STATE_IDLE){
                prevState = state;
                manager.listen(phoneReceiver, 0);
                animationDrawable.stop();
                stopTalkingService();
                try {
                    windowManager.removeView(displayView);
                } catch (Exception e) {
                    Log.v(TAG, "Error Removing View", e);
                }
                displayView.setVisibility(View.INVISIBLE);
            }else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
                prevState = state;
                stopTalkingService();
                ImageButton muteButton = (ImageButton) displayView.findViewById(R.id.imageButton_mute_state);
                muteButton.setVisibility(View.INVISIBLE);
                displayView.findViewById(R.id.linearLayout_incomingcall)
                .setVisibility(View.GONE);
                displayView.findViewById(R.id.linearLayout_outgoingcall)
                        .setVisibility(View.VISIBLE);
            }
        }
    }
}
