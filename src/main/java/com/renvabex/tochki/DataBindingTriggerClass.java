/*
 * Declares an empty public class with no fields or methods.
 */
package com.renvabex.tochki;

public class DataBindingTriggerClass {

}
