/*
 * Builds an AlertDialog with confirm and cancel buttons and forwards each click to the host
 * activity. The listener is taken from the context in onAttach and dropped in onDetach. Each
 * button only calls its listener method; what finishing means is decided by the host.
 */
package com.telveza.vrhouse.capture;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog asking whether the house's capture is finished. The host activity receives the answer
 * through OnFragmentInteractionListener.
 */
public class FinishImageFragment extends DialogFragment {
    /**
     * Null before onAttach and after onDetach; each click checks it.
     */
    private OnFragmentInteractionListener mListener;

    public static FinishImageFragment newInstance() {
        return new FinishImageFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An AlertDialog button closes the dialog after its click handler runs, so neither handler
        // has to dismiss it.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.finishCapture)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A click arriving after the fragment has detached is ignored instead of
                        // reaching a released activity.
                        if (mListener != null) {
                            mListener.onFinishImageConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onFinishImageCancel();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity after it has
        // detached.
        mListener = null;
    }

    /**
     * The host activity implements both methods; TakePhotoActivity, for example, passes them on to
     * its capture delegate.
     */
    public interface OnFragmentInteractionListener {
        void onFinishImageConfirm();

        void onFinishImageCancel();
    }
}
