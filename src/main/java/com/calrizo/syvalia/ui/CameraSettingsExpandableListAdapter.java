/*
 * Backs an expandable list with a header list and a map from header to rows. A group position
 * indexes headers, and that header string then keys the map to find the group's rows. Row views
 * are inflated once and then reused through convertView, so each bind must set every field it
 * shows.
 */
package com.calrizo.syvalia.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalbebex.petcam.R;

import java.util.HashMap;
import java.util.List;

/**
 * The camera settings list: a group per header, and under it the rows stored for that header, each
 * showing its title and, when it has one, its value. A row can be tapped only when it is clickable.
 */
public class CameraSettingsExpandableListAdapter extends BaseExpandableListAdapter {

	private final Activity activity;
	private final List<String> headers;
	/**
	 * Every entry of headers needs a list under the same key here. A missing key leaves a null
	 * list, and getChildrenCount, getChild and the views built from it then fail.
	 */
	private final HashMap<String, List<CameraSettingsFragment.ListChild>> children;

	public CameraSettingsExpandableListAdapter(Activity activity, List<String> headers,
			HashMap<String, List<CameraSettingsFragment.ListChild>> children) {
		this.activity = activity;
		this.headers = headers;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return headers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(headers.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return headers.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(headers.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are only positions, which is why hasStableIds answers false: the same id can name
		// another row once the lists change.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflated group view is kept by the list and comes back as convertView, so only
			// its title is set on later binds.
			convertView = activity.getLayoutInflater().inflate(R.layout.list_group_camera_settings, parent, false);
		}
		((TextView) convertView.findViewById(R.id.camera_settings_group_title)).setText(headers.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.list_item_camera_settings, parent, false);
		}
		CameraSettingsFragment.ListChild child = (CameraSettingsFragment.ListChild) getChild(groupPosition, childPosition);
		TextView title = (TextView) convertView.findViewById(R.id.camera_settings_item_title);
		TextView value = (TextView) convertView.findViewById(R.id.camera_settings_item_value);
		title.setText(child.title);
		value.setText(child.value);
		// A recycled row may still carry the previous row's visibility, so it is set on every
		// bind. For example, a value of "" hides the view, while "On" shows it.
		value.setVisibility(child.value == null || child.value.isEmpty() ? View.GONE : View.VISIBLE);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// A row that is not clickable cannot be selected, so the list sends it no click.
		return ((CameraSettingsFragment.ListChild) getChild(groupPosition, childPosition)).isClickable;
	}
}
