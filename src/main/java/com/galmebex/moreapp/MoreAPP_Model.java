package com.galmebex.moreapp;

/**
 * Plain holder for one row of the app list; fields are public and also reachable through the
 * getters and setters, so either path may be used to change a row.
 */
public class MoreAPP_Model {

	public String APP_Name;
	public String APP_Info;
	public String APP_Icon;
	public String APP_Url;
	public String APP_Price;

	/**
	 * @return the aPP_Name
	 */
	public String getAPP_Name() {
		return APP_Name;
	}

	/**
	 * @param aPP_Name
	 *            the aPP_Name to set
	 */
	public void setAPP_Name(String aPP_Name) {
		APP_Name = aPP_Name;
	}

	/**
	 * @return the aPP_Info
	 */
	public String getAPP_Info() {
		return APP_Info;
	}

	/**
	 * @param aPP_Info
	 *            the aPP_Info to set
	 */
	public void setAPP_Info(String aPP_Info) {
		APP_Info = aPP_Info;
	}

	/**
	 * @return the aPP_Icon
	 */
	public String getAPP_Icon() {
		return APP_Icon;
	}

	/**
	 * @param aPP_logo
	 *            the aPP_logo to set
	 */
	public void setAPP_Icon(String aPP_logo) {
		APP_Icon = aPP_logo;
	}

	/**
	 * @return the aPP_Url
	 */
	public String getAPP_Url() {
		return APP_Url;
	}

	/**
	 * @param aPP_Url
	 *            the aPP_Url to set
	 */
	public void setAPP_Url(String aPP_Url) {
		APP_Url = aPP_Url;
	}

	/**
	 * @return the aPP_Price
	 */
	public String getAPP_Price() {
		return APP_Price;
	}

	/**
	 * @param aPP_Price
	 *            the aPP_Price to set
	 */
	public void setAPP_Price(String aPP_Price) {
		APP_Price = aPP_Price;
	}

	/**
	 * MoreAPP Model Constructor
	 * 
	 * @param aPP_Name
	 * @param aPP_Info
	 * @param aPP_logo
	 * @param aPP_Url
	 * @param aPP_Price
	 */
	public MoreAPP_Model(String aPP_Name, String aPP_Info, String aPP_logo,
			String aPP_Url, String aPP_Price) {
		// The logo argument is stored as the icon; a null icon makes the list adapter skip the
		// image download for that row.
		super();
		APP_Name = aPP_Name;
		APP_Info = aPP_Info;
		APP_Icon = aPP_logo;
		APP_Url = aPP_Url;
		APP_Price = aPP_Price;
	}

}
