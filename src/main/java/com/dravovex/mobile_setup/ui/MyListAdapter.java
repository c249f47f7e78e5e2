/*
 * Supplies the spinner of network names. It uses the platform's simple spinner layouts for the
 * closed item and the drop-down rows, and sets a typeface from CheckLanguage on every row view.
 */
package com.dravovex.mobile_setup.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravovex.mobile_setup.CheckLanguage;

import java.util.ArrayList;

/**
 * The spinner adapter of the network names, written in the app's typeface.
 */
public class MyListAdapter extends ArrayAdapter<String> {
	private Typeface tf;

	public MyListAdapter(Context con, ArrayList<String> list) {
		super(con, android.R.layout.simple_spinner_item, list);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tf = new CheckLanguage(con).getTF();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because the simple_spinner_item layout is a single TextView. Recycled
		// views come back through here too, so the typeface is set on every call.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTypeface(tf);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setTypeface(tf);
		return view;
	}
}
