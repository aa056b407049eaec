package com.ixvimex.wg;

import android.util.JsonReader;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.wg.WGMarkerData.WGMarkerType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every member is static, and the static id counter carries state from one loader call to
 * the next within a pass, so the loaders depend on the two public entry points to reset that
 * counter before they run.
 */
public class WGJSONParser {

	private static final String ns = null;
	private JsonReader js_parser;
    /**
     * Next local row id to hand out. Each insert method stamps it on the record it builds and
     * increments it only after an insert, so updates and records dropped for missing keys leave it
     * unchanged. Both entry points reset it before their pass, and the marker loaders copy its
     * current value to WGServerManager.processedObject after each object.
     */
    private static int id = 1;
	
    /**
     * Pattern used by checkLastUpdateDate: a date and a time joined by a literal T, with no zone
     * field, so parsed values are taken in the device's default time zone. Because it is an
     * instance field, none of the static loaders can reach it without an instance of this class.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    
    
    /**
     * Runs the marker pass: chooses the starting id, then loads the six marker files in a fixed
     * order, each continuing the same id sequence. On a fresh import, for example, 10 free docks
     * take ids 1 to 10 and the first marina inserted gets 11. It returns true even when files are
     * missing or malformed, because each loader catches and prints its own JSONException.
     */
    public static boolean generalWaterwayGuideJsonParser() {
		
		// The helper is obtained through the application-wide context, so no Context has to be
		// passed in; this one helper object is handed to every loader below.
		WGDatabaseHelper dbHelper = WGDatabaseHelper.get(ApplicationContextProvider.getContext());	
	
		// This call has no matching endFirstInsert in this method; the matching call is made at
		// the end of generalWaterwayGuideReviewsJsonParser, so both passes must run, marker pass
		// first.
		dbHelper.startFirstInsert();
		
		// when updating, new rows are numbered after the existing ones
		if(WGServerManager.get().updatingDB() )
		{ id= (int)dbHelper.countWGMarkerData()+1; }
		else
		{ id=1; }
	
		
		// Order decides only id numbering and progress values: free docks are numbered first and
		// nav alerts last. A loader whose file is absent or not a JSON array skips its whole
		// category, and the next loader continues from the same id.
		wgFreeDocksParser(dbHelper);
		wgMarinaParser(dbHelper);
		wgBridgeParser(dbHelper);
		wgLockParser(dbHelper);
		wgAnchorageParser(dbHelper);
		wgNavalertParser(dbHelper);
		
		// The result carries no success information; failures inside the loaders show up only as
		// printed stack traces, or as an unchecked exception escaping from a Timestamp conversion.
		return true;
    }
    
    
    
    
    
