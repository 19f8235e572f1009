/*
 * Shows the print options dialog built from the print_options layout. Its checkbox and margin
 * values are exposed through getters that read the views directly, so those getters work only
 * after onCreateDialog has run. Pressing Print runs the registered callback, which can then read
 * those values; Cancel just dismisses the dialog.
 */
package com.drararo.omber.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drararo.omber.R;

public class PrintOptionsDialogFragment extends DialogFragment {
    CheckBox selectedBox;
    CheckBox fitBox;
    CheckBox centerBox;
    EditText extraMarginsEdit;

    Runnable onPrintCallback;

    public boolean isSelectedOnly() {
        return selectedBox.isChecked();
    }

    public boolean isFit() {
        return fitBox.isChecked();
    }

    public boolean isCenter() {
        return centerBox.isChecked();
    }

    /**
     * Parses the field as base 10; empty or non-numeric text makes parseInt throw
     * NumberFormatException.
     */
    public int getExtraMargins() {
        return Integer.parseInt(extraMarginsEdit.getText().toString(), 10);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.print_options, null);
        selectedBox = dialogView.findViewById(R.id.selected);
        fitBox = dialogView.findViewById(R.id.fit);
        centerBox = dialogView.findViewById(R.id.center);
        extraMarginsEdit = dialogView.findViewById(R.id.extraMargins);
        // Starts at "0" so getExtraMargins parses even if the user never touches the field.
        extraMarginsEdit.setText("0");
        builder.setView(dialogView)
               .setPositiveButton("Print", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // With no callback set, Print only dismisses the dialog.
                       if (onPrintCallback != null) onPrintCallback.run();
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        builder.setTitle("Print Options");

        return builder.create();
    }

    /**
     * Must be set before the user presses Print to take effect.
     */
    public void setOnPrintCallback(Runnable onPrintCallback) {
        this.onPrintCallback = onPrintCallback;
    }
}
