// Stand-in for the game engine's runtime: its Activity, with the permission requests of the
// extensions.
package Runtime;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;
	public static int deviceApi = Build.VERSION.SDK_INT;

	private final HashMap<String, String> queued = new HashMap<String, String>();
	private final List<Integer> queuedCodes = new ArrayList<Integer>();
	/** The codes of the last request, handed with its answer to each extension. */
	public final List<Integer> requestCodes = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
	}

	public boolean verifyOkPermissionsApi23(HashMap<String, String> permissions)
	{
		for (String permission : permissions.keySet())
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	public void pushForPermissions(HashMap<String, String> permissions, int requestCode)
	{
		queued.putAll(permissions);
		queuedCodes.add(requestCode);
	}

	public void askForPermissionsApi23()
	{
		if (queued.isEmpty())
			return;
		requestCodes.clear();
		requestCodes.addAll(queuedCodes);
		queuedCodes.clear();
		requestPermissions(queued.keySet().toArray(new String[0]), requestCodes.get(0));
		queued.clear();
	}
}
