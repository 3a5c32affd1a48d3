package com.star.dima.fragments.base;

import androidx.fragment.app.Fragment;

/**
 * Common parent of the app's fragments; it adds nothing to Fragment yet.
 */
public class BaseFragment extends Fragment {
}
