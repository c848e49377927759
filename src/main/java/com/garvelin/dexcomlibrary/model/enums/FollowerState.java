package com.garvelin.dexcomlibrary.model.enums;

public enum FollowerState
{
    /**
     * fromStateNumber never maps an unknown number to Unknown; only 0 does.
     */
    Unknown(0),

    Created(1), // Relationship but before accept
    InviteWaiting(2), // Invite request in progress
    InviteFailed(3), // Invite failed
    InviteRejected(4), // Invite was rejected via the follower
    InviteExpired(5), // Invite Expired

    Active(6), // Relationship active

    PausedByPublisher(7), // Publisher pauses follower
    PausedBySubscriber(8), // Follower pauses

    CanceledByPublisher(9), // Publisher cancels follower
    CanceledBySubscriber(10), // Follower cancels
    CanceledByBoth(11), // Canceled by both

    AbandonedBySubscriber(12); // Follower abandoned the relationship

    private final int m_stateNumber;

    FollowerState(int stateNumber) {
        m_stateNumber = stateNumber;
    }

    /**
     * Linear scan. Returns null for numbers outside 0 to 12, so callers must check for null.
     */
    public static FollowerState fromStateNumber(int state)
    {
        for (FollowerState followerState : FollowerState.values())
        {
            if (followerState.getStateNumber() == state)
            {
                return followerState;
            }
        }

        return null;
    }

    /**
     * Private, so numbers enter only through fromStateNumber.
     */
    private int getStateNumber() {
        return m_stateNumber;
    }
}
