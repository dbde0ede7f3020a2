/*
 * A horizontal row showing an icon, a name and a share value, inflated from power_usage_desp_item.
 * It is built in code with the one-argument constructor and then filled through the init
 * overloads. Each overload is independent: the Drawable and resource-id forms set or hide the
 * icon, and the two-string form sets both texts.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;

/**
 * 
 * <h1>图标、标题、内容 水平显示</h1><br>
 *
 */
public class PowerUseLayout extends LinearLayout {
    
    private final ImageView icon;
    private final TextView label;
    private final TextView content;
    
    /**
     * 构造方法
     * @param context 上下文对象
     */
    public PowerUseLayout(Context context) {
        super(context);
        // The two-argument inflate with a non-null root attaches the inflated views as children of
        // this layout, so the findViewById calls below can see them.
        LayoutInflater localLayoutInflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        localLayoutInflater.inflate(R.layout.power_usage_desp_item, this);
        icon = (ImageView) findViewById(R.id.img_power_item_icon);
        label = (TextView) findViewById(R.id.tv_power_item_name);
        content = (TextView) findViewById(R.id.tv_power_item_percent);
    }
    
    /**
     * 设置图标显示
     * @param drawable 图标
     */
    public final void init(Drawable drawable) {
        
        if (null != drawable) {
            // Only the image is set here and visibility is not touched, so an icon hidden by an
            // earlier null call stays GONE.
            icon.setImageDrawable(drawable);
        }else {
            icon.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * 设置图标显示
     * @param resID 图标资源ID
     */
    public final void init(int resID) {
        
        // 0 counts as "no icon", because valid resource ids are never zero.
        if (0 != resID) {
            icon.setImageResource(resID);
        }else {
            icon.setVisibility(View.GONE);
        }
    }
    
    /**
     * 设置标题、份额显示
     * @param name 软件名称
     * @param share 份额
     */
    public final void init(String name, String share) {
        
        // Both strings are shown exactly as passed, with no formatting; for example, "Screen" and
        // "35%" appear unchanged.
        label.setText(name);
        content.setText(share);
    }
}
