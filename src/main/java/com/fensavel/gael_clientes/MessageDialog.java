/*
 * Builds an AlertDialog from the fragment's arguments and sends every outcome through answer.
 * answer forwards the id from the arguments, plus the result, to the hosting activity. Button
 * presses and cancellation both end there.
 */
package com.fensavel.gael_clientes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Message or yes/no question built from the arguments "is_question", "title", "message" and "id".
 * The answer goes to the hosting activity through MessageDialogListener: result 1 is "Aceptar" or
 * "Sí", 0 is "No" or a question closed with back.
 */
public class MessageDialog extends DialogFragment {

    public interface MessageDialogListener {
        void onMessageDismissed(int id, int result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before show, since they are read here and again in answer.
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));
        if (args.getBoolean("is_question")) {
            builder.setPositiveButton("Sí", (dialog, which) -> answer(1));
            builder.setNegativeButton("No", (dialog, which) -> answer(0));
        } else {
            builder.setPositiveButton("Aceptar", (dialog, which) -> answer(1));
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs only when the dialog is cancelable and is closed with back or by a touch outside
        // it; Act_verif2 turns that off.
        super.onCancel(dialog);
        answer(0);
    }

    void answer(int result) {
        // An activity that does not implement MessageDialogListener gets no answer at all.
        if (getActivity() instanceof MessageDialogListener)
            ((MessageDialogListener) getActivity()).onMessageDismissed(getArguments().getInt("id"), result);
    }
}
