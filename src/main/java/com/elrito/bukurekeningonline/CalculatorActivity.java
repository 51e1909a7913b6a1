/*
 * Pops up a small calculator whose keys build an expression in sb. After every press it recomputes
 * the value, shows the raw text in operator and shows the formatted value in result. Until an
 * operator key is pressed, the text is read directly as a BigDecimal; after that it goes through
 * Helper.generateOperand and the exp4j library. okClicked hands val_decimal to the screen named by
 * the "slug" extra by writing that screen's static fields, then closes. All handlers share sb,
 * unlock_operand and val_decimal, and clear or back returns them to number mode.
 */
package com.elrito.bukurekeningonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import net.objecthunter.exp4j.ExpressionBuilder;

public class CalculatorActivity extends AppCompatActivity {

    SharedPreferences preferences;
    TextView clear, result, operator;
    /**
     * Raw key text: digits with at most one point, plus +, -, the division and multiplication
     * glyphs and %.
     */
    StringBuilder sb;
    String str_format, currency, slug;

    DecimalFormat decimal_format;
    /**
     * False while sb is a plain number. The operator keys set it; clear, or a back press that
     * leaves no operator, resets it.
     */
    Boolean unlock_operand = false;
    /**
     * Last value computed without error; okClicked passes it on, and an empty input displays it.
     */
    BigDecimal val_decimal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        clear = findViewById(R.id.clear);
        result = findViewById(R.id.result);
        operator = findViewById(R.id.operator);

        preferences = getSharedPreferences(getResources()
                .getString(R.string.pref_name), MODE_PRIVATE);

        // WRAP_CONTENT on both sides sizes the window to its layout instead of the full screen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        sb = new StringBuilder();

        str_format = preferences.getString(
                getResources().getString(R.string.pref_format),
                getResources().getString(R.string.format_default)
        );

        currency = preferences.getString(
                getResources().getString(R.string.pref_currency),
                getResources().getString(R.string.default_currency)
        );

        decimal_format = new DecimalFormat(str_format);

        // The slug extra selects which screen okClicked writes to; the activity expects to be
        // started with extras.
        slug = getIntent().getExtras().getString("slug");

        val_decimal = new BigDecimal("0");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    /**
     * Each digit key appends its character and recomputes at once, so result follows the latest
     * input.
     */
    public void oneClicked(View v){
        sb.append("1");
        calculate();
    }

    public void twoClicked(View v){
        sb.append("2");
        calculate();
    }

    public void threeClicked(View v){
        sb.append("3");
        calculate();
    }

    public void fourClicked(View v){
        sb.append("4");
        calculate();
    }

    public void fiveClicked(View v){
        sb.append("5");
        calculate();
    }

    public void sixClicked(View v){
        sb.append("6");
        calculate();
    }

    public void sevenClicked(View v){
        sb.append("7");
        calculate();
    }

    public void eightClicked(View v){
        sb.append("8");
        calculate();
    }

    public void nineClicked(View v){
        sb.append("9");
        calculate();
    }

    public void zeroClicked(View v){
        sb.append("0");
        calculate();
    }

    /**
     * Appends three zeros in one press, e.g. "5" becomes "5000".
     */
    public void tripleZeroClicked(View v){
        sb.append("000");
        calculate();
    }

    /**
     * The check looks at the whole input, so after "1.5+2" a further point is not added to the
     * second number.
     */
    public void commaClicked(View v){
        if(!sb.toString().contains(".")){
            sb.append(".");
        }

        calculate();
    }

    /**
     * unlock_operand is set even when no sign is appended, such as on empty input, so later digits
     * take the expression path in calculate.
     */
    public void minusClicked(View v){
        unlock_operand = true;

        // Appends an operator only after a digit or point, so two never sit side by side and none
        // leads the input.
        if(sb.length() > 0 && !Helper.isOperand(sb.toString().substring(sb.length() - 1))){
            sb.append("-");
        }
        calculate();
    }

    public void plusClicked(View v){
        unlock_operand = true;

        if(sb.length() > 0 && !Helper.isOperand(sb.toString().substring(sb.length() - 1))){
            sb.append("+");
        }
        calculate();
    }

    public void divideClicked(View v){
        unlock_operand = true;

        if(sb.length() > 0 && !Helper.isOperand(sb.toString().substring(sb.length() - 1))){
            // Division and multiplication are stored as display glyphs; calculate passes the text
            // through Helper.generateOperand before exp4j evaluates it.
            sb.append("\u00f7");
        }
        calculate();
    }

