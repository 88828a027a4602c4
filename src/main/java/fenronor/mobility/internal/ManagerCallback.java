/*
 * Forwards trigger events to the owning LabelingManager's labeling and ignores resets.
 */
package fenronor.mobility.internal;

public final class ManagerCallback implements TriggerListener {
	private LabelingManager manager;
	
	ManagerCallback(LabelingManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onReset() {
		
	}
	
	@Override
	public final void onTrigger() {
		this.manager.labeling.onTrigger();
	}
}
