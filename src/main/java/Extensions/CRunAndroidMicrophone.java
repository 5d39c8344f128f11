/*
 * Records microphone audio into a file on external storage through CRunAndroidMicrophoneHelper and
 * plays back the last file with a MediaPlayer, all reached through the numbered action, condition
 * and expression dispatchers. On devices above API 22, createRunObject checks the record and
 * storage permissions and onRequestPermissionsResult updates enabled_perms, which gates starting
 * and stopping a recording. The recorder field is non-null only while a recording is active; the
 * helper's finish callback clears it. Playback starts only when both recorder and player are null.
 * Failures set nError and szError, push CNDONERROR, and are read back through the error
 * expressions.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.SurfaceView;

import Services.CBinaryFile;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class CRunAndroidMicrophone extends CRunExtension
{
	public static final int ACTSTARTRECORDING = 0;
	public static final int ACTSTOPRECORDING = 1;
	public static final int ACTPLAYLAST = 2;
	public static final int ACTPAUSELAST = 3;
	public static final int ACTRESUMELAST = 4;
	public static final int ACTSTOPLAST = 5;

	public static final int CNDONERROR = 0;
	public static final int CNDONSTOPRECORDING = 1;
	public static final int CNDISRECORDING = 2;
	public static final int CNDONSTOPPLAYING = 3;
	public static final int CNDISPLAYING = 4;
	public static final int CND_LAST = 5;

	public static final int EXPERROR = 0;
	public static final int EXPERRORSTRING = 1;
	public static final int EXPLASTFILE = 2;
	public static final int EXPLASTDURATION = 3;

	/**
	 * The same code is used to push the permission request and to recognise its answer in
	 * onRequestPermissionsResult.
	 */
	private static int PERMISSIONS_RECORDER_REQUEST = 12355899;
	private HashMap<String, String> permissionsApi23;
	private boolean enabled_perms;
	
	public CRunAndroidMicrophoneHelper recorder;
    private String lastFile  = "";
    /**
     * Starts as a MediaPlayer that has no data source, so playLastFile does nothing until
     * actStartRecording or actStopLast sets this to null.
     */
    private MediaPlayer       player =new MediaPlayer();
    /**
     * One CValue shared by all expressions, so each expression call overwrites the value returned
     * by the previous one.
     */
    private CValue            expRet = new CValue(0);
    /**
     * Set to -1 when a recording starts, then to the file's metadata duration in milliseconds, or
     * -1 if none was readable, when the recording finishes.
     */
    private int lastDuration;

    private String szError;
    private int    nError;

	@Override
	public void continueRunObject() {
	}
	
	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
        enabled_perms = false;
        
        // API 23 and above grant these permissions at run time, so they must be checked here.
        // Older devices grant them at install.
        if (MMFRuntime.deviceApi > 22){

        	permissionsApi23 = new HashMap<String,String>();
        	permissionsApi23.put("android.permission.RECORD_AUDIO", "Record Audio");
        	permissionsApi23.put("android.permission.WRITE_EXTERNAL_STORAGE", "Write Storage");
        	permissionsApi23.put("android.permission.READ_EXTERNAL_STORAGE", "Read Storage");
        	
        	// If any permission is missing, a request is pushed and enabled_perms stays false
        	// until the answer arrives.
        	if (!MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23)){
        		MMFRuntime.inst.pushForPermissions(permissionsApi23, PERMISSIONS_RECORDER_REQUEST);
            }else {
            	enabled_perms = true;
            }
        	
        }else {
        	enabled_perms = true;
        }

		nError = 0;
		szError = "";
	   
	   return false;
	}


    @Override
    public int handleRunObject() {
        // one_shot behavior
        if (MMFRuntime.inst != null){
            MMFRuntime.inst.askForPermissionsApi23();
        }
        return CRunExtension.REFLAG_ONESHOT;
    }
	
	@Override
	public void pauseRunObject() {
		// Stopping closes the output file, and the helper's file observer then fires the finish
		// callback. The helper's stopRecording catches and logs its own failures.
		if ( recorder != null )
		{
			try {
				recorder.stopRecording();
			} catch (IOException e) {
				Log.e("Voice Recorder", "prepare() failed "+e.getMessage());
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, List<Integer> requestCodesClaimed) {
		// An answer that does not carry this request code leaves recording disabled.
		if (requestCodesClaimed.contains(PERMISSIONS_RECORDER_REQUEST)) {
			enabled_perms = verifyResponseApi23(permissions, permissionsApi23);
		} else
			enabled_perms = false;
	}
	
	@Override
	public boolean condition(int num, CCndExtension cnd)
	{
		switch ( num )
		{
		case CNDONERROR:
			return cndOnError(cnd);
		case CNDONSTOPRECORDING:
			return cndOnStopRecording(cnd);
		case CNDISRECORDING:
			return cndIsRecording(cnd);
		case CNDONSTOPPLAYING:
			return cndOnStopPlaying(cnd);
		case CNDISPLAYING:
			return cndIsPlaying(cnd);
		}
		// Unknown condition numbers are false.
		return false;
	}

	@Override
	public void action(int num, CActExtension act)
	{
		switch ( num )
		{
		case ACTSTARTRECORDING:
			actStartRecording(act);
			break;
		case ACTSTOPRECORDING:
			actStopRecording(act);
			break;
		case ACTPLAYLAST:
			actPlayLast(act);
			break;
		case ACTPAUSELAST:
			actPauseLast(act);
			break;
		case ACTRESUMELAST:
			actResumeLast(act);
			break;
		case ACTSTOPLAST:
			actStopLast(act);
			break;
		}
	}
	
	@Override
	public CValue expression(int num)
	{
		switch ( num )
		{
		case EXPERROR:
			return expError();
		case EXPERRORSTRING:
			return expErrorString();
		case EXPLASTFILE:
			return expLastFile();
		case EXPLASTDURATION:
			return expLastDuration();
		}
		// Unknown expression numbers return null.
		return null;
	}
	
	// Conditions
	// -------------------------------------------------
	private boolean cndIsRecording(CCndExtension cnd)
	{
		return recorder != null && recorder.isRecording();
	}

	private boolean cndIsPlaying(CCndExtension cnd)
	{
		return player != null && player.isPlaying();
	}
	
	// Actions
	// -------------------------------------------------
	private void actStartRecording(CActExtension act)
	{
		String path = act.getParamExpString(rh, 0);
		// An active recording and missing permissions both report error 1002 with the same
		// message.
		if (!(recorder == null) || !enabled_perms) {
			nError = 1002;
			szError = "User must accept permision to use this feature.";
			ho.pushEvent(CNDONERROR, 0);
			return;
		} 
		
		// Drops an idle player, because playLastFile only plays when player is null. A player that is
		// still playing is left running.
		if ( player != null && ! player.isPlaying() ){
			player.stop();
			player.release();
			player = null;
		}
		recorder = new CRunAndroidMicrophoneHelper(path,
				SurfaceView.inst);
		
		
		// Runs when the helper sees the output file closed for writing. Clearing recorder here is
		// what lets the next recording or playback begin.
		recorder.setOnRecorderListener(new CRunAndroidMicrophoneHelper.OnRecorderListener() {
            @Override
            public void onFinished(int duration) {
            	lastDuration = duration;
                ho.pushEvent(CNDONSTOPRECORDING, 0);
                recorder.setOnRecorderListener(null);
                recorder = null;
            }
        });
		// Stores the resolved path: for example, "voice/a" becomes the external storage directory
		// plus "/voice/a.3gp".
		lastFile = recorder.getPath();
		lastDuration = -1;
		try
		{
			recorder.startRecording();
		}
		catch (IOException e)
		{
			// Raised when storage is not mounted, the directory cannot be created or the recorder
			// fails to prepare or start. No file is written, so no finish event clears recorder.
			recorder = null;
			nError = 1001;
            szError = "An error occurred while trying to start the recording.";
            ho.pushEvent(CNDONERROR, 0);
		}
	}

	private void actStopRecording(CActExtension act)
	{
		// A recording whose file is already closed has isRecording false, so stop does nothing for
		// it.
		if ( recorder != null && recorder.isRecording() && enabled_perms){
			 try
			 {
				 recorder.stopRecording();
			 }
			 catch (IOException e)
			 {
				 nError = 1003;
                 szError = "An error occurred while trying to stop/release the recording.";
                 ho.pushEvent(CNDONERROR, 0);
			 }
		}
	}
	
	private void playLastFile(String file){
		// Repeated play calls are ignored while a player exists or a recording is active, so a
		// second play does not restart playback.
		if ( player == null && recorder == null ) {
			try {
				player = new MediaPlayer();
				player.setDataSource(file);
			}catch (IllegalArgumentException | IllegalStateException | IOException e) {
				nError = 1004;
                szError = "An illegal exception occurred while trying to playback the last recording.";
                ho.pushEvent(CNDONERROR, 0);
                // Releases the half-built player so the next play can build a new one.
                player.release();
                player = null;
                return;
            }
			try {
				player.prepare();
			} catch (IllegalStateException | IOException e) {
				nError = 1004;
                szError = "An illegal exception occurred while trying to playback the last recording.";
                ho.pushEvent(CNDONERROR, 0);
                player.release();
                player = null;
                return;
			}
			// Completion releases and clears the player, so the next play builds a new one.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
					player = null;
					ho.pushEvent(CNDONSTOPPLAYING, 0);
				}
			});
			player.start();
		}
	}
	
	private void actPlayLast(CActExtension act){
		playLastFile(lastFile);
	}
	
	private void actPauseLast(CActExtension act){
		if ( player != null && player.isPlaying() ){
			player.pause();
		}
	}

	private void actResumeLast(CActExtension act){
		// Restarts a paused player. It also starts any other player that exists and is not
		// playing.
		if ( player != null && ! player.isPlaying() ){
			player.start();
		}
	}

	/**
	 * player becomes null, so pause and resume do nothing until the next play.
	 */
	private void actStopLast(CActExtension act){
		if ( player != null ){
			player.stop();
			player.release();
			player = null;
		}
	}
	
	// Expressions
	// -------------------------------------------------
	private CValue expError()
	{
		expRet.forceInt(nError);
        return expRet;
	}
	
	private CValue expErrorString(){
		expRet.forceString(szError);
        return expRet;
	}
	
	private CValue expLastFile()
	{
		expRet.forceString(lastFile);
		return expRet;
	}
	
	private CValue expLastDuration()
	{
		expRet.forceInt(lastDuration);
		return expRet;
	}

	@Override
	public int getNumberOfConditions() {
		// CND_LAST is 5, which matches the five condition numbers 0 to 4.
		return CND_LAST;
	}
	
	/**
	 * Like the other event conditions, this always returns true. It is reached when ho.pushEvent
	 * raises its number.
	 */
	private boolean cndOnError(CCndExtension cnd) {
		return true;
	}

	private boolean cndOnStopPlaying(CCndExtension cnd) {
		return true;
	}

	private boolean cndOnStopRecording(CCndExtension cnd) {
		return true;
	}
}
