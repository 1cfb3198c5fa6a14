package com.garrebex.ui;

/**
 * Events of a GarrebexListView: editing started and ended, a tap outside the edited row, and the
 * row actions that its taps and drags trigger.
 */
public interface GarrebexListListener {

    void onEditStarted(int position);

    void onEditEnded(int position);

    void closeEditor();

    void onItemCompleted(int position);

    void onItemDragStarted(int position);

    void onItemReparented(int position, int position2);
}
