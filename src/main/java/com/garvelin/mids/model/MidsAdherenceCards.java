/*
 * Loads the Check FBG and Inject LAI adherence cards from the local database, along with the
 * context used to load them. MidsReminders later uses that context and the cards to look up the
 * linked reminders. An instance can only be made through getInstance, which runs both queries
 * once; the cards are not reloaded afterwards.
 */
package com.garvelin.mids.model;

import android.content.Context;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKAdherenceCard;

import java.sql.SQLException;

/**
 * Holds the Check FBG and Inject LAI adherence cards, if available.
 */
public final class MidsAdherenceCards {
    private GKAdherenceCard mCheckFbgCard;
    private GKAdherenceCard mInjectLaiCard;

    private Context mContext;

    private MidsAdherenceCards() {

    }

    /**
     * Each query takes the first card of its type that is not soft-deleted. A SQLException is only
     * printed, so any card that did not load stays null and the instance is returned anyway;
     * hasNullCards reports this case.
     */
    public static MidsAdherenceCards getInstance(Context context) {
        MidsAdherenceCards cards = new MidsAdherenceCards();
        cards.mContext = context;
        try {
            GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(context);
            cards.mCheckFbgCard = helper
                    .getAdherenceCardDao()
                    .queryBuilder()
                    .where()
                    .eq("type", GKAdherenceCard.AdherenceCardType.MIDS_CHECK_FASTING_BG)
                    .and()
                    .eq("softDeleted", false)
                    .queryForFirst();
            cards.mInjectLaiCard = helper
                    .getAdherenceCardDao()
                    .queryBuilder()
                    .where()
                    .eq("type", GKAdherenceCard.AdherenceCardType.MIDS_INJECT_LAI)
                    .and()
                    .eq("softDeleted", false)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cards;
    }

    public GKAdherenceCard getCheckFbgCard() {
        return mCheckFbgCard;
    }

    public GKAdherenceCard getInjectLaiCard() {
        return mInjectLaiCard;
    }

    /**
     * Returns true when either card is missing, not only when both are.
     */
    public boolean hasNullCards() {
        return mCheckFbgCard == null || mInjectLaiCard == null;
    }

    /**
     * Builds a new MidsReminders on every call, which queries the database again.
     */
    public MidsReminders getReminders() {
        return MidsReminders.getInstance(this);
    }

    Context getContext() {
        return mContext;
    }
}
