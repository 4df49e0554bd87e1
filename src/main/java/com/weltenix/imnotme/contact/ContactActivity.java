package com.weltenix.imnotme.contact;

import android.support.v7.app.AppCompatActivity;

/**
 * The contact form (written with the helpdesk SDK once it is merged).
 */
public class ContactActivity extends AppCompatActivity {
}
