/*
 * Picks between a warm and a dark "tech" palette and maps colors to the tech palette. normalize
 * turns any value other than TECH, null included, into WARM, and label and color both read that
 * choice. COLORS has one row per Role, in ordinal order, and column 0 is warm and column 1 is
 * tech. legacyColor swaps fixed warm color values for their tech role colors at draw time, and
 * returns the input unchanged when tech is false.
 */
package com.lorletor.rental;

final class AppAppearance {
 static final String WARM = "warm";
 static final String TECH = "tech";
 /**
  * The order must match the COLORS rows, because color() indexes by ordinal, so a role added
  * without a row throws ArrayIndexOutOfBoundsException.
  */
 enum Role { BACKGROUND, SURFACE, RAISED, SELECTED, TEXT, SECONDARY, ACCENT, PRIMARY, BORDER, DANGER, WARNING, SUCCESS, MUTED, LEDGER_MUTED }
 // Per role: {warm, tech}
 private static final int[][] COLORS = new int[][] {
  {-461587,-16182753},{-777,-15523272},{-1186343,-15721169},{-1518149,-15582119},{-11322328,-1708038},
  {-9410212,-5653551},{-10206421,-10100993},{-9417422,-15311960},{-1779512,-13942692},{-6274765,-26979},
  {-7777521,-11911},{-13209522,-9247574},{-8488075,-6378303},{-6843507,-8417114}
 };
 static String normalize(String value) { return TECH.equals(value) ? TECH : WARM; }
 static String label(String value) { return TECH.equals(normalize(value)) ? "科技深色" : "暖色經典"; }
 static int color(boolean tech, Role role) { return COLORS[role.ordinal()][tech ? 1 : 0]; }
 /**
  * The tech theme caps corners at 8: radius(true, 12) gives 8 and radius(true, 4) gives 4.
  */
 static int radius(boolean tech, int warmRadius) { return tech ? Math.min(warmRadius, 8) : warmRadius; }
 static int legacyColor(boolean tech, int color) {
  if (!tech) return color;
  // A translucent color whose RGB is 0x704d32 keeps its own alpha but takes the tech accent RGB.
  // For example, 0x40704d32 becomes alpha 0x40 with the accent's RGB. Opaque values go on to the
  // switch instead.
  if ((color >>> 24) != 0xff && (color & 0xffffff) == 0x704d32) return (color & 0xff000000) | (color(true, Role.ACCENT) & 0xffffff);
  switch (color) {
   case -13209522: return color(true, Role.SUCCESS);
   case -12303292: case -9410212: case -9214377: case -9211798: return color(true, Role.SECONDARY);
   case -11716313: case -11322328: case -10863323: return color(true, Role.TEXT);
   case -10206421: case -9943513: return color(true, Role.ACCENT);
   case -9540763: case -9408406: case -8488075: case -7829368: return color(true, Role.MUTED);
   case -9417422: return color(true, Role.PRIMARY); case -7777521: return color(true, Role.WARNING);
   case -6447462: return -10259573; case -6274765: return color(true, Role.DANGER);
   case -2237741: case -2108734: case -1779512: case -1581359: case -1186858: return color(true, Role.BORDER);
   case -2039331: return -8154974; case -1849667: return -9092783;
   case -1518149: case -1121581: return color(true, Role.SELECTED); case -1319478: return 862314239;
   case -1186343: case -1053207: case -329742: return color(true, Role.RAISED);
   case -461587: return color(true, Role.BACKGROUND); case -777: return color(true, Role.SURFACE);
  }
  // Values not listed pass through unchanged in both themes.
  return color;
 }
}
