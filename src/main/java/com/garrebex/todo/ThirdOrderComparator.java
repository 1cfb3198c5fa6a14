package com.garrebex.todo;

import java.util.Comparator;

final class ThirdOrderComparator implements Comparator  {
    private ThirdOrderComparator() { }

    private static final ThirdOrderComparator INSTANCE = new ThirdOrderComparator();

    public static Comparator getInstance() { return INSTANCE; }

    @Override
    public int compare(Object o1, Object o2) {
        return TodoSyncManager.compareByPriorityOrder(o1, o2);
    }

}
