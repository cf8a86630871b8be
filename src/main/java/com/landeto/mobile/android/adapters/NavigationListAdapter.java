/*
 * Renders navigation menu entries as either header rows or item rows, each backed by a ViewHolder
 * stored as the row's tag. getView re-inflates whenever a recycled row is of the wrong kind. It
 * fills icon and label for items, or an upper-case label for headers. It then applies per-entry
 * overrides: the logged-in shopper's ID on the login entry, and a count badge on the cart entry or
 * the renewals entry. ImageUtils draws the badge drawables on a fresh 80 by 80 bitmap from the
 * basket or alert count.
 */
package com.landeto.mobile.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.BasketSummary;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.alerts.AlertData;
import com.landeto.mobile.android.core.img.ImageUtils;
import com.landeto.mobile.android.model.NavigationListItem;

public class NavigationListAdapter extends ArrayAdapter<NavigationListItem> {
    
    private static class ViewHolder {
        
        /**
         * Records which layout the holder was built for; getView compares it with the entry to
         * decide whether a recycled row can be reused.
         */
        private boolean isHeader;
        
        /**
         * Header holders fill tvLabel, welcomeLabel, greenUnder and lin; item holders fill
         * vIconArea, ivIcon, tvLabel and badge; the other fields stay null.
         */
        View vIconArea;
        ImageView ivIcon;
        TextView tvLabel, welcomeLabel;
        ImageView badge, greenUnder;
        LinearLayout lin;
        
        public ViewHolder(boolean isHeader) {
            this.isHeader = isHeader;
        }
    }

    public NavigationListAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layouts.
        super(context, 0);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        NavigationListItem listItem = getItem(position);
        
        ViewHolder myViewHolder;

