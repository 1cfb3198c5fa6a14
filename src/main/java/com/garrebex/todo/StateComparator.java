package com.garrebex.todo;

import java.util.Comparator;

final class StateComparator implements Comparator {

    private StateComparator() { }

    private static final StateComparator INSTANCE = new StateComparator();

    public static Comparator getInstance() { return INSTANCE; }

    @Override
    public int compare(Object o1, Object o2) {
        return TodoSyncManager.compareByState(o1, o2);
    }


}
