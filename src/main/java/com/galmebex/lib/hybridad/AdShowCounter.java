/*
 * Picks ad IDs in rotation so that each is shown about equally often. Counter2List holds one
 * Counter2 per ID, each with a show count. getNextId rebuilds that list from the caller's current
 * IDs and picks one with the lowest count, using RandomInt to break ties. It then raises that
 * count by one and zeroes every count once they all match. Counts carry over between calls only
 * for IDs that are passed again.
 */
package com.galmebex.lib.hybridad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galmebex.lib.hybridad.ericlib.RandomInt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdShowCounter {
    public static class Counter2List extends ArrayList<Counter2> {

        private static final long serialVersionUID = -2317057450097015726L;

        @Nullable
        public String getNextId(List<String> lstNewId) {
            final String rv;
            synchronized (this) {
                final Counter2List newLst = new Counter2List();
                // Keeps the input order. An ID already held keeps its count, new IDs start at 0,
                // and held IDs that are not passed are dropped.
                while (lstNewId.size() > 0) {
                    Counter2 counter2 = this.prvGet(lstNewId.get(0));
                    if (counter2 == null) counter2 = new Counter2(lstNewId.get(0));
                    newLst.add(counter2);
                    lstNewId.remove(0);
                }

                // copy
                clear();
                addAll(newLst);
                // clear newLst
                newLst.clear();
                // find the minimun
                int min = -1;
                for (final Counter2 item : this) {
                    if (min < 0) {
                        min = item.getCount();
                    } else if (item.getCount() < min) {
                        min = item.getCount();
                    }
                }
                // min stays -1 only when the list is empty, since counts start at 0 and only grow
                // until they are reset.
                if (min < 0) {
                    rv = null;
                } else {
                    for (final Counter2 item : this) {
                        if (item.getCount() == min) newLst.add(item);
                    }
                    final Counter2 counter2;
                    if (newLst.size() == 1) {
                        counter2 = newLst.get(0);
                    } else {
                        int idx = new RandomInt(newLst.size() - 1).get();
                        counter2 = newLst.get(idx);

                    }
                    counter2.increse();
                    // Matching counts mean every ID has had the same number of turns, so a reset
                    // starts a new round. Example: counts A=1, B=1, C=0 make C the only minimum. C
                    // rises to 1, all three are now equal, and all reset to 0.
                    boolean isAllEqual = true;
                    int checkCount = -1;
                    for (final Counter2 item : this) {
                        if (checkCount < 0) {
                            checkCount = item.getCount();
                        } else {
                            if (checkCount != item.getCount()) {
                                isAllEqual = false;
                            }
                        }
                    }
                    if (isAllEqual) {
                        for (final Counter2 item : this) {
                            item.initial();
                        }
                    }
                    rv = counter2.getId();
                }
            }

            return rv;

        }

        @Nullable
        private Counter2 prvGet(@NonNull String id) {
            Counter2 rv = null;
            for (final Counter2 item : this) {
                if (item.getId().equals(id)) {
                    rv = item;
                    break;
                }
            }
            return rv;
        }
    }

    /**
     * Show count for one ad ID. In the code shown, only getNextId changes it.
     */
    static class Counter2 {
        private final String mId;
        private int mCount;

        Counter2(String id) {
            this.mCount = 0;
            mId = id;
        }

        private String getId() {
            return mId;
        }

        private int getCount() {
            return mCount;
        }

        private void increse() {
            ++this.mCount;
        }

        private void initial() {
            this.mCount = 0;
        }

        public String toString() {
            return "[" + mId + ", " + mCount + "]";
        }
    }
}
