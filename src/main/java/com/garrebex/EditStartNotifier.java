/*
 * Runnable that calls EditListView.notifyEditStarted; startEdit posts it with a 50 ms delay so the
 * listener hears of the edit after the selection was set.
 */
package com.garrebex;

final class EditStartNotifier implements Runnable
{
	private final EditListView view;
	
	private EditStartNotifier(EditListView view) {
		this.view = view;
	}
	
	public static Runnable create(EditListView view) {
        return new EditStartNotifier(view);
    }

	@Override
	public void run() {
		view.notifyEditStarted();
	}
}
