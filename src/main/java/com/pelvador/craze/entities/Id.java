/*
 * Equality, hashing and Android extras handling for a three-part identifier: a numeric Id2, a
 * provider and the id string issued by that provider. equals and hashCode both use all three
 * parts, so equal Ids hash alike and work as map keys. The static helpers write the parts into an
 * Intent or Bundle under caller-chosen keys. getIdFromIntent reads them back with the same keys
 * and restores the provider from its numeric id.
 */
package com.pelvador.craze.entities;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a combined id for users and generally all the entities created by the users
 */
public class Id {

    public static final String ID_FROM_PROVIDER_COLUMN = "IdFromProvider";
    public static final String PROVIDER_COLUMN = "Provider";
    public static final String ID2_COLUMN = "Id2";
    /**
     * The ID of the object separated per provider (Google id, Facebook Id etc.)
     * Should be  used along with the provider reference!!!
     */
    @Expose
    @SerializedName("IdFromProvider")
    private String mIdFromProvider;
    @Expose
    @SerializedName("Id2")
    private long mId2;
    @Expose
    @SerializedName("Provider")
    private Provider mProvider;

    public Id() {
    }

    public Id(long id2, Provider provider, String idByProvider) {
        mId2 = id2;
        mIdFromProvider = idByProvider;
        mProvider = provider;
    }

    public String getIdFromProvider() {
        return mIdFromProvider;
    }

    public Provider getProvider() {
        return mProvider;
    }

    /**
     * Combines the parts with the usual 31-multiplier scheme, and null parts count as 0. An Id
     * with Id2 0, no provider id and no provider hashes to 31*31*31 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Long.valueOf(mId2).hashCode();
        result = prime * result + ((mIdFromProvider == null) ? 0 : mIdFromProvider.hashCode());
        result = prime * result + ((mProvider != null) ? mProvider.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Id other = (Id) obj;
        if (this.mId2 != other.mId2)
            return false;
        if (mIdFromProvider == null) {
            if (other.mIdFromProvider != null)
                return false;
        } else if (!mIdFromProvider.equals(other.mIdFromProvider))
            return false;
        // Providers are compared by identity, not by equals().
        if (mProvider != other.mProvider)
            return false;
        return true;
    }

    /**
     * Does nothing for a null id. A non-null id must carry a provider, because the provider's
     * numeric id is written. The keys must match those later passed to getIdFromIntent.
     */
    public static void addIdDataToIntent(Id id, Intent intent, String id2Key, String idKey, String providerKey) {
        if (id != null) {
            intent.putExtra(id2Key, id.getId2());
            intent.putExtra(idKey, id.getIdFromProvider());
            intent.putExtra(providerKey, id.getProvider().getId());
        }
    }

    /**
     * Same layout as addIdDataToIntent; the parameter named intent is the Bundle being filled.
     */
    public static void addIdDataToBundle(Id id, Bundle intent, String id2Key, String idKey, String providerKey) {
        if (id != null) {
            intent.putLong(id2Key, id.getId2());
            intent.putString(idKey, id.getIdFromProvider());
            intent.putInt(providerKey, id.getProvider().getId());
        }
    }

    public static Id getIdFromIntent(Intent intent, String id2Key, String idKey, String providerKey) {
        // Missing extras fall back to Id2 0, provider id 0 and a null idFromProvider.
        // Provider.getProviderById then resolves the provider from that number.
        Long id2 = intent.getLongExtra(id2Key, 0);
        String idByProvider = intent.getStringExtra(idKey);
        int providerId = intent.getIntExtra(providerKey, 0);
        Provider provider = Provider.getProviderById(providerId);

        Id id = new Id(id2, provider, idByProvider);

        return id;
    }

    public long getId2() {
        return mId2;
    }

    /**
     * @param id2 Value of the second part of the id
     */
    public void setId2(long id2) {
        this.mId2 = id2;
    }
}
