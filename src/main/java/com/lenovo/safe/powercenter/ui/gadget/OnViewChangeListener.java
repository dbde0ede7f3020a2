/*
 * Callback interface with one method taking the int a view changes to.
 */
package com.lenovo.safe.powercenter.ui.gadget;

public interface OnViewChangeListener {
	
	abstract public void OnViewChange(int to);

}
