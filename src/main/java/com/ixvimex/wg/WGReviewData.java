/*
 * Holds one review's stored fields and formats parts of it for display. Plain getters and setters
 * move values in and out, and clear() resets an instance so it can be reused. The helpers turn the
 * star count into a five-symbol rating with a label, and append the owner's response to the review
 * text.
 */
package com.ixvimex.wg;

import java.sql.Timestamp;

public class WGReviewData
{
    protected long mId_ = 0;
    protected Timestamp mLastUpdate = null;
    protected Timestamp mDateVisited = null;
    protected String mCaptainText = null;
    protected Timestamp mDate = null;
    protected long mStars = 0;
    protected String mTitle = null;
    protected String mReview = null;
    protected int mType = 0;
    protected String mStatus = null;
    protected long mMarkerID = 0;
    protected long mRevID = 0;
    protected long mRefID = 0;
    protected String mResponse = null;
    protected long mVotes = 0;


    /**
     * Resets every field to its declared default so that one instance can be refilled for another
     * review.
     */
    public void clear()
    {
    	
    	mId_ = 0;
		mLastUpdate = null;
		mCaptainText = null;
		mDate = null;
		mDateVisited = null;
		mStars = 0;
		mTitle = null;
		mReview = null;
		mType = 0;
		mRevID = 0;
		mRefID = 0;
		mStatus = null;
		mMarkerID = 0;
	    mResponse = null;
	    mVotes = 0;
      
    }
    
	/**
	 * Only reviewStars is handled by getStringForRating, and the last constant equals the count of
	 * the seven before it.
	 */
	public enum WGReviewField {
		reviewStars, reviewCurrent, reviewHolding, reviewWind, reviewWake, reviewScenery, reviewShopping, type,
		NumberOfWGReviewFields
	}

	/**
	 * Maps a rating to the nearest whole star. For example, 3.4 gives three stars "(average)" and
	 * 3.5 gives four "(good)". Anything at or below 1.4, including zero or negative values, gives
	 * one star "(poor)", and anything above 4.4 gives five stars.
	 */
	public String getStarsString(float m_stars)
	{
		String ret = null;

		if (m_stars <= 1.4)
		{
			ret = "\u2605\u2606\u2606\u2606\u2606" + " (poor)";

		}
		else if (m_stars <= 2.4f)
		{
			ret = "\u2605\u2605\u2606\u2606\u2606" + " (fair)";
		}
		else if (m_stars <= 3.4f)
		{
			ret = "\u2605\u2605\u2605\u2606\u2606" + " (average)";
		}
		else if (m_stars <= 4.4f)
		{
			ret = "\u2605\u2605\u2605\u2605\u2606" + " (good)";
		}
		else
		{
			ret = "\u2605\u2605\u2605\u2605\u2605" + " (excellent)";
		}

		return ret;
	}

	/**
	 * Returns null when no stars are set (zero or less) and for every field other than
	 * reviewStars. For example, a stored 4 yields the four-star "(good)" string.
	 */
	String getStringForRating(WGReviewField field)
    {
		String ret = null;
		switch (field) 
		{
		case reviewStars:
		{
			if (mStars > 0)
				ret = getStarsString(this.mStars);
		}
			break;
		}

		return ret;
    }

	/**
	 * Returns the review unchanged when the response is null or empty. Otherwise the response
	 * follows two blank lines and a "--- label ---" line built from the given string.
	 */
	String getReviewWithResponse(String yourResponseString)
    {
        String ret = getReview();

        if ((mResponse != null) && !mResponse.isEmpty())
        {
            ret = ret + "\n\n" + "--- " + yourResponseString + " ---" + "\n\n" + this.mResponse;
        }

        return ret;
    }
    
	public long getId_() {
		return mId_;
	}

	public void setId_(long id_) {
		mId_ = id_;
	}

	public Timestamp getLastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(Timestamp mLastUpdate) {
		this.mLastUpdate = mLastUpdate;
	}

	public String getCaptainText() {
		return mCaptainText;
	}

	public void setCaptainText(String mCaptainText) {
		this.mCaptainText = mCaptainText;
	}

	public Timestamp getDate() {
		return mDate;
	}

	public void setDate(Timestamp mDate) {
		this.mDate = mDate;
	}

	public long getStars() {
		return mStars;
	}

	public void setStars(long mStars) {
		this.mStars = mStars;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getReview() {
		return mReview;
	}

	public void setReview(String mReview) {
		this.mReview = mReview;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}


	public long getRefId() {
		return mRefID;
	}

	public void setRefId(long mRefId) {
		this.mRefID = mRefId;
	}


	public long getRevId() {
		return mRevID;
	}

	public void setRevId(long mRevId) {
		this.mRevID = mRevId;
	}

	public long getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerID(long mMarkerID) {
		this.mMarkerID = mMarkerID;
	}

	public String getResponse() {
		return mResponse;
	}

	public void setResponse(String mResponse) {
		this.mResponse = mResponse;
	}


}
