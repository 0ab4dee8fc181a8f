package com.solsazo.naghamat;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at this index of activity_000_classes: its string
     * "ClassName_activity_title", or the class name when it has none; "" for an unknown index.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length)
            return "";
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return (id != 0) ? context.getString(id) : classNames[index];
    }
}
