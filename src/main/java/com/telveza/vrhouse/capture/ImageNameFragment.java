/*
 * Dialog that asks for an image name and reports the result to its host. The host must implement
 * OnFragmentInteractionListener, which is checked on attach. OK passes the typed text and Cancel
 * signals cancellation, and both then dismiss the dialog. OK stays disabled until the field has
 * text. A clear icon on the field's right side appears only while there is text, shows a pressed
 * image while touched, and empties the field when the touch is released over it.
 */
package com.telveza.vrhouse.capture;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class ImageNameFragment extends DialogFragment {
    private OnFragmentInteractionListener mListener;

    public ImageNameFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty; the dialog takes no parameters.
     */
    public static ImageNameFragment newInstance() {
        ImageNameFragment fragment = new ImageNameFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_name, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new DialogNoStatusBar(getActivity());
        // The window feature must be requested before any content is set, or the framework throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.fragment_image_name, null));
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are bound to the view that onCreateView returned.
        Button cancel = view.findViewById(R.id.image_name_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancelImageName();
                }
                dismiss();
            }
        });

        final EditText editText = view.findViewById(R.id.image_name_text);
        final Button btOK = view.findViewById(R.id.image_name_ok);
        btOK.setEnabled(false);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onOKImageName(editText.getText().toString());
                }
                dismiss();
            }
        });
        // Index 2 is the right-hand compound drawable, so the layout must define one because its
        // bounds are read next. The pressed image takes the same bounds, so swapping the two keeps
        // the icon's size.
        final Drawable drawableRight = editText.getCompoundDrawables()[2];
        final Drawable drawableRightPressed = getResources().getDrawable(R.mipmap.clear_pressed);
        drawableRightPressed.setBounds(drawableRight.getBounds());

        // Starts with no icon; the text watcher and touch listener show it again once there is
        // text.
        editText.setCompoundDrawables(null, null, null, null);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch counts as over the icon when x falls between the left edge of the
                // total right padding, which includes the drawable, and the start of the plain
                // right padding. It counts only while the icon is shown.
                boolean isInnerWidth = editText.getCompoundDrawables()[2] != null
                        && (event.getX() > (editText.getWidth() - editText.getTotalPaddingRight()))
                        && (event.getX() < (editText.getWidth() - editText.getPaddingRight()));

                if (isInnerWidth) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Clearing the text fires the watcher, which hides the icon and disables
                        // OK.
                        editText.setText("");
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (editText.length() > 0) {
                            editText.setCompoundDrawables(null, null, drawableRightPressed, null);
                        }
                    }
                } else {
                    // A release away from the icon restores the normal icon, or none when empty.
                    // This undoes a pressed image left when the finger slid off the icon.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        editText.setCompoundDrawables(null, null, editText.length() > 0 ? drawableRight : null, null);
                    }
                }
                // Passing the event on keeps the field's normal cursor and focus handling.
                return v.onTouchEvent(event);
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard shown whenever the field gains focus.
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the icon tracks whether the field is empty.
                editText.setCompoundDrawables(null, null, editText.length() > 0 ? drawableRight : null, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables OK, including text of only spaces; the name is passed
                // to the listener unchanged.
                btOK.setEnabled(s.length() > 0);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement the listener, so the click handlers have a
        // callback target for as long as the fragment is attached.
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
        // Cleared so that clicks after detach do not reach the old host; both click handlers check
        // for null.
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onOKImageName(String name);

        void onCancelImageName();
    }
}
