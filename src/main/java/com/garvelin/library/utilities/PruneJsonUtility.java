/*
 * Strips "manuallyEnteredText" from most adherence cards inside a Gson tree. It changes the cards
 * in place and returns a new object holding only the card array.
 */
package com.garvelin.library.utilities;

import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class PruneJsonUtility {

    public static JsonObject pruneAdherenceCards(JsonObject parsedJson) {
        // If the input has no "adherenceCards" member, this lookup yields null and size() then
        // throws.
        JsonArray adherenceCards = parsedJson.getAsJsonArray("adherenceCards");
        for (int i = 0; i < adherenceCards.size(); i++) {
            // Each element must be a JSON object with a string "type", or the cast or getAsString
            // fails.
            JsonObject adherenceCard = (JsonObject)adherenceCards.get(i);
            // Only OTHER, INSULIN and MEDICATION cards keep their manually entered text
            String type = adherenceCard.get("type").getAsString();
            if (!type.equals(GKAdherenceCard.AdherenceCardType.OTHER.toString()) &&
                !type.equals(GKAdherenceCard.AdherenceCardType.INSULIN.toString()) &&
                !type.equals(GKAdherenceCard.AdherenceCardType.MEDICATION.toString()) ) {
                adherenceCard.remove("manuallyEnteredText");
            }
        }

        JsonObject adherenceCardMap = new JsonObject();
        // The same array instance is added here, so the input object also shows the removals, and
        // every other top-level member is dropped from the result.
        adherenceCardMap.add("adherenceCards", adherenceCards);

        return adherenceCardMap;
    }
}
