/*
 * Builds file locations for profile and cover images and launches crop screens for picked images.
 * The path helpers create the profile or cover directory from StorageManager and name the file
 * after the JID part before '@'; the temp helpers and getCoverFileName delete a file already
 * there, and all return null if any step throws. Each crop starter makes a new JPEG file in the
 * public Pictures directory and passes the source and output URIs to a Crop builder: square for
 * avatars, unconstrained for images, with the arguments 16 and 9 for covers. The Intent overloads
 * take the source URI from a picker result.
 */
package org.apache.android.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dorneren.util.log.ErrorLogger;
import com.dorneren.xmpp.managers.StorageManager;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CropUtils {

	/**
	 * For user@host the file is user_temp; a JID without '@' keeps its whole text, and a null JID
	 * throws inside the try so null is returned.
	 */
	public static File getProfileTempFileName (String JID){
		File path = null;
		try{
			path = StorageManager.getInstance().getProfileDirectory();
			path.mkdirs();
			path = new File(path.toString(), JID.split("@")[0] + "_temp");
			if(path.exists())
				path.delete();
		}catch(Exception ex){path = null;}
		return path;
	}
	/**
	 * Unlike the other three helpers, an existing file at this path is left in place.
	 */
	public static File getProfileFileName(String JID){

		File path = null;
		try{
			path = StorageManager.getInstance().getProfileDirectory();
			path.mkdirs();
			path = new File(path.toString(), JID.split("@")[0]);
		}catch(Exception ex){path = null;}
		return path;
	}
	public static File getCoverTempFileName (String JID){
		File path = null;
		try{
			path = StorageManager.getInstance().getCoverDirectory();
			path.mkdirs();
			path = new File(path.toString(), JID.split("@")[0] + "_temp");
			if(path.exists())
				path.delete();
		}catch(Exception ex){path = null;}
		return path;
	}

	/**
	 * Deletes an existing final cover file too, so the returned path is empty whenever deletion
	 * succeeds.
	 */
	public static File getCoverFileName(String JID){

		File path = null;
		try{
			path = StorageManager.getInstance().getCoverDirectory();
			path.mkdirs();
			path = new File(path.toString(), JID.split("@")[0]);
			if(path.exists())
				path.delete();
		}catch(Exception ex){path = null;}
		return path;
	}

	/**
	 * True only when the state is exactly MEDIA_MOUNTED; a read-only mount returns false.
	 */
	public static boolean isExternalStorageAvilable(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static void startAvatarCrop(Activity activity, Uri uri) {
		Uri outputUri = createImageFile();
		new Crop(uri).asSquare().output(outputUri).start(activity);
	}

	public static void startImageCrop(Activity activity, Uri uri) {
		Uri outputUri = createImageFile();
		new Crop(uri).output(outputUri).start(activity);
	}

	public static void startCover(Activity activity, Uri uri) {
		Uri outputUri = createImageFile();
		new Crop(uri).a(16, 9).output(outputUri).start(activity);
	}

	/**
	 * The name prefix is JPEG_ plus a second-resolution timestamp plus '_'; createTempFile appends
	 * a random part before .jpg, so two calls in the same second still get distinct files; any
	 * failure returns null.
	 */
	public static Uri createImageFile(){

		Uri uri = null;

		try{
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			// The Pictures directory may not exist yet on a device, and createTempFile needs it.
			if( ! storageDir.exists()) storageDir.mkdirs();
			File image = File.createTempFile(imageFileName,  /* prefix */".jpg",         /* suffix */storageDir /* directory */);
			uri = Uri.fromFile(image);
		}catch(Exception ex){
			ex.printStackTrace();
			uri = null;
		}

		return uri;
	}

	/**
	 * The instanceof test also fails for null, so the first check only repeats it; a null data
	 * Intent throws and is logged.
	 */
	public static void startCoverCrop(Intent data, Activity activity){
		try{
			if (data.getData() != null && data.getData() instanceof Uri) {
				startCover(activity, data.getData());
			}
		}catch (Exception ex){
			ErrorLogger.log(ex);
		}		
	}
	
	public static void startCropImage(Intent data, Activity activity){
		try{
			if (data.getData() != null && data.getData() instanceof Uri) {
				startImageCrop(activity, data.getData());
			}
		}catch (Exception ex){
			ErrorLogger.log(ex);
		}		
	}

	public static void startAvatarCrop(Intent data, Activity activity){
		try{
			if (data.getData() != null && data.getData() instanceof Uri) {
				startAvatarCrop(activity, data.getData());
			}
		}catch (Exception ex){ErrorLogger.log(ex);}		
	}
}
