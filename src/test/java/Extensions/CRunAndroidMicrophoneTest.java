/*
 * Drives CRunAndroidMicrophone through the calls its host makes (create, handle, permission
 * answer, actions, conditions, expressions) on a Robolectric MMFRuntime activity, with the main
 * looper's clock advanced by hand so recordings get a measured length. Each test starts from
 * startRuntime, and most then grant the pending permission request through answer. A recording
 * ends in two steps: ACTSTOPRECORDING stops the recorder, but only the close-write that
 * ShadowMicrophone posts to the main looper, run by the next idle, ends it and raises the stop
 * event. Raised events are read back from mic.ho.events, in the order they were pushed.
 */
package Extensions;

import static Extensions.CRunAndroidMicrophone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Objects.CExtension;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CRunAndroidMicrophoneTest
{
	/**
	 * Rebuilt before each test; onCreate also points MMFRuntime.inst at it, and the extension's
	 * permission checks reach this activity through inst.
	 */
	private MMFRuntime runtime;
	/**
	 * JUnit makes a new test instance for every test method, so each test gets a fresh extension.
	 */
	private final CRunAndroidMicrophone mic = new CRunAndroidMicrophone();

	@Before
	public void startRuntime()
	{
		runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
		// Storage must read as mounted for a start to succeed; storageNotMountedRaises1001 shows
		// the failure otherwise.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mic.ho = new CExtension();
		mic.rh = new CRun();
		// No binary file or creation info is passed; after this and handleRunObject the
		// extension's permission request has reached the runtime, which is why the first test can
		// read it straight away.
		mic.createRunObject(null, null, 0);
		mic.handleRunObject();
	}

	/** Answers the runtime's permission request as the engine does, with the codes it claims. */
	private void answer(boolean granted, List<Integer> requestCodesClaimed)
	{
		// The last request is the one askForPermissionsApi23 made, carrying the first queued code
		// as its requestCode.
		PermissionsRequest request = shadowOf(runtime).getLastRequestedPermission();
		// Denial is expressed only by not granting here: grantResults below stays at its default
		// zeros, which equal PERMISSION_GRANTED, and the runtime's checkSelfPermission then
		// reports the true state.
		if (granted)
			shadowOf(runtime.getApplication()).grantPermissions(request.requestedPermissions);
		// Passing the claimed codes separately lets a test hand over a list without the
		// extension's code, as anAnswerNotClaimingThisRequestLeavesRecordingOff does.
		mic.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length], requestCodesClaimed);
	}

	private void act(int num, String... params)
	{
		// The strings stay in order, so params[0] is the action's first expression parameter, such
		// as the file name for ACTSTARTRECORDING.
		mic.action(num, new CActExtension(params));
	}

	private void idle(int milliseconds)
	{
		// Advances the paused main looper and SystemClock together and runs tasks that fall due;
		// ShadowMicrophone times recordings on that clock, and idle(0) runs only tasks already
		// posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	/**
	 * Leaves a finished recording of exactly the given length: record("memo.m4a", 1000) then gives
	 * EXPLASTDURATION 1000, and the final idle(0) delivers the close-write that raises
	 * CNDONSTOPRECORDING.
	 */
	private void record(String file, int milliseconds)
	{
		act(ACTSTARTRECORDING, file);
		idle(milliseconds);
		act(ACTSTOPRECORDING);
		idle(0);
	}

	private boolean is(int cnd)
	{
		// These conditions take no parameters, so no CCndExtension is passed.
		return mic.condition(cnd, null);
	}

	private void assertError(int error)
	{
		// Expects CNDONERROR as the only event so far, which is why tests that recorded first
		// clear mic.ho.events.
		assertEquals(Arrays.asList(CNDONERROR), mic.ho.events);
		assertEquals(error, mic.expression(EXPERROR).getInt());
	}

	@Test
	public void asksForThePermissionsAndTheAnswerEnablesRecording()
	{
		PermissionsRequest request = shadowOf(runtime).getLastRequestedPermission();
		// containsAll permits extra permissions and any order; MMFRuntime builds the array from a
		// HashMap's keys.
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));
		answer(true, runtime.requestCodes);
		act(ACTSTARTRECORDING, "memo.m4a");
		assertTrue(is(CNDISRECORDING));
		// A successful start raises no event; only the end of a recording does.
		assertEquals(Collections.emptyList(), mic.ho.events);
	}

	@Test
	public void recordsToAFileAndReportsItWhenStopped()
	{
		answer(true, runtime.requestCodes);
		// The leading slash still lands under external storage, as the expected path below shows.
		act(ACTSTARTRECORDING, "/notes/memo.m4a");
		idle(2000);
		act(ACTSTOPRECORDING);
		assertTrue("the stop comes from the file observer", is(CNDISRECORDING));
		// Runs the posted close-write, which ends the recording.
		idle(0);
		assertFalse(is(CNDISRECORDING));
		assertEquals(Arrays.asList(CNDONSTOPRECORDING), mic.ho.events);
		String lastFile = mic.expression(EXPLASTFILE).getString();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/notes/memo.m4a", lastFile);
		assertTrue(new File(lastFile).isFile());
		// 2000 is the clock time between start and stop as ShadowMicrophone measured it and stored
		// it for MediaMetadataRetriever.
		assertEquals(2000, mic.expression(EXPLASTDURATION).getInt());
	}

	@Test
	public void playsTheLastRecordingToItsEnd()
	{
		answer(true, runtime.requestCodes);
		record("voice", 1500);
		// A name without an extension gets .3gp appended.
		assertTrue(mic.expression(EXPLASTFILE).getString().endsWith("/voice.3gp"));
		act(ACTPLAYLAST);
		assertTrue(is(CNDISPLAYING));
		// ShadowMicrophone registered 1500 ms of media for this file, so idling 1500 ms lets the
		// player complete, which raises CNDONSTOPPLAYING.
		idle(1500);
		assertFalse(is(CNDISPLAYING));
		assertEquals(Arrays.asList(CNDONSTOPRECORDING, CNDONSTOPPLAYING), mic.ho.events);
	}

	@Test
	public void pausesResumesAndStopsThePlayback()
	{
		answer(true, runtime.requestCodes);
		record("memo.m4a", 1000);
		act(ACTPLAYLAST);
		act(ACTPAUSELAST);
		assertFalse(is(CNDISPLAYING));
		// Idling longer than the 1000 ms recording while paused shows a paused player does not run
		// on to completion.
		idle(2000);
		act(ACTRESUMELAST);
		assertTrue(is(CNDISPLAYING));
		act(ACTSTOPLAST);
		assertFalse(is(CNDISPLAYING));
		idle(2000);
		// Stopping raises no CNDONSTOPPLAYING, and the long idle shows the stopped player never
		// completes.
		assertEquals(Arrays.asList(CNDONSTOPRECORDING), mic.ho.events);
	}

	@Test
	public void reportsErrorsWithTheirNumberAndString()
	{
		answer(false, runtime.requestCodes);
		act(ACTSTARTRECORDING, "memo.m4a");
		assertError(1002);
		assertEquals("User must accept permision to use this feature.", mic.expression(EXPERRORSTRING).getString());
		assertFalse(is(CNDISRECORDING));
	}

	@Test
	public void theAppsPauseStopsTheRecording()
	{
		answer(true, runtime.requestCodes);
		act(ACTSTARTRECORDING, "memo.m4a");
		idle(500);
		// Stops the recorder as ACTSTOPRECORDING does; the end and CNDONSTOPRECORDING still wait
		// for the close-write run by idle(0), and the duration is the 500 ms idled.
		mic.pauseRunObject();
		idle(0);
		assertFalse(is(CNDISRECORDING));
		assertEquals(Arrays.asList(CNDONSTOPRECORDING), mic.ho.events);
		assertEquals(500, mic.expression(EXPLASTDURATION).getInt());
	}

	@Test
	public void choosesTheOutputFormatFromTheExtension()
	{
		answer(true, runtime.requestCodes);
		String[] files = { "a.3gp", "b.m4a", "c.wav", "d" };
		// c.wav maps to DEFAULT, and d, with no extension, to THREE_GPP, with .3gp appended as the
		// last assertion shows.
		int[] formats = { MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.OutputFormat.MPEG_4,
				MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.OutputFormat.THREE_GPP };
		for (int i = 0; i < files.length; i++) {
			act(ACTSTARTRECORDING, files[i]);
			// The MediaRecorder sits in the private mRecorder field of mic.recorder; reflection
			// reaches it so its ShadowMicrophone, a ShadowMediaRecorder, can report what was set.
			ShadowMediaRecorder recorder = Shadow.extract(ReflectionHelpers.getField(mic.recorder, "mRecorder"));
			assertEquals(files[i], formats[i], recorder.getOutputFormat());
			assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
			// Stopping and idling each round keeps the next start from meeting a running
			// recording, which would raise 1002.
			act(ACTSTOPRECORDING);
			idle(0);
		}
		assertTrue(mic.expression(EXPLASTFILE).getString().endsWith("/d.3gp"));
	}

	@Test
	public void anAnswerNotClaimingThisRequestLeavesRecordingOff()
	{
		// Permissions are granted, but 1 is not among the codes the runtime sent, so the answer
		// must be ignored.
		answer(true, Collections.singletonList(1));
		act(ACTSTARTRECORDING, "memo.m4a");
		assertError(1002);
	}

	@Test
	public void recordsWithoutAskingBelowApi23()
	{
		// deviceApi is static and shared by every test, so the finally block puts back the real
		// SDK level.
		MMFRuntime.deviceApi = 22;
		try {
			// A new activity has no earlier request recorded, so the null check below shows create
			// and handle asked for nothing.
			runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
			mic.createRunObject(null, null, 0);
			mic.handleRunObject();
			assertNull(shadowOf(runtime).getLastRequestedPermission());
			act(ACTSTARTRECORDING, "memo.m4a");
			assertTrue(is(CNDISRECORDING));
		} finally {
			MMFRuntime.deviceApi = Build.VERSION.SDK_INT;
		}
	}

	@Test
	public void startingWhileARecordingRunsRaises1002()
	{
		answer(true, runtime.requestCodes);
		act(ACTSTARTRECORDING, "a.m4a");
		// The second start is refused with 1002 while the first one keeps recording.
		act(ACTSTARTRECORDING, "b.m4a");
		assertError(1002);
		assertTrue(is(CNDISRECORDING));
	}

	@Test
	public void storageNotMountedRaises1001()
	{
		answer(true, runtime.requestCodes);
		// Unmounting after the grant makes only the storage check fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		act(ACTSTARTRECORDING, "memo.m4a");
		assertError(1001);
		assertFalse(is(CNDISRECORDING));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		act(ACTSTARTRECORDING, "memo.m4a");
		assertTrue("a failed start leaves no recorder behind", is(CNDISRECORDING));
	}

	@Test
	public void aRecordingWithNoReadableDurationStillFinishes()
	{
		answer(true, runtime.requestCodes);
		act(ACTSTARTRECORDING, "memo.m4a");
		act(ACTSTOPRECORDING);
		// Clears the duration ShadowMicrophone.stop just stored, before the close-write runs, so
		// the extension finds no duration and the test expects -1.
		ShadowMediaMetadataRetriever.reset();
		idle(0);
		assertEquals(Arrays.asList(CNDONSTOPRECORDING), mic.ho.events);
		assertEquals(-1, mic.expression(EXPLASTDURATION).getInt());
		assertFalse(is(CNDISRECORDING));
	}

	@Test
	public void aLastFileThatCannotBePlayedRaises1004()
	{
		answer(true, runtime.requestCodes);
		record("memo.m4a", 1000);
		mic.ho.events.clear();
		// Makes MediaPlayer throw IOException when given this path as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(mic.expression(EXPLASTFILE).getString()), new IOException());
		act(ACTPLAYLAST);
		assertError(1004);
		assertFalse(is(CNDISPLAYING));
		mic.ho.events.clear();
		// The failure repeats: a second play raises 1004 again.
		act(ACTPLAYLAST);
		assertError(1004);
	}

	@Test
	public void pauseAndResumeDoNothingOnceStopped()
	{
		answer(true, runtime.requestCodes);
		record("memo.m4a", 1000);
		act(ACTPLAYLAST);
		act(ACTSTOPLAST);
		// Pause and resume after a stop must not bring playback back; the long idle then shows no
		// CNDONSTOPPLAYING.
		act(ACTPAUSELAST);
		act(ACTRESUMELAST);
		assertFalse(is(CNDISPLAYING));
		idle(2000);
		assertEquals(Arrays.asList(CNDONSTOPRECORDING), mic.ho.events);
	}
}
