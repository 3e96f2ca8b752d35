/*
 * Names five relationship states, each tied to a fixed integer code returned by getSate.
 */
package com.pelvador.craze.entities;

public enum  RelationshipState {
    None(0),
    FollowedByYou(1),
    FollowingYou(2),
    NotificationsEnabled(4),
    IsYou(5);

    private int mState;

    RelationshipState(int state){
        mState = state;
    }

    public int getSate() {
        return mState;
    }
}
