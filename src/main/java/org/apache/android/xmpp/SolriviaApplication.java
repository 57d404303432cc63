/*
 * Sets up process-wide state when the app starts and offers static helpers that rely on it.
 * onCreate stores the context, the "DorneRen" preferences and the content resolver in static
 * fields, loads the saved user, and picks the server URL, host, port and app version. It also
 * watches the contacts provider so that any contact change clears the "synched" flag. The static
 * helpers below only work after onCreate has run. getUser_2 rebuilds a User from preference keys
 * such as user_phone and user_password, and loadUser publishes that user as Globals.currentUser.
 */
package org.apache.android.xmpp;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dorneren.model.Contact;
import com.dorneren.model.User;
import com.dorneren.core.common.Globals;
import com.dorneren.core.common.StickerFetcher;
import com.dorneren.core.common.NumberNormalizer;
import com.dorneren.core.common.ErrorLogger;
import com.dorneren.xmpp.managers.MainService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SolriviaApplication extends Application {

	/**
	 * Assigned in onCreate and read by every preference helper in this class, so those helpers
	 * need onCreate to have run first.
	 */
	public static SharedPreferences settings;
    
    public static Context context;
    public static DisplayMetrics metrics;
    private static SolriviaApplication instance;
    private static Handler applicationHandler = new Handler();
    /**
     * Name of the static boolean that isTestEnvironment reads from BuildConfig by reflection when
     * the properties file does not select the test backend.
     */
    private static final String FIELD_TEST_BACKEND = "TEST_BACKEND";
    private static boolean activityVisible;
    private static Typeface myFont;
    private static Typeface listItemFont;
    private static Typeface headerFont;
    private static ContentResolver cr = null;
    
    /**
     * Held weakly so the fetcher can be collected; getStickerFetcher builds a new reference once
     * the old one has been cleared.
     */
    private static WeakReference stickerFetcher;

    /**
     * activityResumed and activityPaused both reset pingSuccessCount to zero.
     */
    public static int pingFailCount = 0; 
    public static int pingSuccessCount = 0;
    
    public static String LAST_OFFLINE = "lastofflinetime";  
    
    public static String supportedFeatures = null;
    
    private static final String PATH_TYPEFACE_FOLDER = "fonts/";
	/**
	 * Paths are relative to the app's assets folder, which is where Typeface.createFromAsset
	 * looks.
	 */
	private static final String PATH_TYPEFACE_CUSTOM = PATH_TYPEFACE_FOLDER + "Lato-Lig.ttf";
	private static final String PATH_TYPEFACE_LIST_ITEM = PATH_TYPEFACE_FOLDER + "Lato-Reg.ttf";

    
    @Override
	public void onCreate() {  
    	super.onCreate();
    	
    	// Load the AsyncTask classes early
    	try {
			// Loading AsyncTask on the main thread binds its internal handler to the main looper.
			// Any failure here, including a class that cannot be found, is silently ignored.
			Class.forName("android.os.AsyncTask");
			Class.forName("com.solrivia.android.xmpp.utils.AsyncTask");
    	} catch(Exception e) {
    	}
    // One catch covers all the setup, so a throw in any step skips every later step. For example,
    // a non-numeric hostPort leaves appVersion, the contacts observer and the density check unset.
    try {
    	context = getApplicationContext();
        
    	settings = getSharedPreferences("DorneRen", 0);
    	
    	// Must follow the settings assignment, because getUser_2 reads from settings.
    	loadUser();
    	
        // If an earlier step throws, this assignment is skipped and getInstance keeps returning
        // null.
        instance = this;
        
    	SolriviaApplication.cr = getContentResolver();
    	
    	Globals.soundEnabled = settings.getBoolean("sound", true);    	
    	
        // Chooses dev_url or prod_url; isTestEnvironment logs its own errors and returns false if
        // both of its checks fail.
        if (isTestEnvironment(context)) {
        	Globals.serverUrl = getString(R.string.dev_url).toString();
        } else {
        	Globals.serverUrl = getString(R.string.prod_url).toString();
        }
        
    	Globals.host = getString(R.string.host).toString();
    	// parseInt throws NumberFormatException for a non-numeric hostPort string, and the outer
    	// catch logs it.
    	Globals.port = Integer.parseInt(getString(R.string.hostPort));
   
    	
    	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        Globals.appVersion = pInfo.versionName;
        

        // The second argument is true, so changes to descendant URIs also count. With a null
        // handler, onChange runs on a binder thread instead of the main thread.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContentObserver(null)
        {
            @Override
            public boolean deliverSelfNotifications()
            {
                return true;
            }

            @Override
            public void onChange(boolean selfChange)
            {
                super.onChange(selfChange);
                try {
                	SharedPreferences.Editor editor = settings.edit();
                	
                	// Marking the contacts as not synched is the only effect a contact change has
                	// here.
                	editor.putBoolean("synched", false);
                	
                	editor.commit();
                } catch (Exception e) {
                	ErrorLogger.log(e);
                }
            }
        });
        
    	
        
        // Does nothing unless the static metrics field has been set before this point.
        checkScreenResolution();
    } catch (Exception e) {
    	ErrorLogger.log(e);
    }

    }

    /**
     * Maps the standard density constants to a folder-style name. For example, densityDpi 320
     * (DENSITY_XHIGH) gives "xhdpi" and 160 gives "mdpi".
     */
    private static void checkScreenResolution() {
    	
    	if (metrics != null) {
	    	if (metrics.densityDpi == metrics.DENSITY_XHIGH)
	        {
	        	Globals.densityName = "xhdpi";
	        }
	        else if (metrics.densityDpi == metrics.DENSITY_HIGH)
	        {
	        	Globals.densityName = "hdpi";
	        }
	        else if (metrics.densityDpi == metrics.DENSITY_MEDIUM)
	        {
	        	Globals.densityName = "mdpi";
	        }
	        else if (metrics.densityDpi == metrics.DENSITY_LOW)
	        {
	        	Globals.densityName = "ldpi";
	        } else{
	        	// Any other density, such as 480, falls back to "hdpi".
	        	Globals.densityName = "hdpi";
	        }
	    	    	System.out.println(Globals.densityName);
    	}
    }

    
    /**
     * Returns the SIM operator's numeric code (mobile country code plus network code). It returns
     * "" when that value is null or empty, or when the lookup throws, for example while context is
     * still null.
     */
    public static String getSimCarrier() {
    	try {
    	TelephonyManager teleManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
        String carrierName = teleManager.getSimOperator();
        if ((carrierName != null) && (!carrierName.isEmpty())) return carrierName;
    	} catch (Exception e) {
    		ErrorLogger.log(e);
    	}
    	return "";
    }
    
    public SharedPreferences getSettings() {
		return settings;
	}

	public void setSettings(SharedPreferences settings) {
		SolriviaApplication.settings = settings;
	}

	// A method to clear session parameters
	public void clearRegistartionStatus() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user_phone", null);
		editor.putString("user_password", null);
		editor.putBoolean("user_verified", false);
		editor.putString("user_national_number", null);
		editor.commit();
		Globals.isVerified = false;
		Globals.isRegistered = false;
	}
    
    /**
     * Any exception, such as settings still being null, is swallowed without logging.
     */
    public static void preExistingUser() {
    	try {
			settings.edit().putBoolean("PRE-EXISTING", true).commit();
		} catch (Exception e) {
		}
    }
	
    /**
     * Stores only the credentials and defaults. user_verified is left as it was, and
     * Globals.currentUser is not refreshed until loadUser runs.
     */
    public static void createInitialUserRec(String phone, String password, String countryCode, String national_num)
    {
        try  
        { 
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString("user_phone", phone);
        	editor.putString("user_password", password);
        	editor.putString("user_countryCode", countryCode);
        	editor.putString("user_national_number", national_num);
			// A new record starts with push and sound both enabled.
			editor.putBoolean("user_pushAllowed", true);
			editor.putBoolean("sound", true);		

			editor.commit();
        }
        catch(Exception e)
        {	
            ErrorLogger.log(e);  
        }       
        
    }
    
    /**
     * There is no catch here, so Globals.currentUser must be non-null and settings must be loaded
     * before this is called.
     */
    public static void saveUserName() {
    	SharedPreferences.Editor editor = settings.edit();    	
    	editor.putString("user_username", Globals.currentUser.username);    	
    	editor.commit();
    }
    
    /**
     * Returns true whenever no exception is thrown; the boolean that commit returns is not
     * checked.
     */
    public static boolean setUserVerified(boolean value) {
    	
    	try  
        { 
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("user_verified", value);
    		editor.commit();
    		
    		// Same rule as setUserVerified: true only means no exception was thrown.
    		return true;
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
        
        return false;    		
    }
    
    public static boolean setUpdatePassword(String newPassword) {
    	
    	try  
        { 
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("user_password", newPassword);
    		editor.commit();
    		
    		return true;
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
        
        return false;    		
    }
    
	public static boolean isActivityVisible() {
		return activityVisible;
	}
	
	/**
	 * Sets the flag that isActivityVisible reports; activityPaused clears it again.
	 */
	public static void activityResumed() {
		try { 
			pingSuccessCount = 0;
			activityVisible = true;
    	} catch (Exception e) {
    		
    	}
		
	}

	public static void activityPaused() {
		try {
			pingSuccessCount = 0;
			activityVisible = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the DISCONNECT action to MainService through the application context, which must
	 * already be set by onCreate.
	 */
	public static void activityDestroyed() {
		try {
			System.out.println("Called on Destroy");
			Intent i = new Intent(
					"com.dorneren.xmpp.action.DISCONNECT", null, context,
					MainService.class);
			context.startService(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Builds a User from the preferences, using the defaults shown for any key that is absent. The
     * billing field defaults to "fortumo" when the "billing" key is missing.
     */
    public static User getUser_2()
    {
    	User user1 = new User();
    	
    	user1.phone = settings.getString("user_phone", null);
    	user1.password = settings.getString("user_password", null);
    	user1.verified = settings.getBoolean("user_verified", false);
    	user1.deviceId = settings.getString("user_deviceID", "");
    	user1.username = settings.getString("user_username", "");
        user1.pushName = settings.getString("user_pushName", "");
        user1.email = settings.getString("user_email", "");
        user1.pushAllowed = settings.getBoolean("user_pushAllowed", true);
        user1.version = settings.getString("user_version", "");        
        user1.birthday = settings.getString("user_birthday", "");
        user1.nationality = settings.getString("user_nationality", "");
        user1.countryCode = settings.getString("user_countryCode", "");    
        user1.gender = settings.getString("user_gender", "");   
        user1.billing = settings.getString("billing", "fortumo");
        user1.sdc = settings.getString("SDC", "");
        
        
        
        // Returns null when the phone or password is missing or empty. For example, right after
        // clearRegistartionStatus the phone key is gone, so the result is null.
        if (user1.phone == null || user1.phone.isEmpty() || user1.password == null || user1.password.isEmpty())
        	user1 = null;

        return user1;

    }	
	
    /**
     * Checks two sources in order. First, the raw app_properties resource: the property "bfe"
     * equal to exactly "true" means test. Otherwise, or if reading the resource throws, the static
     * boolean BuildConfig.TEST_BACKEND decides. A missing or unreadable field logs the error and
     * gives false.
     */
    public static boolean isTestEnvironment(Context context) {
        try {
        	Properties props = new Properties();
        	InputStream in = context.getResources().openRawResource(R.raw.app_properties);
        	try {
        		props.load(in);
        	} finally {
        		// The finally closes the stream even when load throws; that exception then reaches
        		// the outer catch.
        		in.close();
        	}

        	
        	if ("true".equals(props.getProperty("bfe"))) return true;					
        	
			} catch(Exception e) {
				ErrorLogger.log(e);
			}
		
		try {
			// getField only finds public fields, and getBoolean(null) works because the field is
			// static.
			Field testBackend = BuildConfig.class.getField(FIELD_TEST_BACKEND);
			return testBackend.getBoolean(null);
		} catch (NoSuchFieldException e) {
			ErrorLogger.log(e);
		} catch (IllegalArgumentException e) {
			ErrorLogger.log(e);
		} catch (IllegalAccessException e) {
			ErrorLogger.log(e);
		}
		return false;
    }
    
    
    /**
     * Null until onCreate reaches the point where instance is assigned.
     */
    public static SolriviaApplication getInstance() {
    	return instance;    	    	
    }
    
    public static ContentResolver getApplicationContentResolver() {
    	return cr;    	
    }
    
    /**
     * Synchronized so that concurrent first calls create the font only once.
     */
    public static synchronized Typeface getApplicationFont() {
    	
    	if (myFont == null) {
    		// Loads the same asset as getListItemFont but caches the result in its own field.
    		myFont = Typeface.createFromAsset(context.getAssets(), PATH_TYPEFACE_LIST_ITEM);
    	}
    	
    	return myFont;
    }
    

    public static synchronized Typeface getHeaderFont() {
    	
    	if (headerFont == null) {
    		headerFont = Typeface.createFromAsset(context.getAssets(), PATH_TYPEFACE_CUSTOM);
    	}
    	
    	return headerFont;
    }

    public static synchronized Typeface getListItemFont() {
    	
    	if (listItemFont == null) {
    		listItemFont = Typeface.createFromAsset(context.getAssets(), PATH_TYPEFACE_LIST_ITEM);
    	}
    	
    	return listItemFont;
    }
    
    /**
     * Treats dataId as a contact id. For example, 42 gives the contacts URI followed by
     * "/42/photo".
     */
    public static Uri getPhotoUri(long dataId) {
    	Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, dataId);
		
		return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}
    
    /**
     * Returns the reference itself, not the fetcher. Callers still need to check get() for null,
     * because the referent can be cleared after this method returns.
     */
    public static WeakReference getStickerFetcher() {
    	 if (stickerFetcher == null) stickerFetcher = new WeakReference(StickerFetcher.getInstance());
    	 else if (stickerFetcher != null && stickerFetcher.get() == null) 
    		 stickerFetcher = new WeakReference(StickerFetcher.getInstance());
    	 	
    	 return stickerFetcher;
    }
    
    
    /**
     * Returns one Contact for each distinct usable phone number. A number shared by two contacts
     * is kept only for the first contact the cursor visits.
     */
    public static Vector retrieveAllPhoneContacts() {
    	
    	
    	Vector conts = new Vector();
    	
    	List ids = new ArrayList();
    	
    	    	
    		// This first query is only used for the row count; a second cursor is opened for the
    		// actual walk.
    		Cursor cur = SolriviaApplication.getApplicationContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
    		int count = cur.getCount();
    		cur.close();
    		
    		Cursor phones = null;
    		
    		cur = SolriviaApplication.getApplicationContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
    		try {
    		// With zero contacts the loop is skipped and an empty Vector is returned.
    		if (count > 0) {
    			
    		    while (cur.moveToNext()) {

    		        String id = cur.getString(
    		                		cur.getColumnIndex(ContactsContract.Contacts._ID));
    		        String name = cur.getString(cur.getColumnIndexOrThrow(
    		                		ContactsContract.Contacts.DISPLAY_NAME));
    		              
    		        // HAS_PHONE_NUMBER is read as a string such as "0" or "1" and parsed to decide
    		        // whether to query this contact's phone rows.
    		        if (Integer.parseInt(cur.getString(
    		                cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
    		        	
    		        	Contact contact = new Contact();
    		        	contact.status = 0;
    		        	
    		        	// Phone rows are selected by matching CONTACT_ID to the id of the current
    		        	// contact row.
    		        	phones = SolriviaApplication.getApplicationContentResolver().query(Phone.CONTENT_URI, null,
    		        			Phone.CONTACT_ID + " = " + id, null, null);
    		                while (phones.moveToNext()) {

    		                    String phoneNumber = phones.getString(phones.getColumnIndex(
    		                    		Phone.NUMBER));
    		                    
    		                    // The per-number try means a bad number is logged and skipped
    		                    // without ending the scan.
    		                    try {
    		                    	if (phoneNumber != null) phoneNumber = NumberNormalizer.normalize(phoneNumber);
    		                    	
    		                    	// Skips numbers that are null after normalizing, have six or
    		                    	// fewer characters, or were already seen. The length rule also
    		                    	// makes the substrings below valid, since a length of at least
    		                    	// seven gives a start of at least two.
    		                    	if (phoneNumber == null || phoneNumber.length() <= 6 || ids.contains(phoneNumber)) continue;


    		                    	ids.add(phoneNumber);    			                		                    	
    		                    	contact = new Contact();
    		                    	contact.status = 0;
    		                    	
    		                    	contact.jid = phoneNumber + "@" + Globals.host; 
        		                    if (name != null && !name.isEmpty()) { 
            		                    contact.name = name; 
        		                    } else {
        		                    	// Builds a masked label from the number. For example,
        		                    	// "+15551234567" (12 characters) keeps the first 7 and
        		                    	// last 2 characters, giving "Chat User(+155512...67)".
        		                    	contact.name = "Chat User(" + phoneNumber.substring(0, phoneNumber.length() - 5) + "..." + phoneNumber.substring(phoneNumber.length() - 2, phoneNumber.length()) + ")";
        		                    }
        		                    conts.add(contact);
    		                    } catch (Exception e) {
    		                    	ErrorLogger.log("Phone Number Exception : ", e);
    		                    }
    		                }
    		                phones.close();
    		        }
    		    }
    		    cur.close();
    		}  
    		} finally {
    			// Closes the cursor even if a query or a parse throws partway through.
    			cur.close();
    		}

    	return conts;
    }    
    
    /**
     * Globals.currentUser becomes null when no phone and password are saved.
     */
    public static void loadUser()
    {
    	Globals.currentUser = getUser_2();
    }
    
    public static void hackForLogin() {
    }
	
}
