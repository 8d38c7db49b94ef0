/*
 * Supplies rows for the navigation menu from an array of menu models, each showing its display
 * label in the config's nav font color. handleTap builds the click listener for that list. The
 * listener takes the tapped entry from SFApplication.getAppSections(false) rather than from this
 * adapter, then opens a map, opens a link, switches to another section or just closes the menu.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFNavMenuModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFSharedUIMethods;

public class SFNavMenuAdapter extends BaseAdapter {

	private SFNavMenuModel[] mItems;
	public Context mContext;
	private SFConfig mConfig;

	public SFNavMenuAdapter(Context context, SFNavMenuModel[] items) {
		mItems = items;
		mContext = context;
		mConfig = new SFConfig();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		
		// Rows are recycled without a holder, so the label view is looked up again on every bind.
		if(v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(R.layout.fragment_nav_menu_item, null);
		}

		SFNavMenuModel currentObject = mItems[position];

		if (currentObject != null) {
					
			TextView contentView = (TextView) v.findViewById(R.id.mainMenuItem);
			if (contentView != null) {
				// The config returns hex without a leading '#', and the color is read again for
				// each row.
				contentView.setTextColor(Color.parseColor("#" + mConfig.customFontColorForNavColor()));
				contentView.setText(currentObject.mDisplayLabel);
				
			}

		}

		return v;

	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}
	
	public AdapterView.OnItemClickListener handleTap(final Activity context) {
		final SFApplication application = SFApplication.getInstance();

		
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the freshly fetched section array, so that array must be in the
				// same order as mItems for a tap to match the row that was touched.
				SFNavMenuModel[] sections = application.getAppSections(false);
				SFNavMenuModel currentObject = sections[position];
				
				// For external links/maps
				if(currentObject.mSfTag.equals("location")) {
					SFSharedUIMethods.closeMenu();
					// Log the fact that we opened something
					SFUtil.logSiteEvent("Opened Map");
					SFSharedUIMethods.launchMap(currentObject.mPositionIndex);
				} else if( currentObject.mSfTag.equals("donate") || currentObject.mSfTag.equals("link")) {
					SFSharedUIMethods.closeMenu();
					// Log the fact that we opened something
					SFUtil.logSiteEvent("Opened Link");
					SFSharedUIMethods.launchDonate(currentObject.mPositionIndex);
				} else if(currentObject.mPositionIndex != application.currentSectionPosition) {
					application.currentSectionPosition = currentObject.mPositionIndex;
					SFSharedUIMethods.swapToViewWithTag(currentObject.mSfTag, currentObject.mPositionIndex);
				} else {
					// Tapped item is current item and should not reload, but go back.
					SFSharedUIMethods.closeMenu();
				}
				
				
				
			}
			
		};
		
	}

}
