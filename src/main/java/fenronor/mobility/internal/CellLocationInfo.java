package fenronor.mobility.internal;

import android.telephony.CellInfo;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The cells seen along with a location fix.
 */
public final class CellLocationInfo {

	public CellList cellInfo;

	public static final class CellList extends ArrayList<CellInfo> {

		private static final long serialVersionUID = 1L;

		public JSONArray toJson() {
			JSONArray json = new JSONArray();
			for (CellInfo cell : this) {
				json.put(cell.toString());
			}
			return json;
		}
	}
}
