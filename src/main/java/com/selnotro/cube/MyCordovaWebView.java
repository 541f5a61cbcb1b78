/*
 * CordovaWebView subclass that can host extra child views and keeps them at the top of the visible
 * area while the page scrolls.
 */
package com.selnotro.cube;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

/*
用于添加悬浮的View
 */
class MyCordovaWebView extends CordovaWebView {

    public void addMyView(View child, ViewGroup.LayoutParams params) {
        super.addView(child,params);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // 让子View随滚动保持在可见区域顶部
        for (int i=0;i<this.getChildCount();i++){
            View child = this.getChildAt(i);
            // The child's Y is set to the current scroll offset. For example, after scrolling 300
            // px down, the child's Y becomes 300.
            child.setY(this.getScrollY());
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }


    public MyCordovaWebView(Context context) {
        super(context);
    }
}
