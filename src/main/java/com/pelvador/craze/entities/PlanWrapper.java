/*
 * Holds a plan in the app's own form, built either from the server's Plan DTO or by Gson from an
 * earlier serialized copy. The DTO constructor resolves the plan's Id, looks up the category,
 * counts attendees from the intents and wraps each comment and intent. serializePlan writes only
 * @Expose fields and parsePlan reads that JSON back. addInfoToIntent uses this pair to pass a plan
 * through an Android Intent extra together with its list position.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Comment;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Intent;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Plan;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlanWrapper {

    public static final String CREATOR_NAME = "CreatorName";
    public static final int TEXT_INDICATOR_TRESHOLD = 40;
    public static final int MAX_TEXT_LENGTH = 200;
    /**
     * Shared pattern of hour:minute followed by the abbreviated month and day, fixed to the
     * default locale when the class loads.
     */
    public static SimpleDateFormat sTimeAndDateFormat = new SimpleDateFormat("HH:mm MMM d", Locale.getDefault());
    @Expose
    @SerializedName("PlanId")
    protected Id mPlanId;
    @Expose
    @SerializedName("CategoryId")
    protected int mCategoryId;
    /**
     * Derived from mCategoryId in setCategoryId, which sets both together.
     */
    @Expose
    @SerializedName("CategoryWrapper")
    protected CategoryWrapper mCategory;
    /**
     * Number of intents in the DTO, or 0 when the DTO has none.
     */
    @Expose
    @SerializedName("AttendeesCount")
    protected int mAttendeesCount;
    @Expose
    @SerializedName("Comments")
    private List<CommentWrapper> mComments;
    @Expose
    @SerializedName("Intents")
    private List<IntentWrapper> mIntents;
    @Expose
    @SerializedName("Creator")
    private UserWrapper mCreator;
    @Expose
    @SerializedName("StartDate")
    protected Date mStartDate;
    @Expose
    @SerializedName("CreationDate")
    protected Date mCreationDate;
    @Expose
    @SerializedName("Name")
    protected String mName;
    @Expose
    @SerializedName("EndDate")
    protected Date mEndDate;

    @Expose
    @SerializedName("LoggedUserInterestedType")
    private boolean mLoggedUserInterestedType;


    public PlanWrapper() {
    }

    public PlanWrapper(Plan dtoPlan) {
        //plan id

        String stringProvider = dtoPlan.getProvider().toUpperCase(Locale.getDefault());
        // The DTO provider string must be non-null because it is upper-cased with the default
        // locale before the Provider lookup.
        mPlanId = new Id(dtoPlan.getId2(), Provider.getValue(stringProvider), dtoPlan.getId());

        mName = dtoPlan.getName();

        // Goes through setCategoryId so the CategoryWrapper is looked up at the same time.
        setCategoryId(Integer.valueOf(dtoPlan.getCategoryId()));
        setStartDate(dtoPlan.getDateStart());
        setEndDate(dtoPlan.getDateEnd());
        mCreationDate = dtoPlan.getDateCreation();


        if (dtoPlan.getOwner() != null) {
            mCreator = new UserWrapper(dtoPlan.getOwner());
        }

        mAttendeesCount = dtoPlan.getIntents() != null ? dtoPlan.getIntents().size() : 0;
        mLoggedUserInterestedType = dtoPlan.isInterested();
        // Both setters always leave a non-null list, empty when the DTO supplies none. Plans made
        // with the other constructors keep null lists.
        setComments(dtoPlan.getComments());
        setIntents(dtoPlan.getIntents());
    }

    /**
     * Creates a plan known only by its Id. Every other field keeps its default value, including
     * null comment and intent lists.
     */
    public PlanWrapper(Id planId) {
        this();
        mPlanId = planId;
    }

    private void setComments(List<Comment> dtoComments) {
        mComments = new ArrayList<>();

        if (dtoComments != null) {
            for (Comment comment : dtoComments) {
                CommentWrapper wrappedComment = new CommentWrapper(comment);
                mComments.add(wrappedComment);
            }
        }
    }

    private void setIntents(List<Intent> dtoIntents) {
        mIntents = new ArrayList<>();

        if (dtoIntents != null) {
            for (Intent intent : dtoIntents) {
                IntentWrapper wrappedIntent = new IntentWrapper(intent);
                mIntents.add(wrappedIntent);
            }
        }
    }


    /**
     * Looks up the CategoryWrapper in AllCategories and stores it together with the id, so the two
     * agree whenever they are set through this method.
     */
    public void setCategoryId(int categoryId) {
        mCategory = AllCategories.getCategory(categoryId);
        mCategoryId = categoryId;
    }


    public void setStartDate(Date startDate) {
        this.mStartDate = startDate;
    }

    /**
     * @return Null if no start date set.
     */
    public Date getStartDate() {
        return mStartDate;
    }

    public void setEndDate(Date endDate) {
        this.mEndDate = endDate;
    }

    /**
     * @return Null if no end date set.
     */
    public Date getEndDate() {
        return mEndDate;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public CategoryWrapper getCategory() {
        return mCategory;
    }

    public int getAttendeesCount() {
        return mAttendeesCount;
    }

    public String getName() {
        return mName;
    }


    public List<IntentWrapper> getIntents() {
        return mIntents;
    }

    public UserWrapper getCreator() {
        return mCreator;
    }

    public Id getPlanId() {
        return mPlanId;
    }

    public List<CommentWrapper> getComments() {
        return mComments;
    }

    public void setIsLoggedUserInterested(boolean isInterested) {
        mLoggedUserInterestedType = isInterested;
    }

    public boolean isLoggedUserInterested() {
        return mLoggedUserInterestedType;
    }


    /**
     * Parses server JSON into the Plan DTO and converts it. The JSON must carry a provider because
     * the constructor upper-cases it.
     */
    public static PlanWrapper parseDtoPlan(String response) {
        Gson gsonLoader = new GsonBuilder().serializeNulls().create();
        Plan dtoPlan = gsonLoader.fromJson(response, Plan.class);
        PlanWrapper newPlan = new PlanWrapper(dtoPlan);
        return newPlan;
    }

    public static String serializePlan(PlanWrapper plan) {
        // Only fields marked @Expose are written, and nested objects are filtered the same way. An
        // IntentWrapper, for example, contributes just its User.
        Gson gsonLoader = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gsonLoader.toJson(plan);
    }

    public static PlanWrapper parsePlan(String serializedPlan) {
        // This Gson has no @Expose filter, so it fills every field present in the JSON, which
        // covers everything serializePlan wrote.
        Gson gsonLoader = new GsonBuilder().serializeNulls().create();
        PlanWrapper plan = gsonLoader.fromJson(serializedPlan, PlanWrapper.class);
        return plan;
    }

    /**
     * Stores the plan JSON under "SerializedPlan" and the caller's list position under
     * "list_index". parsePlan turns that JSON back into a PlanWrapper.
     */
    public static void addInfoToIntent(android.content.Intent intent, PlanWrapper plan, int listPosition) {
        String serializedEvent = PlanWrapper.serializePlan(plan);
        intent.putExtra("SerializedPlan", serializedEvent);
        intent.putExtra("list_index", listPosition);
    }
}
