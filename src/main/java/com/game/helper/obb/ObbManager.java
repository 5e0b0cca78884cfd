/*
 * Builds the expected path of the main expansion file inside the app's OBB directory and checks
 * that a regular file exists there. init must supply the context first.
 */
package com.game.helper.obb;

import android.content.Context;

import com.game.framework.DeviceHelper;

import java.io.File;

public class ObbManager {
	private static String _obbFilename = null;
	public static final String EXP_PATH = File.separator  + "Android" + File.separator + "obb" + File.separator;

	private static Context _context = null;

    public static void init(Context context) {
        _context = context;
    }

	public static String getSavedPath(){
		return getSaveFilePath(_context);
	}

	private static String generateSaveFileName(Context context, String filename) {
		String def_path = getSaveFilePath(context);

		return def_path + File.separator + filename;
	}

    public static String getSavedFileFullpath(){
    	if (_obbFilename == null) {
    		// The name is built once and cached. For example, version code 12 and package p.q give
    		// "main.12.p.q.obb".
    		_obbFilename = "main." + DeviceHelper.getVersionCode() + "." + DeviceHelper.getPackageName() + ".obb";
    	}
    	return generateSaveFileName(_context, _obbFilename);
	}

    private static String getSaveFilePath(Context context) {
    	// Returns an empty string when getObbDir yields null.
    	String strPath = "";
    	
    	File f = context.getObbDir();
    	if (f != null) {
    		strPath = f.toString();
    	}
    	
    	return strPath;
    }
	public static boolean isObbExists() {
		try {
			String szfilename = getSavedFileFullpath();
			System.out.println("obb fullpath:"+szfilename);
			File file = new File(szfilename);
			// A directory with this name counts as missing. Any exception also reports false.
			return file.exists() && !file.isDirectory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
