package edu.welmevik.al;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells the user that the account was created. The activity that shows it is told when it is
 * dismissed, through {@link SuccessDialogListener}.
 */
public class SuccessDialogFragment extends DialogFragment {

    public interface SuccessDialogListener {
        void onDialogDismiss(DialogFragment dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_activity_user_new)
                .setMessage(R.string.account_created)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof SuccessDialogListener) {
            ((SuccessDialogListener) getActivity()).onDialogDismiss(this);
        }
    }
}
