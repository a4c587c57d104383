/*
 * Keeps the adapter's selectedIds set in step with a row's checkbox and updates the delete and
 * select-all menu items to match the size of the selection.
 */
package com.drabevan.app.notifymyandroid;

import android.widget.CompoundButton;

final class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {

	final NotificationCursorAdapter adapter;
	
	SelectionChangeListener(NotificationCursorAdapter notificationCursorAdapter)
	{
		super();
		this.adapter = notificationCursorAdapter;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the realid that NotificationCursorAdapter set on the checkbox; a missing tag
		// throws NullPointerException when unboxed.
		Integer tag = (Integer)buttonView.getTag();
		NotificationId id = new NotificationId(tag.intValue());
		if(isChecked)
		{
			// NotificationId compares by value, so the contains checks also match ids that other
			// listener instances added.
			if(!adapter.selectedIds.contains(id))
			{
				adapter.selectedIds.add(id);
			}

		} else if (adapter.selectedIds.contains(id))
		{
			adapter.selectedIds.remove(id);
		}
		// Any selection enables Delete and offers Deselect All; an empty set disables Delete and
		// offers Select All.
		if (adapter.selectedIds.size() > 0){
			// One or more items are selected, enable delete option
			adapter.deleteItem.setEnabled(true);
			adapter.selectAllItem.setTitle("Deselect All");
			adapter.selectAllItem.setIcon(R.drawable.ic_menu_selectitems_none_holo_dark);
		} else if (adapter.selectedIds.size() == 0) {
			// Nothing selected, disable delete option
			adapter.deleteItem.setEnabled(false);
			adapter.selectAllItem.setTitle("Select All");
			adapter.selectAllItem.setIcon(R.drawable.ic_menu_selectitems_all_holo_dark);
		}
	}


}
