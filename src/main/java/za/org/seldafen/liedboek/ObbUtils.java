/*
 * Finds the app's single main expansion (.obb) file, mounts it through Android's StorageManager
 * and reports the result to one registered listener. getInstance creates one shared instance; its
 * constructor records the expected file version and size, then resolves the StorageManager and the
 * file path. checkStatus tests storage and file presence, while mountObb and umountObb start
 * asynchronous operations. Their callbacks update mountStatus and mountPath before calling the
 * listener. The usual order is checkStatus, then mountObb, then reading the path once the listener
 * reports the mount.
 */
package za.org.seldafen.liedboek;

import static za.org.seldafen.liedboek.Utils.LogMsg;

import android.content.Context;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.util.Vector;

public class ObbUtils
	{
//		Expansion file names looked for:
//		main.<expansion-version>.<package-name>.obb
//		patch.<main-expansion-version>.<package-name>.obb

		private static final String EXP_PATH = "/Android/obb/";

		/**
		 * One expected expansion file: main or patch, the version used in its name, and the byte
		 * size it is checked against.
		 */
		private static class XAPKFile {
			public final boolean mIsMain;
			public final int mFileVersion;
			public final long mFileSize;
			XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			   mIsMain = isMain;
			   mFileVersion = fileVersion;
			   mFileSize = fileSize;
			}
		}

		/**
		 * Holds the single main-file entry built in the constructor; expansionFilesDelivered
		 * checks every entry, getOBBPath reads only the first.
		 */
		private XAPKFile xAPKS[];
		Context mContext;
		/**
		 * Null until getOBBPath finds the file; initPreReqs repeats the lookup on each call while
		 * it is null, so a file delivered later is picked up.
		 */
		private String obbPath;
		/**
		 * Starts as an empty string and changes only when getMountPath or a MOUNTED callback asks
		 * the system; error callbacks pass whatever value it last held.
		 */
		private String mountPath;
		private static final int PATCH_OBB_VERSION = 0; //no patch obb file in use

		/**
		 * Passed as the key to mountObb; null mounts the file without a password.
		 */
		private static final String ObbPass = null; //obb file password - none

		/**
		 * Set only by getInstance; several methods and both callbacks log its class name, so
		 * instances must come from getInstance.
		 */
		private static ObbUtils mInstance=null; //allow only 1 instance

		private StorageManager sman;
		public enum ObbState {
			AVAILABLE,
			EXTERNAL_STORAGE_NOT_AVAILABLE,
			MUST_DOWNLOAD
		}

		MyObbListener listener;

		//interface to facilitate calling back to activity
		public interface MyObbListener {
			public void setObbStatusChanged(String path, int status);
		}

		//obb utils status - mount or not
		public enum MountStatus {
			BUSY,
			DONE
		}
		public MountStatus mountStatus; //busy mounting, done with mount, or null after unmount

		/** private constructor */
		private ObbUtils(Context context, int obbFileVersion, long obbFileSize, MyObbListener listener)
			{
			mContext=context;
			this.listener=listener;
			mountStatus=MountStatus.BUSY;
			mountPath="";
			xAPKS=new XAPKFile[1];
			xAPKS[0]= new XAPKFile(true,obbFileVersion,obbFileSize);
			initPreReqs(); //setup file paths and stuff for mount and unmount
			}

		/**
		 * The first call builds the instance from the application context and MainViewActivity's
		 * version and size. Later calls ignore context and replace the listener only when the new
		 * one is non-null.
		 */
		public static synchronized ObbUtils getInstance(Context context, MyObbListener listener)
			{
			if (mInstance==null)
				{
				mInstance = new ObbUtils(context.getApplicationContext(), MainViewActivity.obbVersion, MainViewActivity.obbSize, listener );
				}
			//ability to instantiate with no collback so dont overwrite if null
			if (listener!=null) mInstance.listener=listener;
			return mInstance;
			}

		/**
		 * Returns the full path only when the obb folder exists and the named file in it is a
		 * regular file; otherwise null. A missing folder returns null before any file name is
		 * built.
		 */
		private  String getOBBPath()
			{
			String expPath = Environment.getExternalStorageDirectory().toString() + EXP_PATH + mContext.getPackageName();

			File obbf=new File(expPath);
			if (obbf.exists())
				{
				String strPath = obbf + File.separator + Helpers.getExpansionAPKFileName(mContext, xAPKS[0].mIsMain, xAPKS[0].mFileVersion);
				obbf=new File(strPath);
				if (obbf.isFile())
					{
					return strPath;
					}
				}
			return null;
		}


		/**
		 * Lists up to two existing paths, main before patch; a version of zero or less skips that
		 * file. Storage must be MEDIA_MOUNTED, so read-only storage gives an empty array. Example:
		 * mainVersion 3 and patchVersion 0 check only main.3.<package>.obb.
		 */
		static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion)	{
			String packageName = ctx.getPackageName();
			Vector<String> ret = new Vector<String>();
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
			    // Build the full path to the app's expansion files
			    File root = Environment.getExternalStorageDirectory();
			    File expPath = new File(root.toString() + EXP_PATH + packageName);
			    // Check that expansion file path exists
			    if (expPath.exists())
				    {
				    if ( mainVersion>0 )
					    {
					    String strMainPath = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
					    File main = new File(strMainPath);
					    if ( main.isFile() )
						    {
						    ret.add(strMainPath);
						    }
					    }
				    if ( patchVersion > 0 )
					    {
					    String strPatchPath = expPath + File.separator + "patch." + mainVersion + "." + packageName + ".obb";
					    File patch = new File(strPatchPath);
					    if ( patch.isFile() )
						    {
						    ret.add(strPatchPath);
						    }
					    }
				    }
				}
		    // The array is sized to the hits, so callers get a length of 0, 1 or 2.
		    String[] retArray = new String[ret.size()];
		    ret.toArray(retArray);
		    return retArray;
			}

		//set up the storage manager and the obb file path
		private void initPreReqs()
			{
			// Every public operation calls this first; once both values are found, the null checks
			// make repeat calls do nothing.
			if (sman==null)
				{
				sman = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
				}
			if (obbPath==null)
				{
				obbPath = getOBBPath();
				}

			}

		/** need to verify that external storage is ready */
		public static boolean isExternalStorageAvailable()
			{
			String state = Environment.getExternalStorageState();
			LogMsg("ObbUtils","isExternalStorageAvailable", "external storage state="+state);
			// Read-only storage also counts as available; any other state returns false.
			if( state.equals( Environment.MEDIA_MOUNTED ))
				{
				LogMsg("ObbUtils","isExternalStorageAvailable", "returning true");
				return true;
				}
			else if( state.equals( Environment.MEDIA_MOUNTED_READ_ONLY))
				{
				LogMsg("ObbUtils","isExternalStorageAvailable", "returning true");
				return true;
				}
			LogMsg("ObbUtils","isExternalStorageAvailable", "returning false");
			return false;
			}



		/** check whether external storage and the expansion files are available */
		public ObbState checkStatus()
			{
			// Storage is tested first, so MUST_DOWNLOAD is only reported when storage can be read.
			if ( !isExternalStorageAvailable() )
				{
				return ObbState.EXTERNAL_STORAGE_NOT_AVAILABLE;
				}
			if ( !expansionFilesDelivered() )
				{
				return ObbState.MUST_DOWNLOAD;
				}
			return ObbState.AVAILABLE;
			}

		/** check if expansion files are present */
		boolean expansionFilesDelivered()
			{
			// Returns false at the first file that is missing or has the wrong size; the false
			// argument asks Helpers not to delete a file whose size differs.
			for (XAPKFile xf : xAPKS)
				{
				String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
				LogMsg(mInstance.getClass().toString(),"expansionFilesDelivered", "looking for expansion file = "+fileName);
				if ( !Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false) )
					{
					LogMsg(mInstance.getClass().toString(),"expansionFilesDelivered", "expansion file not found");
					return false;
					}
				}
			LogMsg(mInstance.getClass().toString(),"expansionFilesDelivered", "all expansion files found");
			return true;
			}


		/** return the obb mount path or null if not mounted */
		public String getMountPath()
			{
			LogMsg(getClass().toString(),"getMountPath", "entered");
			initPreReqs();
			// Null when the file was never found. Otherwise the system's mount point is stored in
			// mountPath, which the unmount callback later passes on.
			if (obbPath==null) return null;
			if (isMounted())
				{
				mountPath=sman.getMountedObbPath(obbPath);
				return mountPath;
				}
			return null;

			}

		/**is obb mounted*/
		public Boolean isMounted()
			{
			initPreReqs();
			if (obbPath==null)
				{
				return false;
				}
			else
				{
				if( sman.isObbMounted(obbPath) )
					{
					LogMsg(mInstance.getClass().toString(),"isMounted","obb already mounted");
					return true;
					}
				else
					{
					LogMsg(mInstance.getClass().toString(),"isMounted","obb NOT mounted");
					return false;
					}
				}
			}

		/** init mount obb - calls back when ready*/
		public void mountObb()
			{
			LogMsg(getClass().toString(),"mountObb", "entered");
			initPreReqs();
			LogMsg(getClass().toString(),"mountObb", "initiating mount");
			sman.mountObb(obbPath, ObbPass, new OnObbStateChangeListener() {
				@Override
				public void onObbStateChange(String path, int state)
					{
					// Every state, errors included, falls through to set DONE and notify the
					// listener. Only MOUNTED refreshes mountPath, so an error on the first attempt
					// passes the initial empty string with the error code.
					if ( state == ERROR_ALREADY_MOUNTED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_ALREADY_MOUNTED");
						}
					else if( state == ERROR_COULD_NOT_MOUNT)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_COULD_NOT_MOUNT");
						}
					else if(state == ERROR_COULD_NOT_UNMOUNT)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_COULD_NOT_UNMOUNT");
						}
					else if(state == ERROR_INTERNAL)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_INTERNAL");
						}
					else if(state == ERROR_NOT_MOUNTED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_NOT_MOUNTED");
						}
					else if(state == ERROR_PERMISSION_DENIED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_PERMISSION_DENIED");
						}
					else if(state == MOUNTED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=MOUNTED");
						mountPath = sman.getMountedObbPath(obbPath);
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","mounted path="+mountPath);
						}
					else if(state == UNMOUNTED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=UNMOUNTED");
						if (sman==null)
							{
							LogMsg(mInstance.getClass().toString(),"onObbStateChange","sman is null");
							}
						else
							{
							LogMsg(mInstance.getClass().toString(),"onObbStateChange","sman NOT null");
							}
						}
					LogMsg(mInstance.getClass().toString(),"onObbStateChange","calling listener");
					mountStatus=MountStatus.DONE;
					if (listener!=null) listener.setObbStatusChanged(mountPath,state);
					}
			});

			}

		/**
		 * Starts a non-forced, asynchronous unmount, or returns at once when no obb file was
		 * found.
		 */
		public void umountObb()
			{
			initPreReqs();
			if (obbPath==null) return; //no obb file found
			LogMsg(mInstance.getClass().toString(), "umountObb", "calling unmount");
			// The returned flag only says whether the request was queued; the outcome comes
			// through the callback.
			Boolean unmountQueued=sman.unmountObb(obbPath, false, new OnObbStateChangeListener() {
				@Override
				public void onObbStateChange(String path, int state) {
					if ( state == ERROR_ALREADY_MOUNTED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_ALREADY_MOUNTED");
						}
					else if( state == ERROR_COULD_NOT_MOUNT)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_COULD_NOT_MOUNT");
						}
					else if(state == ERROR_COULD_NOT_UNMOUNT)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_COULD_NOT_UNMOUNT");
						}
					else if(state == ERROR_INTERNAL)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_INTERNAL");
						}
					else if(state == ERROR_NOT_MOUNTED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_NOT_MOUNTED");
						}
					else if(state == ERROR_PERMISSION_DENIED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=ERROR_PERMISSION_DENIED");
						}
					else if(state == MOUNTED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=MOUNTED");
						mountPath = sman.getMountedObbPath(obbPath);
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","mounted path="+mountPath);
						}
					else if(state == UNMOUNTED)
						{
						LogMsg(mInstance.getClass().toString(),"onObbStateChange","status=UNMOUNTED");
						}
					LogMsg(mInstance.getClass().toString(),"onObbStateChange","calling listener");
					// mountPath is not cleared here, so the listener receives the last mounted
					// path together with the state code.
					mountStatus=null;
					if (listener!=null)	listener.setObbStatusChanged(mountPath,state);
				}
			}
	);
			LogMsg(mInstance.getClass().toString(), "umountObb", "unmountQueued="+unmountQueued.toString());
			}

	}
