package fenronor.pd.service.api.userstate;

public enum UserStateCategory {
    Activity, Location
}