        if(convertView == null) {

            if(listItem.isHeader()) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_list_header, parent, false);
                myViewHolder = tagNewHeaderViewHolder(convertView);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_list_item, parent, false);
                myViewHolder = tagNewItemViewHolder(convertView);
                // New item rows start without a badge.
                myViewHolder.badge.setVisibility(View.GONE);
            }
        } else {
            
            myViewHolder = (ViewHolder) convertView.getTag();

            // A recycled row of the other kind cannot be reused, so a matching layout is inflated
            // and tagged.
            if(myViewHolder.isHeader && !listItem.isHeader()) {
                
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_list_item, parent, false);
                myViewHolder = tagNewItemViewHolder(convertView);
                myViewHolder.badge.setVisibility(View.GONE);
            } else if(!myViewHolder.isHeader && listItem.isHeader()) {
                
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_list_header, parent, false);
                myViewHolder = tagNewHeaderViewHolder(convertView);
            } else if(myViewHolder.badge == null) {
                
                if(listItem.isHeader()) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_list_header, parent, false);
                    myViewHolder = tagNewHeaderViewHolder(convertView);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_list_item, parent, false);
                    myViewHolder = tagNewItemViewHolder(convertView);
                    myViewHolder.badge.setVisibility(View.GONE);
                }
            }
        }
        
        if(!myViewHolder.isHeader) {

            // The badge is hidden first so one left from a previously bound entry does not show;
            // the badge checks below turn it back on.
            myViewHolder.badge.setVisibility(View.GONE);
        	
            if(listItem.mIconResId != 0) {
                myViewHolder.ivIcon.setImageResource(listItem.mIconResId);
            }
            
            // An icon id of 0 means no icon, and the whole icon area collapses.
            myViewHolder.vIconArea.setVisibility(listItem.mIconResId != 0 ? View.VISIBLE : View.GONE);
            myViewHolder.tvLabel.setText(listItem.mLabelText);
        } else {

    		myViewHolder.welcomeLabel.setVisibility(View.GONE);
    		myViewHolder.greenUnder.setVisibility(View.GONE);
    		// This is the header spacing for the plain case; the login branch below tightens it to
    		// 7.
    		myViewHolder.lin.setPadding(10, 15, 10, 15);
            myViewHolder.tvLabel.setText(listItem.mLabelText.toUpperCase());
        }

        
        if (listItem.id != null){
        	// For the login entry of a signed-in shopper, the label shows the shopper ID, with the
        	// welcome label and separator shown.
        	if (listItem.id.equals("spLogin") && ShopperMgr.isCurrentShopperLoggedIn())
        	{
        		myViewHolder.tvLabel.setText(ShopperMgr.getCurrentShopper().getShopperID());
        		myViewHolder.welcomeLabel.setVisibility(View.VISIBLE);
        		myViewHolder.greenUnder.setVisibility(View.VISIBLE);
        		myViewHolder.lin.setPadding(10, 7, 10, 7);
        	}
        	else if (listItem.isHeader())
        	{
        		myViewHolder.welcomeLabel.setVisibility(View.GONE);
        		myViewHolder.greenUnder.setVisibility(View.GONE);
        	}
        }

        // The cart badge appears only when the entry's view type is CartView and the basket holds
        // at least one item.
        if (listItem.getGDView() != null && listItem.getGDView().type.equals("CartView") 
                && GDAndroidApp.getInstance().getBasketSummary() != null
                && GDAndroidApp.getInstance().getBasketSummary().count > 0){
            myViewHolder.badge.setVisibility(View.VISIBLE);
            myViewHolder.badge.setImageDrawable(getCartDrawable(GDAndroidApp.getInstance(), GDAndroidApp.getInstance().getBasketSummary()));
        }

        // The renewals badge appears only when alert data exists with a positive count; it
        // replaces any cart badge set above.
        if (listItem.getGDView() != null && listItem.id != null && listItem.id.equals("gnRenewals")  
                && GDAndroidApp.getAlertData() != null 
                && GDAndroidApp.getAlertData().alertSummary.count > 0){
            myViewHolder.badge.setVisibility(View.VISIBLE);
            myViewHolder.badge.setImageDrawable(getRenewalDrawable(GDAndroidApp.getInstance(),GDAndroidApp.getAlertData()) );
        }
        if ( myViewHolder.tvLabel != null ) {
            // The entry id doubles as the label's content description.
            myViewHolder.tvLabel.setContentDescription(listItem.id); 
        }
        
        return convertView;
    }
    
    public Drawable getCartDrawable(Context ctx, BasketSummary basketSummary){      
       // Edge length in pixels of the square bitmap that the badge is drawn on.
       int size = 80;
       
        ImageUtils.BadgeConfig bc  = ImageUtils.instance().createBadgeConfig();
        bc.quantity = basketSummary.count;
        // Fill and border share one color, so the badge shows no outline of a different color.
        bc.fillColor = Color.rgb(249, 111, 0);
        bc.borderColor = Color.rgb(249, 111, 0);
        bc.textSize = 10;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(size, size, conf); // this creates a MUTABLE bitmap
        Drawable badge = ImageUtils.instance().badge(ctx, bmp, bc, true);
        return badge;
    
    }

    /**
     * Draws the same way as the cart badge, but counts renewal alerts instead of basket items.
     */
    public Drawable getRenewalDrawable(Context ctx, AlertData alertData){      
        int size = 80;
        
        ImageUtils.BadgeConfig bc  = ImageUtils.instance().createBadgeConfig();
        bc.quantity = alertData.alertSummary.count;
        bc.textSize = 10;
        bc.fillColor = Color.rgb(249, 111, 0);
        bc.borderColor = Color.rgb(249, 111, 0);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(size, size, conf); // this creates a MUTABLE bitmap
        Drawable badge = ImageUtils.instance().badge(ctx, bmp, bc, true);
        return badge;
    
    }
    
    public ViewHolder tagNewHeaderViewHolder(View convertView) {
        
        ViewHolder myViewHolder = new ViewHolder(true);
        myViewHolder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
        myViewHolder.welcomeLabel = (TextView) convertView.findViewById(R.id.tv_welcome);
        myViewHolder.greenUnder = (ImageView) convertView.findViewById(R.id.sep);
        myViewHolder.lin = (LinearLayout) convertView.findViewById(R.id.linearlay);

        // Tagging lets getView reuse this holder for recycled rows.
        convertView.setTag(myViewHolder);
        
        return myViewHolder;
    }
    
    public ViewHolder tagNewItemViewHolder(View convertView) {
        
        ViewHolder myViewHolder = new ViewHolder(false);
        myViewHolder.vIconArea = convertView.findViewById(R.id.ll_icon_area);
        myViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
        myViewHolder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
        
        // Only item rows look up the badge.
        myViewHolder.badge = (ImageView) convertView.findViewById(R.id.badge);
        
        convertView.setTag(myViewHolder);
        
        return myViewHolder;
    }
}
