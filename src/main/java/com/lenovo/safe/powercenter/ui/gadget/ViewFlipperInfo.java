/*
 * A mutable holder for one tip's title and summary text, both empty by default.
 */
package com.lenovo.safe.powercenter.ui.gadget;

public final class ViewFlipperInfo {

    public CharSequence title = "";
    
    public CharSequence summery = "";
    
}
