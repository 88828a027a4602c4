package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.userprofile.attributes.gender.NameGenderData;

/**
 * Asks for the gender of the user's name when the profile has none yet: reads the given name from the device
 * owner's contact and hands it to the user profile.
 */
final class TaskListener {

	private final MobilityService service;

	private final UserProfileManager userProfile;

	TaskListener(MobilityService service, UserProfileManager userProfile) {
		this.service = service;
		this.userProfile = userProfile;
	}

	final void requestNameGender() {
		ProfileContactReader.ProfileInfo profile = ProfileContactReader.readProfile(service);
		if (profile == null || profile.givenNames.isEmpty()) {
			return;
		}
		NameGenderData data = new NameGenderData();
		data.name = (String) profile.givenNames.get(0);
		userProfile.dispatchEvent(data);
	}
}
