/*
 * Holds the record for one external user data file: its decoded path, its file name, an update
 * flag kept as 0 or 1, a date, a user, its own id and the ids of the user data entries linked to
 * it. hasAnActiveElem ties the record to navigation by checking whether NavManager's current
 * object is among those ids.
 */
package com.ixvimex.data;

import com.ixvimex.NavManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ExternalUserDataFile {
	
	String mPath;
	Integer mToUpdate;
	Timestamp mDate = null;
	String mUser;
	ArrayList<Long> mUserDataIds = new ArrayList<Long>();
	String mFileName = "";
	Long mId;
	
	public String getPath() {
		return mPath;
	}
	
	/**
	 * Decodes the URL-encoded path as UTF-8 and falls back to turning only %20 into spaces. The
	 * name is cut from the raw argument after its last slash, so it keeps any encoding:
	 * "dir/My%20Track.gpx" gives the path "dir/My Track.gpx" and the name "My%20Track.gpx".
	 */
	public void setPath(String path) {
		
		try {
			mPath = URLDecoder.decode(path,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			mPath = path.replace("%20", " ");
		}
		
		mFileName = path.substring(path.lastIndexOf("/")+1);
		
	}
	
	public Integer getToUpdate() {
		return mToUpdate;
	}
	public void setToUpdate(int toUpdate) {
		this.mToUpdate = toUpdate;
	}
	
	/**
	 * Unboxes mToUpdate, so one of the setters must run first. Any value other than 1 counts as
	 * false.
	 */
	public boolean isToUpdate() {
		if (mToUpdate == 1)
			return true;
		else 
			return false;
		
		
	}
	
	public void setIsToUpdate(boolean toUpdate) {
		if (toUpdate)
			mToUpdate = 1;
		else
			mToUpdate = 0;
	}
	
	public Timestamp getDate() {
		return mDate;
	}
	
	public void setDate(Timestamp date) {
		this.mDate = date;
	}
	
	public String getUser() {
		return mUser;
	}
	
	public void setUser(String user) {
		this.mUser = user;
	}
	
	public ArrayList<Long> getUserDataIdsList() {
		return mUserDataIds;
	}
	
	public void setUserDataIdsList(ArrayList<Long> userDataIds) {
		this.mUserDataIds = userDataIds;
	}
	
	public void addUserDataIdToList(Long userDataId) {
		mUserDataIds.add(userDataId);
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	public long getId(){
		return mId;
	}
	public void setId(long id){
		mId = id;
	}
	
	/**
	 * Returns false when NavManager or its current object is absent. Otherwise returns true when
	 * that object's id equals any non-null id in the list.
	 */
	public boolean hasAnActiveElem(){
		GCNavigableObject nav;
		if (NavManager.get() != null)
			nav = NavManager.get().getCurrentNavObject();
		else
			nav = null;
		Long currentNavId = Long.valueOf(-1);
		boolean active = false;
		if (nav != null) {
			currentNavId = nav.getId();
			for (Long id : getUserDataIdsList()){
				if(id != null && id.equals(currentNavId))
					active = true;
			}
		}
		
		return active;
	}
}
