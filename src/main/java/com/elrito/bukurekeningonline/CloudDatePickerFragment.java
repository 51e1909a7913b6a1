/*
 * Shows a date picker whose start date and destination come from its arguments. The chosen date is
 * written back as year-month-day text into the static fields and labels of the journal, transfer
 * or loan screen, selected by the "mode" argument. After that, RESULT_OK is reported to the target
 * fragment, if one was set.
 */
package com.elrito.bukurekeningonline;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class CloudDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    public CloudDatePickerFragment(){}

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The initial date comes from the "str_date" argument (yyyy-MM-dd)
        Bundle bundle = getArguments();
        datepicker_mode = bundle.getInt("mode");
        String date = bundle.getString("str_date");
        String[] dateArr = date.split("-");
        int year = Integer.parseInt(dateArr[0]);
        // DatePickerDialog counts months from 0, so a month part of 1 becomes 0; onDateSet adds
        // the 1 back.
        int month = Integer.parseInt(dateArr[1]) - 1;
        int day = Integer.parseInt(dateArr[2]);

        return new DatePickerDialog(getActivity(), this, year, (month), day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Reads the date from the picker view rather than from the callback's arguments; the month
        // and day go through Helper.settle2PadLeft before they are joined.
        String date_output = view.getYear() + "-"
            + Helper.settle2PadLeft(String.valueOf(view.getMonth() + 1)) + "-"
            + Helper.settle2PadLeft(String.valueOf(view.getDayOfMonth()));
        try{

            // A mode outside 1 to 3 updates no screen.
            if(datepicker_mode == 1){
                JournalAddActivity.date_value = date_output;
                JournalAddActivity.lbl_date.setText(Helper.transformDateToFull(getContext(), date_output));
            }else if(datepicker_mode == 2){
                MutateActivity.date_value = date_output;
                MutateActivity.lbl_date.setText(Helper.transformDateToFull(getContext(), date_output));
            }else if(datepicker_mode == 3){
                LoanAddActivity.due_date_value = date_output;
                LoanAddActivity.lbl_due_date.setText(Helper.transformDateToFull(getContext(), date_output));
            }

            // Without a target fragment, the result is kept only in the static fields.
            if(getTargetFragment() == null){
                return;
            }

            Intent intent = new Intent();
            // The extra is a fixed marker; the date itself travels through the static fields, not
            // through the intent.
            intent.putExtra("X", "X");

            getTargetFragment().onActivityResult(
                    getTargetRequestCode(), Activity.RESULT_OK, intent);

        }catch (Exception e){
            // Any failure while updating the labels or notifying the target is only logged.
            e.printStackTrace();
        }
    }

    int datepicker_mode = 0;
    // datepicker_mode
    // 0 = none
    // 1 = journal date
    // 2 = transfer date
    // 3 = loan due date
}
