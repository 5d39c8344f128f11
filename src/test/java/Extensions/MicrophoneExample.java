/*
 * Runs one scripted session that prints instead of asserting: setup matches the test's
 * startRuntime and answer(true), then each action is followed by wait, which prints both
 * conditions before advancing the looper and any new events after. The wait(0) after the stop runs
 * the posted close-write, so the recording has ended and its duration is known before playback
 * starts. Playback then waits EXPLASTDURATION milliseconds, the length ShadowMicrophone registered
 * for the player, so it reaches its end before the error state and last file and duration are
 * printed.
 */
package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Objects.CExtension;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import android.os.Environment;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the engine's part: starts the runtime, creates the microphone, answers its permission
 * request, then records -Dfile for -Dseconds, stops and plays the recording to its end.
 * mvn -B test -Dtest=MicrophoneExample -Dfile=memo.m4a -Dseconds=3
 */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneExample
{
	/**
	 * Indexed directly by the condition numbers in mic.ho.events, so its order has to match those
	 * constants' values.
	 */
	private static final String[] EVENTS = { "On error", "On stop recording", "Is recording", "On stop playing", "Is playing" };
	private final CRunAndroidMicrophone mic = new CRunAndroidMicrophone();
	/**
	 * How many events have been printed, so each wait prints only the new ones.
	 */
	private int printed;

	@Test
	public void run()
	{
		MMFRuntime runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mic.ho = new CExtension();
		mic.rh = new CRun();
		mic.createRunObject(null, null, 0);
		mic.handleRunObject();
		PermissionsRequest request = shadowOf(runtime).getLastRequestedPermission();
		shadowOf(runtime.getApplication()).grantPermissions(request.requestedPermissions);
		mic.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length], runtime.requestCodes);

		mic.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension(System.getProperty("file", "memo.m4a")));
		// The seconds property, 3 when absent, is turned into milliseconds for the clock.
		wait(Integer.getInteger("seconds", 3) * 1000);
		mic.action(CRunAndroidMicrophone.ACTSTOPRECORDING, new CActExtension());
		wait(0);
		mic.action(CRunAndroidMicrophone.ACTPLAYLAST, new CActExtension());
		wait(mic.expression(CRunAndroidMicrophone.EXPLASTDURATION).getInt());
		System.out.println("Error: " + mic.expression(CRunAndroidMicrophone.EXPERROR).getInt());
		System.out.println("Error string: " + mic.expression(CRunAndroidMicrophone.EXPERRORSTRING).getString());
		System.out.println("Last file: " + mic.expression(CRunAndroidMicrophone.EXPLASTFILE).getString());
		System.out.println("Last duration: " + mic.expression(CRunAndroidMicrophone.EXPLASTDURATION).getInt());
	}

	/** Prints Is recording and Is playing, lets the clock run, then prints the events raised. */
	private void wait(int milliseconds)
	{
		System.out.println("Is recording: " + mic.condition(CRunAndroidMicrophone.CNDISRECORDING, null)
				+ ", Is playing: " + mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
		for (; printed < mic.ho.events.size(); printed++)
			System.out.println("Event: " + EVENTS[mic.ho.events.get(printed)]);
	}
}
