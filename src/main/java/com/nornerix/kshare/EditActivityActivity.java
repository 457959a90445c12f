/*
 * Shows the activity_edit_activity layout and nothing more; it holds no state and wires no views.
 */
package com.nornerix.kshare;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EditActivityActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_activity);
    }
}
