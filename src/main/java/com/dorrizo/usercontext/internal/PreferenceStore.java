/*
 * Persists time zone data in a private SharedPreferences file: the device's default time zone ID,
 * a custom opt-in flag and a list of time zone change times kept as a JSON array of longs. Every
 * write commits synchronously.
 */
package com.dorrizo.usercontext.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.JsonWriteException;
import com.zalsavo.faar.service.util.Placeholder;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public final class PreferenceStore {
	
	private final SharedPreferences prefs;
	
	public PreferenceStore(Context context,Placeholder placeholder) {
		prefs = context.getSharedPreferences("RelaspherePref",
				Context.MODE_PRIVATE);
	}
	
	public final String getUserTimeZone() {
		// Returns null until saveDefaultTimeZone has run at least once.
		return prefs.getString("USER_TIME_ZONE", null);
	}
	
	public final void saveDefaultTimeZone() {
		SharedPreferences.Editor editor = prefs.edit();
		// Takes the default zone at call time, so later changes are not recorded until this method
		// is called again.
		TimeZone timeZone = TimeZone.getDefault();
		editor.putString("USER_TIME_ZONE", timeZone.getID());
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
	
	public final void enableCustomOptIn() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SDK_ENABLED_USING_CUSTOM_OPT_IN", true);
		editor.commit();
	}
	
	public final List<Long> getTimeZoneChangeTimes() {
		List<Long> dateTimes = new ArrayList<Long>();
		// A missing key leaves the returned list empty.
		String savedString = prefs.getString("TIME_ZONE_CHANGE_TIMES", null);
        if (savedString != null)
        {
        	JsonMapper mapper = new JsonMapper();
        	try {
        		Long[] array = mapper.readValue(Long[].class, savedString);
				for (Long dateTime : array){
					dateTimes.add(dateTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return dateTimes;
	}
	
	public final void setTimeZoneChangeTimes(List<Long> dateTimes) {
		JsonMapper mapper = new JsonMapper();
		try {
			 // Written as a JSON array such as [1000,2000], the format getTimeZoneChangeTimes
			 // reads back.
			 String json = mapper.writeValueAsString(dateTimes.toArray());
			 SharedPreferences.Editor editor = prefs.edit();
			 editor.putString("TIME_ZONE_CHANGE_TIMES", json);
			 editor.commit();
		} catch (JsonWriteException e) {
			e.printStackTrace();
		}
	}

}
