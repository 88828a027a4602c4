package fenronor.pd.service.usersleepdetection;

public enum UserSleepState {
    MOVING, SLEEPING
}
