package com.garvelin.data.models.food;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The foods the user logs most often: each logged food's guid and how many times it was logged.
 */
public class FrequentsListModel {
    @SerializedName("frequents")
    private List<FrequentFoodModel> frequents;

    public List<FrequentFoodModel> getFrequents() {
        return frequents;
    }

    public static class FrequentFoodModel {
        @SerializedName("guid")
        private String guid;
        @SerializedName("count")
        private int count;

        public String getGuid() {
            return guid;
        }

        public int getCount() {
            return count;
        }
    }
}
