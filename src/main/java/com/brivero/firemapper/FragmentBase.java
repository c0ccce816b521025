/*
 * Base dialog-capable fragment that other screens extend. While resumed it is registered on
 * PF_Bus, and the soft keyboard is hidden on both resume and pause. showFragment and showDialog
 * swap a new fragment into the content_frame container through the parent's fragment manager, or
 * this fragment's when it has no parent, and push each swap on the back stack. closeDialog pops
 * the latest entry, undoing the most recent swap.
 */
package com.brivero.firemapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

@SuppressLint({"LongLogTag"})
public class FragmentBase extends DialogFragment {

    public FragmentBase() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar when the fragment is shown as a dialog; theme 0 keeps the default
        // theme.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
        // Registered on resume and unregistered on pause, so bus events reach the fragment only
        // while it is in the foreground; the two calls must stay paired.
        PF_Bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        PF_Bus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v(this.getClass().getName(), "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(this.getClass().getName(), "onDestroy");
    }

    /**
     * Hide the soft keyboard
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getView() != null) {
            if (inputMethodManager != null) {
                // Flag 0 hides the keyboard with no extra conditions; with no view there is no
                // window token, so nothing is done.
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    public void showFragment(FragmentBase fragmentBase) {
        hideKeyboard();
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment == null) {
            parentFragment = this;
        }
        // Goes through the parent's manager so a child fragment replaces the top-level
        // content_frame rather than a nested container.
        parentFragment.getFragmentManager().
                beginTransaction().
                replace(R.id.content_frame, fragmentBase).
                addToBackStack(null).
                commit();
    }

    public void showDialog(FragmentBase fragmentBase) {
        hideKeyboard();
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment == null) {
            parentFragment = this;
        }

        // Unlike showFragment, the back-stack entry is named after the new fragment's class.
        parentFragment.getFragmentManager().
                beginTransaction().
                replace(R.id.content_frame, fragmentBase).
                addToBackStack(fragmentBase.getClass().getSimpleName()).
                commit();
    }

    public void closeDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Pops the latest back-stack entry; does nothing once the fragment is detached and has
            // no manager.
            fragmentManager.popBackStack();
        }
    }

    public Application getApplication() {
        if (getActivity() == null) { return null; }
        return this.getActivity().getApplication();
    }
}
