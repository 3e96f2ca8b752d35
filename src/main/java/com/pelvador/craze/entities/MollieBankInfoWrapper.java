/*
 * Turns a server response that lists banks into wrapper objects, one per bank. parseBankInfoes
 * unwraps the response's value array, deserializes it with Gson into DTOs and wraps each one in
 * order. The constructor copies the DTO's fields one to one, so bankInfo must be non-null.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.MollieBankInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MollieBankInfoWrapper {
   @Expose
    private String mId;
   @Expose
    private String mName;
   @Expose
    private String mPictureUrl;
    @Expose
    private String mAndroidSchemaFormat;

    public MollieBankInfoWrapper(MollieBankInfo bankInfo)
    {
        mId = bankInfo.getId();
        mName = bankInfo.getName();
        mPictureUrl = bankInfo.getPictureUrl();
        mAndroidSchemaFormat = bankInfo.getAndroidSchemaFormat();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getAndroidSchemaFormat() {
        return mAndroidSchemaFormat;
    }

    public static List<MollieBankInfoWrapper> parseBankInfoes(String response)
    {
        List<MollieBankInfoWrapper> banks = new ArrayList<>();
        //Todo: need also to check for error messages!
        try {
            // Unwraps an OData-style envelope of the form {"value": [...]}. If there is no such
            // array, the exception is only printed and the original text goes to Gson unchanged.
            response = new JSONObject(response).getJSONArray("value").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Gson gsonLoader = new GsonBuilder().serializeNulls().create();

        Type typeToken = new TypeToken<List<MollieBankInfo>>() {}.getType();

        // Gson returns null for empty input, and the check below then yields an empty list instead
        // of an exception.
        List<MollieBankInfo> bankInfoes = gsonLoader.fromJson(response, typeToken);

        if(bankInfoes != null) {
            //parse banks
            for(MollieBankInfo bankInfo : bankInfoes) {
                MollieBankInfoWrapper bankInfoWrapper = new MollieBankInfoWrapper(bankInfo);
                banks.add(bankInfoWrapper);
            }
        }

        return banks;
    }
}
