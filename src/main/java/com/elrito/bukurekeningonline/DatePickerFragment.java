/*
 * Date dialog that updates a pair of labels in the host activity: a display text and a yyyy-MM-dd
 * value, whose ids arrive as "layouttext" and "layoutval". It seeds the calendar from the value
 * label, writes both labels after a pick, and then notifies a target fragment if the caller set
 * one.
 */
package com.elrito.bukurekeningonline;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
    TextView vDateText, vDateVal;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        Integer layouttext = arguments.getInt("layouttext");
        Integer layoutval = arguments.getInt("layoutval");

        vDateText = (TextView)getActivity().findViewById(layouttext);
        vDateVal = (TextView)getActivity().findViewById(layoutval);

        // The value label must contain a yyyy-MM-dd date. A different form makes the split or
        // parseInt throw here, outside any try block.
        String[] split = vDateVal.getText().toString().split("-");

        int year = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]) - 1;
        int day = Integer.parseInt(split[2]);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int day){
        String date_val = view.getYear() + "-" + Helper.settle2PadLeft(String.valueOf(view.getMonth() + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(view.getDayOfMonth()));
        try{
            // The display day is unpadded (for example "5"), while the stored value is zero-padded
            // ("05"). settleMonthName receives the unpadded month number.
            vDateText.setText(view.getDayOfMonth() + " " + Helper.settleMonthName(String.valueOf(view.getMonth() + 1)) + " " + view.getYear());
            vDateVal.setText(date_val);

            // Callers without a target fragment, such as DateActivity, get only the label updates.
            if(getTargetFragment() == null)
                return;

            Intent intent = new Intent();
            intent.putExtra("X", "X");
            // Forwards the request code the caller attached with the target fragment, so the
            // receiving fragment can tell which picker answered.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
