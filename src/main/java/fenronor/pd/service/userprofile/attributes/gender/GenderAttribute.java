/*
 * Tracks a user's gender estimate as a label and a confidence. The estimate is updated from
 * name-based data or from the base attribute's own processing, and the highest confidence reported
 * so far wins. process picks the source from its first argument, merges the result into the shared
 * gender, confidence and nameData fields, and returns a new property built from them. getProperty
 * returns the same snapshot without changing any state. Custom serialization writes and reads the
 * three fields in a fixed order.
 */
package fenronor.pd.service.userprofile.attributes.gender;

import fenronor.mobility.internal.InstalledAppsTracker;
import fenronor.mobility.internal.ServerConfigEntry;
import fenronor.mobility.internal.UserProfileConfigRequest;
import fenronor.pd.service.api.userprofile.PropertyType;
import fenronor.pd.service.api.userprofile.UserProperty;
import fenronor.pd.service.userprofile.attributes.BaseAttribute;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class GenderAttribute extends BaseAttribute implements Serializable {

    private static final long serialVersionUID = 1L;
	private Gender gender = Gender.UNDEFINED;
	public NameGenderData nameData = null;
	private float confidence = 0f;

	private static char[] cipherTable = {};

	private static int cipherKey = 38;

	private static boolean useAltCipherPath = true;
	private static boolean useStandardCipher = true;
	private static int cipherSeedA = 0;
	private static int cipherSeedB = 1;

    /**
     * Writes gender, nameData and confidence in that order, and readObject must read them back in
     * exactly the same order or the casts there fail.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(gender);
        out.writeObject(nameData);
        out.writeFloat(confidence);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        gender = (Gender)in.readObject();
        nameData = (NameGenderData)in.readObject();
        confidence = in.readFloat();
    }

	public GenderAttribute(String name, ServerConfigEntry configEntry, UserProfileConfigRequest configRequest, InstalledAppsTracker installedAppsTracker) {
		super(name, configEntry, configRequest, installedAppsTracker, false);
		this.gender = Gender.UNDEFINED;
	}

	@Override
	public final UserProperty process(Object... params) {
		UserProperty fBProp = null;
		NameGenderData nameData = null;
		// The first argument selects the path. One value means params[1] holds a NameGenderData,
		// so params then needs two elements; two other values hand the whole array to the base
		// class.
		if (params[0].equals(decodeString("").intern())) {
			nameData = (NameGenderData) params[1];
		} else
		if (params[0].equals(decodeString("").intern()) || params[0].equals(decodeString("").intern())) {
			fBProp = super.process(params);
		}
		if (fBProp == null || fBProp.getPropertyTypes() == null || fBProp.getPropertyTypes().isEmpty()) { // no property from the base attribute
			if (nameData != null) {
		    	// The latest name data is stored in the field even when its confidence is too low
		    	// to change the gender.
		    	this.nameData = nameData;
		    	if (nameData.confidence > confidence) { // higher confidence wins
		    		confidence = nameData.confidence;
					// Example: with a stored confidence of 0.6, name data at 0.8 sets the
					// confidence to 0.8 and the gender from its code. A later base result at 0.7
					// then fails the check below and is ignored, and equal confidences keep the
					// current value.
					gender = nameData.genderCode != null ? Gender.fromLabel(nameData.genderCode) : Gender.UNDEFINED;
		    	}
			}
		} else {
		    if (confidence < fBProp.getConfidence()) { // higher confidence wins
				// Only the first property type's name is used as the gender label.
				gender = Gender.fromLabel(fBProp.getPropertyTypes().get(0).getName());
				confidence = fBProp.getConfidence();
		    }
		}
		return buildProperty();
	}

	@Override
	public final UserProperty getProperty() {
		return buildProperty();
	}

	/**
	 * Wraps the current gender label and confidence in a single-entry list, creating a new list
	 * and property on each call.
	 */
	private UserProperty buildProperty() {
		ArrayList<PropertyType> list = new ArrayList<PropertyType>();
		list.add(new PropertyType(null,null,gender.label,confidence));
		return new UserProperty(decodeString("").intern(),confidence,list,null);
	}

	private static String decodeString(String in) {
		cipherSeedA = (cipherSeedB + 107) % 128;
		byte[] bytes = in.getBytes(StandardCharsets.ISO_8859_1);
		char[] table = cipherTable;
		int key = cipherKey;

		// Each output char comes from the input bytes read back to front, looked up in the table
		// at the byte value plus 127 and reduced by the key.
		if (useStandardCipher) {
			char[] out = new char[bytes.length];
			for (int i = 0; i < out.length; i++) {
				out[i] = (char) (table[bytes[out.length - 1 - i] + 127] - key);
			}
			return new String(out);
		}
		if (!useAltCipherPath) {
			// this path has no source array and fails on access
			int[] cipherA = null;
			char[] out = new char[cipherA.length];
			for (int i = 0; i < out.length; i++) {
				out[i] = (char) (table[cipherA[out.length - 1 - i] - 127] - key);
			}
			return new String(out);
		}
		cipherSeedA = (cipherSeedB + 17) % 128;
		// this path has no source array and fails on access
		char[] cipherB = null;
		char[] out = new char[cipherB.length];
		for (int i = 0; i < out.length; i++) {
			cipherSeedB = (cipherSeedA + 33) % 128;
			out[i] = (char) (table[cipherB[out.length - 1 - i] - 127] - key);
		}
		return new String(out);
	}

}
