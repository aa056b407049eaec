package com.ixvimex.support;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.ixvimex.R;

import java.util.Locale;

// This class handles all the sounds of the app.
// It also handles the vibration and the speaking.
public class AudioController {

    /**
     * Values are compared only by identity. NumberSounds maps to no spoken text.
     */
    public enum AvailableSounds {
        SoundAnchorAlarmDistance, // Anchor tripped update
        SoundAnchorAlarmGPS, // signal lost during anchor
        SoundAnchorAlarmBattery, // low voltage on batteries
        SoundAnticollisionAlarm, // anticollision alarm to be played on consistent basis
        SoundDepthAlarm, // depth alarm to be played on consistent basis
        NumberSounds; // This is not a real sound
    }

    /**
     * The only sample loaded; play() uses it for every sound type.
     */
    private int mAnchorAlarmId;
    /**
     * Stream id returned by the last play(), used by stop() to end the loop.
     */
    private int mRunningSound;
    private SoundPool mSoundPool;
    private Context mAppContext;

    // An instance of ToneGenerator which will make a bip sound
    private ToneGenerator mToneGen1 ;

    private Vibrator mVib;

    private String mText;

    private int mBipCounter;
    private Handler mBipHandler;
    private Runnable mBipRunnable;

    // tts object to be able to control the speech and stop it
    private TextToSpeech mTts;

