// Stand-in for the device's microphone and codecs, as a Robolectric shadow: a stopped recording
// becomes a file of the recorded length, which MediaMetadataRetriever and MediaPlayer then know,
// and the kernel's close-write event reaches the observer watching that file.
package Device;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder
{
	private long startedAt;

	@Implementation
	@Override
	protected void start()
	{
		super.start();
		startedAt = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected void stop()
	{
		super.stop();
		String path = getOutputPath();
		int duration = (int) (SystemClock.uptimeMillis() - startedAt);
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Zero bytes sized from bit rate and duration, written only at stop, unlike a real
			// MediaRecorder, which writes encoded audio while recording.
			out.write(new byte[duration * getAudioEncodingBitRate() / 8000]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
		new Handler(Looper.getMainLooper()).post(() -> {
			FileObserver observer = ShadowCloseWriteObserver.watching.get(path);
			if (observer != null) observer.onEvent(FileObserver.CLOSE_WRITE, null);
		});
	}
}
