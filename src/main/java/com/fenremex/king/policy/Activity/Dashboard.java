package com.fenremex.king.policy.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenremex.king.policy.R;

/** Where a login and a registration lead; its button opens the task screen. */
public class Dashboard extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }

    /**
     * Must stay public, taking one View, for the layout's click attribute to find it by
     * reflection; the task button calls it.
     */
    public void onclick_task(View view) {
        startActivity(new Intent(Dashboard.this, TaskActivity.class));
    }
}
