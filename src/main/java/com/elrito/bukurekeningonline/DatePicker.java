/*
 * Dialog that edits a single yyyy-MM-dd TextView in the host activity, located by the view id in
 * the "id" argument. It seeds the calendar from the label's current text and writes the picked
 * date back to it. It then calls the host's onActivityResult directly when the host is
 * BalanceActivity or ReportDateActivity, so those screens can rebuild their labels and totals.
 */
package com.elrito.bukurekeningonline;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    TextView v_val;

    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Bundle.getInt returns 0 when "id" is absent. The argument must name a view in the host
        // activity that holds a yyyy-MM-dd date.
        Integer viewId = getArguments().getInt("id");

        v_val = (TextView)getActivity().findViewById(viewId);

        String[] split = v_val.getText().toString().split("-");

        int year = Integer.parseInt(split[0]);
        // DatePickerDialog months are zero-based, so a stored "03" becomes 2; onDateSet adds the 1
        // back.
        int month = Integer.parseInt(split[1]) - 1;
        int day = Integer.parseInt(split[2]);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day){
        try {
            // Reads the date from the picker widget and zero-pads month and day. For example,
            // year, zero-based month 2 and day 5 give "yyyy-03-05".
            String date_val = datePicker.getYear() + "-" + Helper.settle2PadLeft(String.valueOf(datePicker.getMonth() + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(datePicker.getDayOfMonth()));

            v_val.setText(date_val);

            Intent intent = new Intent();
            intent.putExtra("X", "X");
            // The host screen rebuilds its date labels and totals in onActivityResult.
            if (getActivity() instanceof BalanceActivity) {
                ((BalanceActivity) getActivity()).onActivityResult(0, Activity.RESULT_OK, intent);
            } else if (getActivity() instanceof ReportDateActivity) {
                ((ReportDateActivity) getActivity()).onActivityResult(0, Activity.RESULT_OK, intent);
            }
        }catch(Exception e){
            // Failures are only logged, and the label may already have been updated before the
            // exception.
            e.printStackTrace();
        }
    }
}
