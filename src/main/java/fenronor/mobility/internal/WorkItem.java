/*
 * Bundles the refresh state, POI store, settings source and work mode for one unit of work; only
 * listener is assignable after construction.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.poi.WorkMode;

public final class WorkItem
{
   public WorkItem(RefreshState refreshState, PoiStore poiStore, Source s, WorkMode wm)
   {
      provider = refreshState;
      store = poiStore;
      setting = s;
      mode = wm;
   }

   final RefreshState provider;

   FetchPoiTask listener;

   final PoiStore store;

   final Source setting;

   final WorkMode mode;
}
