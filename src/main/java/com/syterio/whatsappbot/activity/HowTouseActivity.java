/*
 * Help screen with two buttons, each opening a demo video in the YouTube app; the action bar's up
 * arrow and the back key both close the screen.
 */
package com.syterio.whatsappbot.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.syterio.whatsappbot.R;

public class HowTouseActivity extends AppCompatActivity {
    AppCompatButton tamilDemoButton, englishDemoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_how_touse);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("How to use");

        tamilDemoButton = findViewById(R.id.btn_tamildemo);
        englishDemoButton = findViewById(R.id.btn_englishdemo);

        // Both listeners forward to the public click methods, which take the clicked view but do
        // not read it.
        tamilDemoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tamilClick(v);
            }
        });

        englishDemoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                englishClick(v);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; the screen finishes and the item
        // is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void tamilClick(View view) {
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/Ci_ym0btndM"));
        // setPackage limits the intent to the YouTube app, so no other handler is offered, and
        // NEW_TASK opens the video in its own task.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setPackage("com.google.android.youtube");
        startActivity(in);
    }


    public void englishClick(View view) {
        // Same as tamilClick, but opens the English demo video.
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/BZHp3R-lPnA"));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setPackage("com.google.android.youtube");
        startActivity(in);
    }
}
