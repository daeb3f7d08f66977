/*
 * Main screen with two action bar tabs, card and partners. Each tab is backed by a fragment that a
 * TabListener creates on first selection and detaches when another tab is chosen. Without a stored
 * login, it sends the user to the login screen; otherwise it repeats the login request with the
 * stored card number, birthday and postal code to refresh the balance and partner list in
 * DataManager. The refresh menu item reloads and redraws the visible tab's fragment, and logout
 * clears the login flag and returns to the login screen with a message.
 */
package com.solsarex.schatzkarte_lennestadt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solsarex.base.DataManager;
import com.solsarex.base.DataObject;
import com.solsarex.base.NetworkManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LENMainActivity extends ActionBarActivity {

	ActionBar 		actionBar;
	ActionBar.Tab	cardTab;
	ActionBar.Tab partnerTab;

	// store these fragment objects to be able to update them later
	TabListener<LENCardFrament> cardTabListener;
	TabListener<LENPartnersFragment> partnerTabListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		 // to allow network usage in UI-Thread
	  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	    // Same reason as on the login screen: loadDataCard calls the network synchronously, both
	    // from onCreate and from the refresh menu.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	  }
		
		// set custom actionbar
    actionBar = getSupportActionBar();
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.actionbar, null);
    actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// Tab navigation mode must be set for the tabs added below to appear.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		
		
		// Card Fragment
		cardTabListener = new TabListener<LENCardFrament>(this, "Karte", LENCardFrament.class);
		cardTab = actionBar.newTab().setText("Karte").setTabListener(cardTabListener);
		// Adding the first tab to an empty bar selects it, which makes its listener add the card
		// fragment.
		actionBar.addTab(cardTab);
		
		// Partner Fragment
		partnerTabListener = new TabListener<LENPartnersFragment>(this, "Partner", LENPartnersFragment.class);
		partnerTab = actionBar.newTab().setText("Partner").setTabListener(partnerTabListener);
		actionBar.addTab(partnerTab);
		
		
		
		// The tabs are already set up before this check; finish ends the activity when no login is
		// stored.
		if (!DataManager.isLoggedIn(this)) {
      Intent intent = new Intent(this, LENLoginActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
		} else {
		
			// load data
			loadDataCard();
			loadDataPartner();
			
		}
		
	}
	
	/**
	 * Reads the stored credentials and resends the login request. setData is called only when the
	 * reply holds a balance; any failure shows a fixed message instead.
	 */
	public void loadDataCard() {
	  
	  DataObject data = DataManager.getData(this);
	  
	  String cardnumber = data.cardnumber;
	  String birthday   = data.birthday;
	  String plz        = data.plz;
	  
	  Map<NetworkManager.ParameterInput, String> parameterLogin = new HashMap<NetworkManager.ParameterInput, String>();
    parameterLogin.put(NetworkManager.ParameterInput.PAN, cardnumber);
    parameterLogin.put(NetworkManager.ParameterInput.Birthday, birthday);
    parameterLogin.put(NetworkManager.ParameterInput.PLZ, plz);
    
    try {
      JSONObject result = NetworkManager.connect( NetworkManager.App.SchatzkarteLennestadt,
                                                  NetworkManager.ConnectionType.Login,
                                                  parameterLogin);
      
      if (result != null) {
        String guthaben = result.getJSONObject("GUTHABEN").getString("Guthaben");
        JSONArray partner = result.getJSONArray("AKZEPTANZSTELLEN");
        
        if (guthaben != null) {
          DataManager.setLoggedIn(this, true);
          DataManager.setData(this, cardnumber, plz, birthday, guthaben);
          DataManager.storePartner(this, partner.toString());
          
          return;
        }
      }
      
      // Routes a null reply into the same catch as network and JSON errors.
      throw new NetworkManager.NetworkManagerException();
    } catch (NetworkManager.NetworkManagerException | JSONException e) {
      new AlertDialog.Builder(this).setTitle("Fehler")
                                   .setMessage("Authentifizierung nicht erfolgreich.")
                                   .setPositiveButton("OK", null)
                                   .show();
    }
    
	}

	public void loadDataPartner() {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.action_logout:
			Log.i("CardService-KundenApp", "logout");
		  // setLoggedIn(false) is the only DataManager call here, so the stored card data is not
		  // touched.
		  DataManager.setLoggedIn(this, false);
      Intent intent = new Intent(this, LENLoginActivity.class);
      // Makes the login screen show its logout message instead of the welcome dialog.
      intent.putExtra("ShowLogoutMessage", true);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
			break;
		case R.id.action_refresh:
			// Compares against the stored tab objects to decide which data to reload and which
			// fragment to redraw.
			ActionBar.Tab selectedTab = actionBar.getSelectedTab();
			
			if (selectedTab != null) {
			  if (selectedTab.equals(cardTab)) {
	        loadDataCard();
	        
	        // mFragment is private to TabListener but reachable here because TabListener is nested
	        // in this class. For the selected tab it has been set, either by onTabSelected or by
	        // the constructor's lookup.
	        LENCardFrament frag = (LENCardFrament) cardTabListener.mFragment;
	        // Runs after loadDataCard, so the view shows the balance just stored.
	        frag.refreshView();
	      }
	      
        if (selectedTab.equals(partnerTab)) {
          loadDataPartner();
          
          LENPartnersFragment frag = (LENPartnersFragment) partnerTabListener.mFragment;
          frag.reload();
        }
			}
			
			break;

		default:
			// Items not handled above go to the default handling.
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	
	/*-------------------------------*/
	
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
    /**
     * Created lazily on first selection, or restored with the activity. The activity reads it on
     * refresh.
     */
    private Fragment mFragment;
    private final Activity mActivity;
    /**
     * The same tag is used to add the fragment and to find it again in the constructor, so the two
     * listeners need distinct tags.
     */
    private final String mTag;
    private final Class<T> mClass;

    // mClass has to extend Fragment
    TabListener(Activity activity, String tag, Class<T> clz) {
      mActivity = activity;
      mTag = tag;
      mClass = clz;
      // A fragment restored after a configuration change stays detached until its tab is selected
      FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
      mFragment = manager.findFragmentByTag(tag);
      if (mFragment != null && !mFragment.isDetached())
        manager.beginTransaction().detach(mFragment).commit();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Check if the fragment is already initialized
      if (mFragment == null) {
        // if not, instantiate and add it to the activity
        mFragment = Fragment.instantiate(mActivity, mClass.getName());
        // Added into the activity's content view under mTag, which lets a recreated listener find
        // it by that tag.
        ft.add(android.R.id.content, mFragment, mTag);
      } else {
        // if it exists, simply attach it in order to show it
        ft.attach(mFragment);
      }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Detaching rather than removing keeps the fragment instance, so reselecting the tab
      // attaches the same object again.
      if (mFragment != null) {
        // detach the fragment, because another one is being attached
        ft.detach(mFragment);
      }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // User selected the already selected tab. Usually do nothing.
    }
  }
	
	/*-------------------------------*/

}
