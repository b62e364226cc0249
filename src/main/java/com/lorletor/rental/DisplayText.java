/*
 * Formats numbers with US digit grouping, and rewrites bare dollar amounts inside text into that
 * grouped form.
 */
package com.lorletor.rental;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Centralizes locale-stable, purely visual text formatting. */
public final class DisplayText {
  /**
   * The lookahead stops a match that runs into more digits or a comma, so "$1,234" is left alone
   * while "$ 1234" becomes "$1,234".
   */
  private static final Pattern MONEY = Pattern.compile("\\$\\s*(-?\\d+)(?![\\d,])");

  public static String number(long value) {
    return NumberFormat.getIntegerInstance(Locale.US).format(value);
  }

  public static String money(String text) {
    Matcher matcher = MONEY.matcher(text);
    StringBuffer out = new StringBuffer();
    while (matcher.find()) {
      String replacement = matcher.group();
      // A digit run too long for a long keeps its original text.
      try { replacement = "$" + number(Long.parseLong(matcher.group(1))); }
      catch (NumberFormatException invalid) { /* Leave unexpectedly large values untouched. */ }
      // quoteReplacement is needed because "$" is special in replacement strings.
      matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(out);
    return out.toString();
  }
}
