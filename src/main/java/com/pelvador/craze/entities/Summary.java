/*
 * Holds a deserialised count of events per category plus a total, and turns them into digest text.
 * getCategories yields the counts sorted largest first. buildNotificationString walks that order,
 * naming the top categories through AllCategories and the app's string resources.
 */
package com.pelvador.craze.entities;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.pelvador.craze.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Summary {
    @Expose
    @SerializedName("EventsByCategory")
    private HashMap<Integer, Integer> mCountsByCategory;

    @Expose
    @SerializedName("TotalEventCount")
    private int mTotalEventsCount;

    /**
     * Copies the map entries into (category id, count) pairs and sorts them by count, descending;
     * among equal counts the order follows the map's unspecified key order.
     */
    public ArrayList<Pair<Integer,Integer>> getCategories() {
        ArrayList<Integer> keysArray = new ArrayList<>(mCountsByCategory.keySet());
        ArrayList<Pair<Integer,Integer>> toReturn = new ArrayList<>();
        for(Integer key : keysArray)
        {
            int value = mCountsByCategory.get(key);
            toReturn.add(new Pair<>(key, value));
        }
        Collections.sort(toReturn, new Comparator<Pair<Integer,Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
                // Comparing rhs to lhs reverses the natural order, so counts 3, 9, 5 come out as
                // 9, 5, 3.
                return rhs.second.compareTo(lhs.second);
            }
        });
        return toReturn;
    }

    public int getTotalEventsCount() {
        return mTotalEventsCount;
    }

    public String buildNotificationString(Context context, int numberOfEvents, int days){
        // Category names come from AllCategories, so it is loaded from storage first if nothing
        // has been loaded yet.
        if(!AllCategories.categoriesAreInitialized())
            AllCategories.loadCategoriesFromStorage(context);

        // Stays null when the total is zero or less, so callers get no text for an empty period.
        String toReturn = null;
        if(mTotalEventsCount > 0){
            StringBuilder builder = new StringBuilder();

            Resources resources = context.getResources();
            String notificationStart = resources.getString(R.string.notificaiton_weekly_digest_body_start, mTotalEventsCount, days);
            builder.append(notificationStart);

            int notifiedEventsCount = 0;
            ArrayList<Pair<Integer,Integer>> sortedEventsByCategory = getCategories();
            // Takes at most numberOfEvents categories. A category unknown to AllCategories is
            // skipped but still uses up one of those slots.
            for(int i = 0; i < numberOfEvents && i < sortedEventsByCategory.size(); ++i){
                Pair<Integer,Integer> count = sortedEventsByCategory.get(i);
                CategoryWrapper category = AllCategories.getCategory(count.first);
                if(category == null){
                    continue;
                }
                String categoryName = category.getName();
                String notificationPartialString = resources.getString(
                        R.string.notification_weekly_digest_body_events,
                        count.second, categoryName);
                builder.append(notificationPartialString);
                notifiedEventsCount += count.second;
            }
            // The closing text is added only when the listed counts fall short of the total, e.g.
            // total 12 with listed counts 5 and 4 gives 9, which is less than 12.
            if(notifiedEventsCount < mTotalEventsCount){
                String endOfNotification = resources.getString(R.string.notification_weekly_digest_body_end);
                builder.append(endOfNotification);
            }
            toReturn = builder.toString();
        }
        return toReturn;
    }
}
