package fenronor.pd.service.userstate;

import fenronor.pd.service.api.userstate.UserStateCategory;

import java.io.Serializable;

/**
 * A user state with the confidence it was given at a time; models of the same state are equal.
 */
public abstract class StateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public final long time;
    public final float confidence;

    protected StateModel(long time, float confidence) {
        this.time = time;
        this.confidence = confidence;
    }

    public abstract UserStateCategory getCategory();

    protected abstract Object getType();

    @Override
    public boolean equals(Object o) {
        return o instanceof StateModel && getType() == ((StateModel) o).getType();
    }

    @Override
    public int hashCode() {
        return getType().hashCode();
    }
}
