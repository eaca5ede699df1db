package com.dortavo.pricecheker;

import androidx.appcompat.app.AppCompatActivity;

// The screen that a login leads to
public class MainActivity extends AppCompatActivity {
}
