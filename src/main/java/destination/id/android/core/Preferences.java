/*
 * Wraps one named SharedPreferences store: typed setters commit each write immediately, and
 * getters return fixed defaults ("", 0, false) for absent keys. One editor made in the constructor
 * serves every setter and clear, while delete opens its own. Integer lists round-trip as a
 * comma-joined string, written by the JSONArray setter and read back by getIntegerArray.
 */
package destination.id.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class Preferences  {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public Preferences(Context context){
        preferences = context.getSharedPreferences("preferences", 0);
        editor = preferences.edit();
    }

    public Preferences(Context context, String name){
        preferences = context.getSharedPreferences(name, 0);
        editor = preferences.edit();
    }

    public void set(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }

    public void set(String key, int value){
        editor.putInt(key, value);
        editor.commit();
    }

    public void set(String key, long value){
        editor.putLong(key, value);
        editor.commit();
    }

    public void set(String key, boolean value){
        editor.putBoolean(key, value);
        editor.commit();
    }

    // Stored as a comma-separated string without quotes and brackets
    public void set(String key, JSONArray array){
        // For example, [1,2,3] becomes "[1,2,3]", then the substring drops the brackets to store
        // "1,2,3".
        String v = array.toString().replace("\"","");
        v = v.substring(1, v.length()-1);
        this.set(key, v);
    }

    public String getString(String key){
        return preferences.getString(key, "");
    }

    public int getInt(String key){
        return preferences.getInt(key, 0);
    }

    public long getLong(String key){
        return preferences.getLong(key, 0);
    }

    public boolean getBoolean(String key){
        return preferences.getBoolean(key, false);
    }

    public void delete(String key){
        preferences.edit().remove(key).commit();
    }

    public Date getDate(String key){
        // An absent key reads as 0, giving the epoch date.
        return new Date(this.getLong(key));
    }

    public ArrayList<Integer> getIntegerArray(String key){
        ArrayList<Integer> array = new ArrayList<>();
        // An absent key yields "", which splits into one empty item that the check below skips, so
        // the list comes back empty.
        String[] raw = this.getString(key).split(",");

        for (String s : raw)
            if (!s.isEmpty())
                array.add(Integer.parseInt(s));

        return array;
    }

    public void clear(){
        editor.clear().commit();
    }
}
