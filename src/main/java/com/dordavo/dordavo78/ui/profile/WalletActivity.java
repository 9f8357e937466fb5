package com.dordavo.dordavo78.ui.profile;

import androidx.appcompat.app.AppCompatActivity;

public class WalletActivity extends AppCompatActivity {
}
