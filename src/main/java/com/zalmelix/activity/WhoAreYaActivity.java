/*
 * A prompt shown when no team is saved. Its one button opens the country browse list, logs the
 * choice and closes this screen.
 */
package com.zalmelix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalmelix.R;
import com.zalmelix.util.FlurryLogger;

public class WhoAreYaActivity extends ZalmelixActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The action bar is set up before the content view; it belongs to the window, not to this
		// layout.
		setContentView(R.layout.who_are_ya_activity);
                
        Button findYourTeamButton = findViewById(R.id.find_your_team_button);
        findYourTeamButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(WhoAreYaActivity.this, BrowseCountryListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                FlurryLogger.logWhoAreYa();
                // Finishing keeps Back from returning to this prompt. CLEAR_TOP on the intent also
                // removes any activities above an existing BrowseCountryListActivity.
                finish();
        	}
        });
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}
		
}
