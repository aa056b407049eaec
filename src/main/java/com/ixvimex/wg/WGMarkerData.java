/*
 * Holds one point of interest as a set of mostly raw string fields. Its kind (marina, anchorage,
 * free dock, bridge, lock or navalert) is the int mType, compared against WGMarkerType ordinals,
 * and GCExternalObject callers reach it through the overridden methods. Display code reads values
 * by WGMarkerField: getStringForField asks getTypeForField for the key's kind, then returns the
 * raw field, a captioned or reworded form, or a value computed from several fields, such as the
 * lowest fuel price. Fuel and icon logic share SharedPreferences loaded lazily into mPrefs.
 * getWGMarkerIcon picks and may overlay or rescale a drawable and records a matching mIconName, so
 * getWGMarkerIconName only reflects its latest run.
 */
package com.ixvimex.wg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCExternalObject;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.support.Utility;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

/**
 * Instances are filled through the setters, read through getters or getStringForField, and can be
 * refilled after clear(); the GCExternalObject overrides delegate to the same helpers.
 */
public class WGMarkerData implements GCExternalObject {

	/**
	 * Loaded on first use by hasFuel, getLowestFuelPrice, getLowestFuelPriceCategory and
	 * getWGMarkerIcon. addRedDotToIcon reads it without loading it, so it relies on
	 * getWGMarkerIcon having set it first.
	 */
	private SharedPreferences mPrefs = null;
	
    /**
     * Plain int tri-state values kept apart from WGBoolType, whose ordinals differ (WGFalse 0,
     * WGNearBy 1, WGTrue 2, WGUnknown 3), so an int from here must not be compared with a
     * WGBoolType ordinal.
     */
    public static final int WGUnknown = -1;
    public static final int WGFalse = 0;
    public static final int WGTrue = 1;
    
    /**
     * Keys for getTypeForField and getStringForField. Most name one stored field, but some keys
     * alias or compute values, and the last constant only counts the others.
     */
    public static enum WGMarkerField {
		id_,
		wgId,
	    displayLat,
		displayLon,
	    name,
	    addrMailing,
	    addrCity,
	    addrCountry,
	    addrState,
	    addrStreet,
	    addrZip,
        bodyOfWater,
        type,
        phone,
        email,
        depthApproach,
        mileMarker,
        locationReferencePoint,
        phone2,
        phoneFuel,
        fax,
        email2,
        emailfuel,
        url,
        url2,
        vhfMonitored,
        vhfWorking,
        vhfChannel,
        pointOfContact,
        pointOfContact2,
        pointOfContactFuel,
        managementCompany,
        hours,
        dockType,
        depthDockside,
        tideRange,
        largestVessel,
        slipsTotal,
        content,
        slipsTransient,
        bulkheadLength,
        paymentTypes,
        dockrateDaily,
        dockrateWeekly,
        dockrateMonthly,
        dockrateAnnual,
        dockrateComments,
        liveaboardAllowed,
        mooringsOffered,
        mooringsIcon,
        docksidePhone,
        docksideCable,
        docksideWater,
        docksideWifi,
        amps15,
        amps20,
        amps30,
        amps50,
        amps100,
        amps200plus,
        volts110,
        volts220,
        volts480,
        meteredElectric,
        amenitiesRestrooms,
        amenitiesShowers,
        amenitiesPompout,
        amenitiesLaundry,
        amenitiesLoungeInternet,
        amenitiesIce,
        amenitiesSnacks,
        amenitiesShopping,
        amenitiesPool,
        amenitiesGrills,
        amenitiesSecurity,
        amenitiesMeetingFacilities,
        amenitiesYachtBrokerage,
        amenitiesPetFriendly,
        /**
         * No case in getTypeForField covers this key, so it is WGNoValue and getStringForField
         * returns null; the stored moorings flag is read through mooringsIcon.
         */
        mooringIcon,
        fuelGasOctane87,
        fuelGasOctane89,
        fuelGasOctane90,
        fuelGasOctane91,
        fuelGasOctane92,
        fuelGasOctane93,
        fuelGasOctane94,
        /**
         * Raw-value aliases: these keys return the same fields as fuelGasOctane87 to
         * fuelGasOctane94 but without the display rewording, which is the form
         * cleanStringValueField and hasFuel parse.
         */
        fuelGas87,
        fuelGas89,
        fuelGas90,
        fuelGas91,
        fuelGas92,
        fuelGas93,
        fuelGas94,
        fuelGasNonEthanol,
        fuelGasValvtect,
        fuelDiesel,
        fuelDieselValvtect,
        discountVolume,
        discountCruisingClub,
        discountBoatus,
        discountSeaTow,
        discountAglca,
        discountMtoa,
        discountSsca,
        discountOther,
        fuelComments,
        fuelLastPrice,
        repairsHull,
        repairsEngineInboard,
        repairsEngineOutboard,
        repairsPropellers,
        doItYourself,
        LaborRateHourly,
        hauloutPrice,
        pressureWashPrice,
        blockPrice,
        layDays,
        travelift,
        travelift2,
        crane,
        railway,
        dryStorage,
        transportationTypes,
        nearbyGrocery,
        nearbyRestaurant,
        nearbyMotel,
        nearbyAtmBank,
        nearbyPostOffice,
        nearbyBeach,
        nearbyLiquorStore,
        nearbyPharmacy,
        nearbyFedexUps,
        nearbyAirport,
        nearbyCarRental,
        nearbyTown,
        nearbyMarineSupplies,
        nearbyPropane,
        nearbyGolf,
        nearbyTennis,
        nearbyHospital,
        nearbyHardware,
        nearbyDoctor,
        nearbyDentist,
        nearbyVeterinarian,
        nearbyDryCleaner,
        nearbyLaundromat,
        nearbyShopping,
        nearbyFitnessCenter,
        noteworthy,
        /**
         * This key and mcuEndDate have no case in getTypeForField, so getStringForField gives null
         * for them; the timestamps are read through their getters.
         */
        mcuEffectiveDate,
        mcuEndDate,
        approachAndDocking,
        facilities,
        staffComments,
        specials,
        events,
        urlReservations,
        urlWebcam,
        urlFacebook,
        urlInstagram,
        urlYoutube,
        videoEmbedCode,
        cruisingClubPartner,
        aglcaSponsor,
        abmSponsor,
        onSpotSponsor,
        snagAslipUrl,
        reviewsUrl,
        listingUrl,
        /**
         * These two keys have no backing field: every read recomputes them from the fuel fields
         * and the fuel preference.
         */
        lowestFuelPrice,
        lowestFuelPriceCategory,
        location,
        depth,
        tide,
        holdingComments,
        windProtectionComments,
        currentFlowComments,
        wakeProtectionComments,
        scenicBeautyComments,
        easeOfShoppingComments,
        shoreAccessComments,
        petFriendlyComments,
        cellServiceComments,
        wifiComments,
        description,
        bridgeType,
        verticalClearance,
        horizontalClearance,
        schedule,
        comments,
        chambers,
        size,
        tieOff,
        source,
        sourceUrl,
        postDate,
        expirationDate,
        NumberOfWGMarkerFields
    }
    
