/*
 * Assigns integer ids to binding property names, reversed by DataBinderMapperImpl.
 */
package com.renvabex.tochki;

public class BR {
    public static final int _all = 0;

    public static final int vendor = 1;
}
