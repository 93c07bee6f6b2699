/*
 * Backs a list view whose rows are Buttons with text and an optional left icon, taken from two
 * parallel lists passed to updateData. The row count follows the strings list, so the icons list
 * needs at least as many entries.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.List;

public class ListAdapterWithIcon extends BaseAdapter {
    private final Context mContext;
    private final int mItemResource;

    private List<Integer> mIcons;
    private List<CharSequence> mStrings;

    public ListAdapterWithIcon(Context context, int itemResource) {
        mContext = context;
        mItemResource = itemResource;
    }

    @Override
    public int getCount() {
        // No rows until updateData has supplied strings.
        return mStrings != null ? mStrings.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The item layout must inflate to a Button, because the row is cast to one below.
            convertView = LayoutInflater.from(mContext).inflate(mItemResource, null);
        }

        final Drawable icon;
        final Integer iconId = mIcons.get(position);

        // A null or 0 resource id means the row has no icon.
        if (iconId == null || iconId == 0) {
            icon = null;
        } else {
            icon = mContext.getResources().getDrawable(iconId);
            // setCompoundDrawables draws nothing without bounds, so the icon's intrinsic size is
            // used.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }

        final Button button = (Button) convertView;
        button.setCompoundDrawables(icon, null, null, null);
        button.setText(mStrings.get(position));

        return button;
    }

    public void updateData(List<Integer> icons, List<CharSequence> strings) {
        mIcons = icons;
        mStrings = strings;
        notifyDataSetChanged();
    }
}
