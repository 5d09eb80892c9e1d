/*
 * Binds contact rows from a list of string maps. getView reuses a recycled row through its
 * ViewHolder tag and shows details, or name when details is empty. It then chooses between a
 * thumbnail and an initial letter and shows an unread badge. It reads the same keys as the contact
 * rows of ListAdapterChats but sets no status icon.
 */
package com.talrivio.synchat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ListAdapterContacts extends SimpleAdapter {

	/**
	 * Built from Constants.ctx rather than the constructor's context.
	 */
	private LayoutInflater inflater;
	
	/**
	 * The adapter's copy of the rows, filled once at construction and read by getView. Each map
	 * needs details and centralid; name is needed whenever details is empty.
	 */
	public ArrayList<Map<String, String>> dta = new ArrayList<Map<String, String>>();
	
	
	public ListAdapterContacts( Context context,ArrayList<Map<String, String>> data, int resource, String from[], int to[]) {
		super(context, data, resource, from, to );
		dta.clear();
		dta.addAll(data);	
		inflater=LayoutInflater.from(Constants.ctx);

	}
	
	@Override
	@SuppressLint("SimpleDateFormat") public View getView(int position, View convertView, ViewGroup parent) {

		Map<String, String> datum = dta.get(position);
		// A recycled row is expected to carry the ViewHolder attached when it was inflated here;
		// its views are looked up again on each call anyway.
		ViewHolder mViewHolder;		
			
			if (convertView==null) {
				convertView= inflater.inflate(R.layout.contactlist, parent, false);
				mViewHolder = new ViewHolder();
				convertView.setTag(mViewHolder);			
			} else {		
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			
			mViewHolder.firstline = (TextView) convertView.findViewById(R.id.firstLine);
			mViewHolder.secondline = (TextView) convertView.findViewById(R.id.secondLine);
			mViewHolder.unreadline= (TextView) convertView.findViewById(R.id.unreadLine);
			mViewHolder.timeline = (TextView) convertView.findViewById(R.id.timeLine);
			mViewHolder.contactLetter= (TextView) convertView.findViewById(R.id.aliasLetter);
			mViewHolder.contactPic = (ImageView) convertView.findViewById(R.id.imageUsr);

			String displayName;
			// matches("") is true only for an empty details value, and then name is shown instead.
			if (datum.get("details").matches("")) displayName = datum.get("name"); else displayName = datum.get("details"); 
			
			mViewHolder.firstline.setText(displayName);

			String alias = datum.get("alias");
			
			
			//display alias icon
			
			File userPic = Constants.appendAttachmentsPath("/userpic/" + datum.get("centralid")+"");	
			// The thumbnail is shown only when both the user picture and its thumb file exist and
			// HidePictures is off. Otherwise the first letter of the display name is shown in
			// upper case; for an empty name, no letter is set.
			if (userPic.isFile()) {
				mViewHolder.contactPic.setVisibility(View.VISIBLE);
				
				File thumbPic = Constants.appendAttachmentsPath("/userpic/" + datum.get("centralid")+"thumb");
				if (thumbPic.isFile() && Constants.HidePictures !=true) {
				
					Bitmap thumb = BitmapFactory.decodeFile(thumbPic.getAbsolutePath());
					mViewHolder.contactPic.setImageBitmap(thumb);					
					mViewHolder.contactLetter.setVisibility(View.GONE);
									
				} else {
					mViewHolder.contactPic.setVisibility(View.GONE);
					mViewHolder.contactLetter.setVisibility(View.VISIBLE);
					if (displayName.length()>0) mViewHolder.contactLetter.setText(displayName.substring(0, 1).toUpperCase());
				}
			} else {
				mViewHolder.contactPic.setVisibility(View.GONE);
				mViewHolder.contactLetter.setVisibility(View.VISIBLE);
				if (displayName.length()>0) mViewHolder.contactLetter.setText(displayName.substring(0, 1).toUpperCase());				
			}			
				
			mViewHolder.secondline.setText(alias);				
			if (datum.get("time")!=null) mViewHolder.timeline.setText(datum.get("time")); else mViewHolder.timeline.setText("");
								
			if (datum.get("unread")!= null){
					
					// unread must parse as an integer. A count of 0 or below hides the badge, and
					// "5" shows it with that text.
					if (Integer.valueOf(datum.get("unread")) >0) {
						mViewHolder.unreadline.setVisibility(View.VISIBLE);
						mViewHolder.unreadline.setText(datum.get("unread"));		
					}
					else
						mViewHolder.unreadline.setVisibility(View.GONE);
						
					
			} else {
				mViewHolder.unreadline.setVisibility(View.GONE);
			}		
									
		return convertView;
		
	}	
	
	/**
	 * Holds a contact row's views and is stored as that row view's tag.
	 */
	private class ViewHolder {
        TextView firstline;
        TextView secondline;
        TextView unreadline;
        TextView timeline;
        TextView contactLetter;
        ImageView contactPic;
	}
	
}
