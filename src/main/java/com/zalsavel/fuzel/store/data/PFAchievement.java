/*
 * Parse object of class PFAchievement whose getters read the achievement ID and award credit
 * fields by key.
 */
package com.zalsavel.fuzel.store.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("PFAchievement")
public class PFAchievement extends ParseObject {

    public String getAchievementID() {
        return getString("achievementID");
    }

    public int getAwardCredits() {
        return getInt("achievementAwardCredit");
    }
}
