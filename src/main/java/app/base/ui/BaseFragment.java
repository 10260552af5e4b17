/*
 * Lets fragments use their host BaseActivity's helpers for toasts, ads, the keyboard and the
 * progress dialog by casting getActivity(). Only showToastResource checks for a missing host;
 * every other method needs the fragment attached to a BaseActivity.
 */
package app.base.ui;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {

    public void showToastResource(int id) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((BaseActivity)activity).showToastResource(id);
        }
    }

    public void showAd() {
        ((BaseActivity) getActivity()).showFullAd();
    }

    public View getAdView() {
        return ((BaseActivity) getActivity()).createAdViewSide();
    }

    public void hideKeyboard() {
        ((BaseActivity) getActivity()).hideKeyboardFromFocus();
    }

    public void dismissProgressDialog() {
        ((BaseActivity) getActivity()).dismissProgressDialog();
    }

    public void showProgressDialog() {
        ((BaseActivity) getActivity()).showProgressDialog();
    }

    public void hideKeyboardFor(View view) {
        ((BaseActivity) getActivity()).hideKeyboard(view);
    }
}
