/*
 * Groups int and char constants used as type codes, kind values, bit flags and separator
 * characters. The class holds no state, and every value is fixed at compile time or at class
 * initialisation.
 */
package com.tormevo.sanctuary.tokens;

/**
 * Shared constants
 */
public final class LexerTokens {

  public static final int TYPE_ZERO = 0;
  
  public static final int TYPE_ONE = 1;
  
  public static final int TYPE_TWO = 2;

  public static final int CODE_100_FIRST = 100;

  public static final int CODE_NONE = 0;
  
  /**
   * Alias of CODE_100_FIRST, as is CODE_100_THIRD, so all three equal 100; using two of them as
   * case labels in one switch fails to compile as duplicates.
   */
  public static final int CODE_100_SECOND = CODE_100_FIRST;

  public static final int CODE_110 = 110;
  
  public static final int CODE_112 = 112;
  
  public static final int CODE_113 = 113;
  
  public static final int CODE_200 = 200;
  
  public static final int CODE_300 = 300;

  public static final int CODE_301 = 301;
  
  /**
   * Comma
   */
  public final static char COMMA_CHAR = ',';

  /**
   * Comma
   */
  public final static String COMMA_STRING = String.valueOf(COMMA_CHAR);

  /**
   * Semicolon
   */
  public final static char SEMICOLON_CHAR = ';';

  /**
   * Semicolon
   */
  public final static String SEMICOLON_STRING = String.valueOf(SEMICOLON_CHAR);

  public static final int KIND_ONE = 1;

  /**
   * Underscore
   */
  public final static char UNDERSCORE_CHAR = '_';

  /**
   * Each flag is a distinct single bit, so flags combine with | and are tested with &; for
   * example, FLAG_2 | FLAG_8 is 10, and 10 & FLAG_8 is nonzero.
   */
  public final static int FLAG_1 = 1;

  public final static int FLAG_2 = 2;

  public final static int FLAG_4 = 4;

  public final static int FLAG_8 = 8;

  public final static int FLAG_16 = 16;

  public final static int FLAG_32 = 32;

  public static final int KIND_NEGATIVE_ONE = -1;

  public static final int KIND_ZERO = 0;

  public static final int KIND_TWO = 2;

  public static final int KIND_THREE = 3;

  public static final int KIND_FOUR = 4;

  public static final int KIND_FIVE = 5;

  public static final int KIND_SIX = 6;

  public static final int KIND_EIGHT = 8;

  public static final int KIND_NINE = 9;

  public static final int KIND_TEN = 10;

  public static final int KIND_ELEVEN = 11;

  public static final int KIND_TWELVE = 12;

  public static final int KIND_THIRTEEN = 13;

  public static final int KIND_FOURTEEN = 14;

  public static final int KIND_FIFTEEN = 15;

  public static final int KIND_SIXTEEN = 16;

  /**
   * Another alias of CODE_100_FIRST, so it also equals 100.
   */
  public static final int CODE_100_THIRD = CODE_100_FIRST;
}
