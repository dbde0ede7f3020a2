/*
 * Declares an empty interface with no methods to implement.
 */
package com.lenovo.safe.powercenter.screensaver;

public interface OnScreenChangeListener {
}
