// Stand-in for the AWS Mobile SDK's com.amazonaws.regions.Regions (aws-android-sdk-core; the AWS
// services are outside, and the Kinesis part of the SDK is not served). This is a stand-in: only
// the regions the app names.
package com.amazonaws.regions;

public enum Regions {
	US_EAST_1("us-east-1"),
	AP_NORTHEAST_1("ap-northeast-1");

	private final String name;

	Regions(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
