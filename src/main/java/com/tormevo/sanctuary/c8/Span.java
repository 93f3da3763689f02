package com.tormevo.sanctuary.c8;

/**
 * The time span helper that the license manager hands out.
 */
public interface Span {
}
