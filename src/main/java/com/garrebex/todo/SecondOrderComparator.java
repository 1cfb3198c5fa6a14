package com.garrebex.todo;

import java.util.Comparator;

final class SecondOrderComparator implements Comparator {

    private SecondOrderComparator() { }

    private static final SecondOrderComparator INSTANCE = new SecondOrderComparator();

    public static Comparator getInstance() { return INSTANCE; }

    @Override
    public int compare(Object o1, Object o2) {
        return TodoSyncManager.compareByPriority(o1, o2);
    }
}