    public void multiplyClicked(View v){
        unlock_operand = true;

        if(sb.length() > 0 && !Helper.isOperand(sb.toString().substring(sb.length() - 1))){
            sb.append("\u00d7");
        }
        calculate();
    }

    /**
     * Unlike the other operator keys, this one leaves unlock_operand unchanged.
     */
    public void percClicked(View v) {
        if(sb.length() > 0 && !Helper.isOperand(sb.toString().substring(sb.length() - 1))){
            sb.append("%");
        }
        calculate();
    }

    /**
     * Removes the last character. Emptying the input triggers the clear key's handler through
     * performClick. Otherwise the text is reread as a number when Helper.containOperand finds no
     * operator, or recomputed as an expression. Example: "12+" becomes "12", unlock_operand turns
     * false and val_decimal becomes 12 via "012".
     */
    public void backClicked(View v){
        if(sb.length() > 0){
            sb.setLength(sb.length() - 1);
        }

        if(sb.length() == 0){
            clear.performClick();
        }else{
            if(!Helper.containOperand(sb.toString())){
                unlock_operand = false;

                // With no operator left, the remaining text is a plain number; the leading 0 makes
                // a lone point (left of ".5") read as zero.
                val_decimal = new BigDecimal("0" + sb.toString());
                operator.setText(val_decimal.toString());

                result.setText(decimal_format.format(val_decimal));
            }else{
                calculate();
            }
        }
    }

    /**
     * Resets input, mode, shown text and value to zero; calculate then shows 0 in the saved
     * format.
     */
    public void clearClicked(View v){
        sb.setLength(0);
        unlock_operand = false;

        operator.setText("");
        val_decimal = new BigDecimal("0");

        calculate();
    }

    /**
     * Only the five known slugs write anything, and any other value just closes the calculator.
     * The account screen gets the formatted number without the currency symbol; the others get
     * currency, a space and the number.
     */
    public void okClicked(View v) {

        if(slug.equals("journal_add")){
            JournalAddActivity.val_decimal = val_decimal;
            JournalAddActivity.txt_amount.setText(currency + " " + decimal_format.format(val_decimal));
        }else if(slug.equals("loan_add")){
            LoanAddActivity.val_decimal = val_decimal;
            LoanAddActivity.txt_amount.setText(currency + " " + decimal_format.format(val_decimal));
        }else if(slug.equals("loan_claim")){
            LoanClaimActivity.val_decimal = val_decimal;
            LoanClaimActivity.txt_amount.setText(currency + " " + decimal_format.format(val_decimal));
        }else if(slug.equals("mutate")){
            MutateActivity.val_decimal = val_decimal;
            MutateActivity.txt_amount.setText(currency + " " + decimal_format.format(val_decimal));
        }else if(slug.equals("account")){
            AccountAddActivity.val_decimal = val_decimal;
            AccountAddActivity.txt_amount.setText(decimal_format.format(val_decimal));
        }

        finish();
    }

    /**
     * Handles three cases. Empty input shows the stored value. Number mode parses the text
     * straight into val_decimal, e.g. "12.5" gives 12.5. Expression mode evaluates only when
     * Helper.containsOperand finds an operator, and otherwise just echoes the text. Any exception,
     * such as a half-typed expression, is printed and leaves val_decimal and result as they were.
     */
    private void calculate(){
        try {
            if(sb.length() == 0){
                result.setText(decimal_format.format(val_decimal));
            }else{
                if(!unlock_operand){
                    operator.setText(sb.toString());

                    // Parsing operator's text is parsing sb, since it was set from sb on the line
                    // before.
                    val_decimal = new BigDecimal(operator.getText().toString());
                    result.setText(decimal_format.format(val_decimal));
                }else{
                    if(Helper.containsOperand(sb.toString())){
                        operator.setText(sb.toString());

                        String str_operand = Helper.generateOperand(operator.getText().toString());

                        double value = new ExpressionBuilder(str_operand).build().evaluate();
                        // exp4j returns a double, and String.valueOf keeps its binary rounding:
                        // 0.1+0.2 yields "0.30000000000000004" before decimal_format renders it.
                        val_decimal = new BigDecimal(String.valueOf(value));
                        result.setText(decimal_format.format(val_decimal));
                    }else{
                        operator.setText(sb.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
