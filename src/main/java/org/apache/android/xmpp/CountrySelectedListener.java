/*
 * Handles country spinner choices. Position 0 only shows a toast. Any other position stores that
 * entry's third field as the static AutoRegistration.countryCode and its second field as the user
 * country, then shortens and restyles the label shown.
 */
package org.apache.android.xmpp;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.common.util.ErrorLogger;
import com.dorneren.xmpp.managers.ConnectionManager;

class CountrySelectedListener implements AdapterView.OnItemSelectedListener{
	CountrySelectedListener(AutoRegistration parent){
		this.parent = parent;
	}
	final AutoRegistration parent;
	

	public void onItemSelected(AdapterView<?> arg0, View selectedItemView,
			int position, long id) {
		 
		try{
			// Position 0 means no country is chosen, so countryCode keeps its earlier value.
			if(position < 1){
		   	 Toast validToast = Toast.makeText(parent.getBaseContext(), parent.getResources().getString(R.string.country_not_selected), Toast.LENGTH_SHORT);
				validToast.setGravity(Gravity.CENTER, 0, 0);
				validToast.show();
 		    }else{
		    	String countrycodeAndNumber[] = parent.codeAndCountry[position].split(",");
		    	AutoRegistration.countryCode = countrycodeAndNumber[2].trim();
		    	
		    	String country = countrycodeAndNumber[1].trim();
			    	
				if(country != null && !country.isEmpty() && !country.contains("Select country")){
					ConnectionManager.setUserCountry(country);
				}
 			    // The label was built as field 0, a space, then field 1; keeping only the text
 			    // before the first space leaves field 0, so x y becomes x. The cast expects the
 			    // row view to be a TextView, and any exception is logged.
 			    String countryNameWithPrefix = ((TextView) selectedItemView).getText().toString();
			    if(!countryNameWithPrefix.contains("Select country")){
				 	 String countryName = countryNameWithPrefix.split(" ")[0];
					 ((TextView)selectedItemView).setText(countryName);
					 ((TextView)selectedItemView).setTypeface(SolriviaApplication.getApplicationFont());
					 ((TextView)selectedItemView).setTextColor(parent.getResources().getColor(R.color.blue_code));
 					 ((TextView)selectedItemView).setTextSize(20.0f);
					 ((TextView)selectedItemView).setGravity(Gravity.CENTER);
			    }
			    
			    
 		    }
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

}
