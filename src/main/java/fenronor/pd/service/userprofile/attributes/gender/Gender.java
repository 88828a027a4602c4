package fenronor.pd.service.userprofile.attributes.gender;

public enum Gender {
    MALE("male"), FEMALE("female"), UNDEFINED("undefined");

    public final String label;

    Gender(String label) {
        this.label = label;
    }

    public static Gender fromLabel(String label) {
        for (Gender gender : values()) {
            if (gender.label.equalsIgnoreCase(label)) {
                return gender;
            }
        }
        return UNDEFINED;
    }
}
