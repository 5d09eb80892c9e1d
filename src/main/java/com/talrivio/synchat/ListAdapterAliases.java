/*
 * Builds each row of the alias list. A row shows the alias name, a profile text for profile values
 * "0" and "1", and either the alias's thumbnail picture or the name's first letter. Rows are read
 * from dta, a separate list filled from the constructor's data, so later changes to that data list
 * do not show unless dta is updated too.
 */
package com.talrivio.synchat;

import static com.talrivio.synchat.Constants.*;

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

public class ListAdapterAliases extends SimpleAdapter
{
	private LayoutInflater inflater;
	public ArrayList<Map<String, String>> dta=new ArrayList<>();

	private class ViewHolder{
		TextView firstline;
		TextView secondline;
		ImageView aliasPic;
		TextView aliasLetter;
	}

	public ListAdapterAliases(Context context, ArrayList<Map<String, String>> data,
			int resource, String[] from, int[] to){
		super(context, data, resource, from, to);
		dta.clear();
		dta.addAll(data);
		// ctx here is the shared one from Constants, not the constructor's context argument.
		inflater = LayoutInflater.from(ctx);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		Map<String, String> row;
		row = dta.get(position);
		String name = "";
		String profile = "";

		// A fresh view gets a new holder as its tag; the findViewById lookups below still run on
		// every call, whether the view is new or recycled.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.aliaslist, parent, false);
			mViewHolder = new ViewHolder();
			convertView.setTag(mViewHolder);	
		}
		else {
			mViewHolder = (ViewHolder)convertView.getTag();
		}

		mViewHolder.firstline = (TextView) convertView.findViewById(R.id.firstLine);
		mViewHolder.secondline = (TextView) convertView.findViewById(R.id.secondLine);
		mViewHolder.aliasPic = (ImageView) convertView.findViewById(R.id.imageUsr);
		mViewHolder.aliasLetter = (TextView) convertView.findViewById(R.id.aliasLetter);

		name = row.get("name");
		
		// Switching on a String throws NullPointerException if the row has no "profile" entry; any
		// value other than "0" or "1" leaves the second line empty.
		switch(row.get("profile")){
		case "0":
			profile = "PUBLIC ID. Available to Anyone";
			break;
		case "1":
			profile = "PRIVATE ID. Available to Contacts only";
			break;
		}
		
		// The thumbnail is read from "/userpic/" plus centralid plus "thumb" under the attachments
		// path; setting HidePictures forces the letter even when the file exists.
		File thumbPic = appendAttachmentsPath("/userpic/" + row.get("centralid") + "thumb");		
		if (thumbPic.isFile() && !HidePictures) {
			mViewHolder.aliasPic.setVisibility(View.VISIBLE);
			Bitmap thumb = BitmapFactory.decodeFile(thumbPic.getAbsolutePath());
			mViewHolder.aliasPic.setImageBitmap(thumb);
			mViewHolder.aliasLetter.setVisibility(View.GONE);
		} else {
			mViewHolder.aliasPic.setVisibility(View.GONE);	
			mViewHolder.aliasLetter.setVisibility(View.VISIBLE);
			// For example, "alice" shows "A"; an empty name shows a blank letter instead of
			// failing on substring.
			if (name.length()>0) mViewHolder.aliasLetter.setText(name.substring(0,1).toUpperCase()); else mViewHolder.aliasLetter.setText("");
		}
		
		mViewHolder.firstline.setText(name);
		mViewHolder.secondline.setText(profile);
		
		return convertView;
	}
}
