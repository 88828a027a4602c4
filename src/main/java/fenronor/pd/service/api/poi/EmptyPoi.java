package fenronor.pd.service.api.poi;

/**
 * The POI that stands for no POI.
 */
public class EmptyPoi extends POI {

	private static final long serialVersionUID = 1L;

	public EmptyPoi() {
		super(EMPTY_POI_ID, "", "", "", "", "", null, null, false, 0);
	}
}
