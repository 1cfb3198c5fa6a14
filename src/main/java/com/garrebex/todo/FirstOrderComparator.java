package com.garrebex.todo;

import java.util.Comparator;

final class FirstOrderComparator implements Comparator {

    private FirstOrderComparator() { }

    private static final FirstOrderComparator INSTANCE = new FirstOrderComparator();

    public static Comparator getInstance() { return INSTANCE; }

    @Override
    public int compare(Object o1, Object o2) {
        return TodoSyncManager.compareByState(o1, o2);
    }


}
