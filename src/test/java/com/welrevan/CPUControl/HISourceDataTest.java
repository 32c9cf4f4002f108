/*
 * Checks that a HISourceData with every assigned field set comes back whole from writeToParcel and
 * CREATOR.createFromParcel. The test compares the toString of the original and the copy, and
 * compares the customEvents list directly.
 */
package com.welrevan.CPUControl;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import io.huq.sourcekit.HISourceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HISourceDataTest {

	@Test
	public void comesBackWholeFromAParcel() {
		HISourceData data = new HISourceData();
		data.identifier = "id-1";
		data.advertisingId = "ad-2";
		data.ssid = "home";
		data.bssid = "00:11:22:33:44:55";
		data.huqInternal = "internal";
		data.date = "2016-05-01T10:00:00Z";
		data.latitude = 51.5074;
		data.longitude = -0.1278;
		data.accuracy = 15;
		data.bundleId = "com.welrevan.CPUControl";
		data.os = "android";
		data.sdkVersion = "1.2";
		data.apiKey = "key";
		data.customEvents = Arrays.asList("open", "install");

		Parcel parcel = Parcel.obtain();
		data.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the first written value.
		parcel.setDataPosition(0);
		HISourceData copy = HISourceData.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(data.toString(), copy.toString());
		assertEquals(Arrays.asList("open", "install"), copy.customEvents);
	}
}
