package com.dordavo.dordavo78.ui.admin;

import androidx.appcompat.app.AppCompatActivity;

public class AdminActivity extends AppCompatActivity {
}