    // Here we create our new Soundpool the first time in its life-cycle.
    // Since SoundPool(int,int ,int) is deprecated, we need to create the new version of it too,
    // using the AudioAttributes.
    //optimize for sound of an alarm, using the contentType AudioAttributes.
    protected void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }


    // Deprecated constructor variant of the sound pool
    protected void createOldSoundPool(){ mSoundPool = new SoundPool(1, AudioManager.STREAM_ALARM,0);
    }

    // Here we create our Singleton and prepare the sounds
    private AudioController(Context context){
        mAppContext = context;

        // SoundPool.Builder and AudioAttributes need API 21. The pool uses alarm usage, so the
        // sound follows alarm volume.
        createNewSoundPool();
        // We load the anchor alarm sound in the buffer
        mAnchorAlarmId = mSoundPool.load(mAppContext, R.raw.anchor_alarm, 1);
        // We instantiate a tone generator to make bips
        mToneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

        mVib = (Vibrator) mAppContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Used to play the bip sound every two seconds.
        mBipHandler = new Handler();
        // This function is executed every 2000 ms (2 seconds)
        mBipRunnable = new Runnable() {
            @Override
            public void run() {
                //if the counter is smaller than 5 we call the function tone generator to play a beep every 2 seconds
                if(mBipCounter < 5) {
                    mBipCounter ++;
                    mToneGen1.startTone(ToneGenerator.TONE_SUP_PIP);
                    mBipHandler.postDelayed(mBipRunnable, 2000);
                } else {
                    stopCollisionAlarmBip();
                }
            }
        };
    }

    // Static variable used as the singleton
    private static AudioController sAudioController;

    // Static and only accessor of the singleton
    public static AudioController get(Context context){
        // The first context passed is kept for the singleton's whole life; contexts passed later
        // are ignored.
        if (sAudioController ==null) {
            sAudioController = new AudioController(context);
        }

        return sAudioController;
    }

    // Method to immediately call to stop the sound (and so reset the state)
    public void stop(AvailableSounds sound){
        if(mSoundPool!= null) {
            mSoundPool.stop(mRunningSound);
            Log.e("Audio Controller ","Stop Sound");
        }
        stopSpeaking();
        stopVibrate();
    }

    //soundType selects the text to speak
    //Method to call to play that sound (and to stop the other sound. Only one allowed to play)
    public boolean play(AvailableSounds soundType){
        stop(soundType);
        startSpeaking(soundType);
        startVibrate();
        if(mSoundPool!= null) {
            //play looping  anchoralarm sound
            mRunningSound = mSoundPool.play(mAnchorAlarmId, 0.7f, 0.7f, 1, -1, 1.0f);
            Log.e("Audio Controller ","Sound");
        }
        return false;
    }

    // The variables needed for the speech provider
    private void startSpeaking(AvailableSounds mSoundType){
        // check to stop speaking
        stopSpeaking();
        //check for the string to speak to the tts engine
        if (mSoundType == AvailableSounds.SoundAnchorAlarmBattery) {
            mText = mAppContext.getString(R.string.allarme_batteria);
        }else if (mSoundType == AvailableSounds.SoundAnchorAlarmGPS) {
            mText = mAppContext.getString(R.string.gps_allarme);
        }else if (mSoundType == AvailableSounds.SoundAnchorAlarmDistance) {
            mText = mAppContext.getString(R.string.allarme_distanza);
        }else if (mSoundType == AvailableSounds.SoundAnticollisionAlarm) {
            mText = mAppContext.getString(R.string.allarme_collisione);
        }else if(mSoundType == AvailableSounds.SoundDepthAlarm){
            mText = mAppContext.getString(R.string.depth_alarm);
        }
        // A new engine is created on each call, and speech starts only in the asynchronous onInit.
        // NumberSounds leaves mText null, so nothing is spoken.
        mTts = new TextToSpeech(mAppContext, new TextToSpeech.OnInitListener()  {
            // Per-engine count: anticollision and depth alarms are spoken twice in all, and the
            // others repeat after each utterance until stopSpeaking clears mText.
            int Counter=1;
            @Override
            public void onInit(int status) {
                // These settings and the speak() below run whatever the init status; the repeat
                // listener is attached only on SUCCESS.
                if (mTts == null) {
                    return;
                }
                mTts.setLanguage(Locale.getDefault());
                mTts.setPitch(1.0f);
                mTts.setSpeechRate(0.8f);
                if (status == TextToSpeech.SUCCESS) {
                    mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone (String utteranceId){
                        // anticollision and depth alarms are spoken twice, the others keep repeating
                        if(mText != null) {
                            if (Counter < 2 || (mSoundType != AvailableSounds.SoundAnticollisionAlarm && mSoundType != AvailableSounds.SoundDepthAlarm )){
                                speak();
                                Counter++;
                            }
                        }
                        }
                        @Override
                        public void onError (String utteranceId){
                            if(mText != null) {
                                mTts.stop();
                                mTts.shutdown();
                                mTts = null;
                                Log.e("Audio Controller ","Speak Error");
                            }
                        }
                        @Override
                        public void onStart (String utteranceId ){
                        }
                    });
                }
                speak();
            }
        });

    }

    // speak function
    private void speak(){
        //check if string
        String text = mText;
        TextToSpeech tts = mTts;
        if(text != null) {
            //if tts is null ===> start speaking.
            if(tts == null){
                startSpeaking(AvailableSounds.NumberSounds);
            }
            //if there is a string, start playing the speech
            else{
                Log.e("Audio Controller ","Speak");
                Bundle bunddata = new Bundle(1);
                // Routes speech to the alarm stream, the same one the sound pool uses. QUEUE_FLUSH
                // drops any pending utterance, and "Alarm" is the id passed to the listener.
                bunddata.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, bunddata, "Alarm");
                Log.e("Audio Controller ","Speak launched");
             }
        }
    }
    // speak stop function
    private void stopSpeaking (){
        // The engine is shut down whenever one exists. Clearing mText always ends the onDone
        // repeat loop.
        if (mTts != null){
            Log.e("Audio Controller ","Stop Speak");
            mTts.stop();
            mTts.shutdown();
            mTts = null;
        }
        mText = null;
    }
    //vibrate function:
    private void startVibrate(){
        if (mVib != null && mVib.hasVibrator()){
            // The pattern is 0 ms delay, 700 ms on, 300 ms off. Repeat index 0 loops the whole
            // pattern until cancel().
            long pattern[] = {0,700,300};
            mVib.vibrate(pattern,0);
            Log.e("Audio Controller ","Vibrate");
        }
    }
    //vibrate stop function:
    private void stopVibrate(){
        if(mVib != null){
            Log.e("Audio Controller ","Stop Vibrate");
            mVib.cancel();
        }
    }

    //anticollision alarm sound to be played on consistent basis
    // basically speak Anticollision alarm and repeat
    public void playCollisionAlarmVoice(){
        startSpeaking(AvailableSounds.SoundAnticollisionAlarm);
    }

    /**
     * Resetting the counter before posting starts a fresh run of five pips.
     */
    public void playCollisionAlarmBip(){
        //A counter used by the bip runnable
        mBipCounter = 0;
        //launch for the first time it is asked
        mBipHandler.post(mBipRunnable);
    }

    public void stopCollisionAlarmVoice() {
        stopSpeaking();
    }

    public void stopCollisionAlarmBip(){
        mBipHandler.removeCallbacks(mBipRunnable);
    }

    //play depth alarm sound
    public void playDepthAlarmVoice(){
        startSpeaking(AvailableSounds.SoundDepthAlarm);
    }

    static TextToSpeech sTts;
    /**
     * A separate static engine for depth readouts, not touched by stopSpeaking. speakDepth and
     * stopDepth need this to have been called first.
     */
    public void createTextSpeakingAlarmDept(){
        sTts = new TextToSpeech(mAppContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){
                    sTts.setLanguage(Locale.getDefault());
                }
            }
        });

    }

    public void speakDepth(Float depth){
        if(depth!= null && ! "".equals(depth)){
            // Rounds to the nearest whole number; for example, 12.6 gives "13", which is appended
            // to the ls_depth text.
            String depthValue = String.valueOf(Math.round(depth));
            sTts.setSpeechRate(1.0f);
            String depthstring = mAppContext.getResources().getString(R.string.ls_depth);
            sTts.speak(depthstring + depthValue,TextToSpeech.QUEUE_FLUSH, null);
        }else{
            sTts.setSpeechRate(1.0f);
            sTts.speak("Content not available",-2,null);
        }
    }

    /**
     * After shutdown the engine cannot speak again until createTextSpeakingAlarmDept builds a new
     * one.
     */
    public void stopDepth(){
        sTts.stop();
        sTts.shutdown();
    }

}
