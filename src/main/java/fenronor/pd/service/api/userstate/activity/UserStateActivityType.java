package fenronor.pd.service.api.userstate.activity;

public enum UserStateActivityType {
    ALL, DRIVING, CYCLING, WALKING, RUNNING, ASLEEP
}
