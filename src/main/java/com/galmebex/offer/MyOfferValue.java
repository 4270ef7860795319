/*
 * Application subclass that holds app-wide state: the current valid and activity offer lists and a
 * support FragmentManager, each exposed through a plain getter and setter.
 */
package com.galmebex.offer;

import android.app.Application;
import android.support.v4.app.FragmentManager;

import com.galmebex.offer.data_model.ActivityOffer;
import com.galmebex.offer.data_model.ValidOffer;

import java.util.ArrayList;

public class MyOfferValue extends Application {
	/**
	 * Both lists stay null until their setter is called; the setters store the given reference, so
	 * later changes to the caller's list show up here.
	 */
	private ArrayList<ValidOffer> validOfferListsData;
	private ArrayList<ActivityOffer> activityOfferListsData;
	/**
	 * Null until setFragmentManager is called.
	 */
	private FragmentManager fragmentManager;

	  public FragmentManager getFragmentManager() {
	        return fragmentManager;
	    }
	 
	    public void setFragmentManager (FragmentManager fragmentManager) {
	        this.fragmentManager = fragmentManager;
	    }
	
	public ArrayList<ValidOffer> getValidOfferListsData() {
		return validOfferListsData;
	}

	public void setValidOfferListsData(ArrayList<ValidOffer> validOfferListsData) {
		this.validOfferListsData = validOfferListsData;
	}

	public ArrayList<ActivityOffer> getActivityOfferListsData() {
		return activityOfferListsData;
	}

	public void setActivityOfferListsData(ArrayList<ActivityOffer> activityOfferListsData) {
		this.activityOfferListsData = activityOfferListsData;
	}
}
