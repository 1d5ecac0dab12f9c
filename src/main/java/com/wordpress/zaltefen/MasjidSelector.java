/*
 * Lets the user pick a mosque from a fixed in-memory list, saves its name and database id to the
 * PREFS_NAME preferences file, and returns to MainActivity, whose getDBfromJSON reads those keys.
 * The static list is filled once per process by populateList and shown through a SimpleAdapter. A
 * click recovers the name from the row map's string form, looks up the id through Database, and
 * commits both values. It then finishes and starts MainActivity.
 */
package com.wordpress.zaltefen;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MasjidSelector extends ListActivity {
	private static final String DEBUGTAG = "FA";
	/**
	 * Last chosen name and id in this process; they are static, so getMosquename and getmid report
	 * them across instances, and mosqueid stays 0 until a click saves one.
	 */
	private static String mosque_name= "MCA";
	private static int mosqueid=0;
	public static final String PREFS_NAME = "MyPrefsFile";
    private Database db = new Database(this);
    /**
     * Set to 1 after the first fill; because list is static too, re-creating the activity reuses
     * the twelve entries instead of appending another copy of each.
     */
    private static  int new_launch=0;
    
	public int getmid() {
		return mosqueid;
	}
	
	public String getMosquename() {
		return mosque_name;
	}
    

	static final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_masjid_selector);

      // Maps each entry's name and address to the row's two text views; it wraps list itself, so
      // entries added by populateList just below still show.
      SimpleAdapter adapter = new SimpleAdapter(this,
          list,
          R.layout.custom_row_view,
          new String[] {"name", "address"},
          new int[] {R.id.masjid_name, R.id.masjid_address});

      if(new_launch != 1) {
    	  populateList();
    	  new_launch = 1;
      }
      setListAdapter(adapter);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.masjid_selector, menu);
        return true;
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      
      // getItem returns the row's HashMap, whose string form is parsed here.
      Object o = this.getListAdapter().getItem(position);
      String row = o.toString();

      // Take the mosque name from the string form of the row's map
      int i = row.indexOf("name");
      
      // A map string starts with "{", so a found key is never at 0 and -1 skips saving. Everything
      // after "name=" up to the last character is kept, which gives the bare name when that entry
      // prints last: "{address=A, name=N}" yields N.
      if (i > 0) {
    	  String rowTail = row.substring(i + 5);
    	  mosque_name = rowTail.substring(0, rowTail.length() - 1);
    	  
	      try {
	    	  db.openDataBase();
	      } catch (SQLException sqle){
	    	  Log.d(DEBUGTAG, String.format("MasjidSelector OnClick() DB could not be opened "));
	    	  sqle.printStackTrace();
	      }

          // The commit completes before MainActivity starts, so its getDBfromJSON reads the new
          // name and id.
          SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
          SharedPreferences.Editor editor = settings.edit();

          editor.putString("mosque_name", mosque_name);
          mosqueid = db.getMosqueId(mosque_name);
          editor.putInt("mosque_id", mosqueid);
          
          Log.d(DEBUGTAG, String.format("MasjidSelector OnClick() DB mosqueid " + mosqueid));
          editor.commit();
       
          db.close();
      }
      
      // The new intent lacks the launcher category, so MainActivity's task-root check does not
      // close it, and its onCreate loads times for the saved mosque.
      finish();
      startActivity(new Intent(this, MainActivity.class));
    }
    
  /**
   * Adds twelve fixed entries in display order, each with "name" and "address"; the name is what a
   * click passes to db.getMosqueId, so editing one changes which id gets saved.
   */
  private void populateList() {
    HashMap<String, String> temp = new HashMap<String, String>();
    
    temp.put("name", "Al Medina Education Center");
    temp.put("address", "5445 Central Ave #3  Newark, CA 94560");
    list.add(temp);
    
    HashMap<String, String> temp1 = new HashMap<String, String>();
    
    temp1.put("name", "Al Noor");
    temp1.put("address", "1755 Catherine Street Santa Clara, CA 95050");
    list.add(temp1);

    HashMap<String, String> temp2 = new HashMap<String, String>();
    
    temp2.put("name", "Islamic Center of Fremont");
    temp2.put("address", "4039 Irvington Ave  Fremont, CA 94538");
    list.add(temp2);
    
    
    HashMap<String, String> temp3 = new HashMap<String, String>();
    
    temp3.put("name", "Islamic Society of East Bay");
    temp3.put("address", "33330 Peace Terrace, Fremont, CA 94555");
    list.add(temp3);
    
    HashMap<String, String> temp4 = new HashMap<String, String>();
    
    temp4.put("name", "Masjid Ul Haqq");
    temp4.put("address", "228 N Ellsworth Ave, San Mateo, CA 94401");
    list.add(temp4);
    
    HashMap<String, String> temp5 = new HashMap<String, String>();
    temp5.put("name", "Muslim Community Association");
    temp5.put("address", "3003 Scott Blvd, Santa Clara, CA, 95054");
    list.add(temp5);

    
    HashMap<String, String> temp6 = new HashMap<String, String>();
    
    temp6.put("name", "Muslim Community Center of East Bay");
    temp6.put("address", "5724 W Los Positas, Pleasonton, CA 94588");
    list.add(temp6);
    
    HashMap<String, String> temp7 = new HashMap<String, String>();
    
    temp7.put("name", "SBIA Evergreen");
    temp7.put("address", "325 North 3rd Street, San Jose, CA 95112");
    list.add(temp7);
   
    HashMap<String, String> temp8 = new HashMap<String, String>();
    
    temp8.put("name", "San Ramon Valley Islamic Center");
    temp8.put("address", "2232 Camino Ramon  San Ramon, CA 94583");
    list.add(temp8);
    
    HashMap<String, String> temp9 = new HashMap<String, String>();
    
    temp9.put("name", "South Bay Islamic Association");
    temp9.put("address", "325 North 3rd Street, San Jose, CA 95112");
    list.add(temp9);
    
    HashMap<String, String> temp10 = new HashMap<String, String>();
    
    temp10.put("name", "West Valley Muslim Association");
    temp10.put("address", "12370 Saratoga Sunnyvale Rd, Saratoga, CA 95070");
    list.add(temp10);
    
    HashMap<String, String> temp11 = new HashMap<String, String>();
    
    temp11.put("name", "Yaseen Foundation");
    temp11.put("address", "621 Masonic Way, Belmont, CA 94002");
    list.add(temp11);
    

  }
	
}