    /**
     * Returns a copy of a bridge icon enlarged by 25 px each way, with a filled circle in the
     * top-right area showing the vertical clearance. The circle is blue when the clearance is at
     * least the boat height plus MARGIN_HEIGHT and red otherwise. The shown text and the outcome
     * are also kept in verticalClerance and isSafeHeight for getWGMarkerIcon to build the icon
     * name. The input must be a BitmapDrawable and mPrefs must already be loaded.
     */
    private Drawable addRedDotToIcon(Drawable drawableWgIcon) {

    	
        Bitmap bitmapWgIcon = ((BitmapDrawable) drawableWgIcon).getBitmap();
        int paddingWgIcon = 25;
        // Width and height grow by the same padding, and the dot is sized from the padded width; a
        // 40 px wide icon gives sizeWgIcon 65.
        int sizeWgIcon = bitmapWgIcon.getWidth()+paddingWgIcon;
        // A new ARGB_8888 bitmap starts fully transparent, so the added margin around the copied
        // icon stays see-through.
        Bitmap newBitmapWgIcon = Bitmap.createBitmap(sizeWgIcon, bitmapWgIcon.getHeight()+paddingWgIcon, Bitmap.Config.ARGB_8888);
        Canvas canvasWgIcon = new Canvas(newBitmapWgIcon);
        // The original is drawn at the top-left, so the extra pixels appear on the right and
        // bottom edges, and the dot placed near the top-right can overlap the icon.
        canvasWgIcon.drawBitmap(bitmapWgIcon, 0, 0, null);
        // From here the padding is only the gap between the dot and the top and right edges.
        paddingWgIcon = 5;
     
        Paint paintWgIcon = new Paint();
        paintWgIcon.setStyle(Paint.Style.FILL);
        paintWgIcon.setColor(Color.RED);
        // For a 40 px icon the radius is 65 / 5 = 13, so the dot centre lands at x = 65 - 13 - 5 =
        // 47 and y = 13 + 5 = 18.
        float wgIconRadius = sizeWgIcon/5.0f;
       
        float xDot = sizeWgIcon-wgIconRadius-paddingWgIcon;
        float yDot = wgIconRadius + paddingWgIcon;
        
        Paint paintTest = new Paint();
        paintTest.setColor(Color.WHITE);
        // Text size equals the radius. Drawing at yDot + radius / 3 (about 4.3 px lower for radius
        // 13) moves the baseline down so the centred text sits near the middle of the dot.
        paintTest.setTextSize(wgIconRadius);
        paintTest.setTextAlign(Paint.Align.CENTER);
        paintTest.setTypeface(Typeface.DEFAULT_BOLD);
       
        // Only the first space-separated token is used, so "12.5 ft" yields "12.5". A null value,
        // or one starting with a space, skips the block. The dot then keeps its red default and
        // shows whatever verticalClerance already holds from an earlier call on this object.
        if(getVerticalClearance()!= null && !getVerticalClearance().split(" ")[0].isEmpty()) {
        try {
        double appo;
        // Commas become dots so that a decimal comma such as "3,5" can be read by
        // Double.parseDouble.
        String appoHeight = getVerticalClearance().split(" ")[0].replace(",", ".");
        
		// The threshold is the current user's boat height plus MARGIN_HEIGHT, passed through
		// Utility.depthString and cut to its first token, so it is parsed the same way as the
		// clearance.
		String safeHeight = Utility.depthString(Friend.mySelf(ApplicationContextProvider.getContext()).getBoatHeight() + MARGIN_HEIGHT).split(" ")[0].replace(",", "."); 
			
		// The preference key is depthUnit. Any value other than 1, including the default 0, leaves
		// the number as read.
		int selectedUnitsExternal = mPrefs.getInt("depthUnit", 0);

		// depth unit 1: convert the clearance from feet to meters
		if(selectedUnitsExternal == 1) {
			appo = Double.parseDouble(appoHeight);
			appo = appo / 3.280839895; 
			// Values of 10 or more are shown without decimals and smaller ones with two, which
			// keeps the dot text short. For the input 12.5, unit 0 shows "13" (half-up rounding),
			// and unit 1 shows "3.81", since 12.5 / 3.2808 = 3.81.
			if(appo>=10)
			verticalClerance = String.format("%.0f", appo);
			else verticalClerance = String.format("%.2f", appo);
			// String.format uses the default locale, which may write a decimal comma; turning it
			// back into a dot keeps the later Double.parseDouble working.
			verticalClerance = verticalClerance.replace(",", ".");
		}
		

		else {
			// Without conversion the token is shown as read, rounded by the same 10-or-more rule.
			appo = Double.parseDouble(appoHeight); 
			if(appo>=10)
			verticalClerance = String.format("%.0f", appo);
			else verticalClerance = String.format("%.2f", appo); 
			verticalClerance = verticalClerance.replace(",", ".");
			}
		
		Log.v("test", "boatHeight: "+safeHeight+" WG3: "+appo+" nome: "+getName());
		// The comparison uses the rounded text shown in the dot, not the raw value. Only a
		// threshold strictly above it gives red and isSafeHeight false, so an equal threshold
		// counts as passing.
		if(Double.parseDouble(safeHeight)> Double.parseDouble(verticalClerance)) {
			paintWgIcon.setColor(Color.RED);
			isSafeHeight = false;
			Log.v("test", "colore: RED");
		} else { 
			paintWgIcon.setColor(Color.BLUE);
			isSafeHeight = true;
			Log.v("test", "colore: BLUE");
		}
        } catch (NumberFormatException e) {
        	// Reached before any colour change, so the dot stays red and isSafeHeight keeps its
        	// previous value. verticalClerance is already updated if only the threshold failed to
        	// parse; otherwise it also keeps its previous text.
        	Log.v("test", "clearance not numeric: "+getVerticalClearance());
        }
        }
        
        // The circle and text are drawn whether or not a clearance was parsed, so every call of
        // this method shows a dot.
        canvasWgIcon.drawCircle(xDot, yDot, wgIconRadius, paintWgIcon);
        canvasWgIcon.drawText(verticalClerance, xDot, yDot+wgIconRadius/3, paintTest);
        // Built with the application Resources so the new BitmapDrawable takes the device display
        // density.
        Drawable outputDrawable = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), newBitmapWgIcon); 
        		
        return outputDrawable;
    }
    
    /**
     * Values are stored as delivered, mostly as strings even for numbers, prices and yes/no flags;
     * captions, rewording and price parsing happen on read through getStringForField and the fuel
     * helpers.
     */
    protected String mAbmSponsor;
	protected String mAddrCity;
	protected String mAddrCountry;
	protected String mAddrMailing;
	protected String mAddrState;
	protected String mAddrStreet;
	protected String mAddrZip;
	protected String mAglcaSponsor;
	protected String mAmenitiesGrills;
	protected String mAmenitiesIce;
	protected String mAmenitiesLaundry;
	protected String mAmenitiesLoungeInternet;
	protected String mAmenitiesMeetingFacilities;
	protected String mAmenitiesPetFriendly;
	protected String mAmenitiesPompout;
	protected String mAmenitiesPool;
	protected String mAmenitiesRestrooms;
	protected String mAmenitiesSecurity;
	protected String mAmenitiesShopping;
	protected String mAmenitiesShowers;
	protected String mAmenitiesSnacks;
	protected String mAmenitiesYachtBrokerage;
	protected String mAmps100;
	protected String mAmps15;
	protected String mAmps20;
	protected String mAmps200plus;
	protected String mAmps30;
	protected String mAmps50;
	protected String mApproachAndDocking;
	protected String mBlockPrice;
	protected String mBodyOfWaters;
	protected String mBridgeType;
	protected String mBulkheadLength;
	protected String mCellServiceComments;
	protected String mChambers;
	protected String mComments;
	protected String mCommentsUrl;
	protected String mContent;
	protected String mCrane;
	protected String mCruisingClubPartner;
	protected String mCurrentFlowComments;
	protected String mDepth;
	protected String mDepthApproach;
	protected String mDepthDockside;
	protected String mDescription;
	protected String mDiscountAglca;
	protected String mDiscountBoatus;
	protected String mDiscountCruisingClub;
	protected String mDiscountMtoa;
	protected String mDiscountOther;
	protected String mDiscountSeaTow;
	protected String mDiscountSsca;
	protected String mDiscountVolume;
	/**
	 * getPosition returns these two together, and getStringForNumber formats them through Utility
	 * for the displayLat and displayLon keys.
	 */
	protected double mDisplayLat;
	protected double mDisplayLon;
	protected String mDoItYourself;
	protected String mDockType;
	protected String mDockrateAnnual;
	protected String mDockrateComments;
	protected String mDockrateDaily;
	protected String mDockrateMonthly;
	protected String mDockrateWeekly;
	protected String mDocksideCable;
	protected String mDocksidePhone;
	protected String mDocksideWater;
	protected String mDocksideWifi;
	protected String mDryStorage;
	protected String mEaseOfShoppingComments;
	protected String mEmail;
	protected String mEmail2;
	protected String mEmailfuel;
	protected String mEvents;
	protected Timestamp mExpirationDate;
	protected String mFacilities;
	protected String mFax;
	protected String mFuelComments;
	protected String mFuelDiesel;
	protected String mFuelDieselValvtect;
	protected String mFuelGasNonEthanol;
	protected String mFuelGasOctane87;
	protected String mFuelGasOctane89;
	protected String mFuelGasOctane90;
	protected String mFuelGasOctane91;
	protected String mFuelGasOctane92;
	protected String mFuelGasOctane93;
	protected String mFuelGasOctane94;
	protected String mFuelGasValvtect;
	protected String mFuelLastPrice;
	protected String mHauloutPrice;
	protected String mHoldingComments;
	protected String mHorizontalClearance;
	protected String mHours;
	protected long mId_;
	protected String mLaborRateHourly;
	protected String mLargestVessel;
	protected Timestamp mLastUpdate;
	protected String mLayDays;
	protected String mListingUrl;
	protected String mLiveaboardAllowed;
	protected String mLocation;
	protected String mLocationReferencePoint;
	protected String mManagementCompany;
	protected Timestamp mMcuEffectiveDate;
	protected Timestamp mMcuEndDate;
	protected String mMeteredElectric;
	protected String mMileMarker;
	protected String mMooringsIcon;
	protected String mMooringsOffered;
	protected String mName;
	protected String mNearbyAirport;
	protected String mNearbyAtmBank;
	protected String mNearbyBeach;
	protected String mNearbyCarRental;
	protected String mNearbyDentist;
	protected String mNearbyDoctor;
	protected String mNearbyDryCleaner;
	protected String mNearbyFedexUps;
	protected String mNearbyFitnessCenter;
	protected String mNearbyGolf;
	protected String mNearbyGrocery;
	protected String mNearbyHardware;
	protected String mNearbyHospital;
	protected String mNearbyLaundromat;
	protected String mNearbyLiquorStore;
	protected String mNearbyMarineSupplies;
	protected String mNearbyMotel;
	protected String mNearbyPharmacy;
	protected String mNearbyPostOffice;
	protected String mNearbyPropane;
	protected String mNearbyRestaurant;
	protected String mNearbyShopping;
	protected String mNearbyTennis;
	protected String mNearbyTown;
	protected String mNearbyVeterinarian;
	protected String mNoteworthy;
	protected String mOnSpotSponsor;
	protected String mPaymentTypes;
	protected String mPetFriendlyComments;
	protected String mPhone;
	protected String mPhone2;
	protected String mPhoneFuel;
	protected String mPointOfContact;
	protected String mPointOfContact2;
	protected String mPointOfContactFuel;
	protected Timestamp mPostDate;
	protected String mPressureWashPrice;
	protected String mRailway;
	protected String mRepairsEngineInboard;
	protected String mRepairsEngineOutboard;
	protected String mRepairsHull;
	protected String mRepairsPropellers;
	protected String mReviewsUrl;
	protected String mScenicBeautyComments;
	protected String mSchedule;
	protected String mShoreAccessComments;
	protected String mSize;
	protected String mSlipsTotal;
	protected String mSlipsTransient;
	protected String mSnagAslipUrl;
	protected String mSource;
	protected String mSourceUrl;
	protected String mSpecials;
	protected String mStaffComments;
	protected String mTide;
	protected String mTideRange;
	protected String mTieOff;
	protected String mTransportationTypes;
	protected String mTravelift;
	protected String mTravelift2;
	/**
	 * Holds a WGMarkerType ordinal. Every type test in the class compares it with ordinal(), so
	 * reordering WGMarkerType changes what stored values mean.
	 */
	protected int mType;
	protected String mUrl;
	protected String mUrl2;
	protected String mUrlFacebook;
	protected String mUrlInstagram;
	protected String mUrlReservations;
	protected String mUrlWebcam;
	protected String mUrlYoutube;
	protected String mVerticalClearance;
	protected String mVhfChannel;
	protected String mVhfMonitored;
	protected String mVhfWorking;
	protected String mVideoEmbedCode;
	protected String mVolts110;
	protected String mVolts220;
	protected String mVolts480;
	protected String mWakeProtectionComments;
	protected long mWgId;
	protected String mWifiComments;
	protected String mWindProtectionComments;
	/**
	 * clear() does not reset these four, so a refilled instance keeps their old values unless they
	 * are set again.
	 */
	protected Boolean mAmenityGroup = false;
	protected String mBar;
	protected Timestamp mDockagePriceDate;
	protected float mBeamMax;

	// clearance text and color state of the bridge icon dot
	private String verticalClerance = "";
	/**
	 * Set only when the height comparison in addRedDotToIcon completes; until then its default
	 * false is what the bridge icon name carries.
	 */
	private boolean isSafeHeight = false;
	/**
	 * Added to the boat height before the comparison in addRedDotToIcon, so a clearance within
	 * this margin of the boat height turns the dot red; a boat height of 30 gives a raw threshold
	 * of 35 before formatting.
	 */
	private double MARGIN_HEIGHT = 5.0;

    
    /**
     * Locks are the only excluded type; every other value, including the 0 left by clear() (which
     * equals WGMarina), allows stars.
     */
    protected boolean canHaveStars() {
    		return (mType != WGMarkerType.WGLock.ordinal());
    }
    
    /**
     * Resets the stored listing fields to null or zero so the instance can be refilled. mType
     * becomes 0, WGMarina's ordinal, so a cleared object reads as a marina. mPrefs, mIconName,
     * verticalClerance and isSafeHeight are left alone, so the last icon name remains until
     * getWGMarkerIcon runs again.
     */
    public void clear() {
        mId_ = 0;
        mType = 0;
        mLastUpdate = null;
        mWgId = 0;
        mName = null;
        mDisplayLat = 0.0;
        mDisplayLon = 0.0;
        mAddrCity = null;
        mAddrMailing = null;
        mAddrCountry = null;
        mAddrState = null;
        mAddrStreet = null;
        mAddrZip = null;
        mBodyOfWaters = null;
        mPhone = null;
        mPhone2 = null;
        mEmail = null;
        mDepthApproach = null;
        mMileMarker = null;
        mLocationReferencePoint = null;
        mPhoneFuel = null;
        mFax = null;
        mEmail2 = null;
        mEmailfuel = null;
        mUrl = null;
        mUrl2 = null;
        mVhfMonitored = null;
        mVhfWorking = null;
        mVhfChannel = null;
        mPointOfContact = null;
        mPointOfContact2 = null;
        mPointOfContactFuel = null;
        mManagementCompany = null;
        mHours = null;
        mDockType = null;
        mDepthDockside = null;
        mTideRange = null;
        mLargestVessel = null;
        mSlipsTotal = null;
        mSlipsTransient = null;
        mBulkheadLength = null;
        mPaymentTypes = null;
        mDockrateDaily = null;
        mDockrateWeekly = null;
        mDockrateMonthly = null;
        mDockrateAnnual = null;
        mDockrateComments = null;
        mLiveaboardAllowed = null;
        mMooringsOffered = null;
        mMooringsIcon = null;
        mDocksidePhone = null;
        mDocksideCable = null;
        mDocksideWater = null;
        mDocksideWifi = null;
        mAmps15 = null;
        mAmps20 = null;
        mAmps30 = null;
        mAmps50 = null;
        mAmps100 = null;
        mAmps200plus = null;
        mVolts110 = null;
        mVolts220 = null;
        mVolts480 = null;
        mMeteredElectric = null;
        mAmenitiesRestrooms = null;
        mAmenitiesShowers = null;
        mAmenitiesPompout = null;
        mAmenitiesLaundry = null;
        mAmenitiesLoungeInternet = null;
        mAmenitiesIce = null;
        mAmenitiesSnacks = null;
        mAmenitiesShopping = null;
        mAmenitiesPool = null;
        mAmenitiesGrills = null;
        mAmenitiesSecurity = null;
        mAmenitiesMeetingFacilities = null;
        mAmenitiesYachtBrokerage = null;
        mAmenitiesPetFriendly = null;
        mFuelGasOctane87 = null;
        mFuelGasOctane89 = null;
        mFuelGasOctane90 = null;
        mFuelGasOctane91 = null;
        mFuelGasOctane92 = null;
        mFuelGasOctane93 = null;
        mFuelGasOctane94 = null;
        mFuelGasNonEthanol = null;
        mFuelGasValvtect = null;
        mFuelDiesel = null;
        mFuelDieselValvtect = null;
        mDiscountVolume = null;
        mDiscountCruisingClub = null;
        mDiscountBoatus = null;
        mDiscountSeaTow = null;
        mDiscountAglca = null;
        mDiscountMtoa = null;
        mDiscountSsca = null;
        mDiscountOther = null;
        mFuelComments = null;
        mFuelLastPrice = null;
        mRepairsHull = null;
        mRepairsEngineInboard = null;
        mRepairsEngineOutboard = null;
        mRepairsPropellers = null;
        mDoItYourself = null;
        mLaborRateHourly = null;
        mHauloutPrice = null;
        mPressureWashPrice = null;
        mBlockPrice = null;
        mLayDays = null;
        mTravelift = null;
        mTravelift2 = null;
        mCrane = null;
        mRailway = null;
        mDryStorage = null;
        mTransportationTypes = null;
        mNearbyGrocery = null;
        mNearbyRestaurant = null;
        mNearbyMotel = null;
        mNearbyAtmBank = null;
        mNearbyPostOffice = null;
        mNearbyBeach = null;
        mNearbyLiquorStore = null;
        mNearbyPharmacy = null;
        mNearbyFedexUps = null;
        mNearbyAirport = null;
        mNearbyCarRental = null;
        mNearbyTown = null;
        mNearbyMarineSupplies = null;
        mNearbyPropane = null;
        mNearbyGolf = null;
        mNearbyTennis = null;
        mNearbyHospital = null;
        mNearbyHardware = null;
        mNearbyDoctor = null;
        mNearbyDentist = null;
        mNearbyVeterinarian = null;
        mNearbyDryCleaner = null;
        mNearbyLaundromat = null;
        mNearbyShopping = null;
        mNearbyFitnessCenter = null;
        mNoteworthy = null;
        mMcuEffectiveDate = null;
        mMcuEndDate = null;
        mApproachAndDocking = null;
        mFacilities = null;
        mStaffComments = null;
        mSpecials = null;
        mEvents = null;
        mUrlReservations = null;
        mUrlWebcam = null;
        mUrlFacebook = null;
        mUrlInstagram = null;
        mUrlYoutube = null;
        mVideoEmbedCode = null;
        mCruisingClubPartner = null;
        mAglcaSponsor = null;
        mAbmSponsor = null;
        mOnSpotSponsor = null;
        mSnagAslipUrl = null;
        mReviewsUrl = null;
        mListingUrl = null;
        mLocation = null;
        mDepth = null;
        mTide = null;
        mHoldingComments = null;
        mWindProtectionComments = null;
        mCurrentFlowComments = null;
        mWakeProtectionComments = null;
        mScenicBeautyComments = null;
        mEaseOfShoppingComments = null;
        mShoreAccessComments = null;
        mPetFriendlyComments = null;
        mCellServiceComments = null;
        mWifiComments = null;
        mDescription = null;
        mBridgeType = null;
        mVerticalClearance = null;
        mHorizontalClearance = null;
        mSchedule = null;
        mComments = null;
        mChambers = null;
        mContent = null;
        mSize = null;
        mTieOff = null;
        mSource = null;
        mSourceUrl = null;
        mCommentsUrl = null;
        mPostDate = null;
        mExpirationDate = null;
    }
    
    /**
     * Turns a fuel price text into a plain number string, or returns the sentinel NOUSABLEDATA
     * when the input is shorter than six characters or any step throws. Text containing "not" has
     * its bracketed percentage parsed and added to the price. Other text only loses its ", tax
     * included" suffix.
     */
    private String cleanStringValueField(String value) {
    	if (value.length() < 6) {
    		return "NOUSABLEDATA";
    	}
    	
    	// Trace of the percentage path: "Yes, $3.50, tax not included (7%)" first loses its "Yes,
    	// $" prefix, becoming "3.50, tax not included (7%)".
    	String taxed_n1 = "Yes, $";
    	String taxed_n2 = ", tax included";
    	String taxed_n3 = "not";

    	try {
    		float taxPercentual = -1f;
    		String cleanedString = value.replace(taxed_n1, "");
    		
    		if (cleanedString.contains(taxed_n3)) {
        		int percentualBeginIndex = cleanedString.indexOf("(");
        		int percentualLenght = cleanedString.indexOf("%");
        		// The percentage is the text between the first "(" and the first "%", here "7". If
        		// either mark is missing, substring or Float.valueOf throws and the sentinel is
        		// returned.
        		taxPercentual = Float.valueOf(cleanedString.substring(percentualBeginIndex + 1, percentualLenght));
        		
        		int taxBeginIndex = cleanedString.indexOf(",");
        		int taxEndIndex = cleanedString.indexOf(")");
        		
        		// Everything from the first comma up to, but not including, the first ")" is
        		// removed, leaving "3.50)". The next two replaces drop leftover commas and the
        		// bracket, giving "3.50".
        		String taxString = cleanedString.substring(taxBeginIndex, taxEndIndex);
        		cleanedString = cleanedString.replace(taxString, "");
        		cleanedString = cleanedString.replace(",", "");
        		cleanedString = cleanedString.replace(")", "");
    		} else {
    			// Here only the suffix is removed, so "Yes, $3.50, tax included" becomes "3.50".
    			// This path returns the remaining text without checking that it is numeric.
    			cleanedString = cleanedString.replace(taxed_n2, "");
    		}
    		
    		// taxPercentual stays at -1 on the suffix path, and a parsed 0% also fails this test,
    		// so both return the text unchanged.
    		if (taxPercentual > 0f) {
        		float price = Float.valueOf(cleanedString);
        		// Adds the percentage to the price: 3.50 + 3.50 / 100 * 7 = 3.745, formatted with
        		// "%f" under Locale.US as "3.745000", so the separator is always a dot.
        		price = price + ((price / 100) * taxPercentual);
        		cleanedString = String.format(Locale.US, "%f", price);
    		}
    		
    		return cleanedString;    		
    	} catch (Exception e) {
    		return "NOUSABLEDATA";
    	}    	
    }
    
    private String appendUnitsFuelPrice(String stringValue) {
    	return stringValue;
    }

    private String appendUnitsLength(String stringValue) {
    	return stringValue;
    }

    private String appendUnitsLengthPrice(String stringValue) {
    	return stringValue;
    }

	/**
	 * Returns the price text chosen by getLowestFuelPrice as a float. It returns -1 when the
	 * marina has no fuel of the selected kind, when the text is null or the sentinel, or when it
	 * does not parse; the empty string returned for a missing diesel field fails the parse, so it
	 * also ends as -1.
	 */
	@Override
	public float fuelPrice() {
		if (hasFuel() == false)
			return -1.0f;

		// lowestFuelPrice is computed on read, so this call reads preferences and may run
		// cleanStringValueField on several gas grades.
		String fuel_str = getStringForField(WGMarkerField.lowestFuelPrice);			

		if ((fuel_str == null) || (fuel_str == "NOUSABLEDATA"))
			return -1.0f;

		float fuel_flt = -1.0f;

		try {
			fuel_flt = Float.parseFloat(fuel_str);
		} catch (NumberFormatException e) {
			Log.v("WGMarkerData", "Error parsing orice_str value ");
	    }

		return fuel_flt;
	}

	/**
	 * Mean rating from WGDatabaseHelper's review data, keyed by the local mId_ rather than mWgId.
	 * The total is cast to float before dividing, so a total of 7 over 2 reviews gives 3.5. With
	 * no reviews it returns 0, which getStarts shows as poor.
	 */
	private float getAverageStars() {
		long stars = WGDatabaseHelper.get().countReviewsDataForWGMarkerID(mId_);

		if (stars > 0)
			return (float) WGDatabaseHelper.get().totalRatingForWGMarkerID(mId_) / stars;
		else
			return 0.0f;
	}

	/**
	 * Picks the price text for the fuel kind selected in preferences. Non-marinas and unset fields
	 * give "". Diesel mode gives the diesel text after cleanStringValueField, possibly the
	 * sentinel. Gas mode gives the first usable grade, or the sentinel from the last set grade
	 * when none is usable.
	 */
	private String getLowestFuelPrice() {
		if (mPrefs == null)
			mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

		// The preference defaults to "DIESEL", so gas is chosen only when some other value has
		// been saved under this key.
		boolean isDiesel = mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL").equals("DIESEL");

		String result = "";
		if (mType == WGMarkerType.WGMarina.ordinal()) {
			if (isDiesel) {
				// A marina with no diesel field returns "", which fuelPrice cannot parse and
				// reports as -1.
				if (getStringForField(WGMarkerField.fuelDiesel) != null)
					result = cleanStringValueField(getStringForField(WGMarkerField.fuelDiesel));
			} else {
				// first gas grade with a usable price wins
				WGMarkerField[] gasFields = {
						WGMarkerField.fuelGas87,
						WGMarkerField.fuelGas89,
						WGMarkerField.fuelGas90,
						WGMarkerField.fuelGas91,
						WGMarkerField.fuelGas92,
						WGMarkerField.fuelGas93,
						WGMarkerField.fuelGas94
				};
				for (WGMarkerField gasField : gasFields) {
					if (getStringForField(gasField) != null) {
						result = cleanStringValueField(getStringForField(gasField));
						if (!result.equals("NOUSABLEDATA"))
							return result;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns a short label for the fuel category behind the lowest price, or "" when none
	 * applies. Unlike getLowestFuelPrice, it does not check the marker type.
	 */
	private String getLowestFuelPriceCategory() {
		if (mPrefs == null)
			mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

		boolean isDiesel = mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL").equals("DIESEL");

		// In diesel mode a set fuelDieselValvtect wins over a volume discount. If neither is set,
		// every gas test below fails on !isDiesel and the method returns "".
		if (isDiesel) {
			if (getStringForField(WGMarkerField.fuelDieselValvtect) != null)
				return "ValvTect";
			if (getStringForField(WGMarkerField.discountVolume) != null)
				return "Vol. Discount";
		}

		// only the first octane grade with a value is checked
		if (getStringForField(WGMarkerField.fuelGasOctane87) != null && !isDiesel) {
			// fuelGas87 reads the same field as fuelGasOctane87, so this tests whether the grade
			// found to be present also has a usable price.
			if (!cleanStringValueField(getStringForField(WGMarkerField.fuelGas87)).equals("NOUSABLEDATA"))
				return "87 Octane";
		} else if (getStringForField(WGMarkerField.fuelGasOctane89) != null && !isDiesel) {
			if (!cleanStringValueField(getStringForField(WGMarkerField.fuelGas89)).equals("NOUSABLEDATA"))
				return "89 Octane";
		} else if (getStringForField(WGMarkerField.fuelGasOctane90) != null && !isDiesel) {
			if (!cleanStringValueField(getStringForField(WGMarkerField.fuelGas90)).equals("NOUSABLEDATA"))
				return "90 Octane";
		} else if (getStringForField(WGMarkerField.fuelGasOctane91) != null && !isDiesel) {
			if (!cleanStringValueField(getStringForField(WGMarkerField.fuelGas91)).equals("NOUSABLEDATA"))
				return "91 Octane";
		} else if (getStringForField(WGMarkerField.fuelGasOctane92) != null && !isDiesel) {
			if (!cleanStringValueField(getStringForField(WGMarkerField.fuelGas92)).equals("NOUSABLEDATA"))
				return "92 Octane";
		} else if (getStringForField(WGMarkerField.fuelGasOctane93) != null && !isDiesel) {
			if (!cleanStringValueField(getStringForField(WGMarkerField.fuelGas93)).equals("NOUSABLEDATA"))
				return "93 Octane";
		} else if (getStringForField(WGMarkerField.fuelGasOctane94) != null && !isDiesel
				&& !cleanStringValueField(getStringForField(WGMarkerField.fuelGas94)).equals("NOUSABLEDATA")) {
			return "94 Octane";
		}
		return "";
	}

	/**
	 * Maps an average rating to five star characters and a word. Each band ends at x.4, so 3.4 is
	 * average and 3.5 good: 3.5 fails the first three tests and passes the <= 4.4 test, giving
	 * four filled stars and "(good)".
	 */
	private String getStarts(float averageStars) {
		if (averageStars <= 1.4)
			return "\u2605\u2606\u2606\u2606\u2606 (poor)";
		else if (averageStars <= 2.4f)
			return "\u2605\u2605\u2606\u2606\u2606 (fair)";
		else if (averageStars <= 3.4f)
			return "\u2605\u2605\u2605\u2606\u2606 (average)";
		else if (averageStars <= 4.4f)
			return "\u2605\u2605\u2605\u2605\u2606 (good)";
		else
			return "\u2605\u2605\u2605\u2605\u2605 (excellent)";
	}

	public String getAbmSponsor() {
		return mAbmSponsor;
	}

	public String getAddrCity() {
		return mAddrCity;
	}

	public String getAddrCountry() {
		return mAddrCountry;
	}

    /**
     * Compares the lower-cased text with exactly "yes", "nearby" and "no". Null and any other
     * text, such as "Yes, fee", give WGUnknown.
     */
    public WGBoolType getBoolValueForStringBool(String tempstr) {
        WGBoolType res = WGBoolType.WGUnknown;
        if (tempstr == null) {
            return res;
        }

        String searchstr = tempstr.toLowerCase();
        if (searchstr.equals("yes")) {
            res = WGBoolType.WGTrue;
        }
        if (searchstr.equals("nearby")) {
            res = WGBoolType.WGNearBy;
        }
        if (searchstr.equals("no")) {
            res = WGBoolType.WGFalse;
        }
        return res;
    }

	public String getAddrMailing() {
		return mAddrMailing;
	}

	public String getAddrState() {
		return mAddrState;
	}

	public String getAddrStreet() {
		return mAddrStreet;
	}

	public String getAddrZip() {
		return mAddrZip;
	}

	public String getAglcaSponsor() {
		return mAglcaSponsor;
	}

	public String getAmenitiesGrills() {
		return mAmenitiesGrills;
	}

	public String getAmenitiesIce() {
		return mAmenitiesIce;
	}

	public String getAmenitiesLaundry() {
		return mAmenitiesLaundry;
	}

	public String getAmenitiesLoungeInternet() {
		return mAmenitiesLoungeInternet;
	}

	public String getAmenitiesMeetingFacilities() {
		return mAmenitiesMeetingFacilities;
	}

	public String getAmenitiesPetFriendly() {
		return mAmenitiesPetFriendly;
	}

	public String getAmenitiesPompout() {
		return mAmenitiesPompout;
	}

	public String getAmenitiesPool() {
		return mAmenitiesPool;
	}

	public String getAmenitiesRestrooms() {
		return mAmenitiesRestrooms;
	}

	public String getAmenitiesSecurity() {
		return mAmenitiesSecurity;
	}

	public String getAmenitiesShopping() {
		return mAmenitiesShopping;
	}

	public String getAmenitiesShowers() {
		return mAmenitiesShowers;
	}

	public String getAmenitiesSnacks() {
		return mAmenitiesSnacks;
	}

	public String getAmenitiesYachtBrokerage() {
		return mAmenitiesYachtBrokerage;
	}

	public String getAmps100() {
		return mAmps100;
	}

	public String getAmps15() {
		return mAmps15;
	}

	public String getAmps20() {
		return mAmps20;
	}

	public String getAmps200plus() {
		return mAmps200plus;
	}

	public String getAmps30() {
		return mAmps30;
	}

	public String getAmps50() {
		return mAmps50;
	}

	public String getApproachAndDocking() {
		return mApproachAndDocking;
	}

	public String getBlockPrice() {
		return mBlockPrice;
	}

	public String getBodyOfWaters() {
		return mBodyOfWaters;
	}

	public String getBridgeType() {
		return mBridgeType;
	}

	public String getBulkheadLength() {
		return mBulkheadLength;
	}

	public String getCellServiceComments() {
		return mCellServiceComments;
	}

	public String getChambers() {
		return mChambers;
	}

	public String getComments() {
		return mComments;
	}

	public String getCommentsUrl() {
		return mCommentsUrl;
	}

	public String getContent() {
		return mContent;
	}

	public String getCrane() {
		return mCrane;
	}

	public String getCruisingClubPartner() {
		return mCruisingClubPartner;
	}

	public String getCurrentFlowComments() {
		return mCurrentFlowComments;
	}

	public String getDepth() {
		return mDepth;
	}

	public String getDepthApproach() {
		return mDepthApproach;
	}

	public String getDepthDockside() {
		return mDepthDockside;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getDiscountAglca() {
		return mDiscountAglca;
	}

	public String getDiscountBoatus() {
		return mDiscountBoatus;
	}

	public String getDiscountCruisingClub() {
		return mDiscountCruisingClub;
	}

	public String getDiscountMtoa() {
		return mDiscountMtoa;
	}

	public String getDiscountOther() {
		return mDiscountOther;
	}

	public String getDiscountSeaTow() {
		return mDiscountSeaTow;
	}

	public String getDiscountSsca() {
		return mDiscountSsca;
	}

	public String getDiscountVolume() {
		return mDiscountVolume;
	}

	public double getDisplayLat() {
		return mDisplayLat;
	}

	public double getDisplayLon() {
		return mDisplayLon;
	}

	public String getDoItYourself() {
		return mDoItYourself;
	}

	public String getDockType() {
		return mDockType;
	}

	public String getDockrateAnnual() {
		return mDockrateAnnual;
	}

	public String getDockrateComments() {
		return mDockrateComments;
	}

	public String getDockrateDaily() {
		return mDockrateDaily;
	}

	public String getDockrateMonthly() {
		return mDockrateMonthly;
	}

	public String getDockrateWeekly() {
		return mDockrateWeekly;
	}

	public String getDocksideCable() {
		return mDocksideCable;
	}

	public String getDocksidePhone() {
		return mDocksidePhone;
	}

	public String getDocksideWater() {
		return mDocksideWater;
	}

	public String getDocksideWifi() {
		return mDocksideWifi;
	}

	public String getDryStorage() {
		return mDryStorage;
	}

	public String getEaseOfShoppingComments() {
		return mEaseOfShoppingComments;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getEmail2() {
		return mEmail2;
	}

	public String getEmailFuel() {
		return mEmailfuel;
	}

	public String getEvents() {
		return mEvents;
	}

	public Timestamp getExpirationDate() {
		return mExpirationDate;
	}

	public String getFacilities() {
		return mFacilities;
	}

	public String getFax() {
		return mFax;
	}

	public String getFuelComments() {
		return mFuelComments;
	}

	public String getFuelDiesel() {
		return mFuelDiesel;
	}

	public String getFuelDieselValvtect() {
		return mFuelDieselValvtect;
	}

	public String getFuelGasNonEthanol() {
		return mFuelGasNonEthanol;
	}

	public String getFuelGasOctane87() {
		return mFuelGasOctane87;
	}

	public String getFuelGasOctane89() {
		return mFuelGasOctane89;
	}

	public String getFuelGasOctane90() {
		return mFuelGasOctane90;
	}

	public String getFuelGasOctane91() {
		return mFuelGasOctane91;
	}

	public String getFuelGasOctane92() {
		return mFuelGasOctane92;
	}

	public String getFuelGasOctane93() {
		return mFuelGasOctane93;
	}

	public String getFuelGasOctane94() {
		return mFuelGasOctane94;
	}

	public String getFuelGasValvtect() {
		return mFuelGasValvtect;
	}

	public String getFuelLastPrice() {
		return mFuelLastPrice;
	}

	public String getHauloutPrice() {
		return mHauloutPrice;
	}

	public String getHoldingComments() {
		return mHoldingComments;
	}

	public String getHorizontalClearance() {
		return mHorizontalClearance;
	}

	public String getHours() {
		return mHours;
	}

	@Override
	public long getId_() {
		return mId_;
	}

	public String getLaborRateHourly() {
		return mLaborRateHourly;
	}

	public String getLargestVessel() {
		return mLargestVessel;
	}

	public Timestamp getLastUpdate() {
		return mLastUpdate;
	}

	public String getLayDays() {
		return mLayDays;
	}

	public String getListingUrl() {
		return mListingUrl;
	}

	public String getLiveaboardAllowed() {
		return mLiveaboardAllowed;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getLocationReferencePoint() {
		return mLocationReferencePoint;
	}

	public String getManagementCompany() {
		return mManagementCompany;
	}

	/**
	 * Returns the type label built by getStringForNumber, or null when mType is not one of the six
	 * WGMarkerType values.
	 */
	@Override
	public String getMarkerDescription() {
		return getStringForField(WGMarkerField.type);
	}

	/**
	 * Rebuilds the icon on every call, which also refreshes mIconName.
	 */
	@Override
	public Drawable getMarkerIcon() {
		return getWGMarkerIcon();
	}

	public Timestamp getMcuEffectiveDate() {
		return mMcuEffectiveDate;
	}

	public Timestamp getMcuEndDate() {
		return mMcuEndDate;
	}

	public String getMeteredElectric() {
		return mMeteredElectric;
	}

	public String getMileMarker() {
		return mMileMarker;
	}

	public String getMooringsOffered() {
		return mMooringsOffered;
	}

	@Override
	public String getName() {
		return mName;
	}

	public String getNearbyAirport() {
		return mNearbyAirport;
	}

	public String getNearbyAtmBank() {
		return mNearbyAtmBank;
	}

	public String getNearbyBeach() {
		return mNearbyBeach;
	}

	public String getNearbyCarRental() {
		return mNearbyCarRental;
	}

	public String getNearbyDentist() {
		return mNearbyDentist;
	}

	public String getNearbyDoctor() {
		return mNearbyDoctor;
	}

	public String getNearbyDryCleaner() {
		return mNearbyDryCleaner;
	}

	public String getNearbyFedexUps() {
		return mNearbyFedexUps;
	}

	public String getNearbyFitnessCenter() {
		return mNearbyFitnessCenter;
	}

	public String getNearbyGolf() {
		return mNearbyGolf;
	}

	public String getNearbyGrocery() {
		return mNearbyGrocery;
	}

	public String getNearbyHardware() {
		return mNearbyHardware;
	}

	public String getNearbyHospital() {
		return mNearbyHospital;
	}

	public String getNearbyLaundromat() {
		return mNearbyLaundromat;
	}

	public String getNearbyLiquorStore() {
		return mNearbyLiquorStore;
	}

	public String getNearbyMarineSupplies() {
		return mNearbyMarineSupplies;
	}

	public String getNearbyMotel() {
		return mNearbyMotel;
	}

	public String getNearbyPharmacy() {
		return mNearbyPharmacy;
	}

	public String getNearbyPostOffice() {
		return mNearbyPostOffice;
	}

	public String getNearbyPropane() {
		return mNearbyPropane;
	}

	public String getNearbyRestaurant() {
		return mNearbyRestaurant;
	}

	public String getNearbyShopping() {
		return mNearbyShopping;
	}

	public String getNearbyTennis() {
		return mNearbyTennis;
	}

	public String getNearbyTown() {
		return mNearbyTown;
	}

	public String getNearbyVeterinarian() {
		return mNearbyVeterinarian;
	}

	public String getNoteworthy() {
		return mNoteworthy;
	}

	public String getOnSpotSponsor() {
		return mOnSpotSponsor;
	}

	public String getPaymentTypes() {
		return mPaymentTypes;
	}

	public String getPetFriendlyComments() {
		return mPetFriendlyComments;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getPhone2() {
		return mPhone2;
	}

	public String getPhoneFuel() {
		return mPhoneFuel;
	}

	public String getPointOfContact() {
		return mPointOfContact;
	}

	public String getPointOfContact2() {
		return mPointOfContact2;
	}

	public String getPointOfContactFuel() {
		return mPointOfContactFuel;
	}

	/**
	 * Builds a new myGeoPoint on each call from the two display coordinates.
	 */
	@Override
	public myGeoPoint getPosition() {
		return new myGeoPoint(getDisplayLat(), getDisplayLon());
	}

	public Timestamp getPostDate() {
		return mPostDate;
	}

	public String getPressureWashPrice() {
		return mPressureWashPrice;
	}

	public String getRailway() {
		return mRailway;
	}

	public String getRepairsEngineInboard() {
		return mRepairsEngineInboard;
	}

	public String getRepairsEngineOutboard() {
		return mRepairsEngineOutboard;
	}

	public String getRepairsHull() {
		return mRepairsHull;
	}

	public String getRepairsPropellers() {
		return mRepairsPropellers;
	}

	public String getReviewsUrl() {
		return mReviewsUrl;
	}

	public String getScenicBeautyComments() {
		return mScenicBeautyComments;
	}

	public String getSchedule() {
		return mSchedule;
	}

	public String getShoreAccessComments() {
		return mShoreAccessComments;
	}

	public String getSize() {
		return mSize;
	}

	public String getSlipsTotal() {
		return mSlipsTotal;
	}

	public String getSlipsTransient() {
		return mSlipsTransient;
	}

	public String getSnagAslipUrl() {
		return mSnagAslipUrl;
	}

	public String getSource() {
		return mSource;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}

	public String getSpecials() {
		return mSpecials;
	}

	public String getStaffComments() {
		return mStaffComments;
	}

	public String getTide() {
		return mTide;
	}

	public String getTideRange() {
		return mTideRange;
	}

	public String getTieOff() {
		return mTieOff;
	}

	public String getTransportationTypes() {
		return mTransportationTypes;
	}

	public String getTravelift() {
		return mTravelift;
	}

	public String getTravelift2() {
		return mTravelift2;
	}

	@Override
	public int getType() {
		return mType;
	}

	/**
	 * Classifies each key by how getStringForField must render it. Keys without a case, such as
	 * wgId, mooringIcon, the two mcu dates and the count constant, stay WGNoValue and read as
	 * null.
	 */
	public WGFieldType getTypeForField(WGMarkerField field) {
		WGFieldType result = WGFieldType.WGNoValue;
		switch (field) {
			case id_:
			// Both keys are WGInteger, but getStringForNumber only has a text form for type.
			case type:
				result = WGFieldType.WGInteger;
				break;
			// These four go through getBoolValueForStringBool and come back as "Yes", "No" or
			// "Nearby".
			case docksideCable:
			case docksideWater:
			case docksideWifi:
			case docksidePhone:
				result = WGFieldType.WGStringBool;
				break;
			// WGFloat only routes these keys to getStringForNumber. depthApproach and tide are
			// stored as strings and are not parsed there.
			case depthApproach:
			case displayLat:
			case displayLon:
			case tide:
				result = WGFieldType.WGFloat;
				break;
			case nearbyGrocery:
			case nearbyRestaurant:
			case nearbyMotel:
			case nearbyAtmBank:
			case nearbyPostOffice:
			case nearbyBeach:
			case nearbyLiquorStore:
			case nearbyPharmacy:
			case nearbyFedexUps:
			case nearbyAirport:
			case nearbyCarRental:
			case nearbyTown:
			case nearbyMarineSupplies:
			case nearbyPropane:
			case nearbyGolf:
			case nearbyTennis:
			case nearbyHospital:
			case nearbyHardware:
			case nearbyDoctor:
			case nearbyDentist:
			case nearbyVeterinarian:
			case nearbyDryCleaner:
			case nearbyLaundromat:
			case nearbyShopping:
			case nearbyFitnessCenter:
			case addrCity:
			case addrCountry:
			case addrState:
			case addrStreet:
			case addrZip:
			case email:
			case name:
			case phone:
			case vhfMonitored:
			case vhfWorking:
			case addrMailing:
			case bodyOfWater:
			case mileMarker:
			case locationReferencePoint:
			case phone2:
			case phoneFuel:
			case fax:
			case email2:
			case emailfuel:
			case url:
			case url2:
			case pointOfContact:
			case pointOfContact2:
			case pointOfContactFuel:
			case managementCompany:
			case hours:
			case dockType:
			case depthDockside:
			case tideRange:
			case largestVessel:
			case slipsTotal:
			case slipsTransient:
			case bulkheadLength:
			case paymentTypes:
			case dockrateDaily:
			case dockrateWeekly:
			case dockrateMonthly:
			case dockrateAnnual:
			case dockrateComments:
			case liveaboardAllowed:
			case mooringsOffered:
			case mooringsIcon:
			case amps15:
			case amps20:
			case amps30:
			case amps50:
			case amps100:
			case amps200plus:
			case volts110:
			case volts220:
			case volts480:
			case meteredElectric:
			case amenitiesRestrooms:
			case amenitiesShowers:
			case amenitiesPompout:
			case amenitiesLaundry:
			case amenitiesLoungeInternet:
			case amenitiesIce:
			case amenitiesSnacks:
			case amenitiesShopping:
			case amenitiesPool:
			case amenitiesGrills:
			case amenitiesSecurity:
			case amenitiesMeetingFacilities:
			case amenitiesYachtBrokerage:
			case amenitiesPetFriendly:
			case fuelGasOctane87:
			case fuelGasOctane89:
			case fuelGasOctane90:
			case fuelGasOctane91:
			case fuelGasOctane92:
			case fuelGasOctane93:
			case fuelGasOctane94:
			case fuelGas87:
			case fuelGas89:
			case fuelGas90:
			case fuelGas91:
			case fuelGas92:
			case fuelGas93:
			case fuelGas94:
			case fuelGasNonEthanol:
			case fuelGasValvtect:
			case fuelDiesel:
			case fuelDieselValvtect:
			case discountVolume:
			case discountCruisingClub:
			case discountBoatus:
			case discountSeaTow:
			case discountAglca:
			case discountMtoa:
			case discountSsca:
			case discountOther:
			case fuelComments:
			case fuelLastPrice:
			case repairsHull:
			case repairsEngineInboard:
			case repairsEngineOutboard:
			case repairsPropellers:
			case doItYourself:
			case LaborRateHourly:
			case hauloutPrice:
			case pressureWashPrice:
			case blockPrice:
			case layDays:
			case travelift:
			case travelift2:
			case crane:
			case railway:
			case dryStorage:
			case transportationTypes:
			case noteworthy:
			case approachAndDocking:
			case facilities:
			case staffComments:
			case specials:
			case events:
			case urlReservations:
			case urlWebcam:
			case urlFacebook:
			case urlInstagram:
			case urlYoutube:
			case videoEmbedCode:
			case cruisingClubPartner:
			case aglcaSponsor:
			case abmSponsor:
			case onSpotSponsor:
			case snagAslipUrl:
			case reviewsUrl:
			case listingUrl:
			case lowestFuelPrice:
			case lowestFuelPriceCategory:
			case location:
			case depth:
			case holdingComments:
			case windProtectionComments:
			case currentFlowComments:
			case wakeProtectionComments:
			case scenicBeautyComments:
			case easeOfShoppingComments:
			case shoreAccessComments:
			case petFriendlyComments:
			case cellServiceComments:
			case wifiComments:
			case description:
			case bridgeType:
			case verticalClearance:
			case horizontalClearance:
			case schedule:
			case comments:
			case chambers:
			case vhfChannel:
			case size:
			case tieOff:
			case source:
			case content:
			case sourceUrl:
			// Both dates are routed as strings. getStringForField formats postDate but has no
			// branch for expirationDate, which therefore reads as null.
			case postDate:
			case expirationDate:
				result = WGFieldType.WGString;
				break;
			default:
				break;
		}
		return result;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getUrl2() {
		return mUrl2;
	}

	public String getUrlFacebook() {
		return mUrlFacebook;
	}

	public String getUrlInstagram() {
		return mUrlInstagram;
	}

	public String getUrlReservations() {
		return mUrlReservations;
	}

	public String getUrlWebcam() {
		return mUrlWebcam;
	}

	public String getUrlYoutube() {
		return mUrlYoutube;
	}

	public String getVerticalClearance() {
		return mVerticalClearance;
	}

	public String getVhfChannel() {
		return mVhfChannel;
	}

	public String getVhfMonitored() {
		return mVhfMonitored;
	}

	public String getVhfWorking() {
		return mVhfWorking;
	}

	public String getVideoEmbedCode() {
		return mVideoEmbedCode;
	}

	public String getVolts110() {
		return mVolts110;
	}

	public String getVolts220() {
		return mVolts220;
	}

	public String getVolts480() {
		return mVolts480;
	}

	public String getWakeProtectionComments() {
		return mWakeProtectionComments;
	}

	/**
	 * Chooses the marker drawable from mType and the listing data, and overlays the clearance dot
	 * for bridges. It rescales the drawable when the icon-size preference differs from its
	 * default. mIconName is set to a string that differs whenever the chosen image, dot text, dot
	 * outcome or scale differs. For an mType outside the six types, result stays null and
	 * mIconName keeps its old value.
	 */
	public Drawable getWGMarkerIcon() {		
		if (mPrefs == null)
			mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
		
		Drawable result = null;
		Drawable finalResult = null;
		if(getType() == WGMarkerType.WGMarina.ordinal()) {
			// The plain marina icons apply when there is no mcu end date or it is not after the
			// current time; a future end date selects the wg_fmarina variants. In the plain set,
			// fuel takes priority over the moorings flag.
			if((getMcuEndDate() == null) || (getMcuEndDate().after(new Date()) == false)) {
				if(hasFuel()) {
					result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_marinafuel);
					mIconName = "wg_marinafuel";
				} else if (hasMarinaIcon()) {
					result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_marina_icon_field);
					mIconName = "wg_marina_mooringicons";
				} else {
					result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_marina);
					mIconName = "wg_marina";
				}
			} else {
				// With a future end date only fuel, judged against the selected fuel preference,
				// decides between the two variants.
				if(!hasFuel()) {
					result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_fmarina);
					mIconName = "wg_fmarina";
				}
				else if(hasFuel()) {
					result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_fmarinafuel);
					mIconName = "wg_fmarinafuel";
				}
				else if(hasMarinaIcon()) {
					result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_marina_icon_field);
					mIconName = "wg_marinaicons";
				}
			}
		}else if(getType() == WGMarkerType.WGAnchorage.ordinal()) {
			// Anchorages choose between two icons by the moorings flag alone.
			if(hasMarinaIcon()) {
				result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_anchorage_mooring_field);
				mIconName = "wg_anchorage_mooringIcons";  
			} else {
				result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_anchorage);
				mIconName = "wg_anchorage";
			}
		} else if(getType() == WGMarkerType.WGFreeDock.ordinal()) {
			result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_freedock);
			mIconName = "wg_freedock";
		} else if(getType() == WGMarkerType.WGBridge.ordinal()) {
			result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_bridge);
			// A null clearance keeps the plain bridge icon; any non-null clearance gets the dot,
			// even when its text does not parse.
			if(getVerticalClearance() != null) {
				result = addRedDotToIcon(result);
				// The name carries the dot text and isSafeHeight, for example
				// "wg_bridge_dot13true", so bridges whose dots differ get different names.
				mIconName = "wg_bridge_dot"+String.valueOf(verticalClerance)+isSafeHeight;
			}
			else mIconName = "wg_bridge";
			Log.v("mIncon", "mIconName: "+mIconName+" name: "+getName());
		} else if(getType() == WGMarkerType.WGLock.ordinal()) {
			result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_lock);
			mIconName = "wg_lock";
		} else if(getType() == WGMarkerType.WGNavalert.ordinal()) {
			result = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_navalert);
			mIconName = "wg_navalert";
		}
		// The size preference key is wgIconSize. When it equals the default, the drawable is
		// returned unscaled and the name gets no size suffix.
		int selectedWidth = mPrefs.getInt("wgIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
		if(selectedWidth != MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) {
			// Scaling needs a BitmapDrawable. On the bridge path that comes from addRedDotToIcon;
			// on the other paths it is the loaded resource itself.
			Bitmap bitmapMarker = ((BitmapDrawable) result).getBitmap();
			int width = bitmapMarker.getWidth();    // Current image shape
			int height = bitmapMarker.getHeight();

			float scaledWidth; // scale factor
			float scaleWidth;			

			// The scale is (70 + preference) / 100, applied to both sides. A preference of 50
			// gives 120, so a 48 x 60 bitmap becomes 57 x 72 after the float sizes are truncated
			// to int.
			selectedWidth = 70+(mPrefs.getInt("wgIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT));		
			scaledWidth = (float) (selectedWidth / 100.0);
			scaleWidth = scaledWidth * width;

			float scaleHeight = scaledWidth * height;				

			Bitmap result2 = Bitmap.createScaledBitmap(bitmapMarker, (int)scaleWidth, (int)scaleHeight, true);			
			finalResult = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), result2);
			// The suffix holds the 70-based value, such as "_P_120", not the raw preference.
			mIconName += "_P_"+selectedWidth;
		}
		else finalResult = result;
		return finalResult;
	}
	
	/**
	 * Written only by getWGMarkerIcon and null until that first runs.
	 */
	private String mIconName = null;
	
	public String getWGMarkerIconName() {
		return mIconName;
	}
	
	private String getStringForBool(WGMarkerField field) {
		String result = null;
		return result;
	}
	
	private String getStringForDate(WGMarkerField field) {
		String result = null;
		return result;
	}
	
	/**
	 * Renders the WGInteger and WGFloat keys. id_ has no case and yields null, and an mType
	 * outside the six known types gives a null type label.
	 */
	private String getStringForNumber(WGMarkerField field) {
		String result = null;
		
		switch(field) {
			case type:			
				if (mType == WGMarkerType.WGAnchorage.ordinal()) {
					result = "Waterway Guide Anchorage";
				}
				if (mType == WGMarkerType.WGFreeDock.ordinal()) {
					result = "Waterway Guide Free Dock";
				}
				if (mType == WGMarkerType.WGMarina.ordinal()) {
					result = "Waterway Guide Marina";
				}
				if (mType == WGMarkerType.WGBridge.ordinal()) {
					result = "Waterway Guide Bridge";
				}
				if (mType == WGMarkerType.WGLock.ordinal()) {
					result = "Waterway Guide Lock";
				}
				if (mType == WGMarkerType.WGNavalert.ordinal()) {
					result = "Waterway Guide Navalert";
				}
				break;
			// The coordinates are prefixed with their axis name and formatted by Utility.
			case displayLat:
				result = "Latitude: " + Utility.formatCoordinateLatitude(mDisplayLat);
				break;
			case displayLon:
				result = "Longitude: " + Utility.formatCoordinateLongitude(mDisplayLon);
				break;
			case depthApproach:					
				if (mDepthApproach != null) {
					result = appendUnitsLength(mDepthApproach);
				}
				break;
			case tide:
				result = mTide;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Returns the display text for one key, or null when the value is missing or the key has no
	 * rendering. The outer switch goes through getTypeForField, so a key added to WGMarkerField
	 * needs a case there as well as here, or it reads as null.
	 */
	public String getStringForField(WGMarkerField fild) {
		String result = null;
		switch (getTypeForField(fild)) {
			case WGString:				
				switch (fild) {
					case nearbyGrocery:	result = mNearbyGrocery;				break;
					case nearbyRestaurant:	result = mNearbyRestaurant; 			break;
					case nearbyMotel:	result = mNearbyMotel;					break;
					case nearbyAtmBank:	result = mNearbyAtmBank;				break;
					case nearbyPostOffice:	result = mNearbyPostOffice; break;
					case nearbyBeach:	result = mNearbyBeach;	   break;
					case nearbyLiquorStore:	result = mNearbyLiquorStore;		break;
					case nearbyPharmacy:	result = mNearbyPharmacy;				break;
					case nearbyFedexUps:	result = mNearbyFedexUps;				break;
					case nearbyAirport:	result = mNearbyAirport;				break;
					case nearbyCarRental:	result = mNearbyCarRental;		break;
					case nearbyTown: result = mNearbyTown;break;
					case nearbyMarineSupplies:	result = mNearbyMarineSupplies;	break;
					case nearbyPropane:	result = mNearbyPropane;	break;
					case nearbyGolf: result = mNearbyGolf;break;
					case nearbyTennis:	result = mNearbyTennis; break;
					case nearbyHospital:	result = mNearbyHospital;break;
					case nearbyHardware:	result = mNearbyHardware;break;
					case nearbyDoctor:	result = mNearbyDoctor;	   break;
					case nearbyDentist:	result = mNearbyDentist;		break;
					case nearbyVeterinarian:	result = mNearbyVeterinarian;	break;
					case nearbyDryCleaner:	result = mNearbyDryCleaner;				break;
					case nearbyLaundromat:	result = mNearbyLaundromat;				break;
					case nearbyShopping:	result = mNearbyShopping;     	  break;
					case nearbyFitnessCenter:	result = mNearbyFitnessCenter;		break;					
					case addrCity:	result = mAddrCity;             break;
					case addrCountry:	result = mAddrCountry;        break;
					case addrState:	result = mAddrState;        break;
					case addrStreet:	result = mAddrStreet;        break;
					case addrZip:	result = mAddrZip;                break;
					case email:		result = mEmail;	break;
					// A name equal to "unknown" in any letter case is treated as missing.
					case name:			
						if ((mName != null) && (mName.toLowerCase().equals("unknown")))
							result = null;
						else
							result = mName;							
						break;
					case phone:		result = mPhone;	break;
					// Several fields, including the slip counts and dock rates below, come back
					// with a caption such as "VHF Working: 16". A null field stays null rather
					// than producing a bare caption.
					case vhfMonitored:
						if (mVhfMonitored != null) {
						    result = "VHF Monitored: "+String.valueOf(mVhfMonitored);
						}
						break;
					case vhfWorking:
						if (mVhfWorking != null) {
						    result = "VHF Working: "+String.valueOf(mVhfWorking);
						}
						break;
					case addrMailing: 	result = mAddrMailing; break;
					case bodyOfWater: 	result = mBodyOfWaters; break;
					case mileMarker: 	result = mMileMarker; break;
					case locationReferencePoint:	result = mLocationReferencePoint;	break;
					case phone2:		result = mPhone2; break;
					case phoneFuel:	result = mPhoneFuel; break;
					case fax:			result = mFax; break;
					case email2:	result = mEmail2; break;
					case emailfuel:	result = mEmailfuel; break;
					case url:			result = mUrl; break;
					case url2:		result = mUrl2; break;
					case pointOfContact:		result = mPointOfContact; break;
					case pointOfContact2:		result = mPointOfContact2; break;
					case pointOfContactFuel:		result = mPointOfContactFuel; break;
					case managementCompany:		result = mManagementCompany; break;
					case hours: 	result = mHours; break;
					case dockType:		result = mDockType; break;
					case depthDockside: 	result = mDepthDockside; break;
					case tideRange: 	result = mTideRange; break;
					case largestVessel: 	result = mLargestVessel; break;
					case slipsTotal: 	
							if (mSlipsTotal != null) {
							    result = "Total: "+String.valueOf(mSlipsTotal);
							}
							break;
					case slipsTransient: 	
							if (mSlipsTransient != null) {
							    result = "Transient: "+String.valueOf(mSlipsTransient);
							}
							break;
					case bulkheadLength:	result = appendUnitsLengthPrice(mBulkheadLength); break;
					case paymentTypes: 	result = mPaymentTypes; break;
					case dockrateDaily: 
							if (mDockrateDaily != null) {
							    result = "Daily: "+String.valueOf(mDockrateDaily);
							}
							break;
					case dockrateWeekly: 
							if (mDockrateWeekly != null) {
							    result = "Weekly: "+String.valueOf(mDockrateWeekly);
							}
							break;
					case dockrateMonthly: 
							if (mDockrateMonthly != null) {
							    result = "Monthly: "+String.valueOf(mDockrateMonthly);
							}
							break;
					case dockrateAnnual: 
							if (mDockrateAnnual != null) {
							    result = "Annual: "+String.valueOf(mDockrateAnnual);
							}
							break;
					case dockrateComments: 			result = mDockrateComments; break;
					case liveaboardAllowed: 
						result = mLiveaboardAllowed;
						break;
					case mooringsOffered: 	result = mMooringsOffered; break;
					case mooringsIcon: 	result = mMooringsIcon; break;
					// Amp fields are shown only when they contain "Yes". That word is replaced by
					// the rating and commas become colons, so "Yes, $5" reads "15 amp: $5"; text
					// without "Yes" returns null.
					case amps15:	
							if ( (mAmps15 != null) && mAmps15.contains("Yes"))
								result = mAmps15.replace("Yes", "15 amp").replace(",", ":"); 
							break;
					case amps20:	
							if ((mAmps20 != null) && mAmps20.contains("Yes"))
								result = mAmps20.replace("Yes", "20 amp").replace(",", ":"); 
							break;
					case amps30:	
							if ((mAmps30 != null) && mAmps30.contains("Yes"))
								result = mAmps30.replace("Yes", "30 amp").replace(",", ":"); 
							break;
					case amps50:	
							if ((mAmps50 != null) && mAmps50.contains("Yes"))
								result = mAmps50.replace("Yes", "50 amp").replace(",", ":"); 
							break;
					case amps100:	
							if ((mAmps100 != null) && mAmps100.contains("Yes"))
								result = mAmps100.replace("Yes", "100 amp").replace(",", ":"); 
							break;
					case amps200plus:	
							if ( (mAmps200plus != null) && mAmps200plus.contains("Yes"))
								result = mAmps200plus.replace("Yes", "200 amp").replace(",", ":"); 
							break;
					// Volt fields only signal presence: any value containing "Yes" gives a fixed
					// label, and everything else gives null.
					case volts110:
						if ( (mVolts110 != null) && mVolts110.contains("Yes"))
							result = "110 volt";
						break;
					case volts220:
						if ( (mVolts220 != null) && mVolts220.contains("Yes"))
							result = "220 volt";
						break;
					case volts480:
						if ( (mVolts480 != null) && mVolts480.contains("Yes"))
							result = "480 volt";
						break;
					// Metered electric works as a flag: any stored value, even "No", yields an
					// empty string, and only null yields null.
					case meteredElectric: 	result = mMeteredElectric != null ? "" : null; break;
					case amenitiesRestrooms: 	result = mAmenitiesRestrooms; break;
					case amenitiesShowers: 	result = mAmenitiesShowers; break;
					case amenitiesPompout: 	result = mAmenitiesPompout; break;
					case amenitiesLaundry: 	result = mAmenitiesLaundry; break;
					case amenitiesLoungeInternet: 	result = mAmenitiesLoungeInternet; break;
					case amenitiesIce: 	result = mAmenitiesIce; break;
					case amenitiesSnacks: 	result = mAmenitiesSnacks; break;
					case amenitiesShopping: 	result = mAmenitiesShopping; break;
					// These three amenities become fixed labels when their text contains "Yes";
					// the other amenities are returned as stored.
					case amenitiesPool: 	
							if ( (mAmenitiesPool != null) && mAmenitiesPool.contains("Yes"))
								result = "Pool";
							break;
					case amenitiesGrills:				
							if ((mAmenitiesGrills != null) && mAmenitiesGrills.contains("Yes"))
								result = "Grill"; 
							break;
					case amenitiesSecurity: 	result = mAmenitiesSecurity; break;
					case amenitiesMeetingFacilities:
							if ((mAmenitiesMeetingFacilities != null) && mAmenitiesMeetingFacilities.contains("Yes"))
								result = "Meeting facilities"; 
							break;
					case amenitiesYachtBrokerage: 	result = mAmenitiesYachtBrokerage; break;
					case amenitiesPetFriendly: 	result = mAmenitiesPetFriendly; break;			
					// The octane keys give display text, turning "Yes, $4.10" into "87 Octane Gas:
					// $4.10". The fuelGas87 to fuelGas94 keys below return the same fields
					// unchanged for price parsing.
					case fuelGasOctane87:
							if ((mFuelGasOctane87 != null) && mFuelGasOctane87.contains("Yes"))
								result = mFuelGasOctane87.replace("Yes", "87 Octane Gas").replace(",", ":"); 
							break;
					case fuelGasOctane89:				
							if ( (mFuelGasOctane89 != null) && mFuelGasOctane89.contains("Yes"))
								result = mFuelGasOctane89.replace("Yes", "89 Octane Gas").replace(",", ":"); 
							break;
					case fuelGasOctane90:				
							if ( (mFuelGasOctane90 != null) && mFuelGasOctane90.contains("Yes"))
								result = mFuelGasOctane90.replace("Yes", "90 Octane Gas").replace(",", ":"); 
							break;
					case fuelGasOctane91:				
							if ( (mFuelGasOctane91 != null) && mFuelGasOctane91.contains("Yes"))
								result = mFuelGasOctane91.replace("Yes", "91 Octane Gas").replace(",", ":"); 
							break;
					case fuelGasOctane92:				
							if ( (mFuelGasOctane92 != null) && mFuelGasOctane92.contains("Yes"))
								result = mFuelGasOctane92.replace("Yes", "92 Octane Gas").replace(",", ":"); 
							break;
					case fuelGasOctane93:				
							if ( (mFuelGasOctane93 != null) && mFuelGasOctane93.contains("Yes"))
								result = mFuelGasOctane93.replace("Yes", "93 Octane Gas").replace(",", ":"); 
							break;
					case fuelGasOctane94:				

							if ((mFuelGasOctane94 != null) && mFuelGasOctane94.contains("Yes"))
								result = mFuelGasOctane94.replace("Yes", "94 Octane Gas").replace(",", ":"); 
							break;
					case fuelGasNonEthanol:				result = mFuelGasNonEthanol; break;
					case fuelGasValvtect:				result = mFuelGasValvtect; break;
					case fuelGas87:				result = mFuelGasOctane87; break;
					case fuelGas89:				result = mFuelGasOctane89; break;
					case fuelGas90:				result = mFuelGasOctane90; break;
					case fuelGas91:				result = mFuelGasOctane91; break;
					case fuelGas92:				result = mFuelGasOctane92; break;
					case fuelGas93:				result = mFuelGasOctane93; break;
					case fuelGas94:				result = mFuelGasOctane94; break;
					case fuelDiesel:			result = mFuelDiesel; break;
					case fuelDieselValvtect:	result = mFuelDieselValvtect; break;			
					case discountVolume: 	result = mDiscountVolume; break;
					case discountCruisingClub: 	result = mDiscountCruisingClub; break;
					case discountBoatus: 	result = mDiscountBoatus; break;
					case discountSeaTow: 	result = mDiscountSeaTow; break;
					case discountAglca: 	result = mDiscountAglca; break;
					case discountMtoa:				result = mDiscountMtoa; break;
					case discountSsca: 				result = mDiscountSsca; break;
					case discountOther: 			result = mDiscountOther; break;
					case fuelComments: 		result = appendUnitsFuelPrice(mFuelComments); break;
					case fuelLastPrice: 	if (mFuelLastPrice != null) {
						result = appendUnitsFuelPrice(mFuelLastPrice);
							}
							break;
					case repairsHull: 				result = mRepairsHull; break;
					case repairsEngineInboard: 		result = mRepairsEngineInboard; break;
					case repairsEngineOutboard: 	result = mRepairsEngineOutboard; break;
					case repairsPropellers: 		result = mRepairsPropellers; break;		
					case doItYourself: 				result = mDoItYourself; break;			
					case LaborRateHourly: 			result = mLaborRateHourly; break;
					case hauloutPrice: 				result = mHauloutPrice; break;
					case pressureWashPrice: 		result = mPressureWashPrice;break;
					case blockPrice: 				result = mBlockPrice;break;
					case layDays: 					result = mLayDays;break;
					case travelift: 				result = mTravelift;break;
					case travelift2: 				result = mTravelift2; break;
					case crane: 					result = mCrane; break;
					case railway: 					result = mRailway; break;
					case dryStorage:				result = mDryStorage; break;					
					case transportationTypes: 		result = mTransportationTypes;break;					
					case noteworthy: 		result = mNoteworthy; break;
					case approachAndDocking: 		result = mApproachAndDocking; break;
					case facilities: 				result = mFacilities; break;
					case staffComments:				result = mStaffComments; break;
					case specials:					result = mSpecials; break;
					case events:					result = mEvents;break;
					case urlReservations:			result = mUrlReservations;break;
					case urlWebcam:					result = mUrlWebcam;break;
					case urlFacebook:				result = mUrlFacebook; break;
					case urlInstagram:				result = mUrlInstagram; break;
					case urlYoutube:				result = mUrlYoutube; break;
					case videoEmbedCode:			result = mVideoEmbedCode; break;					
					case cruisingClubPartner:			result = mCruisingClubPartner; break;
					// The two sponsor flags need the exact, case-sensitive value "Yes", unlike the
					// contains tests above; "yes" or "Yes." gives null.
					case aglcaSponsor:
							if ((mAglcaSponsor != null) && mAglcaSponsor.equals("Yes"))
								result = "AGLCA Sponsor"; 
							break;
					case abmSponsor:
							if ((mAbmSponsor != null) && mAbmSponsor.equals("Yes"))
								result = "ABM Sponsor"; 							
							break;
					case onSpotSponsor: 		result = mOnSpotSponsor; break;					
					case snagAslipUrl:				result = mSnagAslipUrl; break;
					case reviewsUrl:				result = mReviewsUrl; break;
					case listingUrl:				result = mListingUrl; break;
					// Computed on every read from the preferences and fuel fields, so the value
					// follows changes to the selected fuel preference.
					case lowestFuelPrice:
						result = getLowestFuelPrice(); break;						
					case lowestFuelPriceCategory:
						result = getLowestFuelPriceCategory(); break;					
					case location: 		result = mLocation; break;
					case depth:			result = mDepth; break;
					case holdingComments: 		result = mHoldingComments; break;
					case windProtectionComments: 		result = mWindProtectionComments; break;
					case currentFlowComments: 		result = mCurrentFlowComments; break;
					case wakeProtectionComments: 		result = mWakeProtectionComments; break;
					case scenicBeautyComments: 		result = mScenicBeautyComments; break;
					case easeOfShoppingComments: 	result = mEaseOfShoppingComments; break;
					case shoreAccessComments: 		result = mShoreAccessComments; break;
					case petFriendlyComments: 		result = mPetFriendlyComments; break;
					case cellServiceComments: 		result = mCellServiceComments; break;
					case wifiComments: 				result = mWifiComments; break;
					case description: 				result = mDescription; break;
					case bridgeType: 				result = mBridgeType;break;
					case verticalClearance: 				result = mVerticalClearance;break;
					case horizontalClearance: 				result = mHorizontalClearance;break;
					case schedule: 				result = mSchedule; break;
					case comments: 				result = mComments;break;
					case chambers: 				result = mChambers;break;
					case vhfChannel: 				result = mVhfChannel;break;
					case size: 				result = mSize;break;
					case tieOff: 				result = mTieOff;break;
					case source: 				result = mSource;break;
					case content: 				result = mContent;break;
					case sourceUrl: 				result = mSourceUrl;break;
					// A null date, or one at or before 100 ms after the epoch, counts as unset.
					// Other dates are formatted with an abbreviated month in the device locale.
					case postDate:
						if ((mPostDate == null) || (mPostDate.getTime() <= 100))
							result = null;
						else
							result = DateUtils.formatDateTime(ApplicationContextProvider.getContext(), mPostDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);		
						break;					
					// Reached by expirationDate and by any other WGString key without a branch
					// above.
					default:
						result = null;	
				}
				break;
			// tmpStr stays null for any key but the four dockside ones, giving null. A non-null
			// value that getBoolValueForStringBool cannot classify also leaves result null.
			case WGStringBool:
					String tmpStr = null;
					WGBoolType tmpBool = WGBoolType.WGNearBy;
					switch (fild) {
						case docksidePhone:
							tmpStr = mDocksidePhone;
							break;
						case docksideWater:
							tmpStr = mDocksideWater;
							break;
						case docksideWifi:
							tmpStr = mDocksideWifi;
							break;
						case docksideCable:
							tmpStr = mDocksideCable;
							break;
						default: break;
					}
					
					if (tmpStr != null) {		        	
						tmpBool = getBoolValueForStringBool(tmpStr);
				        if (tmpBool == WGBoolType.WGFalse) {
				        	result = "No";
				        }
				        else if (tmpBool == WGBoolType.WGTrue) {
				        	result = "Yes";
				        }
				        else if (tmpBool == WGBoolType.WGNearBy) {
				        	result = "Nearby";
				        }				        		
					}
					break;
			case WGBool: 
					result = getStringForBool(fild);
					break;
			case WGDate: 
					result = getStringForDate(fild);
					break;
			// Both numeric kinds share one renderer, which decides per key.
			case WGInteger: 
			case WGFloat: 
					result = getStringForNumber(fild);
					break;
			// WGNoValue, and any kind without a case, returns null.
			case WGNoValue:
			default:
				result = null;
				break;
		}	
		return result;
	}	

	/**
	 * Navalerts get their own fixed RGB colour; every other mType, including unknown values, gets
	 * the default one.
	 */
	public int getWGMarkerColor() {
		int result=Color.rgb(27, 59, 108);
		if (mType == WGMarkerType.WGNavalert.ordinal())
			result = Color.rgb(232, 220, 19);
		return result;
	}

	public long getWgId() {
		return mWgId;
	}

	public String getWifiComments() {
		return mWifiComments;
	}

	public String getWindProtectionComments() {
		return mWindProtectionComments;
	}

	/**
	 * Returns the raw flag text; the equalsIgnoreCase test only writes a verbose log line.
	 */
	public String getmMooringsIcon() {
		if(mMooringsIcon != null && (mMooringsIcon.equalsIgnoreCase("yes"))) {
			Log.v("test", "yes");
		}
		return mMooringsIcon;
	}

    /**
     * True only for marinas offering the fuel kind selected in preferences. In diesel mode,
     * fuelDiesel must contain "yes", or fuelDieselValvtect the tag it is checked for, both in any
     * case. In gas mode, an octane field or fuelGasValvtect must contain "yes". Each tested text
     * must also be longer than one character. Other types return false.
     */
    @Override
    public boolean hasFuel() {
    	if (mPrefs == null)
    		mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
	
    	boolean isDiesel = (mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL").equals("DIESEL"));
	
        if (mType == WGMarkerType.WGMarina.ordinal()) {
            if (getStringForField(WGMarkerField.fuelDiesel) != null) {
                if ( (getStringForField(WGMarkerField.fuelDiesel).length() > 1) && isDiesel && (getStringForField(WGMarkerField.fuelDiesel).contains("Yes") || getStringForField(WGMarkerField.fuelDiesel).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
            if (getStringForField(WGMarkerField.fuelDieselValvtect) != null) {
                if ( (getStringForField(WGMarkerField.fuelDieselValvtect).length() > 1) && isDiesel && (getStringForField(WGMarkerField.fuelDieselValvtect).contains("ValvTect") || getStringForField(WGMarkerField.fuelDieselValvtect).toLowerCase().contains("valvtect"))) {
                    return true;
                }
            }
            // fuelGas87 to fuelGas94 return the stored octane text, so these tests see the raw
            // value rather than the reworded display form.
            if (getStringForField(WGMarkerField.fuelGas87) != null) {
                if ( (getStringForField(WGMarkerField.fuelGas87).length() > 1) && !isDiesel && (getStringForField(WGMarkerField.fuelGas87).contains("Yes") || getStringForField(WGMarkerField.fuelGas87).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
            if (getStringForField(WGMarkerField.fuelGas89) != null) {
                if ( (getStringForField(WGMarkerField.fuelGas89).length() > 1) && !isDiesel && (getStringForField(WGMarkerField.fuelGas89).contains("Yes") || getStringForField(WGMarkerField.fuelGas89).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
            if (getStringForField(WGMarkerField.fuelGas90) != null) {
                if ( (getStringForField(WGMarkerField.fuelGas90).length() > 1) && !isDiesel && (getStringForField(WGMarkerField.fuelGas90).contains("Yes") || getStringForField(WGMarkerField.fuelGas90).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
            if (getStringForField(WGMarkerField.fuelGas91) != null) {
                if ( (getStringForField(WGMarkerField.fuelGas91).length() > 1) && !isDiesel && (getStringForField(WGMarkerField.fuelGas91).contains("Yes") || getStringForField(WGMarkerField.fuelGas91).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
            if (getStringForField(WGMarkerField.fuelGas92) != null) {
                if ( (getStringForField(WGMarkerField.fuelGas92).length() > 1) && !isDiesel && (getStringForField(WGMarkerField.fuelGas92).contains("Yes") || getStringForField(WGMarkerField.fuelGas92).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
            if (getStringForField(WGMarkerField.fuelGas93) != null) {
                if ( (getStringForField(WGMarkerField.fuelGas93).length() > 1) && !isDiesel && (getStringForField(WGMarkerField.fuelGas93).contains("Yes") || getStringForField(WGMarkerField.fuelGas93).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
            if (getStringForField(WGMarkerField.fuelGas94) != null) {
                if ( (getStringForField(WGMarkerField.fuelGas94).length() > 1) && !isDiesel && (getStringForField(WGMarkerField.fuelGas94).contains("Yes") || getStringForField(WGMarkerField.fuelGas94).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
            if (getStringForField(WGMarkerField.fuelGasValvtect) != null) {
                if ( (getStringForField(WGMarkerField.fuelGasValvtect).length() > 1) && !isDiesel && (getStringForField(WGMarkerField.fuelGasValvtect).contains("Yes") || getStringForField(WGMarkerField.fuelGasValvtect).toLowerCase().contains("yes"))) {
                    return true;
                }
            }
        }	
        return false;
    }
    
    /**
     * True when the moorings flag is "yes" in any letter case. It selects the moorings variants in
     * getWGMarkerIcon.
     */
    public boolean hasMarinaIcon() {
    	String result = getStringForField(WGMarkerField.mooringsIcon);
        if (result != null) {
        	if(result.equalsIgnoreCase("yes"))
        		return true;
        }
        return false;
    }

	public void setAbmSponsor(String abmSponsor) {
		mAbmSponsor = abmSponsor;
	}

	public void setAddrCity(String addrCity) {
		mAddrCity = addrCity;
	}

	public void setAddrCountry(String addrCountry) {
		mAddrCountry = addrCountry;
	}

	public void setAddrMailing(String addrMailing) {
		mAddrMailing = addrMailing;
	}

	public void setAddrState(String addrState) {
		mAddrState = addrState;
	}

	public void setAddrStreet(String addrStreet) {
		mAddrStreet = addrStreet;
	}

	public void setAddrZip(String addrZip) {
		mAddrZip = addrZip;
	}

	public void setAglcaSponsor(String aglcaSponsor) {
		mAglcaSponsor = aglcaSponsor;
	}

	public void setAmenitiesGrills(String amenitiesGrills) {
		mAmenitiesGrills = amenitiesGrills;
	}

	public void setAmenitiesIce(String amenitiesIce) {
		mAmenitiesIce = amenitiesIce;
	}

	public void setAmenitiesLaundry(String amenitiesLaundry) {
		mAmenitiesLaundry = amenitiesLaundry;
	}

	public void setAmenitiesLoungeInternet(String amenitiesLoungeInternet) {
		mAmenitiesLoungeInternet = amenitiesLoungeInternet;
	}

	public void setAmenitiesMeetingFacilities(String amenitiesMeetingFacilities) {
		mAmenitiesMeetingFacilities = amenitiesMeetingFacilities;
	}

	public void setAmenitiesPetFriendly(String amenitiesPetFriendly) {
		mAmenitiesPetFriendly = amenitiesPetFriendly;
	}

	public void setAmenitiesPompout(String amenitiesPompout) {
		mAmenitiesPompout = amenitiesPompout;
	}

	public void setAmenitiesPool(String amenitiesPool) {
		mAmenitiesPool = amenitiesPool;
	}

	public void setAmenitiesRestrooms(String amenitiesRestrooms) {
		mAmenitiesRestrooms = amenitiesRestrooms;
	}

	public void setAmenitiesSecurity(String amenitiesSecurity) {
		mAmenitiesSecurity = amenitiesSecurity;
	}

	public void setAmenitiesShopping(String amenitiesShopping) {
		mAmenitiesShopping = amenitiesShopping;
	}

	public void setAmenitiesShowers(String amenitiesShowers) {
		mAmenitiesShowers = amenitiesShowers;
	}

	public void setAmenitiesSnacks(String amenitiesSnacks) {
		mAmenitiesSnacks = amenitiesSnacks;
	}

	public void setAmenitiesYachtBrokerage(String amenitiesYachtBrokerage) {
		mAmenitiesYachtBrokerage = amenitiesYachtBrokerage;
	}

	public void setAmps100(String amps100) {
		mAmps100 = amps100;
	}

	public void setAmps15(String amps15) {
		mAmps15 = amps15;
	}

	public void setAmps20(String amps20) {
		mAmps20 = amps20;
	}

	public void setAmps200plus(String amps200plus) {
		mAmps200plus = amps200plus;
	}

	public void setAmps30(String amps30) {
		mAmps30 = amps30;
	}

	public void setAmps50(String amps50) {
		mAmps50 = amps50;
	}

	public void setApproachAndDocking(String approachAndDocking) {
		mApproachAndDocking = approachAndDocking;
	}

	public void setBlockPrice(String blockPrice) {
		mBlockPrice = blockPrice;
	}

	public void setBodyOfWaters(String bodyOfWaters) {
		mBodyOfWaters = bodyOfWaters;
	}

	public void setBridgeType(String bridgeType) {
		mBridgeType = bridgeType;
	}

	public void setBulkheadLength(String bulkheadLength) {
		mBulkheadLength = bulkheadLength;
	}

	public void setCellServiceComments(String cellServiceComments) {
		mCellServiceComments = cellServiceComments;
	}

	public void setChambers(String chambers) {
		mChambers = chambers;
	}

	public void setComments(String comments) {
		mComments = comments;
	}

	public void setCommentsUrl(String commentsUrl) {
		mCommentsUrl = commentsUrl;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setCrane(String crane) {
		mCrane = crane;
	}

	public void setCruisingClubPartner(String cruisingClubPartner) {
		mCruisingClubPartner = cruisingClubPartner;
	}

	public void setCurrentFlowComments(String currentFlowComments) {
		mCurrentFlowComments = currentFlowComments;
	}

	public void setDepth(String depth) {
		mDepth = depth;
	}

	public void setDepthApproach(String depthApproach) {
		mDepthApproach = depthApproach;
	}

	public void setDepthDockside(String depthDockside) {
		mDepthDockside = depthDockside;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setDiscountAglca(String discountAglca) {
		mDiscountAglca = discountAglca;
	}

	public void setDiscountBoatus(String discountBoatus) {
		mDiscountBoatus = discountBoatus;
	}

	public void setDiscountCruisingClub(String discountCruisingClub) {
		mDiscountCruisingClub = discountCruisingClub;
	}

	public void setDiscountMtoa(String discountMtoa) {
		mDiscountMtoa = discountMtoa;
	}

	public void setDiscountOther(String discountOther) {
		mDiscountOther = discountOther;
	}

	public void setDiscountSeaTow(String discountSeaTow) {
		mDiscountSeaTow = discountSeaTow;
	}

	public void setDiscountSsca(String discountSsca) {
		mDiscountSsca = discountSsca;
	}

	public void setDiscountVolume(String discountVolume) {
		mDiscountVolume = discountVolume;
	}

	public void setDisplayLat(double displayLat) {
		mDisplayLat = displayLat;
	}

	public void setDisplayLon(double displayLon) {
		mDisplayLon = displayLon;
	}

	public void setDoItYourself(String doItYourself) {
		mDoItYourself = doItYourself;
	}

	public void setDockType(String dockType) {
		mDockType = dockType;
	}

	public void setDockrateAnnual(String dockrateAnnual) {
		mDockrateAnnual = dockrateAnnual;
	}

	public void setDockrateComments(String dockrateComments) {
		mDockrateComments = dockrateComments;
	}

	public void setDockrateDaily(String dockrateDaily) {
		mDockrateDaily = dockrateDaily;
	}

	public void setDockrateMonthly(String dockrateMonthly) {
		mDockrateMonthly = dockrateMonthly;
	}

	public void setDockrateWeekly(String dockrateWeekly) {
		mDockrateWeekly = dockrateWeekly;
	}

	public void setDocksideCable(String docksideCable) {
		mDocksideCable = docksideCable;
	}

	public void setDocksidePhone(String docksidePhone) {
		mDocksidePhone = docksidePhone;
	}

	public void setDocksideWater(String docksideWater) {
		mDocksideWater = docksideWater;
	}

	public void setDocksideWifi(String docksideWifi) {
		mDocksideWifi = docksideWifi;
	}

	public void setDryStorage(String dryStorage) {
		mDryStorage = dryStorage;
	}

	public void setEaseOfShoppingComments(String easeOfShoppingComments) {
		mEaseOfShoppingComments = easeOfShoppingComments;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setEmail2(String email2) {
		mEmail2 = email2;
	}

	public void setEmailFuel(String emailFuel) {
		mEmailfuel = emailFuel;
	}

	public void setEvents(String events) {
		mEvents = events;
	}

	public void setExpirationDate(Timestamp expirationDate) {
		mExpirationDate = expirationDate;
	}

	public void setFacilities(String facilities) {
		mFacilities = facilities;
	}

	public void setFax(String fax) {
		mFax = fax;
	}

	public void setFuelComments(String fuelComments) {
		mFuelComments = fuelComments;
	}

	public void setFuelDiesel(String fuelDiesel) {
		mFuelDiesel = fuelDiesel;
	}

	public void setFuelDieselValvtect(String fuelDieselValvtect) {
		mFuelDieselValvtect = fuelDieselValvtect;
	}

	public void setFuelGasNonEthanol(String fuelGasNonEthanol) {
		mFuelGasNonEthanol = fuelGasNonEthanol;
	}

	public void setFuelGasOctane87(String fuelGasOctane87) {
		mFuelGasOctane87 = fuelGasOctane87;
	}

	public void setFuelGasOctane89(String fuelGasOctane89) {
		mFuelGasOctane89 = fuelGasOctane89;
	}

	public void setFuelGasOctane90(String fuelGasOctane90) {
		mFuelGasOctane90 = fuelGasOctane90;
	}

	public void setFuelGasOctane91(String fuelGasOctane91) {
		mFuelGasOctane91 = fuelGasOctane91;
	}

	public void setFuelGasOctane92(String fuelGasOctane92) {
		mFuelGasOctane92 = fuelGasOctane92;
	}

	public void setFuelGasOctane93(String fuelGasOctane93) {
		mFuelGasOctane93 = fuelGasOctane93;
	}

	public void setFuelGasOctane94(String fuelGasOctane94) {
		mFuelGasOctane94 = fuelGasOctane94;
	}

	public void setFuelGasValvtect(String fuelGasValvtect) {
		mFuelGasValvtect = fuelGasValvtect;
	}

	public void setFuelLastPrice(String fuelLastPrice) {
		mFuelLastPrice = fuelLastPrice;
	}

	public void setHauloutPrice(String hauloutPrice) {
		mHauloutPrice = hauloutPrice;
	}

	public void setHoldingComments(String holdingComments) {
		mHoldingComments = holdingComments;
	}

	public void setHorizontalClearance(String horizontalClearance) {
		mHorizontalClearance = horizontalClearance;
	}

	public void setHours(String hours) {
		mHours = hours;
	}

	public void setId_(long id_) {
		mId_ = id_;
	}

	public void setLaborRateHourly(String laborRateHourly) {
		mLaborRateHourly = laborRateHourly;
	}

	public void setLargestVessel(String largestVessel) {
		mLargestVessel = largestVessel;
	}

	public void setLastUpdate(Timestamp lastUpdate) {
		mLastUpdate = lastUpdate;
	}

	public void setLayDays(String layDays) {
		mLayDays = layDays;
	}

	public void setListingUrl(String listingUrl) {
		mListingUrl = listingUrl;
	}

	public void setLiveaboardAllowed(String liveaboardAllowed) {
		mLiveaboardAllowed = liveaboardAllowed;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	public void setLocationReferencePoint(String referencePoint) {
		mLocationReferencePoint = referencePoint;
	}

	public void setManagementCompany(String managementCompany) {
		mManagementCompany = managementCompany;
	}

	public void setMcuEffectiveDate(Timestamp mcuEffectiveDate) {
		mMcuEffectiveDate = mcuEffectiveDate;
	}

	public void setMcuEndDate(Timestamp mcuEndDate) {
		mMcuEndDate = mcuEndDate;
	}

	public void setMeteredElectric(String meteredElectric) {
		mMeteredElectric = meteredElectric;
	}

	public void setMileMarker(String mileMarker) {
		mMileMarker = mileMarker;
	}

	/**
	 * The argument must not be null: equalsIgnoreCase is called on it before the assignment, so
	 * null throws and leaves the field unchanged. A match only writes a log line.
	 */
	public void setMooringsIcon(String mooringsIcon) {
		if(mooringsIcon.equalsIgnoreCase("yes")) Log.v("test", "has tampato yes qui");
		mMooringsIcon = mooringsIcon;
	}

	public void setMooringsOffered(String mooringsOffered) {
		mMooringsOffered = mooringsOffered;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setNearbyAirport(String nearbyAirport) {
		mNearbyAirport = nearbyAirport;
	}

	public void setNearbyAtmBank(String nearbyAtmBank) {
		mNearbyAtmBank = nearbyAtmBank;
	}

	public void setNearbyBeach(String nearbyBeach) {
		mNearbyBeach = nearbyBeach;
	}

	public void setNearbyCarRental(String nearbyCarRental) {
		mNearbyCarRental = nearbyCarRental;
	}

	public void setNearbyDentist(String nearbyDentist) {
		mNearbyDentist = nearbyDentist;
	}

	public void setNearbyDoctor(String nearbyDoctor) {
		mNearbyDoctor = nearbyDoctor;
	}

	public void setNearbyDryCleaner(String nearbyDryCleaner) {
		mNearbyDryCleaner = nearbyDryCleaner;
	}

	public void setNearbyFedexUps(String nearbyFedexUps) {
		mNearbyFedexUps = nearbyFedexUps;
	}

	public void setNearbyFitnessCenter(String nearbyFitnessCenter) {
		mNearbyFitnessCenter = nearbyFitnessCenter;
	}

	public void setNearbyGolf(String nearbyGolf) {
		mNearbyGolf = nearbyGolf;
	}

	public void setNearbyGrocery(String nearbyGrocery) {
		mNearbyGrocery = nearbyGrocery;
	}

	public void setNearbyHardware(String nearbyHardware) {
		mNearbyHardware = nearbyHardware;
	}

	public void setNearbyHospital(String nearbyHospital) {
		mNearbyHospital = nearbyHospital;
	}

	public void setNearbyLaundromat(String nearbyLaundromat) {
		mNearbyLaundromat = nearbyLaundromat;
	}

	public void setNearbyLiquorStore(String nearbyLiquorStore) {
		mNearbyLiquorStore = nearbyLiquorStore;
	}

	public void setNearbyMarineSupplies(String nearbyMarineSupplies) {
		mNearbyMarineSupplies = nearbyMarineSupplies;
	}

	public void setNearbyMotel(String nearbyMotel) {
		mNearbyMotel = nearbyMotel;
	}

	public void setNearbyPharmacy(String nearbyPharmacy) {
		mNearbyPharmacy = nearbyPharmacy;
	}

	public void setNearbyPostOffice(String nearbyPostOffice) {
		mNearbyPostOffice = nearbyPostOffice;
	}

	public void setNearbyPropane(String nearbyPropane) {
		mNearbyPropane = nearbyPropane;
	}

	public void setNearbyRestaurant(String nearbyRestaurant) {
		mNearbyRestaurant = nearbyRestaurant;
	}

	public void setNearbyShopping(String nearbyShopping) {
		mNearbyShopping = nearbyShopping;
	}

	public void setNearbyTennis(String nearbyTennis) {
		mNearbyTennis = nearbyTennis;
	}

	public void setNearbyTown(String nearbyTown) {
		mNearbyTown = nearbyTown;
	}

	public void setNearbyVeterinarian(String nearbyVeterinarian) {
		mNearbyVeterinarian = nearbyVeterinarian;
	}

	public void setNoteworthy(String noteworthy) {
		mNoteworthy = noteworthy;
	}

	public void setOnSpotSponsor(String onSpotSponsor) {
		mOnSpotSponsor = onSpotSponsor;
	}

	public void setPaymentTypes(String paymentTypes) {
		mPaymentTypes = paymentTypes;
	}

	public void setPetFriendlyComments(String petFriendlyComments) {
		mPetFriendlyComments = petFriendlyComments;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public void setPhone2(String phone2) {
		mPhone2 = phone2;
	}

	public void setPhoneFuel(String phoneFuel) {
		mPhoneFuel = phoneFuel;
	}

	public void setPointOfContact(String pointOfContact) {
		mPointOfContact = pointOfContact;
	}

	public void setPointOfContact2(String pointOfContact2) {
		mPointOfContact2 = pointOfContact2;
	}

	public void setPointOfContactFuel(String pointOfContactFuel) {
		mPointOfContactFuel = pointOfContactFuel;
	}

	public void setPostDate(Timestamp postDate) {
		mPostDate = postDate;
	}

	public void setPressureWashPrice(String pressureWashPrice) {
		mPressureWashPrice = pressureWashPrice;
	}

	public void setRailway(String railway) {
		mRailway = railway;
	}

	public void setRepairsEngineInboard(String repairsEngineInboard) {
		mRepairsEngineInboard = repairsEngineInboard;
	}

	public void setRepairsEngineOutboard(String repairsEngineOutboard) {
		mRepairsEngineOutboard = repairsEngineOutboard;
	}

	public void setRepairsHull(String repairsHull) {
		mRepairsHull = repairsHull;
	}

	public void setRepairsPropellers(String repairsPropellers) {
		mRepairsPropellers = repairsPropellers;
	}

	public void setReviewsUrl(String reviewsUrl) {
		mReviewsUrl = reviewsUrl;
	}

	public void setScenicBeautyComments(String scenicBeautyComments) {
		mScenicBeautyComments = scenicBeautyComments;
	}

	public void setSchedule(String schedule) {
		mSchedule = schedule;
	}

	public void setShoreAccessComments(String shoreAccessComments) {
		mShoreAccessComments = shoreAccessComments;
	}

	public void setSize(String size) {
		mSize = size;
	}

	public void setSlipsTotal(String slipsTotal) {
		mSlipsTotal = slipsTotal;
	}

	public void setSlipsTransient(String slipsTransient) {
		mSlipsTransient = slipsTransient;
	}

	public void setSnagAslipUrl(String snagAslipUrl) {
		mSnagAslipUrl = snagAslipUrl;
	}

	public void setSource(String source) {
		mSource = source;
	}

	public void setSourceUrl(String sourceUrl) {
		mSourceUrl = sourceUrl;
	}

	public void setSpecials(String specials) {
		mSpecials = specials;
	}

	public void setStaffComments(String staffComments) {
		mStaffComments = staffComments;
	}

	public void setTide(String tide) {
		mTide = tide;
	}

	public void setTideRange(String tideRange) {
		mTideRange = tideRange;
	}

	public void setTieOff(String tieOff) {
		mTieOff = tieOff;
	}

	public void setTransportationTypes(String transportationTypes) {
		mTransportationTypes = transportationTypes;
	}

	public void setTravelift(String travelift) {
		mTravelift = travelift;
	}

	public void setTravelift2(String travelift2) {
		mTravelift2 = travelift2;
	}

	/**
	 * Expects a WGMarkerType ordinal. Any other value makes every type test fail, giving no icon
	 * and a null type label.
	 */
	public void setType(int type) {
		mType = type;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setUrl2(String url2) {
		mUrl2 = url2;
	}

	public void setUrlFacebook(String urlFacebook) {
		mUrlFacebook = urlFacebook;
	}

	public void setUrlInstagram(String urlInstagram) {
		mUrlInstagram = urlInstagram;
	}

	public void setUrlReservations(String urlReservations) {
		mUrlReservations = urlReservations;
	}

	public void setUrlWebcam(String urlWebcam) {
		mUrlWebcam = urlWebcam;
	}

	public void setUrlYoutube(String urlYoutube) {
		mUrlYoutube = urlYoutube;
	}

	/**
	 * Changing the clearance does not refresh mIconName; the dot and name follow only once
	 * getWGMarkerIcon runs again.
	 */
	public void setVerticalClearance(String verticalClearance) {
		mVerticalClearance = verticalClearance;
	}

	public void setVhfChannel(String vhfChannel) {
		mVhfChannel = vhfChannel;
	}

	public void setVhfMonitored(String vhfMonitored) {
		mVhfMonitored = vhfMonitored;
	}

	public void setVhfWorking(String vhfWorking) {
		mVhfWorking = vhfWorking;
	}

	public void setVideoEmbedCode(String videoEmbedCode) {
		mVideoEmbedCode = videoEmbedCode;
	}

	public void setVolts110(String volts110) {
		mVolts110 = volts110;
	}

	public void setVolts220(String volts220) {
		mVolts220 = volts220;
	}

	public void setVolts480(String volts480) {
		mVolts480 = volts480;
	}

	public void setWakeProtectionComments(String wakeProtectionComments) {
		mWakeProtectionComments = wakeProtectionComments;
	}

	public void setWgId(long wgId) {
		mWgId = wgId;
	}

	public void setWifiComments(String wifiComments) {
		mWifiComments = wifiComments;
	}

	public void setWindProtectionComments(String windProtectionComments) {
		mWindProtectionComments = windProtectionComments;
	}

	/**
	 * Returns the plain icon for a type ordinal without looking at any listing data, so there is
	 * no fuel, moorings or clearance variant and no size scaling. Unknown values return null.
	 */
	public static Drawable getWGMarkerIconFromType(int markerType) {
		if (markerType == WGMarkerType.WGMarina.ordinal())
			return ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_marina);
		else if (markerType == WGMarkerType.WGAnchorage.ordinal())
			return ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_anchorage);		
		else if (markerType == WGMarkerType.WGFreeDock.ordinal())
			return ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_freedock);		
		else if (markerType == WGMarkerType.WGBridge.ordinal())
			return ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_bridge);		
		else if (markerType == WGMarkerType.WGLock.ordinal())
			return ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_lock);		
		else if (markerType == WGMarkerType.WGNavalert.ordinal())
			return ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.wg_navalert);		
		else
			return null;		
	}	
	
    /**
     * Constant order matters: mType stores these ordinals and every type test compares against
     * them. The last constant is a count, 6, not a real type.
     */
    public static enum WGMarkerType {
        WGMarina,
        WGAnchorage,
        WGFreeDock,
        WGBridge,
        WGLock,
        WGNavalert,
        NumberOfWGNMarkerTypes
    }
	
    /**
     * Render kinds that getTypeForField assigns to route getStringForField; the last constant is a
     * count.
     */
    public static enum WGFieldType {
	    WGNoValue,
	    WGString,
	    WGStringBool,
	    WGDate,
	    WGBool,
	    WGInteger,
	    WGFloat,
	    NumberOfWGFieldTypes
    }
    
    /**
     * Result of getBoolValueForStringBool. Its ordinals do not match the int constants WGFalse,
     * WGTrue and WGUnknown at the top of the class.
     */
    public static enum WGBoolType {
        WGFalse,
        WGNearBy,
        WGTrue,
        WGUnknown
    }

}
