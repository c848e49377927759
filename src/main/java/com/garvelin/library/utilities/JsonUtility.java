package com.garvelin.library.utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtility {
    /**
     * Arrays and bare values return false; only JSON objects pass.
     */
    public static boolean isJsonValid(String str) {

        boolean isValid = false;

        try{
            // Parsing succeeds only for a well-formed JSON object
            new JSONObject(str);
            isValid = true;
        } catch(JSONException e){}

        return isValid;
    }
}
