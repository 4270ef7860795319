/*
 * A mutable profile record of ten String fields, each with a getter and setter that store and
 * return the value unchanged.
 */
package com.galmebex.member;

/* 會員資料 */
public class MemberData {
	/**
	 * Every field starts as null until set, and no setter validates or trims, so empty strings and
	 * nulls are kept as given.
	 */
	private String email;
	private String from;
	private String uID;
	private String account;
	private String image;
	private String name;
	private String gender;
	private String link;
	private String birthday;
	private String location;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * The accessors use the name UID while the field is named uID; serializers that work from
	 * accessors will see "UID".
	 */
	public String getUID() {
		return uID;
	}

	public void setUID(String uID) {
		this.uID = uID;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
