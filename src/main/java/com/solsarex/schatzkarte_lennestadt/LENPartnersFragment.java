/*
 * Shows the partner list that DataManager stores. reload parses the stored JSON array, turns each
 * element into a map of its Name and Adresse, and hands the rows to a new SimpleAdapter on the
 * two-line list item. It runs once the view exists and again whenever a caller asks, such as a
 * refresh.
 */
package com.solsarex.schatzkarte_lennestadt;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.SimpleAdapter;

import com.solsarex.base.DataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Partner tab: lists the stored partners (AKZEPTANZSTELLEN), name and address in one row each.
 */
public class LENPartnersFragment extends ListFragment {

  /**
   * Order matters here, because Name fills text1 and Adresse fills text2.
   */
  private static final String[] KEYS = { "Name", "Adresse" };

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    reload();
  }
  
  /**
   * Re-reads the stored partner list. Does nothing while detached.
   */
  public void reload() {
    if (getActivity() != null) {
      List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
      try {
        // Before the first login loadPartner gives "[]", so the list is then empty.
        JSONArray partners = new JSONArray(DataManager.loadPartner(getActivity()));
        for (int i = 0; i < partners.length(); i++) {
          JSONObject partner = partners.getJSONObject(i);
          Map<String, String> row = new HashMap<String, String>();
          // optString turns a missing key into "", so a partner without an address still gets a
          // row.
          for (String key : KEYS) row.put(key, partner.optString(key));
          rows.add(row);
        }
      } catch (JSONException e) {
        // Rows parsed before a bad element stay, so a broken list shows in part rather than not at
        // all.
        e.printStackTrace();
      }
      
      setListAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2, KEYS,
                                       new int[] { android.R.id.text1, android.R.id.text2 }));
    }
  }
}
