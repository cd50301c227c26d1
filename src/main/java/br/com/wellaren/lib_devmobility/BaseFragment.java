/*
 * Gives the library's fragments one replaceable progress dialog and a long error toast.
 * onPause_onDestroy runs on each pause and again on destroy, so implementations must tolerate two
 * calls in a row. The dialog is dismissed on destroy so that it does not outlive the fragment.
 */
package br.com.wellaren.lib_devmobility;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.wellaren.lib_devmobility.network.ErrorMessage;

/**
 * Base of the library's fragments: a progress dialog, an error toast, and onPause_onDestroy,
 * called when the fragment pauses and when it is destroyed.
 */
public abstract class BaseFragment extends Fragment {

    private ProgressDialog progressDialog;

    @Override
    public void onPause() {
        super.onPause();
        onPause_onDestroy();
    }

    @Override
    public void onDestroy() {
        onPause_onDestroy();
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Cancels what the fragment has in flight.
     */
    protected abstract void onPause_onDestroy();

    protected void showProgressDialog(Context context, String title, String message, boolean indeterminate) {
        // Non-cancelable by default, like the activity's dialog.
        showProgressDialog(context, title, message, indeterminate, false);
    }

    /**
     * Replaces the dialog shown, if any.
     */
    protected void showProgressDialog(Context context, String title, String message, boolean indeterminate, boolean cancelable) {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so that a second call does nothing, for example the call from onDestroy
            // after an explicit dismiss.
            progressDialog = null;
        }
    }

    protected void showErrorToast(Context context, ErrorMessage errorMessage, String defaultMessage) {
        Toast.makeText(context, errorMessage.getMessageOrDefault(defaultMessage), Toast.LENGTH_LONG).show();
    }
}
