/*
 * Holds fixed build identification strings and exposes them through static getters, with
 * getVersion joining them into one dotted version string.
 */
package ti.dfusionmobile;

public class tiVersion{

	private static final String _SVN_REVISION_NUMBER = "26787";
	private static final String _SVN_REVISION_DATE = "2013/04/25 15:59:49";
	private static final String _SVN_LOCAL_MODIF = "Regular";
	private static final String _SVN_MIXED_REVISION = "Not_Mixed";
	private static final String _SVN_REVISION_RANGE = "26788";
	private static final String _SVN_URL = "svn://vcs.example/Produit/DFusion/branches/Patch/AR40_26023";
	
	private static final String _CONFIGVERSION_ = "Release";

	private static final String _MAJORPRODUCTVERSION_ = "4";
	private static final String _MINORPRODUCTVERSION_ = "00";
	private static final String _TAGTRUNK_ = "";

	// ACCESSORS 
	public static String getRevisionNumber() {
		return _SVN_REVISION_NUMBER;
	}
	public static String getRevisionDate() {
		return _SVN_REVISION_DATE;
	}
	public static String getRevisionRange() {
		return _SVN_REVISION_RANGE;
	}
	public static String getUrl() {
		return _SVN_URL;
	}
	public static String getLocalModif() {
		return _SVN_LOCAL_MODIF;
	}
	public static String getMixedVersion() {
		return _SVN_MIXED_REVISION;
	}
	public static String getVersion() {
		// Joins major, minor, revision number, build configuration and local-change marker with
		// dots; with the values above this yields "4.00.26787.Release.Regular".
		String version = (_MAJORPRODUCTVERSION_ + "." + _MINORPRODUCTVERSION_ + "." + _SVN_REVISION_NUMBER + "." + _CONFIGVERSION_ + "." + _SVN_LOCAL_MODIF);
		// The revision range suffix is added only when the mixed marker equals exactly "Mixed";
		// the current "Not_Mixed" adds nothing.
		if(_SVN_MIXED_REVISION.equals("Mixed"))
			version += (".Mixed(" + _SVN_REVISION_RANGE + ")");

		return version;
	}
}
