/*
 * Declares an empty public class with no fields or methods.
 */
package com.lenovo.safe.powercenter.ui.gadget;

public class PowerSharedPreference{
}
