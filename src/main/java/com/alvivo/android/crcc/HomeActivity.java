/*
 * Hosts the home screen: a HomeFragment created with newInstance(0) and placed in R.id.container.
 */
package com.alvivo.android.crcc;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.fragments.HomeFragment;

public class HomeActivity extends AppCompatActivity {
	
	final int PERMISSION_REQUEST_CODE = 112;
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.activity_home);
			
		HomeFragment fragment = HomeFragment.newInstance(0);
		// The fragment gets this activity's support action bar through its public field before the
		// transaction is committed.
		fragment.actionBar = getSupportActionBar();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).commit();


	}
	

 	
}
