/*
 * Callbacks from EditListView for a touch below the edited row and for the start and end of
 * editing.
 */
package com.garrebex;

public interface OnItemModifiedListener
{
	public void onTouchOutsideEdit();
	public void onEditStarted(int position);
	public void onEditEnded(int position);
}
