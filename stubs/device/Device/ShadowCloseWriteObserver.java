// Stand-in for the kernel's file events, as a Robolectric shadow: keeps the observers that watch a
// file, for ShadowMicrophone to deliver FileObserver.CLOSE_WRITE to.
package Device;

import android.os.FileObserver;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileObserver.class)
public class ShadowCloseWriteObserver
{
	static final Map<String, FileObserver> watching = new HashMap<String, FileObserver>();

	@RealObject private FileObserver observer;
	private String path;

	/**
	 * The mask is ignored, unlike FileObserver, which delivers only the events in its mask.
	 */
	@Implementation
	protected void __constructor__(String path, int mask)
	{
		this.path = path;
	}

	@Implementation
	protected void startWatching()
	{
		watching.put(path, observer);
	}

	@Implementation
	protected void stopWatching()
	{
		watching.remove(path, observer);
	}
}
