/*
 * Only declares a callback taking a Uri; the fragment itself has no views or lifecycle code.
 */
package com.telveza.vrhouse.capture;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Kept for its OnFragmentInteractionListener, which SLRActivity implements; nothing creates the
 * fragment.
 */
public class GyroAdjustFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
