package fenronor.pd.service.poi;

public enum WorkMode {
    DEFAULT, MOVING, CONFIGURED
}
