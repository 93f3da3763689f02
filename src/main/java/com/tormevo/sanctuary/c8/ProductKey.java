package com.tormevo.sanctuary.c8;

/**
 * The key of a product license: product id, SKU id and random key.
 */
public interface ProductKey {
}
