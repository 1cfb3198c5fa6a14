/*
 * Runnable that calls EditListView.resumeDragging; EditListView posts it so the dragging guard
 * clears only after events already queued have run.
 */
package com.garrebex;

final class DragResetRunnable implements Runnable
{
	private final EditListView view;
	
	private DragResetRunnable(EditListView view) {
		this.view = view;
	}
	
	public static Runnable create(EditListView view) {
        return new DragResetRunnable(view);
    }

	@Override
	public void run() {
		view.resumeDragging();
	}
}
