package com.valnozo.util.geo;

/**
 * Base class of a geographic reference that is tied to a datum transform.
 */
public abstract class GeoReference {
	/**
     * The datum transform of this reference.
     */
    protected HelmertTransform transform;

    /**
     * Constructs a geo reference with the specified datum transform.
     * 
     * @param transform the datum transform.
     */
    protected GeoReference(HelmertTransform transform) {
        // The transform is kept as given and is shared with every other reference built from the
        // same instance. The no-argument constructor leaves it null.
        this.transform = transform;		
	}

    /**
     * Constructs a geo reference without a datum transform.
     */
    protected GeoReference() {
    }
}
