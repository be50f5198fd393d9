/*
 * Keeps one Data object in memory and persists it as a single serialized string under the "data"
 * key of the default SharedPreferences. The constructor restores it, falling back to an empty Data
 * when the key is absent or cannot be read back. Every setter changes one field and then
 * immediately rewrites the whole object with a synchronous commit. getInstance returns one
 * process-wide instance built on first use, so callers such as LoginDialog all see the same state.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DataManager {
	private Data data;
	private static DataManager instanceSingleton;
	/**
	 * Application context rather than the caller's, so the long-lived singleton holds no activity.
	 */
	private Context mainApp;

	public DataManager(Context ctx) {
		this.mainApp = ctx.getApplicationContext();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainApp);
		if (prefs.contains("data")) {
			try {
				// ObjectSerializer turns the stored string back into a Data object. A string that
				// no longer deserializes lands in the catch block below.
				this.data = (Data)ObjectSerializer.deserialize(prefs.getString("data", ""));
			} catch (Exception e) {
				e.printStackTrace();
				// Stored data is unreadable; start over with empty data
				this.data = new Data();
			}
		} else {
			this.data = new Data();
		}
	}
	
	/**
	 * The context matters only on the first call; later calls return the existing instance and
	 * ignore it.
	 */
	public static DataManager getInstance(Context ctx) {
		if (instanceSingleton == null)
			instanceSingleton = new DataManager(ctx);
		return instanceSingleton;
	}
	
	private void save() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainApp);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			// If serialization fails, the key is left untouched, so commit keeps the previously
			// saved copy while memory holds the new value.
			editor.putString("data", ObjectSerializer.serialize(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	/**
	 * Resets every field to its default and persists that, so a later restart also starts empty.
	 */
	public void clearData()
	{
		data = new Data();
		save();
	}
	
	public int getCurrentForumID()
	{
		return data.currentForumID;
	}
	
	public void setCurrentForumID(int currentForumID)
	{
		data.currentForumID = currentForumID;
		save();
	}

	public String getFrVersion()
	{
	    return data.frVersion;
	}
	
	public void setFrVersion(String frVersion)
	{
	    data.frVersion = frVersion;
	    save();
	}

    public String getFrPlatform()
    {
        return data.frPlatform;
    }
    
    public void setFrPlatform(String frPlatform)
    {
        data.frPlatform = frPlatform;
        save();
    }
    
	public boolean getLoggedIn()
	{
		return data.loggedIn;
	}
	
	public void setLoggedIn(boolean loggedIn)
	{
		data.loggedIn = loggedIn;
		save();
	}
	public int getAds()
	{
		return data.ads;
	}
	
	public void setAds(int ads)
	{
		data.ads = ads;
		save();
	}

	public boolean getUseCMS()
	{
		return data.useCMS;
	}

	public void setUseCMS(boolean useCMS)
	{
		data.useCMS = useCMS;
		save();
	}
	
	public int getCmsSectionID()
	{
		return data.cmsSectionID;
	}

	public void setCmsSectionID(int cmsSectionID)
	{
		data.cmsSectionID = cmsSectionID;
		save();
	}

	public String getUsername()
	{
		return data.username;
	}
	
	public void setUsername(String username)
	{
		data.username = username;
		save();
	}

	public String getSubCount()
	{
		return data.subCount;
	}
	
	public void setSubCount(String subCount)
	{
		data.subCount = subCount;
		save();
	}
	
	public String getPmCount()
	{
		return data.pmCount;
	}
	
	public void setPmCount(String pmCount)
	{
		data.pmCount = pmCount;
		save();
	}
	
	public String getMd5Password()
	{
		return data.md5Password;
	}
	
	public void setMd5Password(String md5Password)
	{
		data.md5Password = md5Password;
		save();
	}

	public String getPtPassword()
	{
		return data.ptPassword;
	}
	
	public void setPtPassword(String ptPassword)
	{
		data.ptPassword = ptPassword;
		save();
	}
	
	public String getDeviceToken()
	{
		return data.deviceToken;
	}
	public void setDeviceToken(String deviceToken)
	{
		data.deviceToken = deviceToken;
		save();
	}
	
	public boolean getUsingPush()
	{
		return data.usingPush;
	}
	
	public void setUsingPush(boolean usingPush)
	{
		data.usingPush = usingPush;
		save();
	}
	
	public String getPushUsername()
	{
		return data.pushUsername;
	}
	
	public void setPushUsername(String pushUsername)
	{
		data.pushUsername = pushUsername;
		save();
	}
	
	public String getPushPassword()
	{
		return data.pushPassword;
	}
	
	public void setPushPassword(String pushPassword)
	{
		data.pushPassword = pushPassword;
		save();
	}

	public boolean getPushVerified()
	{
		return data.pushVerified;
	}
	
	public void setPushVerified(boolean pushVerified)
	{
		data.pushVerified = pushVerified;
		save();
	}
	
	public String getHeaderColor()
	{
		return data.headerColor;
	}
	
	public void setHeaderColor(String headerColor)
	{
		data.headerColor = headerColor;
		save();
	}
}
