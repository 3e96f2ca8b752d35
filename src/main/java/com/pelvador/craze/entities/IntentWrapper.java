/*
 * Converts a server Intent record into local form. The linked plan and user become Id values, the
 * date is copied, and an embedded user, when present, is wrapped in a UserWrapper. Only the user
 * is marked @Expose, so Gson output filtered to exposed fields keeps just that field.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Intent;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Plan;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;

public class IntentWrapper {

    @Expose
    @SerializedName("User")
    private UserWrapper mUser;

    private Id mUserId;
    private Id mPlanId;
    private Plan mPlan;
    private Date mDate;

    public IntentWrapper() {
    }

    public IntentWrapper(Intent dtoIntent) {
        Provider planProvider = null;
        // Provider names are upper-cased with the default locale before lookup. A null name leaves
        // the provider null, but the Id is still created.
        if (dtoIntent.getPlanProvider() != null)
            planProvider = Provider.getValue(
                    dtoIntent.getPlanProvider().toUpperCase(Locale.getDefault()));
        mPlanId = new Id(dtoIntent.getPlanId2(), planProvider, dtoIntent.getPlanId());
        mDate = dtoIntent.getDate();

        Provider userProvider = null;
        if (dtoIntent.getUserProvider() != null)
            userProvider = Provider.getValue(
                    dtoIntent.getUserProvider().toUpperCase(Locale.getDefault()));
        mUserId = new Id(dtoIntent.getUserId2(), userProvider, dtoIntent.getUserId());

        if (dtoIntent.getUser() != null)
            mUser = new UserWrapper(dtoIntent.getUser());
    }

    public UserWrapper getUser() {
        return mUser;
    }
}