    /**
     * Reads a whole file from the file system under MobileAppConstants.dirWGData, not from
     * packaged assets, into a String. It returns an empty string when opening or reading throws an
     * IOException, such as for a missing file; the loaders then fail to parse that empty text as a
     * JSONArray and skip the category.
     */
    public static String readJSONFromAsset( String filename ) {
    	try {
    		// The directory constant is joined to the file name with an added separator, so it is
    		// expected to carry no trailing slash of its own.
    		String filepath = MobileAppConstants.dirWGData + "/";
    		String json = "";
    		
    		// A missing file makes this constructor throw FileNotFoundException, a subclass of
    		// IOException, which the second catch handles by printing and falling through to the
    		// empty result.
    		InputStream is = new FileInputStream(filepath + filename);
    		// available() on a freshly opened FileInputStream reports the bytes remaining in the
    		// file, and that count sizes the buffer; a zero-length file yields an empty buffer and
    		// so an empty string.
    		int size = is.available();

    		byte[] buffer = new byte[size];
    		is.read(buffer);
    		is.close();
    		// No charset is passed to the String constructor, so the bytes are decoded with the
    		// platform default charset.
    		json = new String(buffer);

    		return json;
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (IOException ex) {
    		ex.printStackTrace();
    	}
    	// Reached only after an exception. Returning an empty string rather than null means
    	// callers get a JSONException from new JSONArray, which their catch blocks already handle,
    	// instead of a null-pointer failure.
    	return "";
    }
   
    
    
	/**
	 * Loads marinas.json and passes each element to insertMarinaWGbyJsonObject. A JSONException
	 * from parsing, from a non-object element or from a required key of the wrong type ends the
	 * loop for the rest of this file; rows already written before that point stay in the database.
	 */
	private static void wgMarinaParser(WGDatabaseHelper db) {
		
		try {
			String json_data = readJSONFromAsset("marinas.json");
			
			// The file's top level must be a JSON array; an object, empty text or malformed JSON
			// throws here and nothing from this file is loaded.
			JSONArray mainArr = new JSONArray( json_data  );
			int arr_size = mainArr.length();
			// The length is read once and elements are visited in file order, which is also the
			// order in which newly inserted marinas receive ids.
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertMarinaWGbyJsonObject(obj, db);
				// Progress is published as the next id to assign, not as the loop index, so
				// updated or dropped records do not move it; in an update pass it starts just
				// above the existing marker row count.
				WGServerManager.processedObject=id;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Maps one marina object onto a WGMarkerData and writes it. Keys name, id, latitude_decimal
	 * and longitude_decimal are required: if any is absent the empty flag is set and nothing is
	 * written. Every other key is optional and copied only when present and not null, so a sparse
	 * object still produces a marker with its four core values.
	 */
	private static void insertMarinaWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		WGMarkerData marina = new WGMarkerData();
		// clear() runs on the new record before any setter, so every optional field not copied
		// below keeps whatever clear() leaves in it.
		marina.clear();
		// The type is stored as the enum ordinal, which depends on the declaration order of
		// WGMarkerType; reordering its constants would change what stored type numbers mean, and
		// the update lookup below relies on the same ordinal.
		marina.setType( WGMarkerData.WGMarkerType.WGMarina.ordinal() );
		
		// Tentative local id taken from the shared counter; the update branch replaces it with the
		// existing row's id.
		marina.setId_(id);		
		// has() is true for a key holding JSON null, and getString then returns the text null, so
		// a null name still counts as present and is stored as that text.
		if (jsonObj.has("name")) { marina.setName( jsonObj.getString("name"));  	}  else { empty= true; }
		// getLong accepts numbers and numeric strings; any other value throws JSONException, which
		// ends the rest of the file in wgMarinaParser rather than skipping just this marina.
		if (jsonObj.has("id")) { marina.setWgId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		// No range check is made on the coordinates, so any numeric value, including 0, is stored;
		// a non-numeric value throws JSONException like the id above.
		if (jsonObj.has("latitude_decimal")) 	{ marina.setDisplayLat(jsonObj.getDouble("latitude_decimal")); } else { empty= true; }
		if (jsonObj.has("longitude_decimal")) 	{ marina.setDisplayLon(jsonObj.getDouble("longitude_decimal")); } else { empty= true; } 
		// Optional string fields all follow this pattern: copied only when the key exists and
		// isFieldStringValid accepts it, so a missing key, JSON null or the text null in any
		// letter case leaves the field as clear() left it. Numbers and booleans pass in their
		// string form; a value of 30 is stored as the text 30.
		if (jsonObj.has("body_of_water")&& isFieldStringValid(jsonObj, "body_of_water")) { marina.setBodyOfWaters(jsonObj.getString("body_of_water"));  }
		if (jsonObj.has("staff_comments")&& isFieldStringValid(jsonObj, "staff_comments")) { marina.setStaffComments(jsonObj.getString("staff_comments"));  }
		if (jsonObj.has("mile_marker")&& isFieldStringValid(jsonObj, "mile_marker")) { marina.setMileMarker(jsonObj.getString("mile_marker"));  }
		if (jsonObj.has("location_reference_point")&& isFieldStringValid(jsonObj, "location_reference_point")) { marina.setLocationReferencePoint(jsonObj.getString("location_reference_point"));  }  
		if (jsonObj.has("street_address")&& isFieldStringValid(jsonObj, "street_address")) { marina.setAddrStreet(jsonObj.getString("street_address")); }
		if (jsonObj.has("mailing_address")&& isFieldStringValid(jsonObj, "mailing_address")) { marina.setAddrMailing(jsonObj.getString("mailing_address")); }
		if (jsonObj.has("city")&& isFieldStringValid(jsonObj, "city")) { marina.setAddrCity(jsonObj.getString("city")); }
		if (jsonObj.has("state")&& isFieldStringValid(jsonObj, "state")) { marina.setAddrState(jsonObj.getString("state")); }
		if (jsonObj.has("countryAbbrv")&& isFieldStringValid(jsonObj, "countryAbbrv")) { marina.setAddrCountry(jsonObj.getString("countryAbbrv"));  }
		if (jsonObj.has("zip")&& isFieldStringValid(jsonObj, "zip")) { marina.setAddrZip(jsonObj.getString("zip")); }
		if (jsonObj.has("events")&& isFieldStringValid(jsonObj, "events")) { marina.setEvents(jsonObj.getString("events")); }
		if (jsonObj.has("phone")&& isFieldStringValid(jsonObj, "phone")) { marina.setPhone(jsonObj.getString("phone"));  }
		if (jsonObj.has("phone_2")&& isFieldStringValid(jsonObj, "phone_2")) { marina.setPhone2(jsonObj.getString("phone_2")); }
		if (jsonObj.has("phone_fuel")&& isFieldStringValid(jsonObj, "phone_fuel")) { marina.setPhoneFuel(jsonObj.getString("phone_fuel")); }
		if (jsonObj.has("fax")&& isFieldStringValid(jsonObj, "fax")) { marina.setFax(jsonObj.getString("fax")); }
		if (jsonObj.has("vhf_monitored")&& isFieldStringValid(jsonObj, "vhf_monitored")) { marina.setVhfMonitored(jsonObj.getString("vhf_monitored"));  }
		if (jsonObj.has("vhf_working")&& isFieldStringValid(jsonObj, "vhf_working")) { marina.setVhfWorking(jsonObj.getString("vhf_working"));  }
		if (jsonObj.has("email")&& isFieldStringValid(jsonObj, "email")) { marina.setEmail(jsonObj.getString("email"));  }
		if (jsonObj.has("email_2")&& isFieldStringValid(jsonObj, "email_2")) { marina.setEmail2(jsonObj.getString("email_2")); }
		if (jsonObj.has("email_fuel")&& isFieldStringValid(jsonObj, "email_fuel")) { marina.setEmailFuel(jsonObj.getString("email_fuel")); }
		if (jsonObj.has("url")&& isFieldStringValid(jsonObj, "url")) { marina.setUrl(jsonObj.getString("url"));  }
		if (jsonObj.has("url_2")&& isFieldStringValid(jsonObj, "url_2")) { marina.setUrl2(jsonObj.getString("url_2"));  }
		if (jsonObj.has("point_of_contact")&& isFieldStringValid(jsonObj, "point_of_contact")) { marina.setPointOfContact(jsonObj.getString("point_of_contact"));  }
		if (jsonObj.has("point_of_contact_2")&& isFieldStringValid(jsonObj, "point_of_contact_2")) { marina.setPointOfContact2(jsonObj.getString("point_of_contact_2")); }
		if (jsonObj.has("point_of_contact_fuel")&& isFieldStringValid(jsonObj, "point_of_contact_fuel")) { marina.setPointOfContactFuel(jsonObj.getString("point_of_contact_fuel")); }
		if (jsonObj.has("management_company")&& isFieldStringValid(jsonObj, "management_company")) { marina.setManagementCompany(jsonObj.getString("management_company"));  }
		if (jsonObj.has("hours")&& isFieldStringValid(jsonObj, "hours")) { marina.setHours(jsonObj.getString("hours")); }
		if (jsonObj.has("dock_type")&& isFieldStringValid(jsonObj, "dock_type")) { marina.setDockType(jsonObj.getString("dock_type")); }
		if (jsonObj.has("approach_and_docking")&& isFieldStringValid(jsonObj, "approach_and_docking")) { marina.setApproachAndDocking(jsonObj.getString("approach_and_docking")); }
		if (jsonObj.has("depth_approach")&& isFieldStringValid(jsonObj, "depth_approach")) { marina.setDepthApproach(jsonObj.getString("depth_approach")); }
		if (jsonObj.has("depth_dockside")&& isFieldStringValid(jsonObj, "depth_dockside")) { marina.setDepthDockside(jsonObj.getString("depth_dockside")); }
		if (jsonObj.has("tide_range")&& isFieldStringValid(jsonObj, "tide_range")) { marina.setTideRange(jsonObj.getString("tide_range")); }
		if (jsonObj.has("largest_vessel")&& isFieldStringValid(jsonObj, "largest_vessel")) { marina.setLargestVessel(jsonObj.getString("largest_vessel")); }
		if (jsonObj.has("slips_total")&& isFieldStringValid(jsonObj, "slips_total")) { marina.setSlipsTotal(jsonObj.getString("slips_total")); }
		if (jsonObj.has("slips_transient")&& isFieldStringValid(jsonObj, "slips_transient")) { marina.setSlipsTransient(jsonObj.getString("slips_transient")); }
		if (jsonObj.has("bulkhead_length")&& isFieldStringValid(jsonObj, "bulkhead_length")) { marina.setBulkheadLength(jsonObj.getString("bulkhead_length")); }
		if (jsonObj.has("payment_types")&& isFieldStringValid(jsonObj, "payment_types")) { marina.setPaymentTypes(jsonObj.getString("payment_types")); }
		if (jsonObj.has("dockrate_daily")&& isFieldStringValid(jsonObj, "dockrate_daily")) { marina.setDockrateDaily(jsonObj.getString("dockrate_daily")); }
		if (jsonObj.has("dockrate_monthly")&& isFieldStringValid(jsonObj, "dockrate_monthly")) { marina.setDockrateMonthly(jsonObj.getString("dockrate_monthly")); }
		if (jsonObj.has("dockrate_annual")&& isFieldStringValid(jsonObj, "dockrate_annual")) { marina.setDockrateAnnual(jsonObj.getString("dockrate_annual")); }
		if (jsonObj.has("dockrate_comments")&& isFieldStringValid(jsonObj, "dockrate_comments")) { marina.setDockrateComments(jsonObj.getString("dockrate_comments")); }
		if (jsonObj.has("liveaboard_allowed")&& isFieldStringValid(jsonObj, "liveaboard_allowed")) { marina.setLiveaboardAllowed(jsonObj.getString("liveaboard_allowed")); }
		if (jsonObj.has("moorings_offered")&& isFieldStringValid(jsonObj, "moorings_offered")) { marina.setMooringsOffered(jsonObj.getString("moorings_offered")); }
		// The key mooring_icon is stored through setMooringsIcon, so the JSON key and the setter
		// name differ by one letter.
		if (jsonObj.has("mooring_icon")&& isFieldStringValid(jsonObj, "mooring_icon")) { marina.setMooringsIcon(jsonObj.getString("mooring_icon")); }
		if (jsonObj.has("dockside_phone")&& isFieldStringValid(jsonObj, "dockside_phone")) { marina.setDocksidePhone(jsonObj.getString("dockside_phone")); }
		if (jsonObj.has("dockside_cable")&& isFieldStringValid(jsonObj, "dockside_cable")) { marina.setDocksideCable(jsonObj.getString("dockside_cable")); }
		if (jsonObj.has("dockside_water")&& isFieldStringValid(jsonObj, "dockside_water")) { marina.setDocksideWater(jsonObj.getString("dockside_water"));  }
		if (jsonObj.has("dockside_wifi")&& isFieldStringValid(jsonObj, "dockside_wifi")) { marina.setDocksideWifi(jsonObj.getString("dockside_wifi"));  }
		if (jsonObj.has("amps_15")&& isFieldStringValid(jsonObj, "amps_15")) { marina.setAmps15(jsonObj.getString("amps_15")); }
		if (jsonObj.has("amps_20")&& isFieldStringValid(jsonObj, "amps_20")) { marina.setAmps20(jsonObj.getString("amps_20"));  }
		if (jsonObj.has("amps_30")&& isFieldStringValid(jsonObj, "amps_30")) { marina.setAmps30(jsonObj.getString("amps_30")); }
		if (jsonObj.has("amps_50")&& isFieldStringValid(jsonObj, "amps_50")) { marina.setAmps50(jsonObj.getString("amps_50")); }
		if (jsonObj.has("amps_100")&& isFieldStringValid(jsonObj, "amps_100")) { marina.setAmps100(jsonObj.getString("amps_100")); }
		if (jsonObj.has("amps_200_plus")&& isFieldStringValid(jsonObj, "amps_200_plus")) { marina.setAmps200plus(jsonObj.getString("amps_200_plus")); }
		if (jsonObj.has("volts_110")&& isFieldStringValid(jsonObj, "volts_110")) { marina.setVolts110(jsonObj.getString("volts_110")); }
		if (jsonObj.has("volts_220")&& isFieldStringValid(jsonObj, "volts_220")) { marina.setVolts220(jsonObj.getString("volts_220")); }
		if (jsonObj.has("volts_480")&& isFieldStringValid(jsonObj, "volts_480")) { marina.setVolts480(jsonObj.getString("volts_480")); }
		if (jsonObj.has("metered_electric")&& isFieldStringValid(jsonObj, "metered_electric")) { marina.setMeteredElectric(jsonObj.getString("metered_electric")); }
		if (jsonObj.has("amenities_restrooms")&& isFieldStringValid(jsonObj, "amenities_restrooms")) { marina.setAmenitiesRestrooms(jsonObj.getString("amenities_restrooms")); }
		if (jsonObj.has("amenities_showers")&& isFieldStringValid(jsonObj, "amenities_showers")) { marina.setAmenitiesShowers(jsonObj.getString("amenities_showers")); }
		if (jsonObj.has("amenities_pompout")&& isFieldStringValid(jsonObj, "amenities_pompout")) { marina.setAmenitiesPompout(jsonObj.getString("amenities_pompout")); }
		if (jsonObj.has("amenities_laundry")&& isFieldStringValid(jsonObj, "amenities_laundry")) { marina.setAmenitiesLaundry(jsonObj.getString("amenities_laundry")); }
		if (jsonObj.has("amenities_lounge_internet")&& isFieldStringValid(jsonObj, "amenities_lounge_internet")) { marina.setAmenitiesLoungeInternet(jsonObj.getString("amenities_lounge_internet")); }
		if (jsonObj.has("amenities_ice")&& isFieldStringValid(jsonObj, "amenities_ice")) { marina.setAmenitiesIce(jsonObj.getString("amenities_ice")); }
		if (jsonObj.has("amenities_snacks")&& isFieldStringValid(jsonObj, "amenities_snacks")) { marina.setAmenitiesSnacks(jsonObj.getString("amenities_snacks")); }
		if (jsonObj.has("amenities_shopping")&& isFieldStringValid(jsonObj, "amenities_shopping")) { marina.setAmenitiesShopping(jsonObj.getString("amenities_shopping")); }
		if (jsonObj.has("amenities_pool")&& isFieldStringValid(jsonObj, "amenities_pool")) { marina.setAmenitiesPool(jsonObj.getString("amenities_pool")); }
		if (jsonObj.has("amenities_grills")&& isFieldStringValid(jsonObj, "amenities_grills")) { marina.setAmenitiesGrills(jsonObj.getString("amenities_grills")); }
		if (jsonObj.has("amenities_security")&& isFieldStringValid(jsonObj, "amenities_security")) { marina.setAmenitiesSecurity(jsonObj.getString("amenities_security")); }
		if (jsonObj.has("amenities_meeting_facilities")&& isFieldStringValid(jsonObj, "amenities_meeting_facilities")) { marina.setAmenitiesMeetingFacilities(jsonObj.getString("amenities_meeting_facilities")); }
		if (jsonObj.has("amenities_yacht_brokerage")&& isFieldStringValid(jsonObj, "amenities_yacht_brokerage")) { marina.setAmenitiesYachtBrokerage(jsonObj.getString("amenities_yacht_brokerage")); }		
		if (jsonObj.has("amenities_pet_friendly")&& isFieldStringValid(jsonObj, "amenities_pet_friendly")) { marina.setAmenitiesPetFriendly(jsonObj.getString("amenities_pet_friendly")); }
		if (jsonObj.has("fuel_gas_octane_87")&& isFieldStringValid(jsonObj, "fuel_gas_octane_87")) { marina.setFuelGasOctane87(jsonObj.getString("fuel_gas_octane_87")); }
		if (jsonObj.has("fuel_gas_octane_89")&& isFieldStringValid(jsonObj, "fuel_gas_octane_89")) { marina.setFuelGasOctane89(jsonObj.getString("fuel_gas_octane_89")); }
		if (jsonObj.has("fuel_gas_octane_90")&& isFieldStringValid(jsonObj, "fuel_gas_octane_90")) { marina.setFuelGasOctane90(jsonObj.getString("fuel_gas_octane_90")); }
		if (jsonObj.has("fuel_gas_octane_91")&& isFieldStringValid(jsonObj, "fuel_gas_octane_91")) { marina.setFuelGasOctane91(jsonObj.getString("fuel_gas_octane_91")); }
		if (jsonObj.has("fuel_gas_octane_92")&& isFieldStringValid(jsonObj, "fuel_gas_octane_92")) { marina.setFuelGasOctane92(jsonObj.getString("fuel_gas_octane_92")); }
		if (jsonObj.has("fuel_gas_octane_93")&& isFieldStringValid(jsonObj, "fuel_gas_octane_93")) { marina.setFuelGasOctane93(jsonObj.getString("fuel_gas_octane_93")); }
		// The key fuel_gas_octane_94_plus is stored through setFuelGasOctane94; the setter name
		// drops the plus suffix.
		if (jsonObj.has("fuel_gas_octane_94_plus")&& isFieldStringValid(jsonObj, "fuel_gas_octane_94_plus")) { marina.setFuelGasOctane94(jsonObj.getString("fuel_gas_octane_94_plus")); }
		if (jsonObj.has("fuel_gas_non_ethanol")&& isFieldStringValid(jsonObj, "fuel_gas_non_ethanol")) { marina.setFuelGasNonEthanol(jsonObj.getString("fuel_gas_non_ethanol")); }
		if (jsonObj.has("fuel_gas_valvtect")&& isFieldStringValid(jsonObj, "fuel_gas_valvtect")) { marina.setFuelGasValvtect(jsonObj.getString("fuel_gas_valvtect")); }
		if (jsonObj.has("fuel_diesel")&& isFieldStringValid(jsonObj, "fuel_diesel")) { marina.setFuelDiesel(jsonObj.getString("fuel_diesel")); }
		if (jsonObj.has("fuel_diesel_valvtect")&& isFieldStringValid(jsonObj, "fuel_diesel_valvtect")) { marina.setFuelDieselValvtect(jsonObj.getString("fuel_diesel_valvtect")); }
		if (jsonObj.has("discount_volume")&& isFieldStringValid(jsonObj, "discount_volume")) { marina.setDiscountVolume(jsonObj.getString("discount_volume")); }
		if (jsonObj.has("discount_cruising_club")&& isFieldStringValid(jsonObj, "discount_cruising_club")) { marina.setDiscountCruisingClub(jsonObj.getString("discount_cruising_club")); }
		if (jsonObj.has("discount_boatus")&& isFieldStringValid(jsonObj, "discount_boatus")) { marina.setDiscountBoatus(jsonObj.getString("discount_boatus")); }
		if (jsonObj.has("discount_sea_tow")&& isFieldStringValid(jsonObj, "discount_sea_tow")) { marina.setDiscountSeaTow(jsonObj.getString("discount_sea_tow")); }
		if (jsonObj.has("discount_aglca")&& isFieldStringValid(jsonObj, "discount_aglca")) { marina.setDiscountAglca(jsonObj.getString("discount_aglca")); }
		if (jsonObj.has("discount_mtoa")&& isFieldStringValid(jsonObj, "discount_mtoa")) { marina.setDiscountMtoa(jsonObj.getString("discount_mtoa")); }
		if (jsonObj.has("discount_ssca")&& isFieldStringValid(jsonObj, "discount_ssca")) { marina.setDiscountSsca(jsonObj.getString("discount_ssca")); }
		if (jsonObj.has("discount_other")&& isFieldStringValid(jsonObj, "discount_other")) { marina.setDiscountOther(jsonObj.getString("discount_other")); }
		if (jsonObj.has("fuel_comments")&& isFieldStringValid(jsonObj, "fuel_comments")) { marina.setFuelComments(jsonObj.getString("fuel_comments")); }
		// fuel_last_price_update is kept as raw text, unlike the MCU dates below, so no date
		// format is enforced for it.
		if (jsonObj.has("fuel_last_price_update")&& isFieldStringValid(jsonObj, "fuel_last_price_update")) { marina.setFuelLastPrice(jsonObj.getString("fuel_last_price_update")); }
		if (jsonObj.has("repairs_hull")&& isFieldStringValid(jsonObj, "repairs_hull")) { marina.setRepairsHull(jsonObj.getString("repairs_hull")); }
		if (jsonObj.has("repairs_engine_inboard")&& isFieldStringValid(jsonObj, "repairs_engine_inboard")) { marina.setRepairsEngineInboard(jsonObj.getString("repairs_engine_inboard")); }
		if (jsonObj.has("repairs_engine_outboard")&& isFieldStringValid(jsonObj, "repairs_engine_outboard")) { marina.setRepairsEngineOutboard(jsonObj.getString("repairs_engine_outboard")); }
		if (jsonObj.has("repairs_propeller")&& isFieldStringValid(jsonObj, "repairs_propeller")) { marina.setRepairsPropellers(jsonObj.getString("repairs_propeller")); }
		if (jsonObj.has("do_it_yourself")&& isFieldStringValid(jsonObj, "do_it_yourself")) { marina.setDoItYourself(jsonObj.getString("do_it_yourself")); }
		if (jsonObj.has("travelift")&& isFieldStringValid(jsonObj, "travelift")) { marina.setTravelift(jsonObj.getString("travelift")); }
		if (jsonObj.has("travelift_2")&& isFieldStringValid(jsonObj, "travelift_2")) { marina.setTravelift2(jsonObj.getString("travelift_2")); }
		if (jsonObj.has("crane")&& isFieldStringValid(jsonObj, "crane")) { marina.setCrane(jsonObj.getString("crane")); }
		if (jsonObj.has("railway")&& isFieldStringValid(jsonObj, "railway")) { marina.setRailway(jsonObj.getString("railway")); }
		if (jsonObj.has("dry_storage")&& isFieldStringValid(jsonObj, "dry_storage")) { marina.setDryStorage(jsonObj.getString("dry_storage")); }
		if (jsonObj.has("transportation_types")&& isFieldStringValid(jsonObj, "transportation_types")) { marina.setTransportationTypes(jsonObj.getString("transportation_types")); }
		if (jsonObj.has("nearby_beach")&& isFieldStringValid(jsonObj, "nearby_beach")) { marina.setNearbyBeach(jsonObj.getString("nearby_beach")); }
		if (jsonObj.has("nearby_grocery")&& isFieldStringValid(jsonObj, "nearby_grocery")) { marina.setNearbyGrocery(jsonObj.getString("nearby_grocery")); }
		if (jsonObj.has("nearby_restaurant")&& isFieldStringValid(jsonObj, "nearby_restaurant")) { marina.setNearbyRestaurant(jsonObj.getString("nearby_restaurant")); }
		if (jsonObj.has("nearby_motel")&& isFieldStringValid(jsonObj, "nearby_motel")) { marina.setNearbyMotel(jsonObj.getString("nearby_motel")); }
		if (jsonObj.has("nearby_atm_bank")&& isFieldStringValid(jsonObj, "nearby_atm_bank")) { marina.setNearbyAtmBank(jsonObj.getString("nearby_atm_bank")); }
		if (jsonObj.has("nearby_post_office")&& isFieldStringValid(jsonObj, "nearby_post_office")) { marina.setNearbyPostOffice(jsonObj.getString("nearby_post_office")); }
		if (jsonObj.has("nearby_liquor_store")&& isFieldStringValid(jsonObj, "nearby_liquor_store")) { marina.setNearbyLiquorStore(jsonObj.getString("nearby_liquor_store")); }
		if (jsonObj.has("nearby_airport")&& isFieldStringValid(jsonObj, "nearby_airport")) { marina.setNearbyAirport(jsonObj.getString("nearby_airport")); }
		if (jsonObj.has("nearby_car_rental")&& isFieldStringValid(jsonObj, "nearby_car_rental")) { marina.setNearbyCarRental(jsonObj.getString("nearby_car_rental")); }
		if (jsonObj.has("nearby_town")&& isFieldStringValid(jsonObj, "nearby_town")) { marina.setNearbyTown(jsonObj.getString("nearby_town")); }
		if (jsonObj.has("nearby_marine_supplies")&& isFieldStringValid(jsonObj, "nearby_marine_supplies")) { marina.setNearbyMarineSupplies(jsonObj.getString("nearby_marine_supplies")); }
		if (jsonObj.has("nearby_propane")&& isFieldStringValid(jsonObj, "nearby_propane")) { marina.setNearbyPropane(jsonObj.getString("nearby_propane")); }
		if (jsonObj.has("nearby_golf")&& isFieldStringValid(jsonObj, "nearby_golf")) { marina.setNearbyGolf(jsonObj.getString("nearby_golf")); }
		if (jsonObj.has("nearby_tennis")&& isFieldStringValid(jsonObj, "nearby_tennis")) { marina.setNearbyTennis(jsonObj.getString("nearby_tennis")); }
		if (jsonObj.has("nearby_hospital")&& isFieldStringValid(jsonObj, "nearby_hospital")) { marina.setNearbyHospital(jsonObj.getString("nearby_hospital")); }
		if (jsonObj.has("nearby_hardware")&& isFieldStringValid(jsonObj, "nearby_hardware")) { marina.setNearbyHardware(jsonObj.getString("nearby_hardware")); }
		if (jsonObj.has("nearby_doctor")&& isFieldStringValid(jsonObj, "nearby_doctor")) { marina.setNearbyDoctor(jsonObj.getString("nearby_doctor")); }
		if (jsonObj.has("nearby_dentist")&& isFieldStringValid(jsonObj, "nearby_dentist")) { marina.setNearbyDentist(jsonObj.getString("nearby_dentist")); }
		if (jsonObj.has("nearby_veterinarian")&& isFieldStringValid(jsonObj, "nearby_veterinarian")) { marina.setNearbyVeterinarian(jsonObj.getString("nearby_veterinarian")); }
		if (jsonObj.has("nearby_laundromat")&& isFieldStringValid(jsonObj, "nearby_laundromat")) { marina.setNearbyLaundromat(jsonObj.getString("nearby_laundromat")); }
		if (jsonObj.has("nearby_shopping")&& isFieldStringValid(jsonObj, "nearby_shopping")) { marina.setNearbyShopping(jsonObj.getString("nearby_shopping")); }
		if (jsonObj.has("nearby_fitness_center")&& isFieldStringValid(jsonObj, "nearby_fitness_center")) { marina.setNearbyFitnessCenter(jsonObj.getString("nearby_fitness_center")); }
		if (jsonObj.has("nearby_fedex_ups")&& isFieldStringValid(jsonObj, "nearby_fedex_ups")) { marina.setNearbyFedexUps(jsonObj.getString("nearby_fedex_ups")); }
		if (jsonObj.has("noteworthy")&& isFieldStringValid(jsonObj, "noteworthy")) { marina.setNoteworthy(jsonObj.getString("noteworthy")); }
		// Date-only values are turned into midnight timestamps by appending a zero time, so a
		// value in yyyy-mm-dd form becomes yyyy-mm-dd 00:00:00 for Timestamp.valueOf. Any other
		// shape, including one that already carries a time, makes valueOf throw
		// IllegalArgumentException, which is not a JSONException and so passes up through
		// wgMarinaParser and the entry point.
		if (jsonObj.has("MCU_effective_date")&& isFieldStringValid(jsonObj, "MCU_effective_date")) { marina.setMcuEffectiveDate(Timestamp.valueOf(""+jsonObj.getString("MCU_effective_date")+" 00:00:00")); }
		if (jsonObj.has("MCU_end_date")&& isFieldStringValid(jsonObj, "MCU_end_date")) { marina.setMcuEndDate(Timestamp.valueOf(""+jsonObj.getString("MCU_end_date")+" 00:00:00")); }
		if (jsonObj.has("cruising_club_partner")&& isFieldStringValid(jsonObj, "cruising_club_partner")) { marina.setCruisingClubPartner(jsonObj.getString("cruising_club_partner")); }
		if (jsonObj.has("AGLCA_sponsor")&& isFieldStringValid(jsonObj, "AGLCA_sponsor")) { marina.setAglcaSponsor(jsonObj.getString("AGLCA_sponsor")); }
		if (jsonObj.has("ABM_sponsor")&& isFieldStringValid(jsonObj, "ABM_sponsor")) { marina.setAbmSponsor(jsonObj.getString("ABM_sponsor")); }
		if (jsonObj.has("onSpot_sponsor")&& isFieldStringValid(jsonObj, "onSpot_sponsor")) { marina.setOnSpotSponsor(jsonObj.getString("onSpot_sponsor")); }
		if (jsonObj.has("snag_a_slip_url")&& isFieldStringValid(jsonObj, "snag_a_slip_url")) { marina.setSnagAslipUrl(jsonObj.getString("snag_a_slip_url")); }
		if (jsonObj.has("reviews_url")&& isFieldStringValid(jsonObj, "reviews_url")) { marina.setReviewsUrl(jsonObj.getString("reviews_url")); }
		
		// A record missing any required key is dropped without a message and does not consume an
		// id.
		if (!empty)
		{	
			// In import mode each complete record is inserted with no lookup, so two objects
			// carrying the same server id produce two separate rows.
			if(WGServerManager.get().importing() )
			{
				db.insertWGMarkerData(marina);
				id++;
			}
			else
			{
				// Update mode matches on the server id together with the type ordinal, so a marina
				// and a bridge sharing a numeric server id stay distinct; a result above zero is
				// taken as the id of an existing local row.
				long iDmarina_ = db.giveMarkerIDbyWGid(marina.getWgId(), WGMarkerType.WGMarina.ordinal());
				if(iDmarina_>0)
				{
					// Reusing the found id makes updateWGMarkerData target the existing row; the
					// counter is not advanced because no new id was used.
					marina.setId_(iDmarina_);
					db.updateWGMarkerData(marina);
				}
				else
				{
					// No matching row exists, so the marina is added under the current counter
					// value and the counter moves to the next id.
					db.insertWGMarkerData(marina);
					id++;
				}
			}
		}		
	}

	

	
	/**
	 * Same loop as wgMarinaParser over anchorages.json; it runs fifth in the marker pass, after
	 * locks, so newly inserted anchorages are numbered after the lock rows.
	 */
	private static void wgAnchorageParser(WGDatabaseHelper db) {
		try {
			String json_data = readJSONFromAsset("anchorages.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertAnchorageWGbyJsonObject(obj, db);
				WGServerManager.processedObject=id;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Anchorage records carry location, depth, tide, a set of comment texts, a description, the
	 * mooring icon and a link field, with the same four required keys and the same
	 * insert-or-update rule, keyed here on the anchorage ordinal.
	 */
	private static void insertAnchorageWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;
		
		WGMarkerData anchorage = new WGMarkerData();
		anchorage.clear();
		anchorage.setType( WGMarkerType.WGAnchorage.ordinal() );
		
		anchorage.setId_(id);
		if (jsonObj.has("name")) { anchorage.setName( jsonObj.getString("name"));  	}  else { empty= true; }
		if (jsonObj.has("id")) { anchorage.setWgId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("latitude_decimal")) 	{ anchorage.setDisplayLat(jsonObj.getDouble("latitude_decimal")); } else { empty= true; }
		if (jsonObj.has("longitude_decimal")) 	{ anchorage.setDisplayLon(jsonObj.getDouble("longitude_decimal")); } else { empty= true; } 		
		// mile_marker is stored as a string, not parsed as a number, so any text passes unchanged.
		if (jsonObj.has("mile_marker")&& isFieldStringValid(jsonObj, "mile_marker")) { anchorage.setMileMarker(jsonObj.getString("mile_marker"));  }
		if (jsonObj.has("location")&& isFieldStringValid(jsonObj, "location")) { anchorage.setLocation(jsonObj.getString("location"));  }
		if (jsonObj.has("depth")&& isFieldStringValid(jsonObj, "depth")) { anchorage.setDepth(jsonObj.getString("depth"));  }
		if (jsonObj.has("tide")&& isFieldStringValid(jsonObj, "tide")) { anchorage.setTide(jsonObj.getString("tide"));  }
		if (jsonObj.has("holding_comments")&& isFieldStringValid(jsonObj, "holding_comments")) { anchorage.setHoldingComments(jsonObj.getString("holding_comments"));  }
		if (jsonObj.has("wind_protection_comments")&& isFieldStringValid(jsonObj, "wind_protection_comments")) { anchorage.setWindProtectionComments(jsonObj.getString("wind_protection_comments"));  }
		if (jsonObj.has("current_flow_comments")&& isFieldStringValid(jsonObj, "current_flow_comments")) { anchorage.setCurrentFlowComments(jsonObj.getString("current_flow_comments"));  }
		if (jsonObj.has("wake_protection_comments")&& isFieldStringValid(jsonObj, "wake_protection_comments")) { anchorage.setWakeProtectionComments(jsonObj.getString("wake_protection_comments"));  }
		if (jsonObj.has("scenic_beauty_comments")&& isFieldStringValid(jsonObj, "scenic_beauty_comments")) { anchorage.setScenicBeautyComments(jsonObj.getString("scenic_beauty_comments"));  }
		if (jsonObj.has("ease_of_shopping_comments")&& isFieldStringValid(jsonObj, "ease_of_shopping_comments")) { anchorage.setEaseOfShoppingComments(jsonObj.getString("ease_of_shopping_comments"));  }
		if (jsonObj.has("shore_access_comments")&& isFieldStringValid(jsonObj, "shore_access_comments")) { anchorage.setShoreAccessComments(jsonObj.getString("shore_access_comments"));  }
		if (jsonObj.has("pet_friendly_comments")&& isFieldStringValid(jsonObj, "pet_friendly_comments")) { anchorage.setPetFriendlyComments(jsonObj.getString("pet_friendly_comments"));  }
		if (jsonObj.has("cell_service_comments")&& isFieldStringValid(jsonObj, "cell_service_comments")) { anchorage.setCellServiceComments(jsonObj.getString("cell_service_comments"));  }
		if (jsonObj.has("wifi_comments")&& isFieldStringValid(jsonObj, "wifi_comments")) { anchorage.setWifiComments(jsonObj.getString("wifi_comments"));  }
		// description is copied under the same null rules as the comment texts above it; an empty
		// string is accepted and stored.
		if (jsonObj.has("description")&& isFieldStringValid(jsonObj, "description")) { anchorage.setDescription(jsonObj.getString("description"));  }
		if (jsonObj.has("mooring_icon")&& isFieldStringValid(jsonObj, "mooring_icon")) { anchorage.setMooringsIcon(jsonObj.getString("mooring_icon"));  }
		if (jsonObj.has("reviews_url")&& isFieldStringValid(jsonObj, "reviews_url")) { anchorage.setReviewsUrl(jsonObj.getString("reviews_url")); }
		
		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGMarkerData(anchorage);
				id++;
			}
			else
			{
				// The lookup uses the anchorage ordinal, so a marker of another type with the same
				// server id is never matched here.
				long iDanchorage_ = db.giveMarkerIDbyWGid(anchorage.getWgId(), WGMarkerType.WGAnchorage.ordinal());
				if(iDanchorage_>0)
				{
					anchorage.setId_(iDanchorage_);
					db.updateWGMarkerData(anchorage);
				}
				else
				{
					db.insertWGMarkerData(anchorage);
					id++;
				}
			}
		}		
	}




	/**
	 * Loads freeDocks.json. It runs first in the marker pass, so on a fresh import free docks take
	 * the lowest ids, starting at 1.
	 */
	private static void wgFreeDocksParser(WGDatabaseHelper db) {
		
		try {
			String json_data = readJSONFromAsset("freeDocks.json");
			
			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertFreeDocksWGbyJsonObject(obj, db);
				WGServerManager.processedObject=id;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Free-dock records use a subset of the marina keys: address, contact, docking, power, amenity
	 * and nearby-service fields, but no fuel, discount, repair, sponsor or MCU date fields, so no
	 * Timestamp conversion can throw in this method.
	 */
	private static void insertFreeDocksWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;
						
		WGMarkerData freeDock = new WGMarkerData();
		freeDock.clear();
		freeDock.setType( WGMarkerData.WGMarkerType.WGFreeDock.ordinal() );
		
		freeDock.setId_(id);
		// Same required-key rule as for marinas: name, id, latitude_decimal and longitude_decimal
		// must all be present for the record to be written.
		if (jsonObj.has("name")) { freeDock.setName( jsonObj.getString("name"));  	}  else { empty= true; }
		if (jsonObj.has("id")) { freeDock.setWgId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("latitude_decimal")) 	{ freeDock.setDisplayLat(jsonObj.getDouble("latitude_decimal")); } else { empty= true; }
		if (jsonObj.has("longitude_decimal")) 	{ freeDock.setDisplayLon(jsonObj.getDouble("longitude_decimal")); } else { empty= true; } 
		if (jsonObj.has("body_of_water")&& isFieldStringValid(jsonObj, "body_of_water")) { freeDock.setBodyOfWaters(jsonObj.getString("body_of_water"));  }
		if (jsonObj.has("mile_marker")&& isFieldStringValid(jsonObj, "mile_marker")) { freeDock.setMileMarker(jsonObj.getString("mile_marker"));  }
		if (jsonObj.has("location_reference_point")&& isFieldStringValid(jsonObj, "location_reference_point")) { freeDock.setLocationReferencePoint(jsonObj.getString("location_reference_point"));  }  
		if (jsonObj.has("street_address")&& isFieldStringValid(jsonObj, "street_address")) { freeDock.setAddrStreet(jsonObj.getString("street_address")); }
		if (jsonObj.has("mailing_address")&& isFieldStringValid(jsonObj, "mailing_address")) { freeDock.setAddrMailing(jsonObj.getString("mailing_address")); }
		if (jsonObj.has("city")&& isFieldStringValid(jsonObj, "city")) { freeDock.setAddrCity(jsonObj.getString("city")); }
		if (jsonObj.has("state")&& isFieldStringValid(jsonObj, "state")) { freeDock.setAddrState(jsonObj.getString("state")); }
		if (jsonObj.has("countryAbbrv")&& isFieldStringValid(jsonObj, "countryAbbrv")) { freeDock.setAddrCountry(jsonObj.getString("countryAbbrv"));  }
		if (jsonObj.has("zip")&& isFieldStringValid(jsonObj, "zip")) { freeDock.setAddrZip(jsonObj.getString("zip")); }
		if (jsonObj.has("phone")&& isFieldStringValid(jsonObj, "phone")) { freeDock.setPhone(jsonObj.getString("phone"));  }
		if (jsonObj.has("phone_2")&& isFieldStringValid(jsonObj, "phone_2")) { freeDock.setPhone2(jsonObj.getString("phone_2")); }
		if (jsonObj.has("fax")&& isFieldStringValid(jsonObj, "fax")) { freeDock.setFax(jsonObj.getString("fax")); }
		if (jsonObj.has("email")&& isFieldStringValid(jsonObj, "email")) { freeDock.setEmail(jsonObj.getString("email"));  }
		if (jsonObj.has("email_2")&& isFieldStringValid(jsonObj, "email_2")) { freeDock.setEmail2(jsonObj.getString("email_2")); }
		if (jsonObj.has("url")&& isFieldStringValid(jsonObj, "url")) { freeDock.setUrl(jsonObj.getString("url"));  }
		if (jsonObj.has("url_2")&& isFieldStringValid(jsonObj, "url_2")) { freeDock.setUrl2(jsonObj.getString("url_2"));  }
		if (jsonObj.has("point_of_contact")&& isFieldStringValid(jsonObj, "point_of_contact")) { freeDock.setPointOfContact(jsonObj.getString("point_of_contact"));  }
		if (jsonObj.has("point_of_contact_2")&& isFieldStringValid(jsonObj, "point_of_contact_2")) { freeDock.setPointOfContact2(jsonObj.getString("point_of_contact_2")); }
		if (jsonObj.has("management_company")&& isFieldStringValid(jsonObj, "management_company")) { freeDock.setManagementCompany(jsonObj.getString("management_company"));  }
		if (jsonObj.has("hours")&& isFieldStringValid(jsonObj, "hours")) { freeDock.setHours(jsonObj.getString("hours")); }
		if (jsonObj.has("dock_type")&& isFieldStringValid(jsonObj, "dock_type")) { freeDock.setDockType(jsonObj.getString("dock_type")); }
		if (jsonObj.has("depth_approach")&& isFieldStringValid(jsonObj, "depth_approach")) { freeDock.setDepthApproach(jsonObj.getString("depth_approach")); }
		if (jsonObj.has("depth_dockside")&& isFieldStringValid(jsonObj, "depth_dockside")) { freeDock.setDepthDockside(jsonObj.getString("depth_dockside")); }
		if (jsonObj.has("tide_range")&& isFieldStringValid(jsonObj, "tide_range")) { freeDock.setTideRange(jsonObj.getString("tide_range")); }
		if (jsonObj.has("largest_vessel")&& isFieldStringValid(jsonObj, "largest_vessel")) { freeDock.setLargestVessel(jsonObj.getString("largest_vessel")); }
		if (jsonObj.has("slips_total")&& isFieldStringValid(jsonObj, "slips_total")) { freeDock.setSlipsTotal(jsonObj.getString("slips_total")); }
		if (jsonObj.has("bulkhead_length")&& isFieldStringValid(jsonObj, "bulkhead_length")) { freeDock.setBulkheadLength(jsonObj.getString("bulkhead_length")); }
		if (jsonObj.has("dockside_water")&& isFieldStringValid(jsonObj, "dockside_water")) { freeDock.setDocksideWater(jsonObj.getString("dockside_water"));  }
		if (jsonObj.has("dockside_wifi")&& isFieldStringValid(jsonObj, "dockside_wifi")) { freeDock.setDocksideWifi(jsonObj.getString("dockside_wifi"));  }
		if (jsonObj.has("amps_15")&& isFieldStringValid(jsonObj, "amps_15")) { freeDock.setAmps15(jsonObj.getString("amps_15")); }
		if (jsonObj.has("amps_20")&& isFieldStringValid(jsonObj, "amps_20")) { freeDock.setAmps20(jsonObj.getString("amps_20"));  }
		if (jsonObj.has("amps_30")&& isFieldStringValid(jsonObj, "amps_30")) { freeDock.setAmps30(jsonObj.getString("amps_30")); }
		if (jsonObj.has("amps_50")&& isFieldStringValid(jsonObj, "amps_50")) { freeDock.setAmps50(jsonObj.getString("amps_50")); }
		if (jsonObj.has("amps_100")&& isFieldStringValid(jsonObj, "amps_100")) { freeDock.setAmps100(jsonObj.getString("amps_100")); }
		if (jsonObj.has("amps_200_plus")&& isFieldStringValid(jsonObj, "amps_200_plus")) { freeDock.setAmps200plus(jsonObj.getString("amps_200_plus")); }
		if (jsonObj.has("volts_110")&& isFieldStringValid(jsonObj, "volts_110")) { freeDock.setVolts110(jsonObj.getString("volts_110")); }
		if (jsonObj.has("volts_220")&& isFieldStringValid(jsonObj, "volts_220")) { freeDock.setVolts220(jsonObj.getString("volts_220")); }
		if (jsonObj.has("volts_480")&& isFieldStringValid(jsonObj, "volts_480")) { freeDock.setVolts480(jsonObj.getString("volts_480")); }
		if (jsonObj.has("metered_electric")&& isFieldStringValid(jsonObj, "metered_electric")) { freeDock.setMeteredElectric(jsonObj.getString("metered_electric")); }
		if (jsonObj.has("amenities_restrooms")&& isFieldStringValid(jsonObj, "amenities_restrooms")) { freeDock.setAmenitiesRestrooms(jsonObj.getString("amenities_restrooms")); }
		if (jsonObj.has("amenities_showers")&& isFieldStringValid(jsonObj, "amenities_showers")) { freeDock.setAmenitiesShowers(jsonObj.getString("amenities_showers")); }
		if (jsonObj.has("amenities_pompout")&& isFieldStringValid(jsonObj, "amenities_pompout")) { freeDock.setAmenitiesPompout(jsonObj.getString("amenities_pompout")); }
		if (jsonObj.has("amenities_laundry")&& isFieldStringValid(jsonObj, "amenities_laundry")) { freeDock.setAmenitiesLaundry(jsonObj.getString("amenities_laundry")); }
		if (jsonObj.has("amenities_lounge_internet")&& isFieldStringValid(jsonObj, "amenities_lounge_internet")) { freeDock.setAmenitiesLoungeInternet(jsonObj.getString("amenities_lounge_internet")); }
		if (jsonObj.has("amenities_ice")&& isFieldStringValid(jsonObj, "amenities_ice")) { freeDock.setAmenitiesIce(jsonObj.getString("amenities_ice")); }
		if (jsonObj.has("amenities_snacks")&& isFieldStringValid(jsonObj, "amenities_snacks")) { freeDock.setAmenitiesSnacks(jsonObj.getString("amenities_snacks")); }
		if (jsonObj.has("amenities_shopping")&& isFieldStringValid(jsonObj, "amenities_shopping")) { freeDock.setAmenitiesShopping(jsonObj.getString("amenities_shopping")); }
		if (jsonObj.has("amenities_pool")&& isFieldStringValid(jsonObj, "amenities_pool")) { freeDock.setAmenitiesPool(jsonObj.getString("amenities_pool")); }
		if (jsonObj.has("amenities_grills")&& isFieldStringValid(jsonObj, "amenities_grills")) { freeDock.setAmenitiesGrills(jsonObj.getString("amenities_grills")); }
		if (jsonObj.has("amenities_security")&& isFieldStringValid(jsonObj, "amenities_security")) { freeDock.setAmenitiesSecurity(jsonObj.getString("amenities_security")); }
		if (jsonObj.has("amenities_meeting_facilities")&& isFieldStringValid(jsonObj, "amenities_meeting_facilities")) { freeDock.setAmenitiesMeetingFacilities(jsonObj.getString("amenities_meeting_facilities")); }
		if (jsonObj.has("amenities_yacht_brokerage")&& isFieldStringValid(jsonObj, "amenities_yacht_brokerage")) { freeDock.setAmenitiesYachtBrokerage(jsonObj.getString("amenities_yacht_brokerage")); }		
		if (jsonObj.has("amenities_pet_friendly")&& isFieldStringValid(jsonObj, "amenities_pet_friendly")) { freeDock.setAmenitiesPetFriendly(jsonObj.getString("amenities_pet_friendly")); }
		if (jsonObj.has("nearby_grocery")&& isFieldStringValid(jsonObj, "nearby_grocery")) { freeDock.setNearbyGrocery(jsonObj.getString("nearby_grocery")); }
		if (jsonObj.has("nearby_restaurant")&& isFieldStringValid(jsonObj, "nearby_restaurant")) { freeDock.setNearbyRestaurant(jsonObj.getString("nearby_restaurant")); }
		if (jsonObj.has("nearby_motel")&& isFieldStringValid(jsonObj, "nearby_motel")) { freeDock.setNearbyMotel(jsonObj.getString("nearby_motel")); }
		if (jsonObj.has("nearby_atm_bank")&& isFieldStringValid(jsonObj, "nearby_atm_bank")) { freeDock.setNearbyAtmBank(jsonObj.getString("nearby_atm_bank")); }
		if (jsonObj.has("nearby_post_office")&& isFieldStringValid(jsonObj, "nearby_post_office")) { freeDock.setNearbyPostOffice(jsonObj.getString("nearby_post_office")); }
		if (jsonObj.has("nearby_liquor_store")&& isFieldStringValid(jsonObj, "nearby_liquor_store")) { freeDock.setNearbyLiquorStore(jsonObj.getString("nearby_liquor_store")); }
		if (jsonObj.has("nearby_airport")&& isFieldStringValid(jsonObj, "nearby_airport")) { freeDock.setNearbyAirport(jsonObj.getString("nearby_airport")); }
		if (jsonObj.has("nearby_car_rental")&& isFieldStringValid(jsonObj, "nearby_car_rental")) { freeDock.setNearbyCarRental(jsonObj.getString("nearby_car_rental")); }
		if (jsonObj.has("nearby_town")&& isFieldStringValid(jsonObj, "nearby_town")) { freeDock.setNearbyTown(jsonObj.getString("nearby_town")); }
		if (jsonObj.has("nearby_marine_supplies")&& isFieldStringValid(jsonObj, "nearby_marine_supplies")) { freeDock.setNearbyMarineSupplies(jsonObj.getString("nearby_marine_supplies")); }
		if (jsonObj.has("nearby_propane")&& isFieldStringValid(jsonObj, "nearby_propane")) { freeDock.setNearbyPropane(jsonObj.getString("nearby_propane")); }
		if (jsonObj.has("nearby_golf")&& isFieldStringValid(jsonObj, "nearby_golf")) { freeDock.setNearbyGolf(jsonObj.getString("nearby_golf")); }
		if (jsonObj.has("nearby_tennis")&& isFieldStringValid(jsonObj, "nearby_tennis")) { freeDock.setNearbyTennis(jsonObj.getString("nearby_tennis")); }
		if (jsonObj.has("nearby_hospital")&& isFieldStringValid(jsonObj, "nearby_hospital")) { freeDock.setNearbyHospital(jsonObj.getString("nearby_hospital")); }
		if (jsonObj.has("nearby_hardware")&& isFieldStringValid(jsonObj, "nearby_hardware")) { freeDock.setNearbyHardware(jsonObj.getString("nearby_hardware")); }
		if (jsonObj.has("nearby_doctor")&& isFieldStringValid(jsonObj, "nearby_doctor")) { freeDock.setNearbyDoctor(jsonObj.getString("nearby_doctor")); }
		if (jsonObj.has("nearby_dentist")&& isFieldStringValid(jsonObj, "nearby_dentist")) { freeDock.setNearbyDentist(jsonObj.getString("nearby_dentist")); }
		if (jsonObj.has("nearby_veterinarian")&& isFieldStringValid(jsonObj, "nearby_veterinarian")) { freeDock.setNearbyVeterinarian(jsonObj.getString("nearby_veterinarian")); }
		if (jsonObj.has("nearby_laundromat")&& isFieldStringValid(jsonObj, "nearby_laundromat")) { freeDock.setNearbyLaundromat(jsonObj.getString("nearby_laundromat")); }
		if (jsonObj.has("nearby_shopping")&& isFieldStringValid(jsonObj, "nearby_shopping")) { freeDock.setNearbyShopping(jsonObj.getString("nearby_shopping")); }
		if (jsonObj.has("nearby_fitness_center")&& isFieldStringValid(jsonObj, "nearby_fitness_center")) { freeDock.setNearbyFitnessCenter(jsonObj.getString("nearby_fitness_center")); }
		if (jsonObj.has("noteworthy")&& isFieldStringValid(jsonObj, "noteworthy")) { freeDock.setNoteworthy(jsonObj.getString("noteworthy")); }
		if (jsonObj.has("reviews_url")&& isFieldStringValid(jsonObj, "reviews_url")) { freeDock.setReviewsUrl(jsonObj.getString("reviews_url")); }
		
		if (!empty)
		{	
			if(WGServerManager.get().importing() )
			{
				db.insertWGMarkerData(freeDock);
				id++;
			}
			else
			{
				// Existing free docks are found by server id and the free-dock ordinal; a positive
				// result switches the record to an update of that row.
				long iDfreeDock_ = db.giveMarkerIDbyWGid(freeDock.getWgId(), WGMarkerType.WGFreeDock.ordinal());
				if(iDfreeDock_>0)
				{
					freeDock.setId_(iDfreeDock_);
					db.updateWGMarkerData(freeDock);
				}
				else
				{
					db.insertWGMarkerData(freeDock);
					id++;
				}
			}
		}		
	}

	/**
	 * Loads bridges.json, third in the marker pass after free docks and marinas.
	 */
	private static void wgBridgeParser(WGDatabaseHelper db) {
		try {
			String json_data = readJSONFromAsset("bridges.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertBridgeWGbyJsonObject(obj, db);
				WGServerManager.processedObject=id;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Bridge records keep bridge type, clearances, schedule, VHF channel, phone and comment
	 * fields. Every optional value is stored as text, so clearances are not checked as numbers and
	 * a value such as a range or a note is kept verbatim.
	 */
	private static void insertBridgeWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		
		WGMarkerData bridge = new WGMarkerData();
		bridge.clear();
		bridge.setType( WGMarkerData.WGMarkerType.WGBridge.ordinal() );
		
		bridge.setId_(id);		
		if (jsonObj.has("name")) { bridge.setName( jsonObj.getString("name"));  	}  else { empty= true; }
		if (jsonObj.has("id")) { bridge.setWgId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("latitude_decimal")) 	{ bridge.setDisplayLat(jsonObj.getDouble("latitude_decimal")); } else { empty= true; }
		if (jsonObj.has("longitude_decimal")) 	{ bridge.setDisplayLon(jsonObj.getDouble("longitude_decimal")); } else { empty= true; } 
		if (jsonObj.has("bridge_type")&& isFieldStringValid(jsonObj, "bridge_type")) { bridge.setBridgeType(jsonObj.getString("bridge_type"));  }
		if (jsonObj.has("mile_marker")&& isFieldStringValid(jsonObj, "mile_marker")) { bridge.setMileMarker(jsonObj.getString("mile_marker"));  }
		if (jsonObj.has("vertical_clearance")&& isFieldStringValid(jsonObj, "vertical_clearance")) { bridge.setVerticalClearance(jsonObj.getString("vertical_clearance"));  }
		if (jsonObj.has("horizontal_clearance")&& isFieldStringValid(jsonObj, "horizontal_clearance")) { bridge.setHorizontalClearance(jsonObj.getString("horizontal_clearance"));  }
		if (jsonObj.has("schedule")&& isFieldStringValid(jsonObj, "schedule")) { bridge.setSchedule(jsonObj.getString("schedule"));  }
		if (jsonObj.has("vhf_channel")&& isFieldStringValid(jsonObj, "vhf_channel")) { bridge.setVhfChannel(jsonObj.getString("vhf_channel"));  }
		if (jsonObj.has("phone")&& isFieldStringValid(jsonObj, "phone")) { bridge.setPhone(jsonObj.getString("phone"));  }		
		if (jsonObj.has("comments")&& isFieldStringValid(jsonObj, "comments")) { bridge.setComments(jsonObj.getString("comments"));  }
		if (jsonObj.has("comments_url")&& isFieldStringValid(jsonObj, "comments_url")) { bridge.setCommentsUrl(jsonObj.getString("comments_url")); }
		
		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGMarkerData(bridge);
				id++;
			}
			else
			{
				// Lookup by server id and the bridge ordinal; bridges never collide with other
				// marker types that share a server id.
				long iDbridge_ = db.giveMarkerIDbyWGid(bridge.getWgId(), WGMarkerType.WGBridge.ordinal());
				if(iDbridge_>0)
				{
					bridge.setId_(iDbridge_);
					db.updateWGMarkerData(bridge);
				}
				else
				{
					db.insertWGMarkerData(bridge);
					id++;
				}
			}
		}		
				
	}




	/**
	 * Loads locks.json, fourth in the marker pass.
	 */
	private static void wgLockParser(WGDatabaseHelper db) {
		try {
			String json_data = readJSONFromAsset("locks.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertLockWGbyJsonObject(obj, db);
				WGServerManager.processedObject=id;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Lock records add chambers, size and tie-off details to the four shared required keys; like
	 * bridges they have no date fields, so only JSONException can interrupt them.
	 */
	private static void insertLockWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		
		WGMarkerData lock = new WGMarkerData();
		lock.clear();
		lock.setType( WGMarkerData.WGMarkerType.WGLock.ordinal() );
		
		lock.setId_(id);		
		if (jsonObj.has("name")) { lock.setName( jsonObj.getString("name"));  	}  else { empty= true; }
		if (jsonObj.has("id")) { lock.setWgId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("latitude_decimal")) 	{ lock.setDisplayLat(jsonObj.getDouble("latitude_decimal")); } else { empty= true; }
		if (jsonObj.has("longitude_decimal")) 	{ lock.setDisplayLon(jsonObj.getDouble("longitude_decimal")); } else { empty= true; } 
		if (jsonObj.has("chambers")&& isFieldStringValid(jsonObj, "chambers")) { lock.setChambers( jsonObj.getString("chambers"));  	}
		if (jsonObj.has("size")&& isFieldStringValid(jsonObj, "size")) { lock.setSize( jsonObj.getString("size"));  	}
		if (jsonObj.has("tie_off")&& isFieldStringValid(jsonObj, "tie_off")) { lock.setTieOff( jsonObj.getString("tie_off"));  	}
		if (jsonObj.has("mile_marker")&& isFieldStringValid(jsonObj, "mile_marker")) { lock.setMileMarker(jsonObj.getString("mile_marker"));  }
		if (jsonObj.has("phone")&& isFieldStringValid(jsonObj, "phone")) { lock.setPhone(jsonObj.getString("phone")); }
		if (jsonObj.has("schedule")&& isFieldStringValid(jsonObj, "schedule")) { lock.setSchedule(jsonObj.getString("schedule"));  }
		if (jsonObj.has("vhf_channel")&& isFieldStringValid(jsonObj, "vhf_channel")) { lock.setVhfChannel(jsonObj.getString("vhf_channel")); }
		if (jsonObj.has("comments_url")&& isFieldStringValid(jsonObj, "comments_url")) { lock.setCommentsUrl(jsonObj.getString("comments_url")); }
		
		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGMarkerData(lock);
				id++;
			}
			else
			{
				// Existing locks are matched on server id and the lock ordinal before choosing
				// between update and insert.
				long iDlock_ = db.giveMarkerIDbyWGid(lock.getWgId(), WGMarkerType.WGLock.ordinal());
				if(iDlock_>0)
				{
					lock.setId_(iDlock_);
					db.updateWGMarkerData(lock);
				}
				else
				{
					db.insertWGMarkerData(lock);
					id++;
				}
			}
		}		
	}




	/**
	 * Loads navalerts.json, last in the marker pass, so its final processedObject value is the id
	 * that follows the last marker inserted during the pass.
	 */
	private static void wgNavalertParser(WGDatabaseHelper db) {
		
		try {
			String json_data = readJSONFromAsset("navalerts.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertNavalertWGbyJsonObject(obj, db);
				WGServerManager.processedObject=id;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Nav-alert records take their display name from title rather than name, so title is the
	 * required key here along with id and the two coordinates.
	 */
	private static void insertNavalertWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		
		WGMarkerData navalert = new WGMarkerData();
		navalert.clear();
		navalert.setType( WGMarkerType.WGNavalert.ordinal() );
		
		navalert.setId_(id);		
		// title is stored through setName, the same field the other marker types fill from their
		// name key.
		if (jsonObj.has("title")) { navalert.setName( jsonObj.getString("title"));  	}  else { empty= true; }
		if (jsonObj.has("id")) { navalert.setWgId(jsonObj.getLong("id"));  	}  else { empty= true; }
		if (jsonObj.has("latitude_decimal")) 	{ navalert.setDisplayLat(jsonObj.getDouble("latitude_decimal")); } else { empty= true; }
		if (jsonObj.has("longitude_decimal")) 	{ navalert.setDisplayLon(jsonObj.getDouble("longitude_decimal")); } else { empty= true; }
		if (jsonObj.has("source")&& isFieldStringValid(jsonObj, "source")) { navalert.setSource(jsonObj.getString("source"));  }
		if (jsonObj.has("sourceURL")&& isFieldStringValid(jsonObj, "sourceURL")) { navalert.setSourceUrl(jsonObj.getString("sourceURL"));  }
		if (jsonObj.has("content")&& isFieldStringValid(jsonObj, "content")) { navalert.setContent(jsonObj.getString("content"));  }
		// postDate and expirationDate get the same date-only handling as the marina MCU dates: a
		// zero time is appended before Timestamp.valueOf, and any other format throws
		// IllegalArgumentException out of the whole pass.
		if (jsonObj.has("postDate")&& isFieldStringValid(jsonObj, "postDate")) { navalert.setPostDate(Timestamp.valueOf(""+jsonObj.getString("postDate")+" 00:00:00"));  }
		if (jsonObj.has("expirationDate")&& isFieldStringValid(jsonObj, "expirationDate")) { navalert.setExpirationDate(Timestamp.valueOf(""+jsonObj.getString("expirationDate")+" 00:00:00"));  }
		if (jsonObj.has("comments_url")&& isFieldStringValid(jsonObj, "comments_url")) { navalert.setCommentsUrl(jsonObj.getString("comments_url")); }
		
		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGMarkerData(navalert);
				id++;
			}
			else
			{
				// Lookup by server id and the nav-alert ordinal, following the same
				// update-or-insert rule as the other marker types.
				long iDnavalert_ = db.giveMarkerIDbyWGid(navalert.getWgId(), WGMarkerType.WGNavalert.ordinal());
				if(iDnavalert_>0)
				{
					navalert.setId_(iDnavalert_);
					db.updateWGMarkerData(navalert);
				}
				else
				{
					db.insertWGMarkerData(navalert);
					id++;
				}
			}
		}		
	}	


	/**
	 * Returns true when the key exists and its string form is not null in any letter case. A
	 * missing key makes getString throw JSONException, which is caught and turned into false.
	 * Examples: an empty string gives true, NULL gives false, and the number 0 gives true as the
	 * text 0.
	 */
	private static boolean isFieldStringValid(JSONObject jsonObj, String field) {
		try{
			// JSON null reaches this test as the text null, so the equalsIgnoreCase comparison is
			// what rejects it, along with the literal words null, Null or NULL.
			if( ( jsonObj.getString(field)  != null   ) && !jsonObj.getString(field).equalsIgnoreCase("NULL"))	
				return true;	
		}catch(JSONException e) {
		}
		return false;
	}
	
	
	
    /**
     * Raises record.mLastUpdate to the parsed value when that value is later, so across repeated
     * calls the field keeps the latest time seen. Null values and values starting with 00 are
     * skipped before parsing, which keeps zeroed dates out; text that fails to parse is ignored
     * and leaves the record unchanged.
     */
    private void checkLastUpdateDate(WGMarkerData record, String value) {
		try {
			if(  (value!=null) && !value.startsWith("00") ){
				// parse reads from the start of the text and ignores anything after the seconds
				// field, so a trailing fraction or zone suffix is dropped. The format is lenient
				// by default, so an out-of-range field such as month 13 rolls into the next year
				// instead of failing.
				Timestamp t = new Timestamp( dateFormat.parse( value ).getTime() );
				// A null mLastUpdate is replaced outright; otherwise only a strictly later time
				// wins, so an equal time leaves the field as it was.
				if( ( record.mLastUpdate == null ) || ( record.mLastUpdate.getTime() < t.getTime() ) ){
					record.mLastUpdate = t;
				}
			}
		} catch (ParseException e) {
			// unparseable dates are ignored
		}
}





	// input for following JSON Reviews file readers is the same as for main JSON 
	public static boolean generalWaterwayGuideReviewsJsonParser() {
		
		// Runs the comment pass: raises WGServerManager.processingReviews for its duration, resets
		// id from the comment row count or to 1, loads six comment files, and closes the bracket
		// opened by startFirstInsert in the marker pass. It returns true whatever the loaders
		// meet, since each catches its own JSONException.
		WGDatabaseHelper dbHelper = WGDatabaseHelper.get(ApplicationContextProvider.getContext());	
		
		// The flag is raised before any comment record is written and lowered only after
		// endFirstInsert returns.
		WGServerManager.processingReviews=true;
		// Comment records use their own id sequence: in update mode they continue after
		// countWGReviewData, independent of how many marker rows exist.
		if(WGServerManager.get().updatingDB()  )
		{ id = (int)dbHelper.countWGReviewData()+1; }
		else
		{ id=1; }
	
		// Files are loaded in the same type order as the marker pass; none of these loaders
		// updates processedObject.
		wgFreeDocksReviewParser(dbHelper);
		wgMarinaReviewParser(dbHelper);
		wgBridgeReviewParser(dbHelper);
		wgLockReviewParser(dbHelper);
		wgAnchorageReviewParser(dbHelper);
		wgNavalertReviewParser(dbHelper);
	
	
		// Matches the startFirstInsert call made in generalWaterwayGuideJsonParser and runs only
		// after all six comment files have been processed.
		dbHelper.endFirstInsert();
		
		
		WGServerManager.processingReviews=false;
		
		return true;
    }
	
	
	
	/**
	 * Loads bridgeComments.json; a JSONException ends the loop for the rest of this file, while
	 * comment records already written are kept.
	 */
	private static void wgBridgeReviewParser(WGDatabaseHelper db) {
		try {
			String json_data = readJSONFromAsset("bridgeComments.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertBridgeRevWGbyJsonObject(obj, db);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	
	
	/**
	 * Builds a WGReviewData for one bridge comment. Required keys are id, bridgeID, comments,
	 * created_at and name; without any of them nothing is written. Bridge comments carry no star
	 * rating, and their title prefix is Comment for.
	 */
	private static void insertBridgeRevWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		WGReviewData bridgeRev= new WGReviewData();
		bridgeRev.clear();
		bridgeRev.setType( WGMarkerType.WGBridge.ordinal() );
		
		bridgeRev.setId_(id);	
		if (jsonObj.has("id")) { bridgeRev.setRevId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("bridgeID")) { bridgeRev.setRefId(jsonObj.getLong("bridgeID"));  	}  else { empty= true; } 
		// The comments key must exist, but a null value is accepted and becomes empty text, so a
		// record holding only an admin note is still kept. When adminComments is valid it follows
		// the comment after a blank line and an Admin comment heading.
		if (jsonObj.has("comments") ) {  
			String comments = isFieldStringValid(jsonObj, "comments") ? jsonObj.getString("comments") : "";
			if( jsonObj.has("adminComments") && isFieldStringValid(jsonObj, "adminComments")){
				bridgeRev.setReview( comments+"\n\nAdmin comment:\n\n"+ jsonObj.getString("adminComments") ); 
			} else{
				bridgeRev.setReview(comments);
			}
		}
		else { empty= true; } 
		// created_at goes straight to Timestamp.valueOf, so it must already include a time in
		// yyyy-mm-dd hh:mm:ss form, optionally with fractional seconds; anything else throws
		// IllegalArgumentException, which the file loop does not catch.
		if (jsonObj.has("created_at"))	{ bridgeRev.setDate(Timestamp.valueOf( jsonObj.getString("created_at") )); } else { empty= true; }
	
		// Vessel details are gathered as extra lines under the commenter's name. Example:
		// vesselType Trawler and vesselDraft 4 with no LOA give the lines Boat: Trawler and Draft:
		// 4, each starting with a newline.
		String captain = "";
		if (jsonObj.has("vesselType") && isFieldStringValid(jsonObj, "vesselType")){	captain+= "\nBoat: "+jsonObj.getString("vesselType"); }
		if (jsonObj.has("vesselLOA") && isFieldStringValid(jsonObj, "vesselLOA")){	captain+= "\nLOA: "+jsonObj.getString("vesselLOA"); }
		if (jsonObj.has("vesselDraft") && isFieldStringValid(jsonObj, "vesselDraft")){	captain+= "\nDraft: "+jsonObj.getString("vesselDraft"); }
		// name is checked only for presence, so its string form is used even when it is JSON null;
		// the leading empty string does not change the value.
		if (jsonObj.has("name")){	bridgeRev.setCaptainText(""+jsonObj.getString("name")+captain); bridgeRev.setTitle("Comment for ");} else { empty= true; }
		
		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGReviewData(bridgeRev);
				id++;
			}
			else
			{
				// Existing bridge comments are matched on the comment's own server id plus the
				// bridge ordinal, not on bridgeID.
				long iDbridgeRev_ = db.giveMarkerIDbyWGRevid(bridgeRev.getRevId(), WGMarkerType.WGBridge.ordinal());
				if(iDbridgeRev_>0)
				{
					// As with markers, a matched row keeps its local id and the counter stays
					// where it is.
					bridgeRev.setId_(iDbridgeRev_);
					db.updateWGReviewData(bridgeRev);
				}
				else
				{
					db.insertWGReviewData(bridgeRev);
					id++;
				}
			}
		}	
	}	
	
	/**
	 * Free-dock comments follow the bridge rules but add an optional star rating and use the title
	 * prefix Review for; the parent key is freeDockID.
	 */
	private static void insertFreeDockRevWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		WGReviewData freeDockRev= new WGReviewData();
		freeDockRev.clear();
		freeDockRev.setType( WGMarkerType.WGFreeDock.ordinal() );
		
		freeDockRev.setId_(id);	
		if (jsonObj.has("id")) { freeDockRev.setRevId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("freeDockID")) { freeDockRev.setRefId(jsonObj.getLong("freeDockID"));  	}  else { empty= true; } 
		if (jsonObj.has("comments") ) { 
			String comments = isFieldStringValid(jsonObj, "comments") ? jsonObj.getString("comments") : "";
			if( jsonObj.has("adminComments") && isFieldStringValid(jsonObj, "adminComments")){
				freeDockRev.setReview( comments+"\n\nAdmin comment:\n\n"+ jsonObj.getString("adminComments") ); 
			} else{
				freeDockRev.setReview( comments );
			}
		}
		else { empty= true; } 
		if (jsonObj.has("created_at"))	{ freeDockRev.setDate(Timestamp.valueOf( jsonObj.getString("created_at") )); } else { empty= true; }
		// rating is read as a whole number: a fractional value is truncated, so 4.5 becomes 4, and
		// a JSON null makes getLong throw JSONException, which stops the rest of
		// freeDockReviews.json.
		if (jsonObj.has("rating"))	{ freeDockRev.setStars( jsonObj.getLong("rating") ); } 
		
		String captain = "";
		if (jsonObj.has("vesselType") && isFieldStringValid(jsonObj, "vesselType")){	captain+= "\nBoat: "+jsonObj.getString("vesselType"); }
		if (jsonObj.has("vesselLOA") && isFieldStringValid(jsonObj, "vesselLOA")){	captain+= "\nLOA: "+jsonObj.getString("vesselLOA"); }
		if (jsonObj.has("vesselDraft") && isFieldStringValid(jsonObj, "vesselDraft")){	captain+= "\nDraft: "+jsonObj.getString("vesselDraft"); }
		if (jsonObj.has("name")){	freeDockRev.setCaptainText(""+jsonObj.getString("name")+captain); freeDockRev.setTitle("Review for ");} else { empty= true; }
		

		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGReviewData(freeDockRev);
				id++;
			}
			else
			{
				// Lookup by the comment's server id and the free-dock ordinal decides between
				// update and insert.
				long iDfreeDockRev_ = db.giveMarkerIDbyWGRevid(freeDockRev.getRevId(), WGMarkerType.WGFreeDock.ordinal());
				if(iDfreeDockRev_>0)
				{
					freeDockRev.setId_(iDfreeDockRev_);
					db.updateWGReviewData(freeDockRev);
				}
				else
				{
					db.insertWGReviewData(freeDockRev);
					id++;
				}
			}
		}	
	}
	
	
	
	
	/**
	 * Marina comments set the captain text twice: first to the bare name and again at the end to
	 * the name plus vessel lines, which replaces the first value. Both name checks set the empty
	 * flag when name is missing. The parent key is marinaID and the title prefix is Review for.
	 */
	private static void insertMarinaRevWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		WGReviewData marinaRev= new WGReviewData();
		marinaRev.clear();
		marinaRev.setType( WGMarkerType.WGMarina.ordinal() );
		
		marinaRev.setId_(id);	
		if (jsonObj.has("id")) { marinaRev.setRevId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("marinaID")) { marinaRev.setRefId(jsonObj.getLong("marinaID"));  	}  else { empty= true; } 
		if (jsonObj.has("name")) { marinaRev.setCaptainText(jsonObj.getString("name"));  	}  else { empty= true; } 
		if (jsonObj.has("comments") ) { 
			String comments = isFieldStringValid(jsonObj, "comments") ? jsonObj.getString("comments") : "";
			if( jsonObj.has("adminComments") && isFieldStringValid(jsonObj, "adminComments")){
				marinaRev.setReview( comments+"\n\nAdmin comment:\n\n"+ jsonObj.getString("adminComments") ); 
			} else{
				marinaRev.setReview( comments );
			}
		}
		else { empty= true; } 
		if (jsonObj.has("created_at"))	{ marinaRev.setDate(Timestamp.valueOf( jsonObj.getString("created_at") )); } else { empty= true; }
		if (jsonObj.has("rating"))	{ marinaRev.setStars( jsonObj.getLong("rating") ); } 
		String captain = "";
		if (jsonObj.has("vesselType") && isFieldStringValid(jsonObj, "vesselType")){	captain+= "\nBoat: "+jsonObj.getString("vesselType"); }
		if (jsonObj.has("vesselLOA") && isFieldStringValid(jsonObj, "vesselLOA")){	captain+= "\nLOA: "+jsonObj.getString("vesselLOA"); }
		if (jsonObj.has("vesselDraft") && isFieldStringValid(jsonObj, "vesselDraft")){	captain+= "\nDraft: "+jsonObj.getString("vesselDraft"); }
		if (jsonObj.has("name")){	marinaRev.setCaptainText(""+jsonObj.getString("name")+captain); marinaRev.setTitle("Review for ");} else { empty= true; }

		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGReviewData(marinaRev);
				id++;
			}
			else
			{
				// Existing marina comments are matched on the comment's server id and the marina
				// ordinal.
				long iDmarinaRev_ = db.giveMarkerIDbyWGRevid(marinaRev.getRevId(), WGMarkerType.WGMarina.ordinal());
				if(iDmarinaRev_>0)
				{
					marinaRev.setId_(iDmarinaRev_);
					db.updateWGReviewData(marinaRev);
				}
				else
				{
					db.insertWGReviewData(marinaRev);
					id++;
				}
			}
		}
	}	
	
	
	
	/**
	 * Lock comments mirror bridge comments: no rating, title prefix Comment for, parent key
	 * lockID, and the same five required keys.
	 */
	private static void insertLockRevWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		WGReviewData lockRev= new WGReviewData();
		lockRev.clear();
		lockRev.setType( WGMarkerType.WGLock.ordinal() );
		
		lockRev.setId_(id);	
		if (jsonObj.has("id")) { lockRev.setRevId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("lockID")) { lockRev.setRefId(jsonObj.getLong("lockID"));  	}  else { empty= true; } 
		if (jsonObj.has("comments")) { 
			String comments = isFieldStringValid(jsonObj, "comments") ? jsonObj.getString("comments") : "";
			if( jsonObj.has("adminComments") && isFieldStringValid(jsonObj, "adminComments")){
				lockRev.setReview( comments+"\n\nAdmin comment:\n\n"+ jsonObj.getString("adminComments") ); 
			} else{
				lockRev.setReview( comments );
			}
		}
		else { empty= true; } 
		if (jsonObj.has("created_at"))	{ lockRev.setDate(Timestamp.valueOf( jsonObj.getString("created_at") )); } else { empty= true; }
		String captain = "";
		if (jsonObj.has("vesselType") && isFieldStringValid(jsonObj, "vesselType")){	captain+= "\nBoat: "+jsonObj.getString("vesselType"); }
		if (jsonObj.has("vesselLOA") && isFieldStringValid(jsonObj, "vesselLOA")){	captain+= "\nLOA: "+jsonObj.getString("vesselLOA"); }
		if (jsonObj.has("vesselDraft") && isFieldStringValid(jsonObj, "vesselDraft")){	captain+= "\nDraft: "+jsonObj.getString("vesselDraft"); }
		if (jsonObj.has("name")){	lockRev.setCaptainText(""+jsonObj.getString("name")+captain); lockRev.setTitle("Comment for ");} else { empty= true; }
		
		
		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGReviewData(lockRev);
				id++;
			}
			else
			{
				// Lookup by comment server id and the lock ordinal, same rule as the other comment
				// types.
				long iDlockRev_ = db.giveMarkerIDbyWGRevid(lockRev.getRevId(), WGMarkerType.WGLock.ordinal());
				if(iDlockRev_>0)
				{
					lockRev.setId_(iDlockRev_);
					db.updateWGReviewData(lockRev);
				}
				else
				{
					db.insertWGReviewData(lockRev);
					id++;
				}
			}
		}
	}	
	
	
	/**
	 * Anchorage comments combine an optional overall rating with up to ten category ratings, each
	 * rendered as a symbol line by getStar and appended after the comment text. The parent key is
	 * anchorageID and the title prefix is Review for.
	 */
	private static void insertAnchorageRevWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		WGReviewData anchorageRev= new WGReviewData();
		anchorageRev.clear();
		anchorageRev.setType( WGMarkerType.WGAnchorage.ordinal() );
		
		anchorageRev.setId_(id);	
		// per-category ratings, appended to the review text
		String pre_comment = "";
		// Each present category adds a line made of a label and getStar's symbols. The ratings are
		// read with getLong before any required key is checked, so a non-numeric or null category
		// value throws JSONException and ends the file loop even for an otherwise incomplete
		// object.
		if (jsonObj.has("holdingRating"))	{ pre_comment+= "\nHolding "+ getStar( jsonObj.getLong("holdingRating") ); }
		if (jsonObj.has("windProtectionRating"))	{ pre_comment+= "\nWind protection " + getStar( jsonObj.getLong("windProtectionRating") ); }
		if (jsonObj.has("currentFlowRating"))	{ pre_comment+= "\nCurrent "+ getStar( jsonObj.getLong("currentFlowRating") ); }
		if (jsonObj.has("wakeProtectionRating"))	{ pre_comment+= "\nWake protection "+ getStar( jsonObj.getLong("wakeProtectionRating") ); }
		if (jsonObj.has("scenicBeautyRating"))	{ pre_comment+= "\nScenic beauty "+ getStar( jsonObj.getLong("scenicBeautyRating") ); }
		if (jsonObj.has("shoreAccessRating"))	{ pre_comment+= "\nShore access "+ getStar( jsonObj.getLong("shoreAccessRating") ); }
		if (jsonObj.has("petFriendlyRating"))	{ pre_comment+= "\nPet friendly "+ getStar( jsonObj.getLong("petFriendlyRating") ); }
		if (jsonObj.has("easeOfShoppingRating"))	{ pre_comment+= "\nEasy of shopping "+ getStar( jsonObj.getLong("easeOfShoppingRating") ); }
		if (jsonObj.has("WiFiRating"))	{ pre_comment+= "\nWiFi "+ getStar( jsonObj.getLong("WiFiRating") ); }
		if (jsonObj.has("cellServiceRating"))	{ pre_comment+= "\nCell service "+ getStar( jsonObj.getLong("cellServiceRating") ); }
		

		if (jsonObj.has("id")) { anchorageRev.setRevId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("anchorageID")) { anchorageRev.setRefId(jsonObj.getLong("anchorageID"));  	}  else { empty= true; } 
		// The overall rating is optional and stored as stars; fractional values truncate as with
		// the other getLong reads.
		if (jsonObj.has("rating")) { anchorageRev.setStars(jsonObj.getLong("rating"));  	}
		if (jsonObj.has("comments")) { 
			String comments = isFieldStringValid(jsonObj, "comments") ? jsonObj.getString("comments") : "";
			if( jsonObj.has("adminComments") && isFieldStringValid(jsonObj, "adminComments")){
				// The category lines follow the comment and any admin note, joined by one newline;
				// since each category line starts with its own newline, a blank line separates the
				// two parts. With no categories the stored text simply gains a trailing newline.
				anchorageRev.setReview( comments+"\n\nAdmin comment:\n\n"+ jsonObj.getString("adminComments") +"\n"+pre_comment ); 
			} else{
				anchorageRev.setReview( comments+"\n"+pre_comment );
			}
		}
		else { empty= true; } 
		if (jsonObj.has("created_at"))	{ anchorageRev.setDate(Timestamp.valueOf( jsonObj.getString("created_at") )); } else { empty= true; }
		String captain = "";
		if (jsonObj.has("vesselType") && isFieldStringValid(jsonObj, "vesselType")){	captain+= "\nBoat: "+jsonObj.getString("vesselType"); }
		if (jsonObj.has("vesselLOA") && isFieldStringValid(jsonObj, "vesselLOA")){	captain+= "\nLOA: "+jsonObj.getString("vesselLOA"); }
		if (jsonObj.has("vesselDraft") && isFieldStringValid(jsonObj, "vesselDraft")){	captain+= "\nDraft: "+jsonObj.getString("vesselDraft"); }
		if (jsonObj.has("name")){	anchorageRev.setCaptainText(""+jsonObj.getString("name")+captain); anchorageRev.setTitle("Review for ");} else { empty= true; }
		
		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGReviewData(anchorageRev);
				id++;
			}
			else
			{
				// Lookup by comment server id and the anchorage ordinal decides between update and
				// insert.
				long iDanchorageRev_ = db.giveMarkerIDbyWGRevid(anchorageRev.getRevId(), WGMarkerType.WGAnchorage.ordinal());
				if(iDanchorageRev_>0)
				{
					anchorageRev.setId_(iDanchorageRev_);
					db.updateWGReviewData(anchorageRev);
				}
				else
				{
					db.insertWGReviewData(anchorageRev);
					id++;
				}
			}
		}		
		
	}	
	
	
	
	
	/**
	 * Turns a rating into a five-symbol string whose count of the first symbol matches the rating,
	 * clamped to the range one through five. Because the input is a whole number, the fractional
	 * thresholds act as whole-number cut-offs: 0 or any negative gives one, 3 gives three, and 7
	 * gives five.
	 */
	private static String getStar( long rating)
	{		
		double comp = (double)rating;
		// This first branch also catches 0 and negative values, so no rating ever shows fewer than
		// one leading symbol.
		if(comp<=1.4)return "\u2605\u2606\u2606\u2606\u2606";
		else if(comp<=2.4)return "\u2605\u2605\u2606\u2606\u2606";
		else if(comp<=3.4)return "\u2605\u2605\u2605\u2606\u2606";
		else if(comp<=4.4)return "\u2605\u2605\u2605\u2605\u2606";
		else return "\u2605\u2605\u2605\u2605\u2605";		
	}
	
	
	

	
	/**
	 * Nav-alert comments mirror lock and bridge comments, keyed on navAlertID, with no rating and
	 * the title prefix Comment for.
	 */
	private static void insertNavalertRevWGbyJsonObject(JSONObject jsonObj, WGDatabaseHelper db) throws JSONException {
		boolean empty= false;

		WGReviewData nlertRev= new WGReviewData();
		nlertRev.clear();
		nlertRev.setType( WGMarkerType.WGNavalert.ordinal() );
		
		nlertRev.setId_(id);	
		if (jsonObj.has("id")) { nlertRev.setRevId(jsonObj.getLong("id"));  	}  else { empty= true; } 
		if (jsonObj.has("navAlertID")) { nlertRev.setRefId(jsonObj.getLong("navAlertID"));  	}  else { empty= true; } 
		if (jsonObj.has("comments") ) {
			String comments = isFieldStringValid(jsonObj, "comments") ? jsonObj.getString("comments") : "";
			if( jsonObj.has("adminComments") && isFieldStringValid(jsonObj, "adminComments")){
				nlertRev.setReview( comments+"\n\nAdmin comment:\n\n"+ jsonObj.getString("adminComments") ); 
			} else{
				nlertRev.setReview( comments );
			}
		}
		else { empty= true; } 
		if (jsonObj.has("created_at"))	{ nlertRev.setDate(Timestamp.valueOf( jsonObj.getString("created_at") )); } else { empty= true; }
		
		String captain = "";
		if (jsonObj.has("vesselType") && isFieldStringValid(jsonObj, "vesselType")){	captain+= "\nBoat: "+jsonObj.getString("vesselType"); }
		if (jsonObj.has("vesselLOA") && isFieldStringValid(jsonObj, "vesselLOA")){	captain+= "\nLOA: "+jsonObj.getString("vesselLOA"); }
		if (jsonObj.has("vesselDraft") && isFieldStringValid(jsonObj, "vesselDraft")){	captain+= "\nDraft: "+jsonObj.getString("vesselDraft"); }		
		// Here the name is joined to the vessel lines without the leading empty string used in the
		// other methods; the resulting text is the same.
		if (jsonObj.has("name")) { nlertRev.setCaptainText(jsonObj.getString("name")+captain); nlertRev.setTitle("Comment for "); }  else { empty= true; } 
		
		if (!empty)
		{
			if(WGServerManager.get().importing() )
			{
				db.insertWGReviewData(nlertRev);
				id++;
			}
			else
			{
				// Existing nav-alert comments are matched on the comment's server id and the
				// nav-alert ordinal.
				long iDnavAlertRev_ = db.giveMarkerIDbyWGRevid(nlertRev.getRevId(), WGMarkerType.WGNavalert.ordinal());
				if(iDnavAlertRev_>0)
				{
					nlertRev.setId_(iDnavAlertRev_);
					db.updateWGReviewData(nlertRev);
				}
				else
				{
					db.insertWGReviewData(nlertRev);
					id++;
				}
			}
		}	
	}	
	
	
	
	
	
	/**
	 * Loads freeDockReviews.json, first in the comment pass, so on a fresh import its records take
	 * comment ids from 1.
	 */
	private static void wgFreeDocksReviewParser(WGDatabaseHelper db) {
		
		try {
			String json_data = readJSONFromAsset("freeDockReviews.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertFreeDockRevWGbyJsonObject(obj, db);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Loads marinaReviews.json; a JSONException partway through keeps the records already written
	 * and drops the rest of the file.
	 */
	private static void wgMarinaReviewParser(WGDatabaseHelper db) {
		
		try {
			String json_data = readJSONFromAsset("marinaReviews.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertMarinaRevWGbyJsonObject(obj, db);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Loads lockComments.json, fourth in the comment pass.
	 */
	private static void wgLockReviewParser(WGDatabaseHelper db) {
		
		try {
			String json_data = readJSONFromAsset("lockComments.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertLockRevWGbyJsonObject(obj, db);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Loads navAlertComments.json, the last file of the comment pass, just before endFirstInsert
	 * runs.
	 */
	private static void wgNavalertReviewParser(WGDatabaseHelper db) {
		
		try {
			String json_data = readJSONFromAsset("navAlertComments.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertNavalertRevWGbyJsonObject(obj, db);
				
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}	
	
	/**
	 * Loads anchorageReviews.json; a non-numeric category rating in any element stops this loop at
	 * that element, keeping the records written before it.
	 */
	private static void wgAnchorageReviewParser(WGDatabaseHelper db) {
		
		try {
			String json_data = readJSONFromAsset("anchorageReviews.json");

			JSONArray mainArr = new JSONArray( json_data );
			int arr_size = mainArr.length();
			for (int i = 0; i < arr_size; i++) {
				JSONObject obj = mainArr.getJSONObject(i);
				
				insertAnchorageRevWGbyJsonObject(obj, db);
				
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}	
	
}
