package com.tormevo.sanctuary.util;

import com.tormevo.sanctuary.c8.Span;

/**
 * The span helper that the license manager hands out through getSpanHelper().
 */
public class SpanImpl implements Span {
}
