/*
 * Key listener and input filter for numeric fields. The constructor merges the given characters
 * with the sign and separator characters, without duplicates, for NumberKeyListener's
 * per-character filtering. getInputType chooses the matching numeric keyboard flags. filter then
 * applies position and count rules to what survived. Each filter call sees one edit: source
 * between start and end replaces dest between dstart and dend.
 */
package com.qualeno.mylib.customListeners;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Accepts only the given characters. With sign, a '-' or '+' may stand first; with decimal, one
 * decimal separator ('.' or ',') may appear. Both are also added to the accepted characters.
 */
public class DigitsKeyListener extends NumberKeyListener {

    private static final String SIGN_CHARS = "-+";
    private static final String DECIMAL_CHARS = ".,";

    private final char[] accepted;
    private final boolean sign;
    private final boolean decimal;

    public DigitsKeyListener(String accepted, boolean sign, boolean decimal) {
        this.sign = sign;
        this.decimal = decimal;
        StringBuilder chars = new StringBuilder();
        // A null list leaves only the sign and separator characters, when enabled; with both off,
        // nothing is accepted.
        appendNew(chars, accepted == null ? "" : accepted);
        if (sign)
            appendNew(chars, SIGN_CHARS);
        if (decimal)
            appendNew(chars, DECIMAL_CHARS);
        this.accepted = chars.toString().toCharArray();
    }

    public static DigitsKeyListener getInstance(String accepted, boolean sign, boolean decimal) {
        return new DigitsKeyListener(accepted, sign, decimal);
    }

    private static void appendNew(StringBuilder to, String chars) {
        for (int i = 0; i < chars.length(); i++) {
            // Skips characters already present, so "0123456789." with decimal adds only ','.
            if (to.indexOf(String.valueOf(chars.charAt(i))) < 0)
                to.append(chars.charAt(i));
        }
    }

    @Override
    protected char[] getAcceptedChars() {
        return accepted;
    }

    @Override
    public int getInputType() {
        int type = InputType.TYPE_CLASS_NUMBER;
        if (sign)
            type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        if (decimal)
            type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        return type;
    }

    private boolean isSign(char c) {
        return sign && SIGN_CHARS.indexOf(c) >= 0;
    }

    private boolean isDecimal(char c) {
        return decimal && DECIMAL_CHARS.indexOf(c) >= 0;
    }

    /**
     * On top of dropping characters that are not accepted: a sign only at the very start and only
     * once, nothing before an existing sign, and one decimal separator at most.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);
        // Without sign or separator rules, the base result is final.
        if (!sign && !decimal)
            return out;
        // super.filter returns null when it kept the whole source; otherwise its reduced text is
        // checked instead of the original.
        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        boolean hasSign = false;
        boolean hasDecimal = false;
        // What stays of the text around the replaced range.
        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if (isSign(c))
                hasSign = true;
            else if (isDecimal(c))
                hasDecimal = true;
        }
        // A sign after the edited range means the edit lies before it, so the whole edit is
        // refused: typing '5' at the start of "-3" returns "".
        for (int i = dend; i < dest.length(); i++) {
            char c = dest.charAt(i);
            if (isSign(c))
                return "";
            else if (isDecimal(c))
                hasDecimal = true;
        }

        SpannableStringBuilder stripped = null;
        // Backwards, so deleting keeps the earlier offsets valid; the last separator typed wins.
        for (int i = end - 1; i >= start; i--) {
            char c = source.charAt(i);
            boolean strip = false;
            if (isSign(c)) {
                // A sign survives only as the first inserted character landing at offset 0 with no
                // sign before it; typing '-' at the front of "12" gives "-12".
                if (i != start || dstart != 0 || hasSign)
                    strip = true;
                else
                    hasSign = true;
            } else if (isDecimal(c)) {
                if (hasDecimal)
                    strip = true;
                else
                    hasDecimal = true;
            }
            if (strip) {
                // A one-character edit that is stripped becomes an empty insertion.
                if (end == start + 1)
                    return "";
                if (stripped == null)
                    stripped = new SpannableStringBuilder(source, start, end);
                // Offsets are shifted by start because stripped holds only the source range from
                // start to end.
                stripped.delete(i - start, i + 1 - start);
            }
        }
        if (stripped != null)
            return stripped;
        return out;
    }
}
