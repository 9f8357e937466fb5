package com.dordavo.dordavo78.ui.profile;

import androidx.fragment.app.Fragment;

public class ProfileFragment extends Fragment {
}
