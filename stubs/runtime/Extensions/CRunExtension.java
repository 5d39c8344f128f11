// Stand-in for the game engine's runtime: the base class of an extension, with the members that
// CRunAndroidMicrophone uses.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import java.util.HashMap;
import java.util.List;

public abstract class CRunExtension
{
	public static final int REFLAG_ONESHOT = 1;

	public CExtension ho;
	public CRun rh;

	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) { return false; }
	public int handleRunObject() { return 0; }
	public void continueRunObject() { }
	public void pauseRunObject() { }
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, List<Integer> requestCodesClaimed) { }
	public boolean condition(int num, CCndExtension cnd) { return false; }
	public void action(int num, CActExtension act) { }
	public CValue expression(int num) { return null; }
	public int getNumberOfConditions() { return 0; }

	/** Whether the permissions that the map names are granted now. */
	public boolean verifyResponseApi23(String[] permissions, HashMap<String, String> permissionsApi23)
	{
		return MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23);
	}
}
