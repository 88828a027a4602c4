package fenronor.pd.service.api.userstate;

public enum UserStateStatus {
    Enter, Exit, UNKNOWN
}
