/*
 * Evaluates comparison strings such as "2+3<=10" to a boolean with exp4j. Each side of the first
 * comparison operator found is evaluated to a number first, and the rebuilt string is then
 * evaluated with one custom operator that yields 1 for true and 0 for false. The operators are
 * held in static fields that stay null until initializeCustomOperators is called on some instance,
 * so that call must come before executeExpression. Every failure is logged and reported as false.
 */
package com.cynolin.mobiliteam.lib_userinterface.utils;

import android.util.Log;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

public class CustomOperators {

    public static String TAG = "CustomOperators";
    /**
     * Filled in by the private factory methods below; all five use precedence 10001, above exp4j's
     * built-in arithmetic operators, so they bind tighter than + or *.
     */
    public static Operator greaterThan;
    public static Operator lessThan;
    public static Operator greaterThanEquals;
    public static Operator lessThanEquals;
    public static Operator equals;

    public void initializeCustomOperators() {
        GreaterThanOperator();
        LessThanOperator();
        GreaterThanEqualsOperator();
        LessThanEqualsOperator();
        equalsOperator();
    }

    /**
     * Only the first operator found is used, checked in the order <=, >=, <, >, =. A string with
     * none of them leaves value at 0 and returns false. For example, "2+3<=10" is rewritten to
     * "5.0<=10.0", lessThanEquals gives 1, and the result is true.
     */
    public static boolean executeExpression(String validation_expression) {
        double value = 0;

        try {
            // Two-character operators are checked before their one-character prefixes
            if (validation_expression.contains("<=")){
                String splitOperator = "<=";
                String splittedExpression_new = doExpressionOperations(validation_expression,splitOperator);
                value = new ExpressionBuilder(splittedExpression_new)
                        .operator(lessThanEquals).build().
                                        evaluate();
            }else if (validation_expression.contains(">=")) {
                String splitOperator = ">=";
                String splittedExpression_new = doExpressionOperations(validation_expression,splitOperator);
                value = new ExpressionBuilder(splittedExpression_new)
                        .operator(greaterThanEquals).build().
                                        evaluate();
            }else if (validation_expression.contains("<")){
                String splitOperator = "<";
                String splittedExpression_new = doExpressionOperations(validation_expression,splitOperator);
                value = new ExpressionBuilder(splittedExpression_new)
                        .operator(lessThan).build().
                                        evaluate();
            }else if (validation_expression.contains(">")) {
                String splitOperator = ">";
                String splittedExpression_new = doExpressionOperations(validation_expression,splitOperator);
                value = new ExpressionBuilder(splittedExpression_new)
                        .operator(greaterThan).build().
                                        evaluate();
            }else if(validation_expression.contains("=")) {
                    String splitOperator = "=";
                    String splittedExpression_new = doExpressionOperations(validation_expression,splitOperator);
                    value = new ExpressionBuilder(splittedExpression_new)
                            .operator(equals).build().
                                            evaluate();
            }

            // Any value other than 1 after truncation to int counts as false.
            return ((int) value) == 1 ? true : false;

        } catch (Exception e) {
            // Errors during evaluation end here, including the negative-operand check in <= and =,
            // and false is returned after logging.
            Exception ex = null;
            do{
                if(ex != null){
                    e = ex;
                }
                Log.e(TAG+" executeExpression", e.toString());
                try{
                    return false;
                }catch (Exception e2){
                    ex = e2;
                }
            }while(ex!=null);
        }
        return false;
    }

    /**
     * Splits on the operator and evaluates each piece longer than one character after trimming, so
     * the high-precedence comparison later sees only two numbers; without this step, "2+3<6" would
     * parse as 2+(3<6). One-character pieces such as "7" are kept as written. The pieces are
     * joined again with the operator, so "12 > 3*2" becomes "12.0>6.0".
     */
    private static String doExpressionOperations(String validation_expression, String splitOperator) {
        String splittedExpression_new = validation_expression;
        try {
            String[] splittedexpression = validation_expression.split(splitOperator);
            splittedExpression_new =  "";
            for(int i = 0; i < splittedexpression.length; i++){
                String currentString = splittedexpression[i];
                if(currentString.trim().length() > 1) {
                    double curentStringvalue = new ExpressionBuilder(currentString).build().evaluate();
                    splittedExpression_new += curentStringvalue;
                }else{
                    splittedExpression_new += currentString;
                }
                if(i+1 != splittedexpression.length){
                    splittedExpression_new += splitOperator;
                }

            }
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
        return splittedExpression_new;
    }

    /**
     * Function - GreaterThanOperator : To use for greater than operation
     */
    private void GreaterThanOperator(){
        try {
            // Operands are cast to long, which drops any fraction: 2.9 > 2 compares 2 with 2 and
            // yields 0.
            greaterThan = new Operator(">", 2, true, 10001) {
                @Override
                public double apply(double[] values) {
                    long val1 = (long) values[0];
                    long val2 = (long) values[1];
                    return val1 > val2 ? 1 : 0;
                }
            };
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Function - LessThanOperator : To use for less than operation
     */
    private void LessThanOperator(){
        try {
            // The same truncation applies: 1.5 < 1.9 compares 1 with 1 and yields 0.
            lessThan = new Operator("<", 2, true, 10001) {
                @Override
                public double apply(double[] values) {
                    long val1 = (long) values[0];
                    long val2 = (long) values[1];
                    return val1 < val2 ? 1 : 0;
                }
            };
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Function - GreaterThanEqualsOperator : To use for greater than equals operation
     */
    private void GreaterThanEqualsOperator(){
        try {
            // Also truncated; negative operands are allowed here, so -1 >= -2 yields 1.
            greaterThanEquals = new Operator(">=", 2, true, 10001) {
                @Override
                public double apply(double[] values) {
                    long val1 = (long) values[0];
                    long val2 = (long) values[1];
                    return val1 >= val2 ? 1 : 0;
                }
            };
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Function - LessThanEqualsOperator : To use for less than equals operation
     */
    private void LessThanEqualsOperator(){
        try {
            // Unlike >, < and >=, this operator throws on negative operands, and executeExpression
            // turns that into false.
            lessThanEquals = new Operator("<=", 2, true, 10001) {
                @Override
                public double apply(double[] values) {
                    long val1 = (long) values[0];
                    long val2 = (long) values[1];
                    if(val1 < 0 || val2 < 0){
                        throw new IllegalArgumentException("The operand of the equals can not be less than zero");
                    }
                    return val1 <= val2 ? 1 : 0;
                }
            };
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Function - equalsOperator : To use for equals operation
     */
    private void equalsOperator(){
        try {
            // Also throws on negatives; 4.7 = 4 is true because both sides truncate to 4.
            equals = new Operator("=", 2, true, 10001) {
                @Override
                public double apply(double[] values) {
                    long val1 = (long) values[0];
                    long val2 = (long) values[1];
                    if(val1 < 0 || val2 < 0){
                        throw new IllegalArgumentException("The operand of the equals can not be less than zero");
                    }
                    return val1 == val2 ? 1 : 0;
                }
            };
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }
}
